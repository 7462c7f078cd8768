/*
 * Drives Audio582365 through Robolectric the way a user would: two bundled assets, a remote file
 * and a live stream, checked through the player, views, toasts, dialogs and started intents. No
 * proxy is installed here. Each test that needs HTTP starts its own local server and, after start,
 * points that row's item at the server's URL. The list is read right after screen.start, with no
 * wait for rows. tearDown finishes the screen and stops a server only when the test started one.
 */
package com.mivorio.dev886230.app1021315;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.Menu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.Arrays;

/** Audio582365 as Android starts it, through its list, controls and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio582365Test {
    /**
     * Prefix for intent extra keys, as in the ringtone test's P + "SetRingtoneService.AUDIO_ITEM".
     */
    private static final String P = ScreenHarness.P;
    /**
     * The key of the remote Evening file in the cache map that the sync test prepares before
     * start.
     */
    private static final String EVENING = "https://example.com/audio/evening.mp3";
    private final ScreenHarness<Audio582365> screen = new ScreenHarness<>(Audio582365.class);
    /**
     * Stays null unless a test starts a server, hence the null check in tearDown.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Two asset paths and one remote stream address.
        screen.media("audio/chime.wav", "audio/bells.wav", "https://example.com/live/radio");
    }

    @After
    public void tearDown() {
        screen.finish();
        if (server != null) server.stop(0);
    }

    private String dialogText(int id) {
        return ((TextView) ScreenHarness.dialog().findViewById(id)).getText().toString();
    }

    @Test
    public void startsAndListsItsTracks() {
        Audio582365 activity = screen.start();
        assertEquals("Music", activity.getSupportActionBar().getTitle().toString());
        // Four rows: the two assets, the remote Evening file and the live stream.
        assertEquals(Arrays.asList("Chime | A short chime", "Bells | Two bells", "Evening | A remote audio file",
                "Example Radio | A live stream"), screen.rows());
        assertEquals("No track", screen.text(R.id.track_title));
        assertTrue(screen.visible(R.id.play));
        assertFalse(screen.visible(R.id.pause));
    }

    @Test
    public void rowTapPlaysThatTrackAndTheControlsFollowTheService() {
        screen.start();
        screen.tapRow(1);
        assertTrue(screen.player.isPlaying());
        assertEquals("Bells", screen.player.getCurrentItem().title);
        assertEquals("Bells", screen.text(R.id.track_title));
        assertTrue(screen.visible(R.id.pause));
        assertFalse(screen.visible(R.id.play));
        // The total time reads "0:01" once Bells is playing.
        assertEquals("0:01", screen.text(R.id.time_total));
    }

    @Test
    public void pauseResumeAndStop() {
        screen.start();
        screen.tapRow(0);
        screen.click(R.id.pause);
        assertTrue(screen.player.isPaused());
        assertTrue(screen.visible(R.id.play));
        screen.click(R.id.play);
        assertTrue(screen.player.isPlaying());
        assertTrue(screen.visible(R.id.pause));
        // the stop control is the options menu's
        screen.optionsItem(R.id.stop);
        assertTrue(screen.player.isStopped());
        assertTrue(screen.visible(R.id.play));
        assertEquals("", screen.text(R.id.track_title));
    }

    @Test
    public void previousAndNextMoveThroughTheList() {
        screen.start();
        screen.tapRow(0);
        screen.click(R.id.next);
        assertEquals("Bells", screen.text(R.id.track_title));
        screen.click(R.id.prev);
        assertEquals("Chime", screen.text(R.id.track_title));
        assertTrue(screen.player.isPlaying());
    }

    @Test
    public void seekBarSeeks() {
        screen.start();
        screen.tapRow(0);
        SeekBar seekBar = (SeekBar) screen.activity().findViewById(R.id.seekbar);
        assertEquals(1000, seekBar.getMax());
        // fromUser is true, so the listener treats the call as a user drag. settle lets the seek
        // reach the player before its position is read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        screen.settle();
        assertEquals(600, screen.player.getCurrentPosition());
    }

    @Test
    public void shuffleAndRepeatButtonsCycleAndKeepTheirModeAfterRecreation() {
        screen.start();
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ScreenHarness.toast());
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ScreenHarness.toast());
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off", "Repeating the current song"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK};
        for (int i = 0; i < toasts.length; i++) {
            screen.click(R.id.indicator_repeat);
            assertEquals(toasts[i], ScreenHarness.toast());
            assertEquals(modes[i], screen.player.getRepeatMode());
        }
        screen.click(R.id.indicator_shuffle);

        screen.recreate();
        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // a tap goes on from the kept mode
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ScreenHarness.toast());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // keys and tags are parallel arrays. They are registered under the harness's data source
        // for the chime asset before start, so the lookup for row 0 finds all four.
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] tags = {"Chime tone", "Mivorio", "Tones", "2019"};
        for (int i = 0; i < keys.length; i++) ShadowMediaMetadataRetriever.addMetadata(screen.source("audio/chime.wav"), keys[i], tags[i]);
        screen.start();
        screen.contextItem(6, 0);
        screen.waitFor("dialog 2", () -> ScreenHarness.dialog() != null && ScreenHarness.dialog().findViewById(R.id.title_text) != null);
        assertEquals("Chime tone", dialogText(R.id.title_text));
        assertEquals("Mivorio", dialogText(R.id.artist_text));
        assertEquals("Tones", dialogText(R.id.album_text));
        assertEquals("2019", dialogText(R.id.year_text));
        assertEquals("A short chime", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsListenersAndBitrate() throws Exception {
        // The status page gives 12 listeners, 40 peak, 100 max, 9 unique and 128 kbit/s, as the
        // assertions below map them.
        server = TestSupport.serve("/7.html", TestSupport.respond(200, "text/html",
                "<html><body>12,1,40,100,9,128,Some Song</body></html>".getBytes()));
        screen.start();
        // Set after start because the list is built on start; the status lookup for row 3 then
        // goes to this server.
        screen.item(3).uri = TestSupport.url(server, "/live");
        screen.contextItem(6, 3);
        screen.waitFor("dialog 2", () -> ScreenHarness.dialog() != null && ScreenHarness.dialog().findViewById(R.id.shoutcast_text) != null);
        String nl = System.lineSeparator();
        assertEquals("Example Radio" + nl + nl + "Some Song", dialogText(R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbit/s", dialogText(R.id.shoutcast_text));
    }

    @Test
    public void setAsRingtoneStartsSetRingtoneServiceWithTheItem() {
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.start();
        screen.contextItem(1, 1);
        // Takes the last intent the harness recorded as started, not the next one queued in
        // Robolectric.
        Intent started = screen.services.started.get(screen.services.started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals("Bells", ((AudioItem) started.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(1, started.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void shareSendsTheTrackText() {
        screen.start();
        screen.contextItem(4, 1);
        Intent share = screen.startedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // For an asset the share text holds the title alone, with no address after it.
        assertEquals("Listening to Bells", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuSharesNowPlayingAndGoesToCurrentTrack() {
        screen.start();
        screen.tapRow(0);
        screen.optionsItem(R.id.share);
        assertEquals("Listening to Chime", screen.startedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.optionsItem(R.id.goto_current_track);
        assertEquals("No track is playing", ScreenHarness.toast());
    }

    @Test
    public void optionsMenuSetsShuffleAndRepeat() {
        screen.start();
        // Set without tapping a row, so the modes must change even with nothing playing.
        screen.optionsItem(R.id.shuffle_mode_on);
        screen.optionsItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.player.getPlaylist().shuffleMode);
        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void afterShuffleOnEachRowPlaysTheTrackItShows() {
        screen.start();
        screen.shuffleOnAndTapEachRow();
    }

    @Test
    public void rowMenuDownloadsAFileTrackIntoTheCacheAndDeletesIt() throws Exception {
        // Twelve bytes, compared with the cached file's length once the download ends.
        byte[] body = "a short tune".getBytes();
        server = TestSupport.serve("/evening.mp3", TestSupport.respond(200, "audio/mpeg", body));
        String url = TestSupport.url(server, "/evening.mp3");
        screen.start();
        // The download and the cache both use this local URL as the item's key, which is why the
        // checks below pass url.
        screen.item(2).uri = url;
        screen.rowMenuItem(12, 2);
        screen.waitFor("the download", () -> screen.cache.isCached(url) && screen.rows().get(2).endsWith("Downloaded"));
        File file = new File(screen.cache.getFilePath(url));
        assertEquals(body.length, file.length());

        // Group 19 deletes what group 12 fetched; the wait covers the file, the cache entry and
        // the row suffix.
        screen.rowMenuItem(19, 2);
        screen.waitFor("the delete", () -> !file.exists() && !screen.cache.isCached(url) && !screen.rows().get(2).contains("Downloaded"));
    }

    @Test
    public void onConnectTheCacheSyncShowsThePlayingTrackAndKeepsADownload() throws Exception {
        // Stored before start so Evening already counts as downloaded when the cache service first
        // connects.
        File copy = File.createTempFile("evening", ".mp3");
        copy.deleteOnExit();
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath(EVENING, copy.getPath());
        map.setDownloaded(EVENING, true);
        AudioCacheService.putCache("audio_cache.dat", map);
        screen.start();
        screen.tapRow(1);
        // the screen coming back binds the cache service again, which syncs it with the player
        screen.recreate();
        // Row 1, Bells, ends in "Playing" after the sync, while row 2 keeps its "Downloaded"
        // suffix.
        screen.waitFor("the cache sync", () -> screen.rows().get(1).endsWith("Playing"));
        assertEquals("Evening | A remote audio file | Downloaded", screen.rows().get(2));
    }

    @Test
    public void autoPlayTrackInTheLaunchIntentPlaysThatTrack() {
        // AutoPlayTrack 1 selects Bells, and playing is checked right after start with no wait.
        screen.start(ScreenHarness.launchIntent(Audio582365.class.getName()).putExtra("AutoPlayTrack", 1));
        assertTrue(screen.player.isPlaying());
        assertEquals("Bells", screen.text(R.id.track_title));
    }

    @Test
    public void aContextActionOnAPositionWithNoTrackSaysSo() {
        screen.start();
        // the list may have changed since the menu was opened
        screen.select(new com.android.internal.view.menu.ContextMenuBuilder(screen.activity()).add(4, 9, 0, "Share"));
        assertEquals("Could not get the selected track", ScreenHarness.toast());
        assertEquals(null, screen.startedActivity());
    }
}
