/*
 * Runs one playlist screen. It builds or loads the track list, shows it in a RecyclerView and
 * sends play, pause, stop, skip, shuffle and repeat commands to a bound AudioService, while a
 * bound AudioCacheService keeps per-track download records. onStart binds both services and
 * registers four local broadcast receivers, and onStop saves state and undoes each of these steps,
 * so the screen only follows the player while it is started. Player broadcasts update the seek
 * bar, the times, the title and the play/pause buttons, but only when isPlayingThisPlaylist finds
 * the service holding this same list. Loading and expanding the list run in
 * Audio582365_PlaylistManager, which returns its result through a static current playlist and
 * PLAYLIST_* broadcasts. Setting a track as a ringtone, notification or alarm sound first checks
 * write-settings access and then storage permission, and pendingRequest and pendingRequestArg
 * carry the request between those steps.
 */
package com.mivorio.dev886230.app1021315;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for the PlaylistAdapter, so row taps and long presses come back through
 * onItemClick and onCreateContextMenu.
 */
public class Audio582365 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Turns player broadcasts (state, position, now-playing text, error) into changes on the
     * enclosing activity's control bar and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        /**
         * Each action is handled on its own branch, and control returns right after the state
         * branch, so only one group of UI changes runs per broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service's playlist is the same list as the one
            // shown, so playback started from another screen never moves this seek bar or title.
            if (!Audio582365.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev886230.app1021315.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.STATE");
                intent.getIntExtra("com.mivorio.dev886230.app1021315.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact name of a PlayerState constant. An unknown name throws
                // IllegalArgumentException and a missing extra throws NullPointerException.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateStr);
                switch (playerState) {
                    // Preparing: shows the service's now-playing text, switches to the pause
                    // button, ends any blinking and puts the bar and the time text back to 0 and
                    // 0:00 for the track that is starting.
                    case Preparing:
                        if (Audio582365.this.service != null) {
                            Audio582365.this.setTrackTitle(Audio582365.this.service.getNowPlayingText());
                        }
                        Audio582365.this.updatePlayPauseButtons(true);
                        Audio582365.this.stopBlinking();
                        if (Audio582365.this.seekBar != null) {
                            Audio582365.this.seekBar.setProgress(0);
                        }
                        Audio582365.this.setCurrentTimeText("0:00");
                        break;
                    // Playing: updatePlayerUi reads the duration and position and starts the
                    // once-a-second progress loop. The buttons and the blink are then set for the
                    // playing state.
                    case Playing:
                        Audio582365.this.updatePlayerUi();
                        Audio582365.this.updatePlayPauseButtons(true);
                        Audio582365.this.stopBlinking();
                        break;
                    // Paused: the play button comes back and blinkTimer starts toggling the
                    // current-time view, which marks the paused position.
                    case Paused:
                        Audio582365.this.updatePlayPauseButtons(false);
                        if (Audio582365.this.blinkTimer != null) {
                            Audio582365.this.blinkTimer.start();
                            break;
                        }
                        break;
                    // Stopped: the seek bar is looked up again because onStop sets the cached
                    // field to null, and a stop broadcast can arrive before updatePlayerUi has
                    // found the bar again.
                    case Stopped:
                        if (Audio582365.this.seekBar == null) {
                            Audio582365.this.seekBar = (SeekBar) Audio582365.this.findViewById(R.id.seekbar);
                        }
                        if (Audio582365.this.seekBar != null) {
                            Audio582365.this.seekBar.setProgress(0);
                        }
                        Audio582365.this.setCurrentTimeText("0:00");
                        Audio582365.this.updatePlayPauseButtons(false);
                        Audio582365.this.stopBlinking();
                        // The title is blanked only when it shows something other than the
                        // no-track string, so a no-track title survives the stop unchanged.
                        if (Audio582365.this.statusText != null && !Audio582365.this.statusText.equals(Audio582365.this.getString(R.string.no_track))) {
                            Audio582365.this.setTrackTitle("");
                            break;
                        }
                        break;
                    default:
                        break;
                }
                // Every state broadcast ends by redrawing all rows, so each row's view of the
                // player state matches the new state.
                RecyclerView.Adapter adapter = Audio582365.this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            if ("com.mivorio.dev886230.app1021315.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio582365.this.seekBar != null) {
                    // A missing extra moves the bar to 0. The same value is shown as text through
                    // TimeFormat.format.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev886230.app1021315.extra.SEEK_POSITION", 0);
                    Audio582365.this.seekBar.setProgress(seekPosition);
                    Audio582365.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev886230.app1021315.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string. A nonempty text is blanked
                // when the service is stopped and the title already shows something other than
                // no-track. In every other case the text is shown as sent.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio582365.this.getString(R.string.no_track);
                } else if (Audio582365.this.service != null && Audio582365.this.service.getState() == AudioService.PlayerState.Stopped && Audio582365.this.statusText != null && !Audio582365.this.statusText.equals(Audio582365.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                Audio582365.this.setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev886230.app1021315.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev886230.app1021315.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.ERROR_MESSAGE");
                if (msg != null) {
                    Audio582365.this.setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev886230.app1021315.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev886230.app1021315.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Registered in onStart for every AudioCache broadcast: status change, downloading,
     * downloaded, deleted, cancelled, error and loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows show the cache status, so all of them are redrawn after any cache change.
            RecyclerView.Adapter adapter = Audio582365.this.recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies the results of the playlist manager's load and expand jobs to this screen and, when
     * the service is on this list, to the player as well.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev886230.app1021315.Audio582365.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is worked out before playlist is replaced, because afterwards isSameAs
                // would compare the service against the new object. It is true when the service
                // holds no list at all or holds the one shown so far.
                boolean isPlaying = Audio582365.this.service != null && (Audio582365.this.service.getPlaylist() == null || Audio582365.this.service.getPlaylist().isSameAs(Audio582365.this.playlist));

                // The repeat and shuffle modes kept in preferences override whatever modes the
                // loaded file held.
                Playlist.RepeatMode repeatMode = Audio582365.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio582365.this.getSavedShuffleMode();
                // The manager returns the list through its static current playlist and not through
                // the broadcast itself. A null result leaves the screen unchanged.
                Playlist loaded = Audio582365_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio582365.this.playlist = loaded;
                    Audio582365.this.playlist.repeatMode = repeatMode;
                    Audio582365.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList, so the new list's current index
                    // already follows the track the service is playing when the rows are drawn.
                    Audio582365.this.syncServicePlaylist(Audio582365.this.playlist);
                    Audio582365.this.refreshList();
                    Audio582365.this.updateShuffleIcon(Audio582365.this.getSavedShuffleMode());
                    Audio582365.this.updateRepeatIcon(Audio582365.this.getSavedRepeatMode());
                    // The list is written back at once, now carrying the preference modes, through
                    // the same static hand-over that savePlaylist uses.
                    Audio582365.this.savePlaylist();
                    // When the service was on this list or had none, it receives the new object
                    // again and starts from position 0. syncServicePlaylist returns early without
                    // doing this when the service holds a different list.
                    if (isPlaying) {
                        Audio582365.this.service.setPlaylist(Audio582365.this.playlist);
                        Audio582365.this.service.startPosition = 0;
                    }
                    Audio582365.this.updatePlayerUi();
                    // With the player paused on this list, the time display starts blinking again
                    // after updatePlayerUi has redrawn the bar.
                    if (Audio582365.this.service != null && Audio582365.this.isPlayingThisPlaylist() && Audio582365.this.service.getState() == AudioService.PlayerState.Paused && Audio582365.this.blinkTimer != null) {
                        Audio582365.this.blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev886230.app1021315.Audio582365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so the list is built from the resource arrays
                // through an expand job, which answers with PLAYLIST_EXPANDED.
                Audio582365.this.expandPlaylist();
            } else if ("com.mivorio.dev886230.app1021315.Audio582365.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as PLAYLIST_LOADED, except that no save is started here, because
                // expandPlaylist already asks the manager to save after expanding. updatePlayerUi
                // is also not called.
                boolean isPlaying = Audio582365.this.service != null && (Audio582365.this.service.getPlaylist() == null || Audio582365.this.service.getPlaylist().isSameAs(Audio582365.this.playlist));
                Playlist.RepeatMode repeatMode = Audio582365.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio582365.this.getSavedShuffleMode();
                Playlist loaded = Audio582365_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio582365.this.playlist = loaded;
                    Audio582365.this.playlist.repeatMode = repeatMode;
                    Audio582365.this.playlist.shuffleMode = shuffleMode;
                    Audio582365.this.syncServicePlaylist(Audio582365.this.playlist);
                    Audio582365.this.refreshList();
                    Audio582365.this.updateShuffleIcon(Audio582365.this.getSavedShuffleMode());
                    Audio582365.this.updateRepeatIcon(Audio582365.this.getSavedRepeatMode());
                    if (isPlaying) {
                        Audio582365.this.service.setPlaylist(Audio582365.this.playlist);
                        Audio582365.this.service.startPosition = 0;
                    }
                }
                // The refresh spinner stops whether or not the expand returned a list.
                Audio582365.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev886230.app1021315.Audio582365.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev886230.app1021315.Audio582365.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws when the status string is not the name of a PlaylistStatus
                    // constant.
                    switch (PlaylistStatus.valueOf(statusStr)) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Audio582365.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The caller sets this before execute(). doInBackground then reads the activity's
         * playlist, cacheService and service fields from the worker thread.
         */
        Audio582365 activity;

        /**
         * Walks each track of the playlist and brings its cache record in line with the files and
         * the player. Pinned tracks whose file is gone are unpinned. DOWNLOADED tracks become
         * pinned when the file exists and go back to NONE when it does not. With a bound player,
         * stale PLAYING or STREAMING records become STOPPED and the current track takes its live
         * state. The result tells onPostExecute whether a redraw is needed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Both connectivity flags are read once for the whole pass, not once per track.
                boolean isCacheEnabled = ConnectivityUtils.isCacheUsable();
                boolean shouldAutoFetch = ConnectivityUtils.isDownloadAllowed();
                String uri;
                CacheItem cacheItem;
                CacheItem.CacheStatus status;
                boolean fileExists;
                // Two loops follow. With a player bound, the pass also reconciles playing states
                // and may start queued downloads. Without one, it only checks the files.
                if (activity.service != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.service.getPlaylist());
                    // When another list is playing, playingItem is AudioItem.empty(), so
                    // isThisPlaying comes out false for every track of this list.
                    AudioItem playingItem = isPlaying ? activity.service.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    int i = 0;
                    // isCancelled is tested before each track, so the cancel(true) in onStop ends
                    // the pass at the next track.
                    while (i < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isThisPlaying = item.isSameAs(playingItem);
                            if (activity.cacheService.hasItem(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // A file counts as present only when the cache is usable, the
                                    // record has a nonempty file name and the path from
                                    // getFilePath exists on disk.
                                    fileExists = isCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    fileExists = isCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                status = cacheItem.status;
                                // Queued tracks start downloading when downloads are allowed,
                                // except live streams and items that are not cacheable.
                                if (shouldAutoFetch && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isPlaying || !isThisPlaying)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the service's current track of this list, the record takes the
                            // live state: STREAMING or PLAYING while playing, PAUSED while paused.
                            // Any other player state leaves it as it is. This runs even for a
                            // track with no cache record yet.
                            if (isPlaying && isThisPlaying) {
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.service.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without a player, only the file checks run, so no record is moved to
                    // STOPPED, PLAYING or PAUSED, and no download is started.
                    int count = activity.playlist.size();
                    int i = 0;
                    while (i < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    fileExists = isCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    fileExists = isCacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            // Boxed because the task uses raw Object parameter and result types. onPostExecute
            // unboxes it again.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The rows are redrawn only when the pass changed something and
         * was not cancelled, and only while the recycler exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this screen. isParentReachable asks it about this
     * activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 until onCreate replaces it with AppTitles.getDefaultId. The share code uses it to get the
     * app title when there is no track text.
     */
    int appTitleId = -1;
    /**
     * Created in cacheConnection.onServiceConnected, and cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * The last toolbar color from onToolbarSwatchReady, also used as the control bar's background.
     */
    private int toolbarColor;
    /**
     * The list shown in the rows. onServiceConnected may replace it with the service's own
     * instance of the same list, and PlaylistManagerReceiver replaces it with a loaded one.
     */
    private Playlist playlist;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private AudioCacheControl loader;
    /**
     * Cached views. seekBar and trackTitleView are set to null in onStop and in playTrackAt, and
     * the helpers look them up again when needed.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    @SuppressWarnings("FieldCanBeLocal")
    private ImageButton playButton;
    @SuppressWarnings("FieldCanBeLocal")
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The track index from the launching intent's AutoPlayTrack extra, where -1 means none. It is
     * used once, by onServiceConnected or by refreshList, whichever first finds both a playlist
     * and a service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, track 0 is played once a playlist and a service both exist. Each place that acts
     * on it clears it, and autoPlayTrack takes priority over it.
     */
    private boolean refreshPending;
    /**
     * True when the resource arrays describe a list the manager must expand. The list is then
     * loaded, refreshed and saved through the manager instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner then, and the flag is kept across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is saved and restored with the instance
     * state.
     */
    private boolean needRefresh;
    private boolean retainingConfig;
    /**
     * The uri whose status crawl last failed. The crawler callback writes it, so it is volatile.
     * isNewUrl makes the next info request for that uri show empty info without crawling.
     */
    volatile String lastBadUrl;
    /**
     * The contents of the track-info dialog (id 2), saved in onSaveInstanceState so onCreate and
     * onPrepareDialog can rebuild the dialog after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for dialog 3. Non-null means a fetch is running. It is
     * saved across recreation and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled when dialog 3 is cancelled or the activity is
     * destroyed.
     */
    MetadataTask pendingTask;
    /**
     * True while dialog 2 is up. The dialog's OK and cancel handlers both clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * A copy of the title text. It is set only through setTrackTitle and compared with the
     * no-track string to decide whether a title may be overwritten or blanked.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected. It is null before that and after onDestroy.
     * onServiceDisconnected clears only serviceBound and keeps this reference.
     */
    private AudioService service;
    /**
     * One Toast reused by showToast, so a new message changes the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Set from bindService's return value in onStart and set to true again on connection. onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The tints for active and inactive controls. applyThemeColors replaces these starting values
     * once a color is known.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * bindingPending marks a bind request that has not connected yet. Because of it, onStart does
     * not bind twice and onStop still unbinds the request.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Switches for the ringtone, notification, alarm and share context-menu entries and for the
     * share toolbar button. Each starts out true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    /**
     * The visibility the blink runnable applies next to the current-time view. It flips on every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity. Metadata results are posted through it so dialog changes
     * run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate, or -1 when there was no display.
     */
    private int rotation = -1;
    /**
     * The context-menu group waiting for permission (1 ringtone, 2 notification, 3 alarm) and the
     * row it applies to. -1 means none. Both survive the trip to the settings screen and back to
     * onActivityResult.
     */
    private int pendingRequest = -1;
    private int pendingRequestArg = -1;
    /**
     * Takes the AudioService from the binder's serviceRef, redraws the control bar and brings the
     * service's list and this screen's list in line.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            service = (AudioService) b.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A player already paused on this list gets its blinking time display back, since
            // onStop stopped the blink.
            if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                // A service with no list, or an empty one, takes this list. A service that holds
                // the same list gives this screen its own instance, so both share one current
                // index and one state. A service playing a different list is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    service.setStopOnExit(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    service.startPosition = 0;
                    service.setStopOnExit(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending autoplay index wins over refreshPending. Either one is used up here
                // and cleared, so refreshList does not start it a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The icons always follow the stored modes, even when there is no playlist yet.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Once connected, the cache service reads its stored records from Audio582365_cache.dat, and a
     * new CacheSyncTask reconciles them with this playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile(AudioCacheMap.CURRENT_FILE);
            cacheService.loadAndMerge("Audio582365_cache.dat");
            // A new task is created for each connection because an AsyncTask can run only once.
            // onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio582365.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loader = null;
        }
    };
    /**
     * On each tick of the timer it toggles the current-time view. stopBlinking stops the timer and
     * leaves the view visible.
     */
    private TitleBlinker blinkTimer = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the player once a second while it plays, moving the seek bar and the time text. It
     * stops posting itself once isPlaying is false or the seek bar is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (service != null) {
                int currentTime;
                if (seekBar != null) {
                    currentTime = service.getCurrentPosition();
                    // A position of -1 means the player has no position yet, and the text then
                    // shows 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormat.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        // Posted again only while playing, so a pause or stop ends the loop until
                        // updatePlayerUi posts it again.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the control-bar buttons. Play, pause and stop reach the service as start intents.
     * Prev and next go to the service only while it plays this list. Otherwise they move this
     * list's current index and redraw the rows, and with no list they show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (service != null) {
                    // Play first makes this list the service's list, then starts it at the list's
                    // current index, or at 0 when there is no list.
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    int startIndex = 0;
                    if (playlist != null) {
                        startIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev886230.app1021315.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (service != null) {
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(service.getNextAction(), null, this, service.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle switches between SEQUENTIAL and SHUFFLE based on the mode stored in
                // preferences, not on the list's own field.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step
                // stores the new mode and shows its toast.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Row taps play that row. A negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid row. The group id holds the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), and the item id holds the row index, which
     * onContextItemSelected reads back.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, which hasPhoneService checks.
            if (this.ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads back the group and row set in onCreateContextMenu. Groups 1 to 4 set sounds or share
     * the track, groups 11 to 19 act on a track's cache or playback, group 6 starts the info
     * fetch, and any other group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item with id -1 carries no row, so it goes straight to the base class.
        if (id != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent sharingIntent = null;
                boolean changed = false;
                switch (groupId) {
                    case 1:
                        if (this.ringtoneMenuEnabled) {
                            // Setting a sound first needs write-settings access, which
                            // canWriteSettings reports as granted below API 23, and then storage
                            // permission. The group number serves as the request code in both
                            // steps.
                            if (canWriteSettings()) {
                                handleStoragePermission(1, id);
                            } else {
                                requestWriteSettingsPermission(1, id);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                handleStoragePermission(2, id);
                            } else {
                                requestWriteSettingsPermission(2, id);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                handleStoragePermission(3, id);
                            } else {
                                requestWriteSettingsPermission(3, id);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareMenuEnabled) {
                            if (this.playlist != null) {
                                AudioItem sharingItem = this.playlist.getItem(id);
                                if (sharingItem != null) {
                                    String trackStr = buildTrackText(sharingItem);
                                    if (trackStr.length() == 0) {
                                        trackStr = getString(R.string.listening_to, AppTitles.getTitle(this, this.appTitleId));
                                    }
                                    sharingIntent = new Intent(Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, trackStr);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (sharingIntent != null) {
                                startActivity(sharingIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Group 11 downloads a cacheable, non-live track with autoplay. A
                            // PendingIntent for the PLAY action, carrying the track index,
                            // playlist id, manager prefix, title and a reload intent for the
                            // stored list, is handed to the download so it can start playback.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem itemToPlay = this.playlist.getItem(id);
                                    if (itemToPlay != null && itemToPlay.isCacheable() && !itemToPlay.type.isLiveStream()) {
                                        // Each PendingIntent gets a new request code from
                                        // IdGenerator, so the system does not match it with an
                                        // earlier one built for the same action.
                                        int actionCode = IdGenerator.next();
                                        Playlist playlist = this.playlist;
                                        String title = itemToPlay.title;
                                        Intent playIntent = new Intent("com.mivorio.dev886230.app1021315.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev886230.app1021315.extra.TRACK_INDEX", id);
                                        playIntent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYER_TYPE", 0);
                                        if (playlist != null) {
                                            playIntent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYLIST_ID", playlist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYLIST_MANAGER_PREFIX", Audio582365_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev886230.app1021315.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio582365_PlaylistManager.createLoadIntent(this, "Audio582365_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent autoPlayIntent = PendingIntent.getService(this, actionCode, playIntent, 0);
                                        if (autoPlayIntent != null) {
                                            // When the cache service is bound, the download is
                                            // asked for directly. Otherwise a DOWNLOAD intent
                                            // starts the service with the same uri, autoplay flag
                                            // and PendingIntent.
                                            if (this.cacheService != null) {
                                                this.cacheService.downloadWithOptions(itemToPlay.uri, false, true, autoPlayIntent);
                                                // The break leads to the shared ending after the
                                                // inner switch, which also returns true.
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev886230.app1021315.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", itemToPlay.uri);
                                            downloadIntent.putExtra("com.mivorio.dev886230.app1021315.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev886230.app1021315.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only when PendingIntent.getService returned
                                        // null. Nothing is downloaded.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                return true;
                            // Group 12 downloads a cacheable, non-live track without autoplay,
                            // again asking directly or through an intent.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem itemToPlay = this.playlist.getItem(id);
                                    if (itemToPlay != null && itemToPlay.isCacheable() && !itemToPlay.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(itemToPlay.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.mivorio.dev886230.app1021315.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", itemToPlay.uri);
                                        downloadIntent.putExtra("com.mivorio.dev886230.app1021315.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                return true;
                            // Group 13 cancels a download. It works only with the cache service
                            // bound and otherwise does nothing.
                            case 13:
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem itemToPlay = this.playlist.getItem(id);
                                    if (itemToPlay != null) {
                                        this.cacheService.cancelDownload(itemToPlay.uri);
                                        return true;
                                    }
                                }
                                return true;
                            // Groups 14 and 15 both play the row.
                            case 14:
                            case 15:
                                playTrackAt(id);
                                break;
                            // Group 16 pauses only when this row is the current track of the list
                            // the service is playing. Otherwise the choice is taken and ignored.
                            case 16:
                                if (this.service != null && this.playlist != null) {
                                    boolean isPlaying = this.playlist.isSameAs(this.service.getPlaylist());
                                    boolean isCurrent = isPlaying && this.playlist.isCurrentIndex(id);
                                    if (isCurrent) {
                                        this.service.startPosition = 0;
                                        this.service.setStopOnExit(false);
                                        Intent pauseIntent = new Intent(this.service.getPauseAction(), null, this, this.service.getClass());
                                        startService(pauseIntent);
                                        return true;
                                    }
                                }
                                return true;
                            case 17:
                                if (this.service != null && this.playlist != null) {
                                    boolean isPlaying = this.playlist.isSameAs(this.service.getPlaylist());
                                    boolean isCurrent = isPlaying && this.playlist.isCurrentIndex(id);
                                    if (isCurrent) {
                                        this.service.startPosition = 0;
                                        this.service.setStopOnExit(false);
                                        Intent stopIntent = new Intent(this.service.getStopAction(), null, this, this.service.getClass());
                                        startService(stopIntent);
                                        return true;
                                    }
                                }
                                return true;
                            // Group 18 resets a track's saved progress to 0. The current track of
                            // the playing list also seeks to 0, any other track only has its
                            // cached progress cleared, and the rows redraw when either happened.
                            case 18:
                                if (this.service != null && this.playlist != null) {
                                    boolean isPlaying = this.playlist.isSameAs(this.service.getPlaylist());
                                    boolean isCurrent = isPlaying && this.playlist.isCurrentIndex(id);
                                    if (isCurrent) {
                                        this.service.startPosition = 0;
                                        this.service.setStopOnExit(false);
                                        this.service.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setProgress(this.playlist.getTrackUri(id), 0);
                                        }
                                        changed = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getTrackUri(id), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                return true;
                            // Group 19 deletes the track's cached file, directly when the cache
                            // service is bound and through a DELETE intent otherwise.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem itemToDelete = this.playlist.getItem(id);
                                    if (itemToDelete != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteCachedFile(itemToDelete.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.mivorio.dev886230.app1021315.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", itemToDelete.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                return true;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(id);
                if (selected != null) {
                    selected.type.isLiveStream();
                    this.pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is answered by the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio582365_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates the control bar, wires the buttons and the list, restores dialog and title state,
     * and then either leaves the list to the playlist manager (load or expand) or builds it
     * directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio582365_activity_title);
        // The control bar sits in a ViewStub and is inflated once here, so the findViewById calls
        // below can find its buttons.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated controls keep the id from their own layout and not take
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // This activity is the click listener for all six control buttons. Each is skipped if the
        // layout lacks it.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The recycler is assumed to exist. setHasFixedSize tells it that adapter changes do not
        // change its own size.
        this.recycler = (RecyclerView) findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        // -1 is the "not set" marker, replaced by the default id from AppTitles.
        if (this.appTitleId == -1) {
            this.appTitleId = AppTitles.getDefaultId(this);
        }
        boolean loading = false;
        // Restores the info dialog's fields and any fetch that was running. loading records that a
        // fetch was under way, which sets the load below to max age 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            loading = this.pendingItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown right away, before any player broadcast or service
            // connection arrives.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which means no autoplay.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        // While the manager is already loading or expanding, no new job starts, and its broadcast
        // delivers the list. On first creation the expandable check still sets the refresh flags.
        if (Audio582365_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean expandable;

            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(this, R.array.Audio582365_track_types, R.array.Audio582365_track_files);
                this.needRefresh = expandable;
                this.playlistExpandable = expandable;
            }
            // A running expansion keeps the spinner going, or defers it until the menu exists.
            if (Audio582365_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Otherwise an expandable list is loaded from the stored JSON file, while a fixed list
            // is built here from the resource arrays and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio582365_track_types, R.array.Audio582365_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A max age of one day normally applies to the stored playlist. It is 0 while
                // track info is shown or being fetched.
                loadPlaylist(this.showingTrackInfo || loading ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio582365/playlist_1021315_886230_582365";
                builder = builder.fromResources(this, R.array.Audio582365_track_files, R.array.Audio582365_track_titles, R.array.Audio582365_track_descriptions, R.array.Audio582365_track_types);
                // The list is built with the stored shuffle and repeat modes already set.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClass = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        }
        // The hardware volume keys adjust playback volume here.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded once, when the screen is created.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Asks the playlist manager to load the stored JSON list. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAge is passed as MAX_AGE_MILLISECS, and the
     * manager decides what an older file means.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev886230.app1021315.Audio582365.PlaylistManager.action.LOAD", null, this, Audio582365_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.FILENAME", "Audio582365_playlist.json");
        intent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Tints the control bar. Play, pause, prev, next, the title and both times take activeColor.
     * The shuffle and repeat indicators take inactiveColor, and updateShuffleIcon and
     * updateRepeatIcon switch them to activeColor when their mode is on.
     */
    @SuppressWarnings("deprecation")
    private void applyThemeColors(int textColor) {
        ImageView view;
        // -1 means no text color was given, and the active color is then derived as the contrast
        // of the toolbar's background. If the toolbar theme is also missing, activeColor keeps its
        // previous value.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeColor = textColor;
            }
        } else {
            this.activeColor = textColor;
        }
        // inactiveColor equals activeColor unless a toolbar theme exists from which ThemeUtils
        // derives a separate one.
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themed = ThemeUtils.getThemedContext(this, toolbarTheme);
            this.inactiveColor = ThemeUtils.getInactiveColor(themed, this.activeColor);
        }
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog 2 shows track info in an inflated layout kept in trackInfoView for onPrepareDialog to
     * fill. Dialog 3 is the indeterminate progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch, clears the pending
                        // item and removes the dialog, so the next showDialog(3) creates it again
                        // and onPrepareDialog starts a new fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds share text as title (artist, album, year), leaving out empty parts, adds a shareable
     * uri after a space and wraps the result in the listening_to string. For example, title T with
     * no artist, album A and year Y gives T (A, Y). With no title the uri alone is used, and no
     * further uri is added.
     */
    private String buildTrackText(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String title = item.title;
            String artist;
            String album;
            String year;
            if (title == null || title.length() <= 0) {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    itemText = item.uri;
                }
            } else {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;

                if (artist == null || artist.length() <= 0) {
                    hasArtist = false;
                } else {
                    hasArtist = true;
                }
                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                if (year == null || year.length() <= 0) {
                    hasYear = false;
                } else {
                    hasYear = true;
                }
                // The parentheses appear only if at least one of artist, album or year is present.
                // A bare title is used as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    itemText = itemText + title + " (";
                    if (hasArtist) {
                        itemText = itemText + artist;
                        if (hasAlbum) {
                            itemText = itemText + ", " + album;
                        }
                        if (hasYear) {
                            itemText = itemText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemText = itemText + album;
                        if (hasYear) {
                            itemText = itemText + ", " + year;
                        }
                    } else if (hasYear) {
                        itemText = itemText + year;
                    }
                    itemText = itemText + ")";
                } else {
                    itemText = title;
                }
                if (item.hasShareableUri()) {
                    if (itemText.length() > 0) {
                        itemText = itemText + " ";
                    }
                    itemText = itemText + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Keeps the share action on the toolbar when it is enabled. The refresh item stays only when
     * needRefresh is set, and its reference is kept so the spinner can start and stop later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareButtonEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share always sits on the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // A spinner asked for before the menu existed starts now.
            if (this.progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch and drops the pending item and the service reference. The
     * binding itself was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.service = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position and player state are saved before the refresh replaces the
                // list.
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String shareText = "";
                String title;
                // Before the player is prepared, the text comes from this list's current item, if
                // there is one. Once prepared, it uses the service's now-playing text, unless that
                // is no-track, plus the current item's shareable uri.
                if (this.service == null || !this.service.isPrepared()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        shareText = buildTrackText(this.playlist.getCurrentItem());
                    }
                } else {
                    title = this.service.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item = this.service.getCurrentItem();
                    if (item != null && item.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + ' ';
                        }
                        shareText = shareText + item.uri;
                    }
                }
                // With nothing to share, the text falls back to the listening_to string with the
                // app title.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppTitles.getTitle(this, this.appTitleId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // After switching the mode, the shuffle items are still passed on to the base
                // class.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.service != null) {
                    startService(new Intent(this.service.getStopAction(), null, this, this.service.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        // Items that set handled to false fall through to the base class.
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        } else {
            return true;
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes. Any mode other than ONE_TRACK or ALL_TRACKS checks the repeat-off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finds the current-time view on first use and caches it. Nothing happens if the layout has
     * none.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Finds the total-time view on first use and caches it, in the same way.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Saves the list's scroll position and the player state on every pause, so refreshList can
     * scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Only TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM are accepted, and any other value, 3 included, throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneTypeStr;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeStr = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeStr = getString(R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeStr = getString(R.string.alarm_sound);
                break;
        }
        return ringtoneTypeStr;
    }

    /**
     * Runs before each show. For dialog 2 it fills each section and hides the heading, line and
     * text of any section whose value is empty. For dialog 3 it starts the fetch for pendingItem:
     * a status crawl for live streams, asset metadata for bundled files, or a remote lookup
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            // Nothing is filled unless showingTrackInfo is set. Each fetch result sets it before
            // calling showDialog(2).
            if (this.showingTrackInfo && this.trackInfoView != null) {
                String text;

                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text. Unlike the
                    // other sections, the title is never hidden.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                    } else {
                        text = this.trackInfoTitle;
                    }
                    titleText.setText(text);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's layout, when the
                        // restored trackInfoScrollY can take effect.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams are crawled for status unless this uri is the one recorded in
                    // lastBadUrl. For that uri the crawl is skipped, and empty info is shown at
                    // once.
                    if (isNewUrl(item.uri)) {
                        this.pendingItem = item;
                        CrawlerCallbacks crawlerCallbacks = new CrawlerCallbacks() {
                            @Override
                            public final void onInfoReceived(TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public final void onInfoFailed(String url) {
                                // the status page could not be read; it is skipped on the next request
                                lastBadUrl = url;
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        };
                        CrawlerTask crawlerTask = new CrawlerTask(crawlerCallbacks);
                        this.pendingTask = crawlerTask;
                        crawlerTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                // For items that are not live, the dialog takes the metadata's artist, album and
                // year, the item's own title when the metadata title is empty, the item's
                // description, and an empty status section.
                this.pendingItem = item;
                AssetMetadataCallbacks metadataCallbacks = new AssetMetadataCallbacks() {
                    @Override
                    public final void onMetadataReady(final TrackInfo2 info) {
                        // The fields are cleared at once, and the dialog swap is posted through
                        // handler so it runs on the main thread.
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset paths are relative to the playlist's folder when it has one. For example,
                // folder F and uri a.mp3 open F/a.mp3.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallbacks);
                    this.pendingTask = assetTask;
                    try {
                        String assetPath = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        assetTask.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets get their metadata from the uri through
                // RemoteInfoTask, with the same callbacks.
                RemoteInfoTask remoteTask = new RemoteInfoTask(metadataCallbacks);
                this.pendingTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }
            // With no pending item, the progress dialog is closed at once.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Fills the dialog fields from a stream status result and shows dialog 2. An empty result
     * gives the item's title and no status section. Otherwise the title gains the current song,
     * and the status section lists the online state, listeners, peak, maximum and bitrate on
     * separate lines.
     */
    private void showTrackInfo(AudioItem itemToUse, TrackInfo2 trackInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            final AudioItem audioItem = itemToUse;
            final TrackInfo2 finalInfo = trackInfo;
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String text;
                    removeDialog(3);
                    // The empty check compares by reference with TrackInfo2.empty().
                    if (finalInfo != null && finalInfo != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (finalInfo.getSongTitle().length() > 0) {
                            // For example, item title R and song S give R, a blank line, then S.
                            // An empty song title leaves the item title alone.
                            text = audioItem.title + newLine + newLine + finalInfo.getSongTitle();
                        } else {
                            text = audioItem.title;
                        }
                        trackInfoTitle = text;
                        String status;

                        // Any nonzero finalInfo.status counts as online.
                        if (finalInfo.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        text = status + newLine + getString(R.string.metadata_current_listeners, finalInfo.currentListeners, finalInfo.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, finalInfo.peakListeners) + newLine + getString(R.string.metadata_max_listeners, finalInfo.maxListeners) + newLine + getString(R.string.metadata_bitrate, finalInfo.bitrate);
                        trackInfoShoutcast = text;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always left blank for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the context menu groups. They map to RingtoneManager types 1, 2
        // and 4: alarm is group 3 but type 4.
        switch (requestCode) {
            case 1:
                // A denied or empty result only clears the pending request below. Nothing else
                // runs.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The request is cleared after every result, granted or not, including codes passed to the
        // base class.
        this.pendingRequest = -1;
        this.pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, a playlist left EXPANDED is expanded again, and a SAVED one is reloaded if at
        // most a day old.
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio582365_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending fetch item, the info dialog's contents and
     * scroll, the refresh flags and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise no
        // TrackInfoScrollY is written, and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View contentView = this.trackInfoView.findViewById(R.id.scrollview);
            if (contentView != null) {
                this.trackInfoScrollY = contentView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and cache services and registers the local receivers. Each step is guarded,
     * so a second onStart without onStop does nothing twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindingPending) {
            this.bindingPending = true;
            // BIND_AUTO_CREATE creates the player service if it is not running. The START action
            // and PLAYER_TYPE 0 go with the bind.
            Intent serviceIntent = new Intent("com.mivorio.dev886230.app1021315.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // The result of bindService is kept, so a failed bind is tried again on the next
            // onStart.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1021315.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev886230.app1021315.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev886230.app1021315.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev886230.app1021315.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev886230.app1021315.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.broadcastManager.registerReceiver(this.serviceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1021315.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev886230.app1021315.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1021315.Audio582365.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev886230.app1021315.Audio582365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev886230.app1021315.Audio582365.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev886230.app1021315.Audio582365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev886230.app1021315.Audio582365.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1021315.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }
        // Draws the current state at once. Until the service connects, this shows no track.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only when the manager is not already saving or expanding it, so two
        // jobs never write the file at once.
        if (this.playlistExpandable && !Audio582365_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling stops the sync pass at its next track and skips its redraw.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // The blink stops with the screen; onServiceConnected starts it again while paused.
        stopBlinking();
        // A bind still pending is unbound as well, since bindService already registered the
        // connection.
        if (this.serviceBound || this.bindingPending) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingPending = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.serviceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // The cached views are dropped and looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * One named preferences file for the shuffle and repeat modes, kept apart from the
     * getPreferences file used for the scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev886230.app1021315.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * valueOf on the stored name throws for an unknown name. A non-null prefs always yields a
     * mode, so the fallbacks below apply only when prefs is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.service != null) {
                repeatMode = this.service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * PLAYLIST_MODE holds the shuffle mode. The same rules apply as for the repeat mode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.service != null) {
                shuffleMode = this.service.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Redraws the control bar from the service. With no service, or another list playing,
     * everything resets to zero and the no-track title. Otherwise the bar is enabled, and a
     * prepared player sets the maximum to its duration, shows position and total, and starts the
     * once-a-second loop while playing.
     */
    private void updatePlayerUi() {
        boolean playing = false;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.service == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.service.isPrepared()) {
                this.seekBar.setMax(this.service.getDuration());
                // The service's now-playing text replaces the title only when no title view is
                // cached or the title still shows no-track, so a message set by a broadcast is
                // kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.service.getNowPlayingText());
                }
                String timeStr;
                int currentTime = this.service.getCurrentPosition();
                if (currentTime != -1) {
                    this.seekBar.setProgress(currentTime);
                    timeStr = TimeFormat.format(currentTime);
                } else {
                    this.seekBar.setProgress(0);
                    timeStr = "0:00";
                }
                setCurrentTimeText(timeStr);
                currentTime = this.service.getDuration();
                if (currentTime != -1) {
                    timeStr = TimeFormat.format(currentTime);
                } else {
                    timeStr = "0:00";
                }
                setTotalTimeText(timeStr);

                if (this.service.isPlaying()) {
                    playing = true;
                }
                if (playing) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener is set on each call. Only changes made by the user count. They seek
            // only while this list is the one playing, while the time text follows the drag either
            // way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBarRef, int progress, boolean fromUser) {
                    if (fromUser && service != null) {
                        if (isPlayingThisPlaylist()) {
                            service.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(this.service.isPlaying());
        }
    }

    /**
     * Pause shows only when the player is playing and this list is the service's. Otherwise play
     * shows. When both buttons exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until the time view has been looked up. Otherwise it stops the timer and leaves
     * the view visible, whichever phase the blink was in.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A toolbarColor of -1 keeps the current control-bar background. textColor is passed on, where
     * -1 means the color is derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Every title change goes through here, so statusText always matches the text shown.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks for mounted external storage, a valid row, a track that is not live and, for
     * ringtones, a phone radio. It then hands the item, folder and type to SetRingtoneService.
     * Each failed check shows a toast, most of them naming the sound type.
     */
    private void setRingtoneForItem(int position, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev886230.app1021315.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev886230.app1021315.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev886230.app1021315.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A null uri is never new. Any uri other than the last failed one is.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Null or empty messages are skipped, and a shown toast has its text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved first row and acts on a pending
     * autoplay or refreshPending request.
     */
    private void refreshList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio582365));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // listIndex is the first fully visible row saved by savePlaybackState. It is 0
                // when nothing was saved.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (playlist != null && service != null) {
                if (autoPlayTrack >= 0) {
                    boolean isPlaying = playlist.isSameAs(service.getPlaylist());
                    // A request starts playback only if the player is stopped, or paused on
                    // another list. A player busy with this list keeps going. The request is
                    // cleared either way.
                    if (service.isStopped() || (service.isPaused() && !isPlaying)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    boolean isPlaying = playlist.isSameAs(service.getPlaylist());
                    if (service.isStopped() || (service.isPaused() && !isPlaying)) {
                        playTrackAt(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist loaded) {
        if (this.service != null && loaded != null) {
            Playlist servicePlaylist = this.service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service holds the same object as the screen, the index is already
                // shared. Otherwise only the same list is adopted, taking its current index from
                // the service's list when that still points at the playing item, and else by
                // finding the playing item in the loaded list, first by identity and then by uri.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, the service list's index is 3 but its item 3 is not the playing
                    // item. The loaded list is then searched, and if the item sits at 5, row 5
                    // becomes current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.service.getCurrentItem())) {
                        AudioItem currentItem = this.service.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid or -1 index leaves the loaded list's own index as it is.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's current state.
                loaded.playerState = this.service.getState();
            }
            // This is also reached when the service holds no list, and then the loaded one is
            // simply handed over.
            this.service.setPlaylist(loaded);
            this.service.startPosition = 0;
        }
    }

    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Write-settings access became a runtime grant in API 23 (M). Earlier versions are treated as
     * having it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The list reaches the manager through its static current playlist, set before the SAVE intent
     * starts. The intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev886230.app1021315.Audio582365.PlaylistManager.action.SAVE", null, this, Audio582365_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.FILENAME", "Audio582365_playlist.json");
        Audio582365_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Sets the mode on this list and on the service's list, reshuffling where SHUFFLE is chosen,
     * then redraws, stores the mode and shows the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.service != null) {
            servicePlaylist = this.service.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only if its order differs from this list's
                // after the shuffle above, so one shared instance is not shuffled twice.
                boolean changed = this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist);
                if (changed) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // The rows show the list's order, which a shuffle has just changed.
        RecyclerView.Adapter adapter = this.recycler.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with activeColor. SEQUENTIAL resets the
     * drawable and tints it with inactiveColor.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = -1;
            switch (mode) {
                case SEQUENTIAL:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(drawable);
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to this list, updates the icon, stores the mode and
     * shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.service != null) {
            this.service.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS use the plain drawable and differ
     * in tint. For ALL_TRACKS the later SRC_IN filter with activeColor replaces the colorPrimary
     * filter set first.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = -1;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(drawable);
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OK and Cancel share confirmListener, which tells them apart by its which argument. Back or a
     * touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request and asks the user to allow write settings. The positive button opens the
     * system screen with request code 50, and onActivityResult carries on from there.
     */
    private void requestWriteSettingsPermission(int requestId, int requestArg) {
        this.pendingRequest = requestId;
        this.pendingRequestArg = requestArg;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The positive button opens the system write-settings screen for this package. The
                // negative button, any other button and cancel all drop the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequest = -1;
                        pendingRequestArg = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev886230.app1021315");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequest = -1;
                        pendingRequestArg = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingRequestArg = -1;
            }
        });
    }

    /**
     * True only when there is a service and a playlist and isSameAs matches the shown list with
     * the service's list.
     */
    private boolean isPlayingThisPlaylist() {
        return !(this.service == null || this.playlist == null || !this.playlist.isSameAs(this.service.getPlaylist()));
    }

    /**
     * PHONE_TYPE_NONE means no phone radio. A missing TelephonyManager counts as having one.
     */
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having a phone radio.
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ? hasPhone : false;
    }

    /**
     * Expands the refresh item's action view. When the menu is not built yet, progressWhenReady
     * holds the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean start = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            start = false;
        }
        this.progressWhenReady = start;
    }

    /**
     * Also clears any deferred start, so a later menu build does not start a spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * NO_POSITION, meaning no fully visible row, is stored as row 0. The player state and
     * current track are stored only when a playlist exists.
     */
    private void savePlaybackState() {
        // The first fully visible row is stored as listIndex, and refreshList scrolls back to it.
        if (this.layoutManager != null) {
            int firstVisible;
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            } else {
                firstVisible = firstVisibleItem;
            }
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gives the manager an empty list carrying this screen's id, modes and owner class, then sends
     * the resource array ids for it to fill and save. The result comes back as PLAYLIST_EXPANDED,
     * and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev886230.app1021315.Audio582365.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio582365_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio582365/playlist_1021315_886230_582365";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio582365_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.FILES_RES_ID", R.array.Audio582365_track_files);
        intent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio582365_track_titles);
        intent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio582365_track_descriptions);
        intent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio582365_track_types);
        intent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.FILENAME", "Audio582365_playlist.json");
        intent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Sets the current index, hands the list to the service and sends PLAY with the index. A
     * position for which the adapter has no item sends nothing, although the index has already
     * been set.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && this.service != null) {
            this.service.setPlaylist(this.playlist);
            this.service.startPosition = 0;
            this.service.setStopOnExit(false);
            Intent intent = new Intent(this.service.getPlayAction(), null, this, this.service.getClass());
            intent.putExtra("com.mivorio.dev886230.app1021315.extra.TRACK_INDEX", position);
            startService(intent);
            // trackTitleView is dropped so that updatePlayerUi writes the new track's now-playing
            // text.
            this.trackTitleView = null;
            // With no binding yet, the same play intent is used to bind, and onServiceConnected
            // redraws once connected.
            if (!this.serviceBound) {
                this.bindingPending = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * The second permission step. Without storage permission, it either shows a rationale first or
     * requests at once, with the group number as request code, and onRequestPermissionsResult
     * finishes the job. With the permission granted, it sets the sound at once and clears the
     * pending request.
     */
    private void handleStoragePermission(int type, int index) {
        this.pendingRequest = type;
        this.pendingRequestArg = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingRequestArg = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequest still holds the group here, so the result comes
                                // back under the same request code.
                                ActivityCompat.requestPermissions(Audio582365.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                return;
                            default:
                                pendingRequest = -1;
                                pendingRequestArg = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingRequestArg = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        switch (type) {
            case 1:
                setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequest = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen. If access is now granted and a request
     * is pending, the storage step runs. Otherwise the request is dropped. Row 0 counts as
     * pending, since only -1 means none.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequest != -1 && this.pendingRequestArg != -1) {
                    handleStoragePermission(this.pendingRequest, this.pendingRequestArg);
                }
            } else {
                this.pendingRequest = -1;
                this.pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
