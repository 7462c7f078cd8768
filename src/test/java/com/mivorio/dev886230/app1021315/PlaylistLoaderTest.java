/*
 * Tests Playlist.PlaylistLoader round trips through app-private files. A playlist built from
 * resources is saved, loaded back with a new loader and compared field by field. The failure paths
 * are checked through the loader's state flags and the exceptions that load throws. save and load
 * have finished by the time they return, which is why the flags are checked straight after each
 * call.
 */
package com.mivorio.dev886230.app1021315;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void saveThenLoadGivesTheSamePlaylistAndTimestamp() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app,
                R.array.Audio582365_track_files, R.array.Audio582365_track_titles,
                R.array.Audio582365_track_descriptions, R.array.Audio582365_track_types);
        builder.playlistId = "Audio582365/playlist_1021315_886230_582365";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist saved = builder.build();
        // Shuffling before the save means hasSameOrder below checks that the saved order, not the
        // resource order, is restored.
        saved.shuffle();
        saved.setCurrentIndex(2);
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        saved.playerState = AudioService.PlayerState.Paused;
        saved.title = "Title";
        saved.artwork = "https://example.com/a.png";
        saved.folder = "audio";
        // A per-item field, checking that item metadata beyond title and description is also
        // written.
        saved.getItem(1).year = "1999";

        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(saved);
        saver.save(app, "Audio582365_playlist.json");
        assertFalse(saver.isSaving() || saver.hasFailed());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "Audio582365_playlist.json");
        assertFalse(loader.isLoading() || loader.isCancelled() || loader.hasFailed());
        Playlist loaded = loader.getPlaylist(app);

        // The timestamp is set when saving and read back from the file unchanged.
        assertTrue(saver.timestamp > 0);
        assertEquals(saver.timestamp, loader.timestamp);
        // The loaded playlist has the same identity and the same shuffled order, though it is a
        // new object.
        assertTrue(loaded.isSameAs(saved) && loaded.hasSameOrder(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(AudioService.PlayerState.Paused, loaded.playerState);
        assertEquals("Title", loaded.title);
        assertEquals("https://example.com/a.png", loaded.artwork);
        assertEquals("audio", loaded.folder);
        // The artist was never set, so it comes back null.
        assertNull(loaded.artist);
        assertEquals("1999", loaded.getItem(1).year);
        for (int i = 0; i < saved.size(); i++) {
            assertEquals(saved.getItem(i).type, loaded.getItem(i).type);
            assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
        }
    }

    @Test
    public void missingUnreadableAndCancelledLoads() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            // A missing file reaches the caller as FileNotFoundException and also marks the loader
            // as failed.
            loader.load(app, "none.json");
            fail("no file");
        }
        catch (FileNotFoundException e) {
            assertTrue(loader.hasFailed());
        }

        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            // A truncated JSON document: the file exists but cannot be parsed.
            out.write("{\"timestamp\": 5, \"items\": [".getBytes());
        }
        loader = new Playlist.PlaylistLoader();
        try {
            loader.load(app, "bad.json");
            fail("unreadable");
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it is caught first to tell
            // the wrong failure apart from the expected one.
            fail("the file exists");
        }
        catch (IOException e) {
            assertTrue(loader.hasFailed());
        }

        // a cancel set from the main thread before the worker starts stops the load
        loader = new Playlist.PlaylistLoader();
        // Setting the state directly to CANCELLED makes load return without throwing, even on the
        // unreadable file, and leaves no playlist.
        loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        loader.load(app, "bad.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(app));
    }
}
