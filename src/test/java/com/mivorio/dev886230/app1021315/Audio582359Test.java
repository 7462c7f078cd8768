/*
 * Drives the Audio582359 "Downloads" screen under Robolectric through a ScreenHarness, with the
 * bundled bells asset and two fixed remote addresses as its media. Only the download test starts a
 * local server; it points the first two rows at that server. The tests cover the list, the
 * playback controls, shuffle and repeat modes and how they survive recreation, and the info dialog
 * filled from metadata tags. They also cover the storage-permission flow before a ringtone is set,
 * sharing, and row-menu download and delete followed by the cache sync. tearDown stops the server
 * only if a test created one.
 */
package com.mivorio.dev886230.app1021315;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/** Audio582359 ("Downloads") as Android starts it, through its list, controls and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio582359Test {
    /**
     * Track addresses used as item uris; only their titles and share texts are checked, except
     * where the download test replaces them.
     */
    private static final String MORNING = "https://example.com/audio/morning.mp3";
    private static final String NIGHT = "https://example.com/audio/night.mp3";
    private final ScreenHarness<Audio582359> screen = new ScreenHarness<>(Audio582359.class);
    /**
     * Stays null unless the download test starts a server, which is why tearDown checks it.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The list shows the two remote tracks first and the asset last, as
        // startsAndListsItsTracks checks.
        screen.media("audio/bells.wav", MORNING, NIGHT);
    }

    @After
    public void tearDown() {
        screen.finish();
        if (server != null) server.stop(0);
    }

    @Test
    public void startsAndListsItsTracks() {
        Audio582359 activity = screen.start();
        assertEquals("Downloads", activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Morning | A remote file to download", "Night | Another remote file to download",
                "Bells | Two bells, kept in the app"), screen.rows());
        assertEquals("No track", screen.text(R.id.track_title));
        assertTrue(screen.visible(R.id.play));
    }

    @Test
    public void rowTapPlaysThatTrackAndTheControlsFollow() {
        screen.start();
        // Row 2 is the bells asset.
        screen.tapRow(2);
        assertTrue(screen.player.isPlaying());
        assertEquals("Bells", screen.player.getCurrentItem().title);
        assertEquals("Bells", screen.text(R.id.track_title));
        assertEquals("0:01", screen.text(R.id.time_total));
        assertTrue(screen.visible(R.id.pause));
        assertFalse(screen.visible(R.id.play));
    }

    @Test
    public void pausePreviousAndNext() {
        screen.start();
        screen.tapRow(0);
        // From Morning, next plays Night and prev goes back; play after pause resumes Morning
        // rather than moving on.
        screen.click(R.id.next);
        assertEquals("Night", screen.player.getCurrentItem().title);
        assertEquals("Night", screen.text(R.id.track_title));
        screen.click(R.id.prev);
        assertEquals("Morning", screen.text(R.id.track_title));
        screen.click(R.id.pause);
        assertTrue(screen.player.isPaused());
        assertTrue(screen.visible(R.id.play));
        screen.click(R.id.play);
        assertTrue(screen.player.isPlaying());
        assertEquals("Morning", screen.player.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatButtonsCycleAndKeepTheirModesAfterRecreation() {
        screen.start();
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ScreenHarness.toast());
        // Repeat starts off, so one click gives one track and a second click gives all tracks.
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ScreenHarness.toast());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ScreenHarness.toast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.player.getRepeatMode());

        screen.recreate();
        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.player.getPlaylist().shuffleMode);
        // After recreation the restored ALL_TRACKS steps on to off, and shuffle turns off from the
        // restored SHUFFLE.
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ScreenHarness.toast());
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ScreenHarness.toast());
        assertEquals(Playlist.RepeatMode.OFF, screen.player.getRepeatMode());
    }

    /** Asset tags fill the dialog (artist and album each in its place); an untagged file shows its own title. */
    @Test
    public void trackInfoShowsTheTagsOfItsTracks() throws Exception {
        try (AssetFileDescriptor fd = screen.app.getAssets().openFd("audio/bells.wav")) {
            // The tags are keyed by the asset's descriptor, offset and length, the same source the
            // screen's retriever opens for the bells row.
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        }
        Audio582359 activity = screen.start();
        AlertDialog info = trackInfo(activity, 2);
        assertEquals("Bell Tones", text(info, R.id.title_text));
        assertEquals("Mivorio", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals("Two bells, kept in the app", text(info, R.id.description_text));

        // The positive button closes the dialog; the settle lets the dismissal run before the flag
        // is read.
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.settle();
        assertFalse(activity.showingTrackInfo);
        // Robolectric's showDialog prepares a dialog only when it creates it; Android does so on every show.
        activity.removeDialog(2);
        info = trackInfo(activity, 1);
        assertEquals("Night", text(info, R.id.title_text));
        // Night has no tags, so the title falls back to the item's own title and the artist line
        // is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    /** On a fresh install the storage grant is asked for first; its answer carries on to the ringtone. */
    @Test
    public void setAsRingtoneAsksForStorageAndStartsSetRingtoneServiceWithTheItem() {
        Audio582359 activity = screen.start();
        // No permission is granted here, so choosing item (1, 0), set as ringtone on Morning, asks
        // for storage access and starts no service yet.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(screen.contextItem(1, 0));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertNull(shadowOf(screen.app).getNextStartedService());

        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered with the request's own code, so the screen carries on with the
        // pending ringtone action.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(screen.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        AudioItem item = started.getParcelableExtra(ScreenHarness.P + "SetRingtoneService.AUDIO_ITEM");
        assertEquals(MORNING, item.uri);
        assertEquals(RingtoneManager.TYPE_RINGTONE, started.getIntExtra(ScreenHarness.P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void shareFromTheContextMenuSendsTheTrackText() {
        screen.start();
        // Group 4 is Share, and position 0 is Morning.
        assertTrue(screen.contextItem(4, 0));
        Intent send = screen.startedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Morning " + MORNING, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuSharesNowPlayingStopsAndHasNoCurrentTrackToGoTo() {
        screen.start();
        screen.tapRow(1);
        assertTrue(screen.optionsItem(R.id.share));
        // While Night plays, the options share includes its address.
        assertEquals("Listening to Night " + NIGHT, screen.startedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(screen.optionsItem(R.id.stop));
        assertTrue(screen.player.isStopped());
        assertTrue(screen.visible(R.id.play));
        // After stop there is no current track, so the item only shows a toast.
        assertTrue(screen.optionsItem(R.id.goto_current_track));
        assertEquals("No track is playing", ScreenHarness.toast());
    }

    @Test
    public void optionsMenuShuffleAndRepeatSubmenusSetTheModes() {
        screen.start();
        screen.optionsItem(R.id.shuffle_mode_on);
        assertTrue(screen.optionsItem(R.id.repeat_mode_single));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.player.getRepeatMode());
        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        screen.optionsItem(R.id.shuffle_mode_off);
        assertTrue(screen.optionsItem(R.id.repeat_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.OFF, screen.player.getRepeatMode());
    }

    @Test
    public void afterShuffleOnEachRowPlaysTheTrackItShows() {
        screen.start();
        screen.shuffleOnAndTapEachRow();
    }

    /**
     * The row menu downloads the file tracks from 127.0.0.1 and deletes a download. The cache sync
     * that runs when the screen binds the cache again keeps a download whose file is there, and
     * unpins one whose file is gone.
     */
    @Test
    public void rowMenuDownloadsAndDeletesFileTracksAndTheCacheSyncChecksThePins() throws Exception {
        // Every path under "/" gets 2048 zero bytes as audio/mpeg.
        server = TestSupport.serve("/", TestSupport.respond(200, "audio/mpeg", new byte[2048]));
        String morning = TestSupport.url(server, "/morning.mp3");
        String night = TestSupport.url(server, "/night.mp3");
        Audio582359 activity = screen.start();
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // The adapter's items are changed in place so downloads go to the local server; this must
        // happen before the row menu is used.
        adapter.getItem(0).uri = morning;
        adapter.getItem(1).uri = night;

        assertTrue(screen.rowMenuItem(12, 0));
        assertTrue(screen.rowMenuItem(12, 1));
        // Both entries must be pinned and row 1 must show its label before the files are checked.
        screen.waitFor("the downloads", () -> screen.cache.getItem(morning).pinned && screen.cache.getItem(night).pinned && screen.rows().get(1).endsWith("Downloaded"));
        File file = new File(screen.cache.getFilePath(morning));
        assertTrue(file.exists());
        // Night's file is removed by hand, leaving a pin with no file for the sync to find.
        assertTrue(new File(screen.cache.getFilePath(night)).delete());

        screen.recreate();
        // Recreating binds the cache again, which starts the sync; the wait lets the screen's
        // queued tasks finish before the pins are read.
        waitForScreenTasks();
        // Morning's file is still there, so it stays pinned; Night's file is gone, so it is
        // unpinned.
        assertEquals(Arrays.asList(true, false), Arrays.asList(screen.cache.getItem(morning).pinned, screen.cache.getItem(night).pinned));
        assertTrue(screen.rows().get(0).endsWith("Downloaded"));
        assertFalse(screen.rows().get(1).contains("Downloaded"));
        // Item 19 deletes Morning's download; the file, the pin and the label must all go.
        assertTrue(screen.rowMenuItem(19, 0));
        screen.waitFor("the delete", () -> !file.exists() && !screen.cache.getItem(morning).pinned && !screen.rows().get(0).contains("Downloaded"));
    }

    @Test
    public void aContextActionOnAPositionWithNoTrackOnlyWarns() {
        Audio582359 activity = screen.start();
        // Item id 9 is a position with no row, so the share finds no track.
        MenuItem share = new ContextMenuBuilder(activity).add(4, 9, 0, "Share");
        assertTrue(screen.select(share));
        assertEquals("Could not get the selected track", ScreenHarness.toast());
        assertNull(screen.startedActivity());
    }

    /** Picks Track info for the row and waits for the info dialog. */
    private AlertDialog trackInfo(Audio582359 activity, int position) {
        // Group 6 is Track info; the screen's showingTrackInfo flag marks when the dialog is up.
        assertTrue(screen.contextItem(6, position));
        screen.waitFor("the track info", () -> activity.showingTrackInfo);
        return (AlertDialog) ScreenHarness.dialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Waits until the tasks the screen has handed to AsyncTask's serial executor have run. */
    private void waitForScreenTasks() {
        // The latch's task joins the queue behind earlier ones; the serial executor runs tasks one
        // at a time in order, so the count reaches zero only after every task queued before this
        // call has run.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        screen.waitFor("the screen's tasks", () -> done.getCount() == 0);
    }
}
