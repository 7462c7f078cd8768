/*
 * Drives Audio582362 through Robolectric the way a user would. Each test starts the screen through
 * ScreenHarness and waits until the adapter holds the expected number of rows. It then taps rows,
 * clicks controls and picks options or context-menu entries, and checks the player, the views,
 * toasts, dialogs and started intents. setUp starts a local HttpServer and replaces the default
 * ProxySelector so example.com requests reach that server. tearDown finishes the screen, stops the
 * server and restores the saved selector. The feed field is read on every feed request, so a test
 * can change what the next fetch returns.
 */
package com.mivorio.dev886230.app1021315;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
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
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Audio582362 as Android starts it, through its list, controls and menus. Its feed and stream are
 * example.com addresses: a proxy selector sends every example.com request to a 127.0.0.1 server
 * that serves the feed, the episodes and the stream's status page.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio582362Test {
    /**
     * Prefix for intent extra keys, joined as P + "SetRingtoneService.AUDIO_ITEM" in the ringtone
     * test.
     */
    private static final String P = ScreenHarness.P;
    /**
     * The proxy selector matches by host alone, so port 8000 does not stop this request from
     * reaching the local server.
     */
    private static final String STREAM = "http://example.com:8000/live";
    private static final String MONDAY = "http://example.com/shows/monday.mp3";
    private static final String TUESDAY = "http://example.com/shows/tuesday.mp3";
    /**
     * Both items carry an audio enclosure, and each one becomes a row in ROWS; the third row is
     * the live stream.
     */
    private static final String FEED = "<rss version=\"2.0\"><channel><title>Radio Shows</title>"
            + "<item><title>Monday</title><description>First show</description><enclosure url=\"" + MONDAY + "\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Tuesday</title><description>Second show</description><enclosure url=\"" + TUESDAY + "\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";
    /**
     * Expected row text in "title | description" form, with the two episodes listed before the
     * stream.
     */
    private static final List<String> ROWS = Arrays.asList("Monday | First show", "Tuesday | Second show", "Example Live | A live stream");
    /**
     * Served for every /shows/ path, and the download test compares the cached file's length with
     * this array's 12 bytes.
     */
    private static final byte[] TUNE = "a short tune".getBytes();

    /**
     * A field initializer, so JUnit's new instance per test gives every test its own harness.
     */
    private final ScreenHarness<Audio582362> screen = new ScreenHarness<>(Audio582362.class);
    /**
     * Captured when the instance is built, before setUp replaces the default, so tearDown can put
     * the system selector back.
     */
    private final ProxySelector systemProxies = ProxySelector.getDefault();
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while a test thread writes it; null
     * makes the feed answer 404.
     */
    private volatile String feed = FEED;

    @Before
    public void setUp() throws Exception {
        // The handler reads feed once into body, so the null check and getBytes see the same value
        // even if a test changes the field in between.
        server = TestSupport.serve("/radio/shows.xml", exchange -> {
            String body = feed;
            TestSupport.respond(body != null ? 200 : 404, "application/rss+xml", body != null ? body.getBytes("UTF-8") : new byte[0]).handle(exchange);
        });
        server.createContext("/7.html", TestSupport.respond(200, "text/html", "<html><body>12,1,40,100,9,128,Some Song</body></html>".getBytes()));
        // HttpServer matches contexts by path prefix, so this one answers both monday.mp3 and
        // tuesday.mp3 with TUNE.
        server.createContext("/shows/", TestSupport.respond(200, "audio/mpeg", TUNE));
        final InetSocketAddress local = server.getAddress();
        // An HTTP proxy receives the full URL, so the local server still sees the
        // /radio/shows.xml, /shows/ and /7.html paths and routes them to its contexts; every other
        // host is left unproxied.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList("example.com".equals(uri.getHost()) ? new Proxy(Proxy.Type.HTTP, local) : Proxy.NO_PROXY);
            }

            // Connection failures are ignored here, so a stopped server shows up only as the app's
            // own failed request.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        screen.media(MONDAY, TUESDAY, STREAM);
    }

    @After
    public void tearDown() {
        // The screen is finished before the server stops and before the selector is restored, so
        // its last requests still go to this server.
        screen.finish();
        server.stop(0);
        ProxySelector.setDefault(systemProxies);
    }

    /** Starts the screen and waits for its manager to hand over the expanded list. */
    private Audio582362 start(Intent intent, int rows) {
        Audio582362 activity = screen.start(intent);
        waitForRows(rows);
        return activity;
    }

    private Audio582362 start() {
        // The default launch expects three rows: the two feed episodes plus the live stream.
        return start(ScreenHarness.launchIntent(Audio582362.class.getName()), 3);
    }

    /**
     * Polls until the count equals rows exactly; a missing adapter counts as not yet ready.
     */
    private void waitForRows(int rows) {
        screen.waitFor(rows + " rows", () -> {
            RecyclerView.Adapter adapter = ((RecyclerView) screen.activity().findViewById(R.id.recycler)).getAdapter();
            return adapter != null && adapter.getItemCount() == rows;
        });
    }

    /** Picks the row's context-menu entry of group and returns the service it started, not yet run. */
    private Intent contextItemStarting(int group, int position) {
        // A real ContextMenuBuilder lets the row fill its menu as Android would. Every item of the
        // given group is then selected in turn, and getNextStartedService returns the first
        // service intent queued, which Robolectric has not run.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.activity());
        screen.row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) screen.activity().onContextItemSelected(menu.getItem(i));
        }
        return shadowOf(screen.app).getNextStartedService();
    }

    private static String dialogText(int id) {
        return ((TextView) ScreenHarness.dialog().findViewById(id)).getText().toString();
    }

    @Test
    public void startsAndListsItsTracks() {
        Audio582362 activity = start();
        assertEquals("Live radio", activity.getSupportActionBar().getTitle().toString());
        assertEquals(ROWS, screen.rows());
        assertEquals("No track", screen.text(R.id.track_title));
        assertTrue(screen.visible(R.id.play));
        assertFalse(screen.visible(R.id.pause));
    }

    @Test
    public void rowTapPlaysThatTrackAndTheControlsFollowTheService() {
        start();
        // Row 1 is Tuesday, so the player, the title view and the pause/play pair should all
        // follow that item.
        screen.tapRow(1);
        assertTrue(screen.player.isPlaying());
        assertEquals("Tuesday", screen.player.getCurrentItem().title);
        assertEquals("Tuesday", screen.text(R.id.track_title));
        assertTrue(screen.visible(R.id.pause));
        assertFalse(screen.visible(R.id.play));
        assertEquals("0:01", screen.text(R.id.time_total));
    }

    @Test
    public void pauseResumeAndStop() {
        start();
        screen.tapRow(0);
        screen.click(R.id.pause);
        assertTrue(screen.player.isPaused());
        assertTrue(screen.visible(R.id.play));
        screen.click(R.id.play);
        assertTrue(screen.player.isPlaying());
        assertTrue(screen.visible(R.id.pause));
        // Stop is an options-menu item, not a control button, and stopping clears the title to an
        // empty string.
        screen.optionsItem(R.id.stop);
        assertTrue(screen.player.isStopped());
        assertTrue(screen.visible(R.id.play));
        assertEquals("", screen.text(R.id.track_title));
    }

    @Test
    public void previousAndNextMoveThroughTheList() {
        start();
        screen.tapRow(0);
        screen.click(R.id.next);
        assertEquals("Tuesday", screen.text(R.id.track_title));
        screen.click(R.id.prev);
        assertEquals("Monday", screen.text(R.id.track_title));
        assertTrue(screen.player.isPlaying());
    }

    @Test
    public void shuffleAndRepeatButtonsCycleAndKeepTheirModeAfterRecreation() {
        start();
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ScreenHarness.toast());
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ScreenHarness.toast());
        // Four repeat clicks show the cycle ONE_TRACK, ALL_TRACKS, OFF and back to ONE_TRACK, each
        // with its own toast.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off", "Repeating the current song"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK};
        for (int i = 0; i < toasts.length; i++) {
            screen.click(R.id.indicator_repeat);
            assertEquals(toasts[i], ScreenHarness.toast());
            assertEquals(modes[i], screen.player.getRepeatMode());
        }
        // A third shuffle click turns shuffle on again, so recreation must keep shuffle on
        // together with repeat ONE_TRACK.
        screen.click(R.id.indicator_shuffle);

        screen.recreate();
        // The recreated screen rebuilds its list, so the test waits for the three rows again
        // before reading the menu.
        waitForRows(3);
        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // From the kept ONE_TRACK the next tap gives ALL_TRACKS, showing the cycle goes on from
        // the restored mode.
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ScreenHarness.toast());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() {
        start();
        screen.contextItem(6, 2);
        screen.waitFor("dialog 2", () -> ScreenHarness.dialog() != null && ScreenHarness.dialog().findViewById(R.id.shoutcast_text) != null);
        String nl = System.lineSeparator();
        assertEquals("Example Live" + nl + nl + "Some Song", dialogText(R.id.title_text));
        // The assertions tie the status fields to the dialog: 12 listeners, 40 peak, 100 max, 9
        // unique, 128 kbit/s, and the last field as the song line under the title.
        assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbit/s", dialogText(R.id.shoutcast_text));
        assertEquals("A live stream", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAnEpisodeShowsItsTagsAndAFailedLookupOnlyClosesTheProgress() {
        // Tags are registered for MONDAY's data source before start, so the lookup for row 0 finds
        // a title tag.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(MONDAY), MediaMetadataRetriever.METADATA_KEY_TITLE, "Monday Show");
        start();
        screen.contextItem(6, 0);
        screen.waitFor("dialog 2", () -> ScreenHarness.dialog() != null && ScreenHarness.dialog().findViewById(R.id.title_text) != null);
        String nl = System.lineSeparator();
        // The row title, a blank line, then the tag title.
        assertEquals("Monday" + nl + nl + "Monday Show", dialogText(R.id.title_text));
        ScreenHarness.dialog().dismiss();

        // Tuesday has no tags: the lookup only takes down the progress dialog (Robolectric's
        // removeDialog drops it without dismissing it) and no info dialog follows
        screen.contextItem(6, 1);
        // Waits until the progress dialog, id 3, is gone; after settle the last shown id is still
        // 3, so no info dialog followed.
        screen.waitFor("the lookup", () -> shadowOf(screen.activity()).getDialogById(3) == null);
        screen.settle();
        assertEquals(Integer.valueOf(3), shadowOf(screen.activity()).getLastShownDialogId());
    }

    @Test
    public void setAsRingtoneStartsSetRingtoneServiceWithTheItem() {
        // Permissions and mounted storage are set before start so the ringtone action gets as far
        // as starting its service.
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        Intent started = contextItemStarting(1, 1);
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals(TUESDAY, ((AudioItem) started.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
        // A default of 0 makes a missing extra fail the check instead of passing by chance.
        assertEquals(1, started.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void shareSendsTheTrackText() {
        start();
        screen.contextItem(4, 1);
        Intent share = screen.startedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // For a feed episode the share text is "Listening to", the title, a space and the track's
        // address.
        assertEquals("Listening to Tuesday " + TUESDAY, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuSharesNowPlayingAndGoesToCurrentTrack() {
        start();
        // Row 2 is the live stream, so the shared text carries STREAM.
        screen.tapRow(2);
        screen.optionsItem(R.id.share);
        assertEquals("Listening to Example Live " + STREAM, screen.startedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.optionsItem(R.id.goto_current_track);
        assertEquals("No track is playing", ScreenHarness.toast());
    }

    @Test
    public void optionsMenuSetsShuffleAndRepeat() {
        start();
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
        start();
        screen.shuffleOnAndTapEachRow();
    }

    @Test
    public void rowMenuDownloadsAnEpisodeIntoTheCacheAndDeletesIt() {
        start();
        // Group 12 downloads the row's episode into the cache, and group 19 below deletes it. Each
        // step is awaited on both the cache and the row's "Downloaded" suffix, since the work
        // finishes asynchronously.
        screen.rowMenuItem(12, 0);
        screen.waitFor("the download", () -> screen.cache.isCached(MONDAY) && screen.rows().get(0).endsWith("Downloaded"));
        File file = new File(screen.cache.getFilePath(MONDAY));
        assertEquals(TUNE.length, file.length());

        screen.rowMenuItem(19, 0);
        screen.waitFor("the delete", () -> !file.exists() && !screen.cache.isCached(MONDAY) && !screen.rows().get(0).contains("Downloaded"));
    }

    @Test
    public void backOnTheScreenTheCacheSyncKeepsADownloadAndShowsThePlayingTrack() throws Exception {
        // The cache map is stored under "audio_cache.dat" before start, so Monday already counts
        // as downloaded when the screen first connects.
        File copy = File.createTempFile("monday", ".mp3");
        copy.deleteOnExit();
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath(MONDAY, copy.getPath());
        map.setDownloaded(MONDAY, true);
        AudioCacheService.putCache("audio_cache.dat", map);
        start();
        screen.tapRow(2);
        // Home and back: the cache service connects again, now with the list in place
        screen.restart();
        // Once synced, the playing stream's row ends in "Streaming" and Monday keeps its
        // "Downloaded" suffix.
        screen.waitFor("the cache sync", () -> screen.rows().get(2).endsWith("Streaming"));
        assertEquals("Monday | First show | Downloaded", screen.rows().get(0));
    }

    @Test
    public void autoPlayTrackInTheLaunchIntentPlaysThatTrack() {
        // AutoPlayTrack 1 selects Tuesday; playback starts asynchronously, so the test waits for
        // it before checking the title.
        start(ScreenHarness.launchIntent(Audio582362.class.getName()).putExtra("AutoPlayTrack", 1), 3);
        screen.waitFor("the autoplay", () -> screen.player.isPlaying());
        assertEquals("Tuesday", screen.text(R.id.track_title));
    }

    @Test
    public void refreshExpandsTheServedFeedIntoItsEpisodes() {
        // With feed null the first fetch gets 404 and only the stream row is listed. Restoring
        // FEED before refresh means the refresh fetch expands it into the three rows.
        feed = null;
        start(ScreenHarness.launchIntent(Audio582362.class.getName()), 1);
        feed = FEED;
        screen.optionsItem(R.id.refresh);
        waitForRows(3);
        assertEquals(ROWS, screen.rows());
    }

    @Test
    public void anUnreachableFeedLeavesTheOtherTracksListedAndStopsTheSpinner() {
        start();
        // With the server stopped the refresh request fails. The spinner is the refresh item's
        // expanded action view, which must collapse again, and only the stream row remains.
        server.stop(0);
        Menu menu = screen.optionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        screen.waitFor("the spinner to stop", () -> !refresh.isActionViewExpanded());
        assertEquals(Collections.singletonList("Example Live | A live stream"), screen.rows());
    }

    @Test
    public void aContextActionOnAPositionWithNoTrackSaysSo() {
        start();
        // the list may have changed since the menu was opened
        screen.select(new ContextMenuBuilder(screen.activity()).add(4, 9, 0, "Share"));
        assertEquals("Could not get the selected track", ScreenHarness.toast());
        // No share intent may be started when the track cannot be found.
        assertNull(screen.startedActivity());
    }
}
