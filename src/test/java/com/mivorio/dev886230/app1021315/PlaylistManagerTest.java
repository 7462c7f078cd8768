/*
 * Drives the PlaylistManager services through app.startService, as their screens do, and reads
 * their answers from local broadcasts captured by TestSupport.captureLocal. The Audio582365
 * manager is covered fully: save; load with fresh, stale and missing files; expand from resource
 * arrays with and without saving; and errors when no playlist is set. The other four managers each
 * get a save-then-load check. Together with a bound AudioService, each also gets a check that
 * expanding the list the player is playing hands the expanded list to the player. Every exchange
 * waits for its broadcast and removes it, so a later await of the same action sees only a new
 * answer.
 */
package com.mivorio.dev886230.app1021315;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The PlaylistManagers as their screens drive them: startService intents, local broadcasts back. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * All action and extra names are built from the package prefix, and every manager uses the
     * same extra names under PlaylistManager.extra.
     */
    private static final String P = "com.mivorio.dev886230.app1021315.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Action and broadcast prefix of the Audio582365 manager; the other managers' prefixes are
     * taken from their own load intents.
     */
    private static final String M = P + "Audio582365.PlaylistManager.";
    private static final String FILE = "Audio582365_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final StartedServices services = new StartedServices(app);
    /**
     * Registered once per test instance; broadcasts pile up in this list until await removes them.
     */
    private final List<Intent> got = TestSupport.captureLocal(app, M + "broadcast.PLAYLIST_LOADED",
            M + "broadcast.PLAYLIST_NOT_LOADED", M + "broadcast.PLAYLIST_EXPANDED",
            M + "broadcast.PLAYLIST_SAVED", M + "broadcast.ERROR");

    @After
    public void tearDown() {
        // Destroys the services started during the test and clears the file-descriptor transform
        // set by the player test.
        services.destroyAll();
        DataSource.reset();
    }

    @Test
    public void saveThenLoadFreshStaleAndMissing() throws Exception {
        Playlist saved = list("582365");
        Audio582365_PlaylistManager.setCurrentPlaylist(saved);
        app.startService(intent("action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        // SAVE answers with the file name it wrote.
        assertEquals(FILE, await(got, M + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Cleared so that the playlist after loading can only have come from the file.
        Audio582365_PlaylistManager.setCurrentPlaylist(null);
        app.startService(Audio582365_PlaylistManager.createLoadIntent(app, FILE));
        Intent loaded = await(got, M + "broadcast.PLAYLIST_LOADED");
        assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audio582365_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist matches the saved one in identity and order but is a different
        // object.
        assertTrue(current.isSameAs(saved) && current.hasSameOrder(saved) && !current.isIdentical(saved));

        // A file saved two days ago is stale under the screen's one-day limit; a missing one is NOT_FOUND.
        Path file = app.getFileStreamPath(FILE).toPath();
        // Rewrites the saved timestamp to two days back with a regex on the JSON text, leaving the
        // rest of the file as saved.
        String twoDaysAgo = "\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L);
        String json = new String(Files.readAllBytes(file), "UTF-8");
        Files.write(file, json.replaceAll("\"timestamp\":\\d+", twoDaysAgo).getBytes("UTF-8"));
        // With a one-day MAX_AGE_MILLISECS, the two-day-old file is too old, so it is reported
        // STALE and not loaded.
        app.startService(intent("action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("STALE", await(got, M + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        app.startService(Audio582365_PlaylistManager.createLoadIntent(app, "none.json"));
        assertEquals("NOT_FOUND", await(got, M + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // Neither failed load replaced the playlist loaded earlier.
        assertSame(current, Audio582365_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandFromResourcesSavesOnlyWhenAsked() {
        // An empty playlist with only an id; EXPAND fills it from the resource arrays named in the
        // intent.
        Playlist skeleton = new Playlist.PlaylistBuilder(app).build();
        skeleton.id = "Audio582365/playlist_1021315_886230_582365";
        Audio582365_PlaylistManager.setCurrentPlaylist(skeleton);
        app.startService(expand("unsaved.json", false));
        assertEquals(skeleton.id, await(got, M + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio582365_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("Bells", expanded.getItem(1).title);
        // The list id is unchanged, so the expanded list still counts as the same playlist.
        assertTrue(expanded.isSameAs(skeleton));

        // The manager handles one intent at a time, so the first expand is over once this saves.
        Audio582365_PlaylistManager.setCurrentPlaylist(skeleton);
        app.startService(expand(FILE, true));
        assertEquals(FILE, await(got, M + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath(FILE).exists());
        // The first expand had SAVE_AFTER_EXPANDING false, so its file name was never written.
        assertFalse(app.getFileStreamPath("unsaved.json").exists());
        // The status the manager keeps for the app reads SAVED after the save.
        assertEquals(PlaylistStatus.SAVED, Audio582365_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandAndSaveWithoutAPlaylistReportErrors() {
        Audio582365_PlaylistManager.setCurrentPlaylist(null);
        app.startService(expand(FILE, true));
        // With no current playlist, both EXPAND and SAVE fail with an ERROR broadcast whose STATUS
        // names the step that failed.
        assertEquals("ERROR_EXPANDING", await(got, M + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        app.startService(intent("action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("ERROR_SAVING", await(got, M + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void manager582346LoadsWhatItSaved() {
        saveThenLoad(Audio582346_PlaylistManager.createLoadIntent(app, "Audio582346_playlist.json"),
                Audio582346_PlaylistManager::setCurrentPlaylist, Audio582346_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager582357LoadsWhatItSaved() {
        // Each manager names its static playlist accessors in its own way, so they are passed as
        // method references and one helper covers all of them.
        saveThenLoad(Audio582357_PlaylistManager.createLoadIntent(app, "Audio582357_playlist.json"),
                Audio582357_PlaylistManager::setLastPlaylist, Audio582357_PlaylistManager::getLastPlaylist);
    }

    @Test
    public void manager582359LoadsWhatItSaved() {
        saveThenLoad(Audio582359_PlaylistManager.createLoadIntent(app, "Audio582359_playlist.json"),
                Audio582359_PlaylistManager::setCurrentPlaylist, Audio582359_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager582362LoadsWhatItSaved() {
        saveThenLoad(Audio582362_PlaylistManager.createLoadIntent(app, "Audio582362_playlist.json"),
                Audio582362_PlaylistManager::setLoadedPlaylist, Audio582362_PlaylistManager::getLoadedPlaylist);
    }

    @Test
    public void eachManagerHandsTheExpandedListToThePlayerPlayingIt() throws Exception {
        // Maps every file descriptor to a key built from its offset, so the asset registered here
        // and the one the player opens resolve to the same DataSource.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor fd = app.getAssets().openFd("audio/chime.wav")) {
            // Registers a 1000 ms track for the chime asset so ShadowMediaPlayer can prepare and
            // play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // One bound player is shared by all five managers in turn.
        AudioService player = services.bindable(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
        expandWhilePlaying(player, Audio582346_PlaylistManager.createLoadIntent(app, "a.json"),
                Audio582346_PlaylistManager::setCurrentPlaylist, Audio582346_PlaylistManager::getCurrentPlaylist);
        expandWhilePlaying(player, Audio582357_PlaylistManager.createLoadIntent(app, "a.json"),
                Audio582357_PlaylistManager::setLastPlaylist, Audio582357_PlaylistManager::getLastPlaylist);
        expandWhilePlaying(player, Audio582359_PlaylistManager.createLoadIntent(app, "a.json"),
                Audio582359_PlaylistManager::setCurrentPlaylist, Audio582359_PlaylistManager::getCurrentPlaylist);
        expandWhilePlaying(player, Audio582362_PlaylistManager.createLoadIntent(app, "a.json"),
                Audio582362_PlaylistManager::setLoadedPlaylist, Audio582362_PlaylistManager::getLoadedPlaylist);
        expandWhilePlaying(player, Audio582365_PlaylistManager.createLoadIntent(app, "a.json"),
                Audio582365_PlaylistManager::setCurrentPlaylist, Audio582365_PlaylistManager::getCurrentPlaylist);
    }

    /** The player plays the list set on the manager while the manager expands it: it takes the expanded list. */
    private void expandWhilePlaying(AudioService player, Intent load, Consumer<Playlist> set, Supplier<Playlist> get) {
        // Removing action.LOAD from the manager's own load action leaves its prefix for action and
        // broadcast names.
        String prefix = load.getAction().replace("action.LOAD", "");
        List<Intent> answers = TestSupport.captureLocal(app, prefix + "broadcast.PLAYLIST_EXPANDED");
        // The prefix doubles as the playlist id, giving each manager a distinct list.
        Playlist playing = list(prefix);
        set.accept(playing);
        // The player and the manager hold the same instance.
        player.setPlaylist(playing);
        // Starts track 0 and waits until it is playing, so the expand arrives during playback.
        app.startService(new Intent(player.getPlayAction(), null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 0));
        services.waitFor("the player", player::isPlaying);
        // Sends EXPAND to this manager by replacing the action and component of the Audio582365
        // intent; the extras stay the same.
        app.startService(expand(FILE, false).setAction(prefix + "action.EXPAND").setComponent(load.getComponent()));
        await(answers, prefix + "broadcast.PLAYLIST_EXPANDED");
        // Runs the main-looper tasks posted in answer to the expand before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, get.get().size());
        // The player now holds the manager's new expanded list, not the list it started with.
        assertSame(prefix, get.get(), player.getPlaylist());
    }

    /** SAVE of the list set on the manager, then its own LOAD intent brings a fresh copy back. */
    private void saveThenLoad(Intent load, Consumer<Playlist> set, Supplier<Playlist> get) {
        String prefix = load.getAction().replace("action.LOAD", "");
        List<Intent> answers = TestSupport.captureLocal(app, prefix + "broadcast.PLAYLIST_SAVED",
                prefix + "broadcast.PLAYLIST_LOADED");
        Playlist saved = list(prefix);
        set.accept(saved);
        // SAVE carries the same file name as the manager's load intent, so LOAD reads what SAVE
        // wrote.
        app.startService(new Intent(prefix + "action.SAVE").setComponent(load.getComponent())
                .putExtra(EXTRA + "FILENAME", load.getStringExtra(EXTRA + "FILENAME")));
        await(answers, prefix + "broadcast.PLAYLIST_SAVED");
        // Cleared so that the list after loading cannot be the instance set before.
        set.accept(null);
        app.startService(load);
        assertEquals(saved.id, await(answers, prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(get.get().hasSameOrder(saved) && get.get().isSameAs(saved) && !get.get().isIdentical(saved));
    }

    private Playlist list(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app,
                R.array.Audio582365_track_files, R.array.Audio582365_track_titles,
                R.array.Audio582365_track_descriptions, R.array.Audio582365_track_types);
        builder.playlistId = id;
        return builder.build();
    }

    private Intent intent(String action) {
        return new Intent(M + action, null, app, Audio582365_PlaylistManager.class);
    }

    private Intent expand(String file, boolean save) {
        return intent("action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio582365_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio582365_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio582365_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio582365_track_types)
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /** Waits for the answer, then takes it out of the list, so the same action can be awaited again. */
    private Intent await(List<Intent> answers, String action) {
        // Polls through StartedServices.waitFor until a broadcast with this action is in the list.
        services.waitFor(action, () -> TestSupport.hasAction(answers, action));
        for (Intent i : answers) {
            if (action.equals(i.getAction())) {
                // Removing inside the for-each is allowed here because the loop ends at once with
                // the return.
                answers.remove(i);
                return i;
            }
        }
        throw new AssertionError(action);
    }
}
