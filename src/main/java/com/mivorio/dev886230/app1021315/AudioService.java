/*
 * Owns the MediaPlayer and the playlist being played, and is driven by action intents in
 * onStartCommand and by calls from bound screens. play builds a fresh player for each track and
 * prepares it asynchronously, onPrepared starts it, onCompletion advances the list, and onError
 * stops with an error broadcast. Every state change goes through setState, which updates the
 * foreground notification, the shared playlist's playerState and a STATE_CHANGED broadcast. The
 * static running reference lets playlist managers hand over loaded or expanded lists, which adopt
 * applies on the main thread.
 */
package com.mivorio.dev886230.app1021315;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist it holds. The screens bind it to read its state and start it with the
 * action intents; it reports through local broadcasts. All of it runs on the main thread: the
 * managers' static hooks, called on their worker threads, post there.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String CHANNEL = "audio_player";

    /**
     * The live instance for the static hooks. It is volatile because they read it on worker
     * threads; onCreate sets it and onDestroy clears it.
     */
    private static volatile AudioService running;

    /** The ms offset at which the next PLAY starts; used once. */
    public int startPosition;

    /**
     * Tied to the main looper, so adopt runs on the same thread as the player callbacks and needs
     * no lock.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private PlayerState state = PlayerState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * True only between onPrepared and releasePlayer, the only time the player is asked for its
     * position or duration.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean stopOnUnbind;
    /**
     * Echoed in STATE_CHANGED. Each start intent may replace it, and one without the extra keeps
     * the last value.
     */
    private int playerType;
    // A PLAY for a playlist this service does not hold waits here for onPlaylistLoaded.
    private String pendingPlaylistId;
    /**
     * Read only while pendingPlaylistId is non-null.
     */
    private int pendingIndex;

    /** A manager loaded a playlist: a PLAY waiting for it starts, a service playing its list takes it. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        post(loaded, true);
    }

    /** A manager expanded a playlist: a service playing that list takes the new object. */
    public static void onPlaylistExpanded(final Playlist expanded) {
        post(expanded, false);
    }

    private static void post(final Playlist list, final boolean loaded) {
        // Read once into a local; with no running service the list is simply not handed over.
        final AudioService service = running;
        if (service != null && list != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adopt(list, loaded);
                }
            });
        }
    }

    private void adopt(Playlist list, boolean loaded) {
        // Only a load, not an expansion, can satisfy the waiting PLAY, and only for the id that
        // was asked for.
        if (loaded && list.id != null && list.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = list;
            play(pendingIndex);
        }
        else if (list.isSameAs(playlist) && state != PlayerState.Stopped) {
            // The user's modes stay, and the track being played stays current.
            list.repeatMode = playlist.repeatMode;
            list.shuffleMode = playlist.shuffleMode;
            // Example: if the new object lists the current track at 4 instead of 2, the cursor
            // moves to 4 so next and previous continue from the track being heard. A track no
            // longer listed leaves the new list's cursor as it came.
            int index = list.indexOf(currentItem);
            if (index != -1) {
                list.setCurrentIndex(index);
            }
            playlist = list;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Channels exist only from Android O, and on earlier versions NotificationCompat ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // A newer instance may already hold the slot, so only this instance's own reference is
        // cleared.
        if (running == this) {
            running = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (stopOnUnbind) {
            stop();
        }
        // Returning false means onRebind is never called, so each later bind goes through onBind
        // again.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra("com.mivorio.dev886230.app1021315.extra.PLAYER_TYPE", playerType);
            if (getPlayAction().equals(action)) {
                onPlay(intent);
            }
            else if (getPauseAction().equals(action)) {
                pause();
            }
            else if (getStopAction().equals(action)) {
                stop();
            }
            else if (getPreviousAction().equals(action) || getNextAction().equals(action)) {
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (getNextAction().equals(action)) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                    }
                    else {
                        playlist.previous();
                    }
                    // At an end of the list that does not wrap, the track plays on.
                    if (playlist.getCurrentIndex() != index) {
                        play(playlist.getCurrentIndex());
                    }
                }
            }
        }
        // If the system kills the service, it is not recreated until a new intent arrives.
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        // Any older wait is dropped, so only the latest PLAY can start when a list arrives.
        pendingPlaylistId = null;
        // Without TRACK_INDEX the list's current track plays, or -1 is used when no list is held.
        int index = intent.getIntExtra("com.mivorio.dev886230.app1021315.extra.TRACK_INDEX",
                playlist == null ? -1 : playlist.getCurrentIndex());
        String playlistId = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The download-then-play intent names a list this service does not hold: have its
            // manager load it, and play once onPlaylistLoaded hands it over.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            PendingIntent load = intent.getParcelableExtra("com.mivorio.dev886230.app1021315.extra.PLAYLIST_LOAD_INTENT");
            if (load != null) {
                try {
                    load.send();
                }
                catch (PendingIntent.CanceledException e) {
                    // Nothing will load the list, so nothing waits for it.
                    pendingPlaylistId = null;
                }
            }
            // The wait stays set even when no load intent came, so a list loaded some other way
            // can still start it.
            return;
        }
        play(index);
    }

    private void play(int index) {
        // No list or an invalid index leaves playback exactly as it was.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Resuming a paused track keeps its position. Every other case, including the same track
        // while Playing or Preparing, starts the track over.
        if (state == PlayerState.Paused && item.isSameAs(currentItem)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // The old player is released before a new one is made, so at most one exists at a time.
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title == null ? "" : item.title;
        player = new MediaPlayer();
        // PARTIAL_WAKE_LOCK keeps the CPU running during playback, and it requires the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        broadcaster.sendBroadcast(broadcast("com.mivorio.dev886230.app1021315.broadcast.TRACK_CHANGED"));
        broadcaster.sendBroadcast(broadcast("com.mivorio.dev886230.app1021315.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.mivorio.dev886230.app1021315.extra.NOW_PLAYING_TEXT", nowPlayingText));
        // Preparing is set before the data source, so a failure below is followed by Stopped and
        // then the error.
        setState(PlayerState.Preparing);
        try {
            if (item.isAsset()) {
                streaming = false;
                // Example: folder music and uri a.mp3 open music/a.mp3, and an empty or null
                // folder opens a.mp3.
                String path = playlist.folder == null || playlist.folder.length() == 0 ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else {
                // FILE items play from their downloaded copy when the current cache map has one.
                // Everything else, STREAM and FEED included, goes to the network by uri.
                String file = item.isCacheable() ? AudioCacheMap.getDownloadedPath(item.uri) : null;
                streaming = file == null;
                player.setDataSource(streaming ? item.uri : file);
            }
            // prepareAsync returns at once, and onPrepared or onError follows on the main thread.
            player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException | SecurityException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // startPosition is used by the first track that prepares, then reset, so later tracks
        // start at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
            return;
        }
        int index = playlist.getCurrentIndex();
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        // Only OFF leaves the cursor on a finished track at the end of the list.
        if (playlist.getCurrentIndex() == index && playlist.repeatMode == Playlist.RepeatMode.OFF) {
            stop();
        }
        else {
            // When a repeat mode other than OFF leaves the cursor in place, the same track plays
            // again from the start, because the state is Playing, not Paused.
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Stopped goes out first, because a screen blanks the title on Stopped and shows the error. */
    private void fail() {
        stop();
        broadcaster.sendBroadcast(broadcast("com.mivorio.dev886230.app1021315.broadcast.ERROR")
                .putExtra("com.mivorio.dev886230.app1021315.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, nowPlayingText)));
    }

    private void pause() {
        // Only a Playing track pauses, so a pause during Preparing is ignored.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // A stop also cancels a PLAY still waiting for its list.
        pendingPlaylistId = null;
        releasePlayer();
        // An already stopped service sends no second Stopped broadcast.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        // stopSelf ends the started service, but bound screens keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Foreground with the now-playing notification while a track is on, none when stopped. */
    private void setState(PlayerState newState) {
        state = newState;
        // The list the screen shares with the service carries the state to its rows.
        if (playlist != null) playlist.playerState = newState;
        if (state == PlayerState.Stopped) {
            // Passing true also removes the notification.
            stopForeground(true);
        }
        else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(nowPlayingText)
                    .setOngoing(true)
                    .setShowWhen(false);
            if (playlist != null && playlist.ownerClass != null) {
                // Tapping the notification opens the screen class recorded on the list.
                Intent open = new Intent().setClassName(this, playlist.ownerClass);
                // Recent Android versions require PendingIntents to declare mutability, and
                // FLAG_UPDATE_CURRENT refreshes an existing one.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            // Called on every change except Stopped, so the notification text follows
            // nowPlayingText.
            startForeground(R.id.audio_player_notification, builder.build());
        }
        broadcaster.sendBroadcast(broadcast("com.mivorio.dev886230.app1021315.broadcast.STATE_CHANGED")
                .putExtra("com.mivorio.dev886230.app1021315.extra.STATE", state.name())
                .putExtra("com.mivorio.dev886230.app1021315.extra.PLAYER_TYPE", playerType));
    }

    private static Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public String getPlayAction() {
        return "com.mivorio.dev886230.app1021315.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev886230.app1021315.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev886230.app1021315.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev886230.app1021315.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.mivorio.dev886230.app1021315.audio.action.NEXT";
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False: playback started from a screen keeps going after it exits. True stops it then. */
    public void setStopOnExit(boolean stopOnExit) {
        stopOnUnbind = stopOnExit;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public int getDuration() {
        // -1 before prepare or after release, when the player must not be queried.
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Playing from the network rather than from an asset or the cache file. */
    public boolean isStreaming() {
        return streaming;
    }

    public void seekTo(int ms) {
        if (prepared) {
            // POSITION_CHANGED follows only a seek the player received, and before prepare the
            // request is dropped.
            player.seekTo(ms);
            broadcaster.sendBroadcast(broadcast("com.mivorio.dev886230.app1021315.broadcast.POSITION_CHANGED")
                    .putExtra("com.mivorio.dev886230.app1021315.extra.SEEK_POSITION", ms));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Also stored on the service, and returned by getRepeatMode only while no list is held.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no list is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
