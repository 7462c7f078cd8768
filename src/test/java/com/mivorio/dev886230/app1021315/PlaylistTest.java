/*
 * Tests Playlist and AudioItem on the four-track Audio582365 list, built from resource arrays with
 * ALL_TRACKS repeat. The tests cover how tracks are classified, index bounds, how next and
 * previous move under each repeat mode, shuffling and the comparison methods, and an AudioItem
 * Parcel round trip. Each test builds its own lists through build, so changes to the current index
 * or order never carry over between tests.
 */
package com.mivorio.dev886230.app1021315;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist build(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.playlistId = id;
        // The id is set before fromResources and the repeat mode after it; both reach the built
        // playlist.
        builder = builder.fromResources(app, R.array.Audio582365_track_files, R.array.Audio582365_track_titles,
                R.array.Audio582365_track_descriptions, R.array.Audio582365_track_types);
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.build();
    }

    @Test
    public void fromResourcesBuildsAudio582365Tracks() throws Exception {
        Playlist playlist = build("Audio582365/playlist_1021315_886230_582365");
        assertEquals("Audio582365/playlist_1021315_886230_582365", playlist.id);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(4, playlist.size());
        assertEquals(0, playlist.getCurrentIndex());
        // isExpandable is false for these type and file arrays, so the list is used as built.
        assertFalse(Playlist.isExpandable(app, R.array.Audio582365_track_types, R.array.Audio582365_track_files));

        for (int i = 0; i < 2; i++) {
            AudioItem asset = playlist.getItem(i);
            // Asset tracks can be neither cached nor shared by URI.
            assertTrue(asset.isAsset() && !asset.isCacheable() && !asset.hasShareableUri());
            // the asset tracks open as the screen opens them (no folder)
            assertNull(playlist.folder);
            // Opening the uri directly as an asset path shows it needs no folder prefix; openFd
            // throws if the asset is missing.
            app.getAssets().openFd(asset.uri).close();
        }
        AudioItem file = playlist.getItem(2);
        assertEquals("Evening", file.title);
        assertEquals("A remote audio file", file.description);
        assertTrue(file.isCacheable() && file.hasShareableUri() && !file.isAsset() && !file.type.isLiveStream());
        AudioItem stream = playlist.getItem(3);
        assertTrue(stream.type.isLiveStream() && stream.hasShareableUri() && !stream.isCacheable());
        assertEquals(stream.uri, playlist.getTrackUri(3));
        // Out-of-range lookups return null rather than throwing.
        assertNull(playlist.getItem(4));
        assertNull(playlist.getTrackUri(-1));
    }

    @Test
    public void previousAndNextFollowRepeatMode() {
        Playlist playlist = build("p");
        assertFalse(playlist.isValidIndex(-1));
        assertFalse(playlist.isValidIndex(4));
        // An out-of-range index leaves no current track: the index is -1 and the current item is
        // null.
        playlist.setCurrentIndex(4);
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());

        // ALL_TRACKS wraps both ways
        playlist.setCurrentIndex(3);
        // From the last track under ALL_TRACKS, next wraps to 0, and previous from 0 wraps back to
        // 3.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.isCurrentIndex(3));
        assertFalse(playlist.isCurrentIndex(0));

        // OFF stops at both ends
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Under OFF, next at index 3 and previous at index 0 leave the index where it was.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK keeps the track when the player advances, not when the user does
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, a COMPLETED advance stays on 0, while a MANUAL one moves to 1.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), playlist.getCurrentItem());
    }

    @Test
    public void shuffleKeepsCurrentItemAndComparisonsTellListsApart() {
        Playlist playlist = build("p");
        Playlist sameId = build("p");
        assertTrue(playlist.isSameAs(sameId));
        assertFalse(playlist.isSameAs(build("other")));
        assertFalse(playlist.isSameAs(null));
        assertTrue(playlist.isIdentical(playlist));
        // isIdentical holds only for the same instance, while isSameAs and hasSameOrder treat two
        // separately built lists as equal.
        assertFalse(playlist.isIdentical(sameId));
        assertTrue(playlist.hasSameOrder(sameId));

        playlist.setCurrentIndex(2);
        AudioItem current = playlist.getCurrentItem();
        boolean reordered = false;
        // Thirty shuffles of four tracks make it all but certain that at least one order differs,
        // and every shuffle must keep the current item current.
        for (int i = 0; i < 30; i++) {
            playlist.shuffle();
            assertSame(current, playlist.getCurrentItem());
            reordered |= !playlist.hasSameOrder(sameId);
        }
        assertTrue(reordered);
        assertEquals(4, playlist.size());
        for (int i = 0; i < 4; i++) {
            AudioItem item = sameId.getItem(i);
            // Every item is still present once, at an index whose uri matches its own.
            assertEquals(item.uri, playlist.getTrackUri(playlist.indexOf(item)));
        }
        assertEquals(-1, playlist.indexOfUri("https://example.com/none"));
        // An empty AudioItem is found in no list.
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
    }

    @Test
    public void audioItemSurvivesParcelRoundTrip() {
        AudioItem item = build("p").getItem(3);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        // The data position must be rewound to 0 before reading back what was written.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();

        // The live-stream item is used so that the copy's type flags can be checked as well as its
        // fields.
        assertTrue(copy.isSameAs(item) && AudioItem.areSame(item, copy));
        assertEquals(item.uri, copy.uri);
        assertEquals(item.description, copy.description);
        assertEquals("Artist", copy.artist);
        assertEquals("Album", copy.album);
        assertEquals("2020", copy.year);
        assertTrue(copy.type.isLiveStream() && copy.hasShareableUri() && !copy.isCacheable());
        assertFalse(copy.isSameAs(AudioItem.empty()) || copy.isSameAs(null) || AudioItem.areSame(copy, null));
    }
}
