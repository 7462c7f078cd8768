/*
 * Drives AudioService under Robolectric as the screens do: bound with the START intent, handed a
 * Playlist built from the Audio582365 resource arrays, then sent play, pause, stop, next and
 * previous intents through startService. setUp registers each playable source with
 * ShadowMediaPlayer as a one-second track, so preparing completes and idling the main looper for
 * 1000 ms ends a track. States come from captured STATE_CHANGED broadcasts, which states() drains
 * so each assertion sees only the transitions since the last call.
 */
package com.mivorio.dev886230.app1021315;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService as the screens drive it: bound with the START intent, then the action intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev886230.app1021315.";
    private static final String OWNER = P + "Audio582365";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = TestSupport.captureLocal(app, P + "broadcast.STATE_CHANGED",
            P + "broadcast.NOW_PLAYING_TEXT_CHANGED", P + "broadcast.ERROR");
    private final StartedServices services = new StartedServices(app);
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // Asset sources are told apart by their offset in the apk; each track lasts one second.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String asset : new String[] {"audio/chime.wav", "audio/bells.wav"}) {
            try (AssetFileDescriptor fd = app.getAssets().openFd(asset)) {
                // Registered under the key the transform gives each descriptor, so the player
                // finds a MediaInfo when the service opens the chime and bells assets.
                addMedia(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
            }
        }
        // Only the radio URL is registered among the remote sources; the Evening URL is left
        // unknown, which the error test relies on.
        addMedia(DataSource.toDataSource("https://example.com/live/radio"));
    }

    @After
    public void tearDown() {
        services.destroyAll();
        DataSource.reset();
        // Removes any cache map a test stored in the static registry, so it cannot reach the next
        // test.
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    private static void addMedia(DataSource source) {
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay, which is why
        // getDuration is 1000 and one idleFor of 1000 ms ends a track.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Audio582365's list: chime and bells (assets), Evening (file), Example Radio (stream). */
    private Playlist build(String id) {
        // The four resource arrays are read in parallel as files, titles, descriptions and types,
        // giving Chime, Bells, Evening and the radio at indexes 0 to 3. OWNER is what the
        // notification's content intent must open.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.playlistId = id;
        builder.ownerClass = OWNER;
        return builder.fromResources(app, R.array.Audio582365_track_files, R.array.Audio582365_track_titles,
                R.array.Audio582365_track_descriptions, R.array.Audio582365_track_types).build();
    }

    /** Binds as a screen's onStart does and hands over its list as onServiceConnected does. */
    private Playlist bind() {
        Intent intent = new Intent(P + "audio.action.START", null, app, AudioService.class);
        // PLAYER_TYPE 0 is also sent with every play intent.
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        services.bindable(AudioService.class, intent);
        AudioService[] bound = new AudioService[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        TestSupport.waitFor("the player", () -> bound[0] != null);
        service = bound[0];
        Playlist playlist = build("Audio582365/playlist_1021315_886230_582365");
        service.setPlaylist(playlist);
        // Starting at position 0 and not stopping on exit keeps the service playing as the tests
        // send further intents.
        service.startPosition = 0;
        service.setStopOnExit(false);
        return playlist;
    }

    private void send(String action, Intent extras) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (extras != null) intent.putExtras(extras);
        app.startService(intent);
        // services.run delivers the started command, and idling the main looper lets posted work
        // such as prepare callbacks and broadcasts finish before the caller asserts.
        services.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        send(service.getPlayAction(), new Intent().putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 0));
    }

    /** The STATE extras broadcast since the last call. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent i : broadcasts) {
            if (i.getAction().endsWith("STATE_CHANGED")) states.add(i.getStringExtra(P + "extra.STATE"));
        }
        // Only STATE_CHANGED intents are drained; NOW_PLAYING_TEXT_CHANGED and ERROR stay for
        // extra() to read.
        broadcasts.removeIf(i -> i.getAction().endsWith("STATE_CHANGED"));
        return states;
    }

    private static String extra(List<Intent> intents, String action, String extra) {
        for (Intent i : intents) if (i.getAction().equals(action)) return i.getStringExtra(extra);
        return null;
    }

    private void finishTrack() {
        // Advancing the clock by one track length makes the current track complete, so the service
        // moves on according to the repeat mode.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playPauseAndStopChangeTheStateAndTheForegroundNotification() {
        bind();
        play(0);
        // A first play prepares the track, then plays it.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Chime", extra(broadcasts, P + "broadcast.NOW_PLAYING_TEXT_CHANGED", P + "extra.NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Chime", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(OWNER, shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        send(service.getPauseAction(), null);
        assertEquals(Arrays.asList("Paused"), states());
        // Play on the paused track resumes it, without preparing it again
        play(0);
        assertEquals(Arrays.asList("Playing"), states());

        send(service.getStopAction(), null);
        assertEquals(Arrays.asList("Stopped"), states());
        assertTrue(service.isStopped() && shadowOf(service).isForegroundStopped());
        // getCurrentPosition reports -1 once stopped.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextPreviousAndFinishedTracksMoveByTheRepeatMode() {
        Playlist playlist = bind();
        play(0);
        send(service.getNextAction(), null);
        assertEquals("Bells", service.getCurrentItem().title);
        send(service.getPreviousAction(), null);
        assertEquals("Chime", service.getCurrentItem().title);
        // play, next and previous each prepare their track anew, giving three Preparing, Playing
        // pairs.
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing"), states());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK the finished Chime is prepared and played again rather than advancing.
        finishTrack();
        assertEquals("Chime", service.getCurrentItem().title);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        assertEquals("Bells", service.getCurrentItem().title);

        // the radio is the last track: ALL_TRACKS wraps to the first, OFF stops after it
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // play(3) starts the radio, the stream and the last track; under ALL_TRACKS its end wraps
        // to index 0 and keeps playing.
        play(3);
        assertTrue(service.isStreaming());
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        play(3);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Discards the Preparing and Playing of play(3) so only the stop after the last track
        // remains.
        states();
        finishTrack();
        assertEquals(Arrays.asList("Stopped"), states());
    }

    @Test
    public void aFileTrackPlaysItsDownloadedCopyAndAFailingSourceSendsError() throws Exception {
        bind();
        String url = "https://example.com/audio/evening.mp3";
        File copy = File.createTempFile("evening", ".mp3");
        copy.deleteOnExit();
        addMedia(DataSource.toDataSource(copy.getPath()));
        // A map with the URL's file path and downloaded flag is put in the static registry under
        // audio_cache.dat; the service finds the temp file there and plays it locally, so
        // isStreaming is false.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFilePath(url, copy.getPath());
        cache.setDownloaded(url, true);
        AudioCacheService.putCache("audio_cache.dat", cache);
        play(2);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());

        // without the copy the URL is streamed, and no player knows it
        cache.setDownloaded(url, false);
        // Drains earlier states so the assertion below sees only this play's Preparing and
        // Stopped.
        states();
        play(2);
        // ERROR comes last, or the screen's Stopped handling would blank the message
        assertEquals(P + "broadcast.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
        assertEquals("Unable to play Evening", extra(broadcasts, P + "broadcast.ERROR", P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void playOfAPlaylistItDoesNotHoldLoadsItAndPlaysTheTrackWhenHandedIt() throws Exception {
        bind();
        Intent extras = new Intent().putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", "Other/playlist")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio582365.PlaylistManager.")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(app, 1, new Intent(P + "test.LOAD"), PendingIntent.FLAG_IMMUTABLE));
        // Play names a PLAYLIST_ID the service does not hold, so it fires PLAYLIST_LOAD_INTENT and
        // stays stopped instead of playing.
        send(service.getPlayAction(), extras);
        assertTrue(TestSupport.hasAction(shadowOf(app).getBroadcastIntents(), P + "test.LOAD"));
        assertTrue(service.isStopped());

        // the manager hands over the loaded list on its worker thread
        Playlist loaded = build("Other/playlist");
        // onPlaylistLoaded is static and is called from a separate thread; waitFor then polls
        // rather than asserting at once, so the test holds whether playback starts during the call
        // or later.
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
        worker.start();
        worker.join();
        TestSupport.waitFor("the loaded list to play", () -> service.isPlaying());
        assertSame(loaded, service.getPlaylist());
        // The TRACK_INDEX of 1 from the earlier play intent is applied to the loaded list, giving
        // Bells.
        assertEquals("Bells", service.getCurrentItem().title);
    }
}
