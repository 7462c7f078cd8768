/*
 * Drives the Audio582357 screen under Robolectric through a ScreenHarness, with a local HTTP
 * server acting as the JVM's HTTP proxy so the screen's feed fetch and episode downloads reach it.
 * setUp serves a feed that is rebuilt on every request from the mutable episodes count, serves
 * every episode path with the same small body, points the proxy properties at the server's port,
 * then gives the harness the asset and episode addresses. tearDown undoes these steps in reverse.
 * Each test starts the screen and waits for the list to fill, then acts through rows, buttons,
 * options and context menus. It checks the player, toasts, dialogs, started intents and the cache.
 * A test that changes episodes or the proxy port mid-run changes what the next feed fetch returns.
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
import android.support.v7.widget.Toolbar;
import android.view.Menu;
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
import java.util.List;

/**
 * Audio582357 as Android starts it, through its list, controls and menus. Its feed entry names
 * http://example.com: the JVM's HTTP proxy is this test's 127.0.0.1 server, which serves the feed,
 * so the screen's own track arrays and manager are used as they are. The feed's episodes, file
 * tracks, come straight from the same server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio582357Test {
    /**
     * Prefix the harness puts before intent extra keys, giving keys such as P +
     * "SetRingtoneService.AUDIO_ITEM".
     */
    private static final String P = ScreenHarness.P;
    private final ScreenHarness<Audio582357> screen = new ScreenHarness<>(Audio582357.class);
    private HttpServer server;
    /**
     * Read by the server's handler thread on each feed request and changed by the test thread,
     * hence volatile; the starting value 2 gives the chime row plus two episode rows, which is the
     * three rows most tests wait for.
     */
    private volatile int episodes = 2;

    @Before
    public void setUp() throws Exception {
        // The handler is wrapped in a lambda so feed() runs on every request; a body built once
        // here would not show a later change to episodes.
        server = TestSupport.serve("/podcast/feed.xml", exchange -> TestSupport.respond(200, "application/rss+xml", feed().getBytes("UTF-8")).handle(exchange));
        // HttpServer matches contexts by path prefix, so "/ep1.mp3", "/ep2.mp3" and "/ep3.mp3" all
        // get this same ten-byte body.
        server.createContext("/ep", TestSupport.respond(200, "audio/mpeg", "an episode".getBytes()));
        // The proxy must be in place before the screen starts, because its first feed fetch
        // happens at start.
        proxy(server.getAddress().getPort());
        // All three episode addresses are handed over up front, although the feed lists only the
        // first `episodes` of them.
        screen.media("audio/chime.wav", episode(1), episode(2), episode(3));
    }

    @After
    public void tearDown() {
        // The screen is finished before the server stops, so nothing it still runs depends on a
        // server that is already gone.
        screen.finish();
        server.stop(0);
        // Both proxy properties are cleared so later tests in the same JVM do not route HTTP
        // through a stopped port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * HTTP connections made with the standard Java URL classes read these two system properties,
     * so a feed entry naming another host still connects to the local server.
     */
    private static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * For n = 2 this gives the server's address with path "/ep2.mp3", which the "/ep" context
     * serves.
     */
    private String episode(int n) {
        return TestSupport.url(server, "/ep" + n + ".mp3");
    }

    /**
     * With episodes = 2 this yields two items, "Episode 1"/"Part 1" and "Episode 2"/"Part 2", each
     * with an audio/mpeg enclosure at episode(n); the screen shows them as "Episode 1 | Part 1"
     * and so on.
     */
    private String feed() {
        StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>Example Podcast</title>");
        for (int n = 1; n <= episodes; n++) {
            rss.append("<item><title>Episode ").append(n).append("</title><description>Part ").append(n)
                    .append("</description><enclosure url=\"").append(episode(n)).append("\" type=\"audio/mpeg\"/></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    /** Starts the screen and waits until its manager has handed it a list of that many rows. */
    private void startListed(int rows) {
        screen.start();
        waitForRows(rows);
    }

    private void waitForRows(int rows) {
        RecyclerView recycler = (RecyclerView) screen.activity().findViewById(R.id.recycler);
        // The adapter check comes first because the adapter may not be set until the manager
        // delivers the list; the count must match exactly, so waitForRows(1) also waits for a list
        // to shrink.
        screen.waitFor(rows + " rows", () -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == rows);
    }

    private boolean spinning() {
        // The refresh item's expanded action view is the loading spinner, so this reports whether
        // a refresh is still shown as running.
        return ((Toolbar) screen.activity().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    private static String dialogText(int id) {
        // Reads from whatever dialog the harness currently sees and fails if there is none or the
        // view is missing, so callers wait for the dialog first.
        return ((TextView) ScreenHarness.dialog().findViewById(id)).getText().toString();
    }

    @Test
    public void startsAndListsItsTracksWithTheFeedExpanded() {
        startListed(3);
        assertEquals("Podcast", screen.activity().getSupportActionBar().getTitle().toString());
        // The chime asset comes first, then the feed's episodes in feed order.
        assertEquals(Arrays.asList("Welcome | A short chime", "Episode 1 | Part 1", "Episode 2 | Part 2"), screen.rows());
        assertEquals("No track", screen.text(R.id.track_title));
        // With nothing playing, the play button shows and the title is the "No track" placeholder.
        assertTrue(screen.visible(R.id.play));
        assertFalse(spinning());
    }

    @Test
    public void rowTapPlaysThatTrackAndTheControlsFollowTheService() {
        startListed(3);
        // Row 1 is Episode 1, because row 0 is the chime.
        screen.tapRow(1);
        assertTrue(screen.player.isPlaying());
        assertEquals(episode(1), screen.player.getCurrentItem().uri);
        assertEquals("Episode 1", screen.text(R.id.track_title));
        assertTrue(screen.visible(R.id.pause));
        assertFalse(screen.visible(R.id.play));
        assertEquals("0:01", screen.text(R.id.time_total));
    }

    @Test
    public void pausePlayAndStop() {
        startListed(3);
        screen.tapRow(0);
        screen.click(R.id.pause);
        assertTrue(screen.player.isPaused());
        assertTrue(screen.visible(R.id.play));
        screen.click(R.id.play);
        assertTrue(screen.player.isPlaying());
        assertTrue(screen.visible(R.id.pause));
        screen.optionsItem(R.id.stop);
        assertTrue(screen.player.isStopped());
        assertTrue(screen.visible(R.id.play));
        // After stop the title is empty rather than the "No track" placeholder shown before
        // anything played.
        assertEquals("", screen.text(R.id.track_title));
    }

    @Test
    public void previousAndNextMoveThroughTheList() {
        startListed(3);
        screen.tapRow(1);
        // From Episode 1, next gives Episode 2; two presses of prev then step back past Episode 1
        // to the chime at row 0, and playback keeps going.
        screen.click(R.id.next);
        assertEquals("Episode 2", screen.text(R.id.track_title));
        screen.click(R.id.prev);
        screen.click(R.id.prev);
        assertEquals("Welcome", screen.text(R.id.track_title));
        assertTrue(screen.player.isPlaying());
    }

    @Test
    public void shuffleAndRepeatButtonsCycleAndKeepTheirModeAfterRecreation() {
        startListed(3);
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ScreenHarness.toast());
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ScreenHarness.toast());
        // Repeat cycles one track, all tracks, off, then one track again, so four clicks end on
        // ONE_TRACK.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off", "Repeating the current song"};
        for (String toast : toasts) {
            screen.click(R.id.indicator_repeat);
            assertEquals(toast, ScreenHarness.toast());
        }
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.player.getRepeatMode());
        // Shuffle is turned on again so that both modes hold non-default values when the screen is
        // recreated.
        screen.click(R.id.indicator_shuffle);

        screen.recreate();
        // The recreated screen reloads its list through the manager, so the rows are awaited
        // before the menu is read.
        waitForRows(3);
        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // One click after the restored ONE_TRACK gives all tracks, which shows the cycle resumes
        // from the saved mode.
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ScreenHarness.toast());
    }

    /** The chime asset's title tag, as the metadata retriever reads it. */
    private void tagChime() throws Exception {
        // The data-source key is made to depend only on the offset, so the key registered here
        // matches the one the screen builds from its own descriptor for the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor fd = screen.app.getAssets().openFd("audio/chime.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                    MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime tone");
        }
    }

    @Test
    public void trackInfoOfTheAssetShowsItsTitleTag() throws Exception {
        tagChime();
        startListed(3);
        // Group 6 is Track info and item id 0 is the row position, here the chime.
        screen.contextItem(6, 0);
        // The check waits for the title view as well as the dialog, so dialogText does not read a
        // dialog whose content is not there yet.
        screen.waitFor("dialog 2", () -> ScreenHarness.dialog() != null && ScreenHarness.dialog().findViewById(R.id.title_text) != null);
        String nl = System.lineSeparator();
        // The row title, a blank line, then the title tag read from the asset.
        assertEquals("Welcome" + nl + nl + "Chime tone", dialogText(R.id.title_text));
        assertEquals("A short chime", dialogText(R.id.description_text));
    }

    @Test
    public void aRotationWhileTheAssetsInfoIsFetchedShowsItOnceTheListIsBack() throws Exception {
        tagChime();
        startListed(3);
        // The user asks for the info and turns the phone before it comes (nothing runs between the
        // two): the new screen's list is the manager's to load again, and the fetch starts over
        // for the saved track.
        screen.activity().onContextItemSelected(new ContextMenuBuilder(screen.activity()).add(6, 0, 0, "Track info"));
        screen.recreateShowing(3);
        screen.waitFor("dialog 2", () -> ScreenHarness.dialog() != null && ScreenHarness.dialog().findViewById(R.id.title_text) != null);
        String nl = System.lineSeparator();
        assertEquals("Welcome" + nl + nl + "Chime tone", dialogText(R.id.title_text));
        // The list still comes back with three rows after the dialog has shown.
        waitForRows(3);
    }

    @Test
    public void setAsRingtoneStartsSetRingtoneServiceWithTheItem() {
        // The grants and the mounted storage are set before the start, so choosing the item starts
        // the service at once instead of asking for permission.
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startListed(3);
        // The long press as in ScreenHarness.contextItem, but the started service is looked at, not run.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.activity());
        // Fills the builder as a long press on row 1 (Episode 1) would; menu index 1 is the
        // ringtone entry.
        screen.row(1).createContextMenu(menu);
        assertEquals("Set as ringtone", menu.getItem(1).getTitle().toString());
        assertTrue(screen.activity().onContextItemSelected(menu.getItem(1)));
        Intent started = shadowOf(screen.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals(episode(1), ((AudioItem) started.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
        // The value 1 is RingtoneManager.TYPE_RINGTONE; the default of 0 makes a missing extra
        // fail this check.
        assertEquals(1, started.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void shareSendsTheTrackText() {
        startListed(3);
        // Group 4 is Share, and position 1 is Episode 1; the context share adds the track's
        // address after its title.
        screen.contextItem(4, 1);
        Intent share = screen.startedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode 1 " + episode(1), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuSharesNowPlayingAndGoesToCurrentTrack() {
        startListed(3);
        screen.tapRow(0);
        screen.optionsItem(R.id.share);
        // The options-menu share of the playing chime carries only the title.
        assertEquals("Listening to Welcome", screen.startedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.optionsItem(R.id.goto_current_track);
        assertEquals("No track is playing", ScreenHarness.toast());
    }

    @Test
    public void optionsMenuSetsShuffleAndRepeat() {
        startListed(3);
        screen.tapRow(0);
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
        startListed(3);
        screen.shuffleOnAndTapEachRow();
    }

    @Test
    public void rowMenuDownloadsAnEpisodeIntoTheCacheAndDeletesIt() {
        startListed(3);
        String url = episode(2);
        // Item 12 downloads the row-2 episode; the wait covers both the cache entry and the row's
        // "Downloaded" label, which update separately.
        screen.rowMenuItem(12, 2);
        screen.waitFor("the download", () -> screen.cache.isCached(url) && screen.rows().get(2).endsWith("Downloaded"));
        File file = new File(screen.cache.getFilePath(url));
        // The cached file holds exactly the ten bytes the server sent.
        assertEquals("an episode".length(), file.length());

        // Item 19 deletes the download again; the wait needs the file gone, the cache entry
        // cleared and the label dropped.
        screen.rowMenuItem(19, 2);
        screen.waitFor("the delete", () -> !file.exists() && !screen.cache.isCached(url) && !screen.rows().get(2).contains("Downloaded"));
    }

    @Test
    public void onReturnTheCacheSyncClearsAStalePlayingMarkAndKeepsADownload() throws Exception {
        startListed(3);
        File copy = File.createTempFile("episode", ".mp3");
        copy.deleteOnExit();
        // The map is changed directly while the screen is bound; the restart then makes the
        // service sync against these entries.
        AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
        // Episode 1 is marked PLAYING although nothing plays, a stale mark that the sync should
        // reset to STOPPED.
        map.setStatus(episode(1), CacheItem.CacheStatus.PLAYING);
        // Episode 2 points at a real temporary file, so the sync finds the file present and keeps
        // the download.
        map.setFilePath(episode(2), copy.getPath());
        map.setDownloaded(episode(2), true);
        // The user leaves and comes back: onStop unbinds the cache service and onStart binds it again.
        screen.restart();
        // Until the sync, a redrawn list shows episode 1 playing and episode 2 not yet pinned.
        List<String> synced = Arrays.asList("Welcome | A short chime", "Episode 1 | Part 1", "Episode 2 | Part 2 | Downloaded");
        screen.waitFor("the cache sync", () -> screen.rows().equals(synced));
        assertEquals(CacheItem.CacheStatus.STOPPED, map.getStatus(episode(1)));
    }

    @Test
    public void aContextActionOnAPositionWithNoTrackSaysSo() {
        startListed(3);
        // the list may have changed since the menu was opened
        screen.select(new ContextMenuBuilder(screen.activity()).add(4, 9, 0, "Share"));
        assertEquals("Could not get the selected track", ScreenHarness.toast());
        // The failed lookup starts no share activity.
        assertEquals(null, screen.startedActivity());
    }

    @Test
    public void refreshExpandsTheFeedAgainAndShowsItsNewEpisode() {
        startListed(3);
        // The server reads the new count on the next feed request, so the refresh sees a third
        // episode.
        episodes = 3;
        screen.optionsItem(R.id.refresh);
        waitForRows(4);
        assertEquals("Episode 3 | Part 3", screen.rows().get(3));
        assertFalse(spinning());
    }

    @Test
    public void anUnreachableFeedLeavesTheOtherTracksAndStopsTheSpinner() throws Exception {
        startListed(3);
        // A server is started only to get a free port and is stopped at once, so the proxy now
        // points at a closed port and the feed fetch fails.
        HttpServer gone = TestSupport.serve("/", TestSupport.respond(404, null, new byte[0]));
        gone.stop(0);
        proxy(gone.getAddress().getPort());
        screen.optionsItem(R.id.refresh);
        waitForRows(1);
        // The failed feed leaves only the chime row, and the spinner still stops.
        assertEquals(Arrays.asList("Welcome | A short chime"), screen.rows());
        assertFalse(spinning());
    }
}
