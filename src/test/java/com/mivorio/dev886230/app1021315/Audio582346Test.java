/*
 * Robolectric tests that drive Audio582346 through ScreenHarness, which starts, recreates and
 * finishes the activity and exposes its rows, views, menus, the player and the cache. Tests that
 * need the network replace a track's uri after start() with a URL on a local HttpServer. tearDown
 * stops that server and finishes the screen. Context and row-menu actions are picked by group id
 * and position, the same pairs that the adapter and the activity's context menu use.
 */
package com.mivorio.dev886230.app1021315;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

/** Audio582346 as Android starts it, through its list, controls and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio582346Test {
    private static final String P = ScreenHarness.P;
    private static final String MORNING = "https://example.com/audio/morning.mp3";
    private final ScreenHarness<Audio582346> screen = new ScreenHarness<>(Audio582346.class);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        screen.media("audio/bells.wav", "https://example.com/live/radio46");
    }

    @After
    public void tearDown() {
        screen.finish();
        // Only the tests that serve content set server.
        if (server != null) server.stop(0);
    }

    /** The screen's own item at position (tests point a uri at their 127.0.0.1 server). */
    private AudioItem item(int position) {
        // Returns the adapter's own AudioItem, so changing its uri changes what the screen plays
        // or looks up.
        return ((PlaylistAdapter) ((RecyclerView) screen.activity().findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    private static TextView dialogView(int id) {
        // Returns null until the dialog is shown, which is what waitFor polls for.
        return ScreenHarness.dialog() == null ? null : (TextView) ScreenHarness.dialog().findViewById(id);
    }

    @Test
    public void startsAndListsItsTracks() {
        Audio582346 activity = screen.start();
        assertEquals("Radio and tracks", activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Bells | Two bells", "City Radio | A live stream", "Morning | A remote audio file"), screen.rows());
        // Before anything plays, the title reads "No track"; after a stop it is empty, as the stop
        // test checks.
        assertEquals("No track", screen.text(R.id.track_title));
        assertTrue(screen.visible(R.id.play));
        assertFalse(screen.visible(R.id.pause));
    }

    @Test
    public void rowTapPlaysThatTrackAndTheControlsFollowTheService() {
        screen.start();
        screen.tapRow(1);
        assertTrue(screen.player.isPlaying());
        assertEquals("City Radio", screen.player.getCurrentItem().title);
        assertEquals("City Radio", screen.text(R.id.track_title));
        assertTrue(screen.visible(R.id.pause));
        assertFalse(screen.visible(R.id.play));
        // "0:01" is TimeFormat's output for a total between 1000 and 1999 ms.
        assertEquals("0:01", screen.text(R.id.time_total));
    }

    @Test
    public void pausePlayNextPreviousAndStop() {
        screen.start();
        screen.tapRow(0);
        screen.click(R.id.pause);
        assertTrue(screen.player.isPaused());
        // Play and pause swap visibility with the player state.
        assertTrue(screen.visible(R.id.play));
        screen.click(R.id.play);
        assertTrue(screen.player.isPlaying());
        // With shuffle off, next moves from row 0 to row 1 and prev moves back.
        screen.click(R.id.next);
        assertEquals("City Radio", screen.text(R.id.track_title));
        screen.click(R.id.prev);
        assertEquals("Bells", screen.text(R.id.track_title));
        assertTrue(screen.player.isPlaying());
        // the stop control is the options menu's
        screen.optionsItem(R.id.stop);
        assertTrue(screen.player.isStopped());
        assertTrue(screen.visible(R.id.play));
        assertEquals("", screen.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsCycleAndKeepTheirModeAfterRecreation() {
        screen.start();
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ScreenHarness.toast());
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ScreenHarness.toast());
        // Repeat starts at OFF and cycles ONE_TRACK, ALL_TRACKS, OFF; each click shows its toast
        // and sets the player's mode.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off", "Repeating the current song"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK};
        for (int i = 0; i < toasts.length; i++) {
            screen.click(R.id.indicator_repeat);
            assertEquals(toasts[i], ScreenHarness.toast());
            assertEquals(modes[i], screen.player.getRepeatMode());
        }
        // The third shuffle click turns shuffle on again. After recreation the menu must show
        // shuffle on and repeat single, and the next repeat click must continue the cycle at
        // ALL_TRACKS.
        screen.click(R.id.indicator_shuffle);

        screen.recreate();
        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ScreenHarness.toast());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleTag() throws Exception {
        DataSource source;
        try (AssetFileDescriptor fd = screen.app.getAssets().openFd("audio/bells.wav")) {
            // The shadow retriever matches metadata by data source, so the source is built from
            // the asset's own file descriptor, offset and length.
            source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell tones");
        screen.start();
        // Group 6 opens the track-info dialog. With a title tag, the dialog shows the track title,
        // a blank line and then the tag.
        screen.contextItem(6, 0);
        screen.waitFor("dialog 2", () -> dialogView(R.id.title_text) != null);
        String nl = System.lineSeparator();
        assertEquals("Bells" + nl + nl + "Bell tones", dialogView(R.id.title_text).getText().toString());
        assertEquals("Two bells", dialogView(R.id.description_text).getText().toString());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        // Read through the assertions below, the list gives status 1 (online), 12 current, 40
        // peak, 100 max and 9 unique listeners, and 128 kbit/s, followed by the song title.
        server = TestSupport.serve("/7.html", TestSupport.respond(200, "text/html",
                "<html><body>12,1,40,100,9,128,Some Song</body></html>".getBytes()));
        screen.start();
        // Points the live item at the local server so the lookup reads the page served above.
        item(1).uri = TestSupport.url(server, "/live");
        screen.contextItem(6, 1);
        screen.waitFor("dialog 2", () -> dialogView(R.id.shoutcast_text) != null);
        String nl = System.lineSeparator();
        assertEquals("City Radio" + nl + nl + "Some Song", dialogView(R.id.title_text).getText().toString());
        assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbit/s", dialogView(R.id.shoutcast_text).getText().toString());
    }

    @Test
    public void trackInfoOfALiveStreamWithNoStatusPageShowsTheTrackWithoutAStatus() throws Exception {
        // A 404 leaves the dialog showing the title alone, with the status view GONE and the
        // description shown.
        server = TestSupport.serve("/7.html", TestSupport.respond(404, "text/html", new byte[0]));
        screen.start();
        item(1).uri = TestSupport.url(server, "/live");
        screen.contextItem(6, 1);
        screen.waitFor("dialog 2", () -> dialogView(R.id.shoutcast_text) != null);
        assertEquals("City Radio", dialogView(R.id.title_text).getText().toString());
        assertEquals(View.GONE, dialogView(R.id.shoutcast_text).getVisibility());
        assertEquals("A live stream", dialogView(R.id.description_text).getText().toString());
    }

    /**
     * The screens ask for these grants before starting the service, so the grants are given and
     * storage is mounted first.
     */
    @Test
    public void setAsRingtoneStartsSetRingtoneServiceWithTheItem() {
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.start();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.activity());
        screen.row(0).createContextMenu(menu);
        MenuItem ringtone = null;
        // Group 1 is the set-as-ringtone item in the row's context menu.
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() == 1) ringtone = menu.getItem(i);
        // picked as the window does; the started service is looked at before it runs
        assertTrue(screen.activity().onContextItemSelected(ringtone));
        Intent started = shadowOf(screen.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals("Bells", ((AudioItem) started.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        // 1 is RingtoneManager.TYPE_RINGTONE.
        assertEquals(1, started.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void shareSendsTheTrackTextWithTheStreamAddress() {
        screen.start();
        screen.contextItem(4, 1);
        Intent share = screen.startedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to" plus the title, and for a stream also its address.
        assertEquals("Listening to City Radio https://example.com/live/radio46", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuSharesNowPlayingSetsShuffleAndRepeatAndGoesToCurrentTrack() {
        screen.start();
        screen.tapRow(0);
        screen.optionsItem(R.id.share);
        assertEquals("Listening to Bells", screen.startedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The options menu items set the same modes as the indicator buttons and show them
        // checked.
        screen.optionsItem(R.id.shuffle_mode_on);
        screen.optionsItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.player.getPlaylist().shuffleMode);
        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        screen.optionsItem(R.id.goto_current_track);
        assertEquals("No track is playing", ScreenHarness.toast());
    }

    @Test
    public void afterShuffleOnEachRowPlaysTheTrackItShows() {
        screen.start();
        screen.shuffleOnAndTapEachRow();
    }

    @Test
    public void rowMenuDownloadsAFileTrackIntoTheCacheAndDeletesIt() throws Exception {
        byte[] body = "a short tune".getBytes();
        server = TestSupport.serve("/morning.mp3", TestSupport.respond(200, "audio/mpeg", body));
        String url = TestSupport.url(server, "/morning.mp3");
        screen.start();
        item(2).uri = url;
        // Group 12 is Download in the row menu. Afterwards the row ends in "Downloaded" because
        // the cached copy is pinned.
        screen.rowMenuItem(12, 2);
        // waitFor polls because the download runs off the main thread.
        screen.waitFor("the download", () -> screen.cache.isCached(url) && screen.rows().get(2).endsWith("Downloaded"));
        File file = new File(screen.cache.getFilePath(url));
        assertEquals(body.length, file.length());

        // Group 19 is Delete, offered now that the copy is pinned; it removes the file and the
        // cache entry.
        screen.rowMenuItem(19, 2);
        screen.waitFor("the delete", () -> !file.exists() && !screen.cache.isCached(url) && !screen.rows().get(2).contains("Downloaded"));
    }

    @Test
    public void rowMenuDownloadAndPlayPlaysTheTrackOnceItIsCached() throws Exception {
        server = TestSupport.serve("/morning.mp3", TestSupport.respond(200, "audio/mpeg", "a short tune".getBytes()));
        String url = TestSupport.url(server, "/morning.mp3");
        screen.start();
        item(2).uri = url;
        // Group 11 is Download and play.
        screen.rowMenuItem(11, 2);
        // the play intent names this screen's playlist, which the player holds, so it plays at once
        screen.waitFor("the autoplay", () -> screen.player.getCurrentItem() != null);
        assertTrue(screen.cache.isCached(url));
        assertEquals("Morning", screen.player.getCurrentItem().title);
    }

    @Test
    public void onConnectTheCacheSyncShowsThePlayingTrackAndKeepsADownload() throws Exception {
        File copy = File.createTempFile("morning", ".mp3");
        copy.deleteOnExit();
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath(MORNING, copy.getPath());
        map.setDownloaded(MORNING, true);
        // A downloaded copy of the remote track is put in the cache before the screen starts.
        AudioCacheService.putCache("audio_cache.dat", map);
        screen.start();
        screen.tapRow(1);
        // the screen coming back binds the cache service again, which syncs it with the player
        screen.recreate();
        // The current live row shows Streaming, and the remote row keeps Downloaded from the
        // pinned copy set up above.
        screen.waitFor("the cache sync", () -> screen.rows().get(1).endsWith("Streaming"));
        assertEquals("Morning | A remote audio file | Downloaded", screen.rows().get(2));
    }

    @Test
    public void aContextActionOnAPositionWithNoTrackSaysSo() {
        screen.start();
        // the list may have changed since the menu was opened
        screen.select(new ContextMenuBuilder(screen.activity()).add(4, 9, 0, "Share"));
        // Position 9 is past the three tracks, so the activity finds no item and shows a toast
        // instead of sharing.
        assertEquals("Could not get the selected track", ScreenHarness.toast());
        assertEquals(null, screen.startedActivity());
    }
}
