/*
 * Shows one playlist of audio tracks with play, pause, seek, next, previous, shuffle and repeat
 * controls, and mirrors the player's state in the list and the control bar. Playback and caching
 * run in AudioService and AudioCacheService, which onStart binds and onStop unbinds. The player,
 * the playlist manager and the cache reach this screen through local broadcasts, and those
 * receivers are registered over the same span. The playlist either comes from
 * Audio582362_PlaylistManager, which loads or expands it and passes the result through its static
 * loaded-playlist slot, or is built straight from resource arrays in onCreate. The playlist and
 * audioService fields are the shared state: most actions first check isPlayingPlaylist to see
 * whether the service is playing this screen's list. Long-pressing a row gives track info,
 * sharing, cache actions, and setting the track as a ringtone, notification or alarm sound after a
 * two-step permission flow.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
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
import java.lang.ref.WeakReference;

/**
 * Registered as the click listener for the control buttons, and as the item click and context menu
 * listener of the PlaylistAdapter that refreshAdapter creates. The context menu item id holds the
 * playlist position.
 */
public class Audio582362 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Obtained in onCreate. Every receiver below registers with it in onStart and unregisters in
     * onStop, so all four only hear in-process broadcasts while the screen is started.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Registered in onStart for the seven AudioCache broadcast actions; it treats all of them
     * alike and does not read the action or any extra.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows show the cache status, so all of them are redrawn after any cache change.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The adapter is created lazily by refreshAdapter, so cache broadcasts that arrive
            // before the first playlist exists are ignored.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for the two result actions of SetRingtoneService, the service that
     * setAsSound starts with the chosen item and sound type.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.mivorio.dev886230.app1021315.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev886230.app1021315.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns AudioService broadcasts into seek bar, time, title and play/pause button updates while
     * the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are dropped unless the service is playing this screen's own playlist, so
            // playback of some other list never moves this seek bar or changes this title.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev886230.app1021315.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.STATE");
                intent.getIntExtra("com.mivorio.dev886230.app1021315.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlayerState
                // constant, so the service must always send a valid state name.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                    case Stopped:
                        // onStop clears progressBar, so after a restart the view is looked up
                        // again before it is reset.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopTitleBlink();
                        if (statusText != null) {
                            // The title is cleared only when it does not already show the no-track
                            // placeholder, which therefore survives a stop.
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // While the next track is being prepared, its now-playing text and the pause
                    // button are shown at once and the position is reset to 0:00, before any
                    // duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // refreshPlayerUi sets the seek bar maximum to the new duration and starts
                        // the once-a-second progressRunnable, which a Playing state needs.
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        // A paused track is signalled by the blinking elapsed time; the Stopped,
                        // Preparing and Playing states each stop the blink again.
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Every state change rebinds all rows, so rows that show the playing or paused
                // track are redrawn for the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev886230.app1021315.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The position defaults to 0 when the extra is missing, and it is skipped
                    // entirely when the seek bar has not been looked up.
                    final int position = intent.getIntExtra("com.mivorio.dev886230.app1021315.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }

            } else if ("com.mivorio.dev886230.app1021315.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.NOW_PLAYING_TEXT");
                // An empty or missing title shows the no-track placeholder. A non-empty title sent
                // while the service is stopped is blanked instead, unless the placeholder is
                // already shown; for example a stopped player sending "Song" leaves the title
                // empty.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);

            } else if ("com.mivorio.dev886230.app1021315.broadcast.ERROR".equals(action)) {
                final String errorText = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.ERROR_MESSAGE");
                // A missing message leaves the current title unchanged.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Receives the answers to the LOAD, EXPAND and SAVE requests sent to
     * Audio582362_PlaylistManager. The playlist itself does not travel in the intent; it is read
     * from the manager's static getLoadedPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // autoStart decides whether the loaded list is handed to the service again after
            // syncServicePlaylist has run.
            boolean autoStart = true;

            if ("com.mivorio.dev886230.app1021315.Audio582362.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The test uses the playlist held before the new one replaces it. With no service
                // bound, or with the service playing a different non-empty list, autoStart is
                // cleared so a reload never takes over another list's playback.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    autoStart = false;
                }
                // Repeat and shuffle modes are read from preferences before the loaded list
                // replaces the field, so the user's saved choice wins over whatever the file held.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio582362_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the new list to the service while keeping the service's current track,
                    // even if the track moved to another index in the reloaded list.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved again here; the EXPANDED branch does not save,
                    // because expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();

                    // autoStart can only still be true when audioService is not null, because the
                    // null case cleared it above.
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();
                    // A list loaded while the service is paused on it restarts the blink that
                    // onStop stopped.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev886230.app1021315.Audio582362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no saved list could be loaded, the list is rebuilt
                // from the resource arrays; that answer comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev886230.app1021315.Audio582362.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    autoStart = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio582362_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Collapses the refresh progress that expandPlaylist started, whether or not a
                // list came back.
                stopRefreshAction();
            } else if ("com.mivorio.dev886230.app1021315.Audio582362.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING stops the refresh progress; every other error leaves it
                    // running.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private static boolean flagEnabled = true;
    /**
     * One checker shared by all instances of this activity; isParentReachable asks it with the
     * flavor name "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet chosen; onCreate fills it from AppTitles.getDefaultId, and it picks the app
     * title used in share texts.
     */
    int appTitleId = -1;
    /**
     * Set from the return value of bindService in onStart and to true again in onServiceConnected;
     * cleared on disconnect and in onStop.
     */
    private boolean cacheBound;
    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one sync
     * runs per started screen.
     */
    private Audio582362.CacheSyncTask cacheTask;
    /**
     * Together with pendingRequestTrack it carries a sound request across the permission dialogs;
     * -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    private int rotation = -1;
    private boolean retainingConfig;
    /**
     * When true, track 0 starts as soon as both the service and the adapter are ready. onCreate
     * sets it to false, and onServiceConnected and refreshAdapter clear it after use.
     */
    private boolean pendingPlaylistRefresh;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and kept null when refreshNeeded is
     * false so the refresh action calls do nothing.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh progress request made before the menu existed; it is saved and restored
     * with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; onCreateOptionsMenu removes the refresh item when it is
     * false.
     */
    private boolean refreshNeeded;

    /**
     * Whether the playlist comes from Audio582362_PlaylistManager rather than straight from
     * resources; onStop and onRestart only save or reload when it is true.
     */
    private boolean playlistExpandable;
    /**
     * This screen's list. When the service holds the same playlist, onServiceConnected replaces
     * this field with the service's instance, so both then share one object and its current index.
     */
    private Playlist playlist;
    /**
     * Looked up afresh in refreshPlayerUi and cleared in onStop; progressRunnable stops
     * rescheduling once it is null.
     */
    private SeekBar progressBar;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Almost every use
     * checks it for null first, because actions can arrive before the service connects.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Used by the play, pause, time and title views and as the active icon color; this initial
     * value stays until applyThemeColors assigns a theme color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set when the connection arrives and serviceBinding as soon as a bind is
     * requested; together they stop onStart and playTrack from binding twice, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four flags gate both which context menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blink tick to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * The last stream URL whose info fetch failed. isNewUrl rejects it, so a repeated request for
     * the same stream shows the dialog at once without crawling again. It is saved under
     * "LastBad7Html".
     */
    private volatile String lastBadUrl;
    private AudioCacheControl cacheControl;
    /**
     * Created when the activity is constructed, so runnables posted to it run on the main thread,
     * where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * The item whose info dialog was asked for. onPrepareDialog reads it for dialog 3, and it is
     * saved as a Parcelable so a restored screen knows a fetch was in progress.
     */
    private AudioItem pendingItem;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and set back to null by every callback outcome.
     */
    private MetadataTask metadataTask;
    private View trackInfoView;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected or refreshAdapter first runs with both a playlist and a service plays it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * This field and the trackInfo strings below hold the content of track info dialog 2.
     * onPrepareDialog copies them into the view, and the instance state saves them so the dialog
     * is rebuilt after a restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Copy of the text last put in the title view. Views are looked up lazily and dropped in
     * onStop, so comparisons with the no-track placeholder use this string instead.
     */
    private String statusText;

    /**
     * Connection for the player service. Connecting reconciles this screen's playlist with the
     * service's and starts any auto-play that waited for the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder holds the service through a weak reference, so get() can return null and
            // audioService may stay null even though serviceBound is set.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            // onStop stops the blink, so a reconnect while the service is paused on this list
            // starts it again.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    startTitleBlink();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no list, or an empty one, gets this screen's list.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setStopOnExit(false);
                    } else {
                        // For the same playlist the service's object is adopted, so the current
                        // index and player state are shared; a different non-empty list in the
                        // service is left untouched.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setStopOnExit(false);

                            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // A requested auto-play track takes priority over the pending refresh, and
                    // both requests are consumed here so refreshAdapter does not start playback a
                    // second time.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingPlaylistRefresh = false;
                    } else if (pendingPlaylistRefresh) {
                        playTrack(0);
                        pendingPlaylistRefresh = false;
                    }
                }
            }
            // Icons are painted from the saved preferences, which are the source of truth for both
            // modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. Each connection starts a CacheSyncTask that reconciles the
     * cache records with the files on disk and with the player's state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The current file is set and the saved cache data merged before the task starts,
            // because the task reads the service's cache items.
            audioCacheService.setCurrentFile(AudioCacheMap.CURRENT_FILE);
            audioCacheService.loadAndMerge("Audio582362_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio582362.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // On disconnect the cache is treated as unbound; audioCacheService itself keeps its
            // old value until the next connection replaces it.
            cacheControl = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view, not the title view, between visible and invisible;
     * TitleBlinker decides when ticks run.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while the track plays.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the bar still receives the
                    // value, but the label shows 0:00.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The tick reschedules itself only while the service plays, so pausing or
                    // stopping ends the loop; refreshPlayerUi starts it again.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(Audio582362.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Base for the info fetch callbacks. The activity is held weakly so a slow fetch does not keep
     * a destroyed screen alive, and every callback checks get() for null before touching it.
     */
    static class MetadataUiCallback {
        final WeakReference<Audio582362> activityRef;
        final AudioItem item;

        MetadataUiCallback(Audio582362 activity, AudioItem item) {
            activityRef = new WeakReference<Audio582362>(activity);
            this.item = item;
        }
    }

    /**
     * Callback for live stream info fetched by CrawlerTask. Failures still open the info dialog
     * with the track's own title and description.
     */
    static final class StreamTrackInfoCallback extends MetadataUiCallback implements CrawlerCallbacks {
        StreamTrackInfoCallback(Audio582362 activity, AudioItem item) {
            super(activity, item);
        }

        @Override
        public void onInfoFailed(final String url) {
            Audio582362 activity = activityRef.get();
            if (activity != null) {
                activity.lastBadUrl = url;
            }
            onInfoReceived(TrackInfo2.empty());
        }

        public void onCancelled() {
            // A cancelled crawl clears the pending request and removes the progress dialog without
            // showing any info dialog.
            Audio582362 activity = activityRef.get();
            if (activity != null) {
                activity.metadataTask = null;
                activity.pendingItem = null;
                activity.removeDialog(3);
            }
        }

        public void onFailure(final int reason) {
            // Treated like a failed fetch: the dialog opens with empty info, but lastBadUrl is not
            // updated.
            onInfoReceived(TrackInfo2.empty());
        }

        @Override
        public void onInfoReceived(final TrackInfo2 info) {
            final Audio582362 activity = activityRef.get();
            if (activity != null) {
                activity.showTrackInfo(item, info);
            }
        }
    }

    /**
     * Callback for RemoteInfoTask and AssetMetadataTask. Unlike the stream callback, a failure
     * here only removes the progress dialog and no info dialog appears.
     */
    static final class MetadataTrackInfoCallback extends MetadataUiCallback implements AssetMetadataCallbacks {
        MetadataTrackInfoCallback(Audio582362 activity, AudioItem item) {
            super(activity, item);
        }

        @Override
        public void onMetadataReady(final TrackInfo2 info) {
            // Empty info is detected by reference comparison with TrackInfo2.empty() and handled
            // as a failure, so no info dialog opens for it.
            if (info == TrackInfo2.empty()) { onFailure(0); return; }
            final Audio582362 activity = activityRef.get();
            if (activity != null) {
                activity.showTrackInfo(item, info);
            }
        }

        public void onFailure(final Exception error) {
            // Every failure and cancel path of this callback does the same cleanup: it clears the
            // task and the pending item and removes progress dialog 3.
            final Audio582362 activity = activityRef.get();
            if (activity != null) {
                activity.metadataTask = null;
                activity.pendingItem = null;
                activity.removeDialog(3);
            }
        }

        public void onCancelled() {
            final Audio582362 activity = activityRef.get();
            if (activity != null) {
                activity.metadataTask = null;
                activity.pendingItem = null;
                activity.removeDialog(3);
            }
        }

        public void onFailure(final int reason) {
            final Audio582362 activity = activityRef.get();
            if (activity != null) {
                activity.metadataTask = null;
                activity.pendingItem = null;
                activity.removeDialog(3);
            }
        }
    }

    /**
     * Posted when an asset file cannot be opened, so the info dialog still opens with the item's
     * title and description only.
     */
    static final class AssetFailureRunnable implements Runnable {
        private final WeakReference<Audio582362> activityRef;
        private final AudioItem item;

        AssetFailureRunnable(Audio582362 activity, AudioItem item) {
            activityRef = new WeakReference<Audio582362>(activity);
            this.item = item;
        }

        @Override
        public void run() {
            final Audio582362 activity = activityRef.get();
            if (activity != null) {
                activity.showTrackInfo(item, TrackInfo2.empty());
            }
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item, for example after a restore, so the
     * stray progress dialog goes away once onPrepareDialog has returned.
     */
    static final class DismissTrackInfoRunnable implements Runnable {
        private final WeakReference<Audio582362> activityRef;

        DismissTrackInfoRunnable(Audio582362 activity) {
            activityRef = new WeakReference<Audio582362>(activity);
        }

        @Override
        public void run() {
            final Audio582362 activity = activityRef.get();
            if (activity != null) {
                activity.removeDialog(3);
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * code is one of the context menu groups 1 to 3, and trackIndex is the playlist index. Both are
     * kept in fields because the answer arrives later, in onRequestPermissionsResult or via the
     * rationale dialog. -1 in both means no request is pending.
     */
    private void requestSoundPermission(int code, int trackIndex) {
        pendingRequestCode = code;
        pendingRequestTrack = trackIndex;

        // With storage permission already granted the sound is set at once. Otherwise either the
        // rationale dialog runs first or the system request starts directly, and code doubles as
        // the request code that onRequestPermissionsResult switches on.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field still holds the code stored above unless
                                        // another request replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio582362.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        } else {
            // Group 1 maps to ringtone, 2 to notification and 3 to alarm; any other code sets
            // nothing but still clears the pending request.
            switch (code) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * The checks run in order: mounted external storage, a playlist, a valid index, not a live
     * stream, and telephony for ringtones. The first one that fails shows a toast and returns. The
     * work itself runs in SetRingtoneService, which gets the item, the playlist folder and the
     * sound type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // hasTelephony also returns true when no TelephonyManager is available, so only devices
        // that report no phone type are refused a ringtone.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev886230.app1021315.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev886230.app1021315.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev886230.app1021315.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Only the three RingtoneManager types used by this class are named; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Sets the mode on both this screen's list and the service's list, and shuffles each when
     * switching to SHUFFLE. Switching to SEQUENTIAL here only sets the mode; it reorders nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        Playlist playerPlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        }

        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;

            // The service's list is shuffled only when there is no local list or hasSameOrder
            // reports that the two differ, so a list already shuffled just above is not shuffled
            // again.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playerPlaylist.hasSameOrder(playlist))) {
                playerPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // The rows show the list's order, which a shuffle has just changed.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Saved under "PLAYLIST_MODE" in the shared audio preferences, which getShuffleMode reads;
        // commit writes synchronously, so the next read already sees the new mode.
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the plain shuffle icon and use the inactive color;
     * SHUFFLE keeps the current drawable and uses the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            final int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the local list, repaints the icon, saves it under
     * "REPEAT_MODE" and shows text only when it is non-empty. Menu choices pass null text and so
     * show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * ONE_TRACK is the only mode with the repeat-one drawable; OFF and unknown modes use the
     * inactive color, while ONE_TRACK and ALL_TRACKS end with the active color applied last.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            final int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The pause button shows only when the caller says playing and the service is on this screen's
     * playlist; every other case shows play. Both buttons are looked up again if onStop dropped
     * them.
     */
    private void updatePlayButtons(boolean playing) {
        if (playing && isPlayingPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the control bar in line with the service. It enables seeking and shows times only
     * while the service plays this screen's list, and otherwise resets everything to the no-track
     * state and redraws the rows.
     */
    private void refreshPlayerUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when nothing is shown yet or the
                    // placeholder is shown, so an error message from the ERROR broadcast stays
                    // visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String position;
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        position = TimeFormat.format(pos);
                    } else {
                        progressBar.setProgress(0);
                        position = "0:00";
                    }

                    setCurrentTime(position);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00; for example a duration of 185000 ms is
                    // formatted by TimeFormat into the total time label.
                    position = (duration != -1) ? TimeFormat.format(duration) : "0:00";
                    setTotalTime(position);

                    // Starts the tick loop only when playing; a prepared but paused track shows a
                    // fixed position.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                // A fresh listener is installed on every refresh. Only user drags act, and they
                // seek only while the service plays this list, though the time label follows the
                // drag either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());

            } else {
                // The disabled bar cannot be dragged while another list or nothing is playing.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Views are looked up lazily because onStop drops some of them and the control bar comes from
     * a ViewStub inflated in onCreate.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the title view cannot be found, so later placeholder
        // checks still work.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Does nothing while currentTimeView has not yet been looked up; when it stops the blink it
     * also makes the time visible, since it may have stopped on the invisible phase.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when a service is bound, a local list exists and the service's list is the same
     * playlist; most control and broadcast handling checks this first.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * True only with a bound cache service, a non-empty path, and an existing file at the path the
     * service maps it to.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the service on the track it is playing. If
     * the service holds a different playlist it returns without changes; with no service list it
     * simply hands over the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.checkState();

                // Callers have already assigned newPlaylist to the playlist field, so this
                // compares the service's list with the new one; an identical list keeps its index
                // as is.
                if (!playerPlaylist.isIdentical(playlist)) {
                    if (!playerPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int targetTrackIndex = playerPlaylist.getCurrentIndex();
                    // When the service's index is unset or no longer points at its current item,
                    // the item is looked up in the new list, first by identity and then by URI.
                    // For example, a current item that moved from index 2 to 5 in the reloaded
                    // list yields 5.
                    if (targetTrackIndex == -1 || !AudioItem.areSame(playerPlaylist.getItem(targetTrackIndex), audioService.getCurrentItem())) {
                        AudioItem sourceItem = audioService.getCurrentItem();
                        if (sourceItem != null) {
                            targetTrackIndex = newPlaylist.indexOf(sourceItem);
                            if (targetTrackIndex == -1) {
                                targetTrackIndex = newPlaylist.indexOfUri(sourceItem.uri);
                            }
                        } else {
                            targetTrackIndex = -1;
                        }
                    }

                    // An item that cannot be found gives -1, which fails isValidIndex, so the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(targetTrackIndex)) {
                        newPlaylist.setCurrentIndex(targetTrackIndex);
                    }
                }

                // The new list takes over the service's player state before replacing the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Saves the first fully visible row, or row 0 when none is, together with the player state and
     * current index in this activity's own preferences; refreshAdapter scrolls back to the saved
     * row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * If the refresh menu item does not exist yet, startProgressWhenReady records the request and
     * onCreateOptionsMenu starts it once the item is found.
     */
    private void startRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to load the saved JSON file, subject to maxAgeMilliSeconds. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliSeconds) {
        final Intent loadIntent = new Intent("com.mivorio.dev886230.app1021315.Audio582362.PlaylistManager.action.LOAD", null, this, Audio582362_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.FILENAME", "Audio582362_playlist.json");
        loadIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(loadIntent);
    }

    /**
     * Builds an empty list with the fixed playlist id and the saved modes, and puts it in the
     * manager's static slot before starting the service, so the manager finds it when the intent
     * arrives. The intent carries the four resource array ids, the file name and the save flag,
     * and the answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.mivorio.dev886230.app1021315.Audio582362.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio582362_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio582362/playlist_1021315_886230_582362";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        final Playlist loadedPlaylist = builder.build();
        Audio582362_PlaylistManager.setLoadedPlaylist(loadedPlaylist);

        expandIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.FILES_RES_ID", R.array.Audio582362_track_files);
        expandIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio582362_track_titles);
        expandIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio582362_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio582362_track_types);
        expandIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.FILENAME", "Audio582362_playlist.json");
        expandIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows the refresh progress now, or defers it through startProgressWhenReady if the menu
        // does not exist yet.
        startRefreshAction();
    }

    /**
     * The list to save travels through the manager's static slot; the intent only names the file.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.mivorio.dev886230.app1021315.Audio582362.PlaylistManager.action.SAVE", null, this, Audio582362_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.FILENAME", "Audio582362_playlist.json");
        Audio582362_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its list. It then scrolls to
     * the saved row and runs any auto-play request once a service is bound.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio582362));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        int savedIndex = 0;

        if (sharedPreferences != null) {
            // Restores the row that savePlaybackState stored, defaulting to the top.
            savedIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play runs only when the service is stopped, or when it is paused on a
                // different playlist. A service paused on this same playlist is left alone.
                // autoPlayTrack is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingPlaylistRefresh) {
                // A pending refresh plays track 0 under the same stopped-or-paused-elsewhere rule
                // as auto-play.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no pending request this returns early, so pendingPlaylistRefresh is
                // untouched; it is cleared only after a request was handled.
                return;
            }
            pendingPlaylistRefresh = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev886230.app1021315.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The preference defaults to OFF, so mode is never null when sp is not null; the playlist, the
     * service and OFF are only consulted when sp is null. valueOf throws if the stored name is not
     * a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences sp = getAudioPreferences();

        if (sp != null) {
            String name = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode == null && playlist != null) {
            mode = playlist.repeatMode;
        } else if (mode == null && audioService != null) {
            mode = audioService.getRepeatMode();
        } else if (mode == null) {
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Works like getRepeatMode with "PLAYLIST_MODE" and SEQUENTIAL as the default, so the saved
     * preference decides whenever preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences sp = getAudioPreferences();

        if (sp != null) {
            String name = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null && playlist != null) {
            mode = playlist.shuffleMode;
        } else if (mode == null && audioService != null) {
            mode = audioService.getShuffleMode();
        } else if (mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Marks the track as current, hands the list to the service and starts it with the play action
     * and the track index. It does nothing while the adapter or the service is missing, which is
     * why early requests wait in autoPlayTrack.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter's list; a null item means there is no such row, and
        // nothing plays.
        final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setStopOnExit(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev886230.app1021315.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Dropping the title view makes the next title update look it up again.
            titleView = null;

            // The play intent doubles as the bind intent when no connection exists yet; otherwise
            // the control bar is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Groups 1 to 3 also serve as permission request codes in requestSoundPermission and
     * onRequestPermissionsResult, so their values must stay unique among this activity's requests.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_CACHE = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_NOW = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_ALT = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_GO_TO_START = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHED = 19;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry stores the row position as its item id, which onContextItemSelected reads
        // back. Invalid positions get no menu at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both its flag and telephony, matching the check in
            // setAsSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateContextMenu; -1 is passed on to the
        // superclass.
        final int position = item.getItemId();

        if (position != -1) {
            int group = item.getGroupId();

            switch (group) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // The system write-settings permission is obtained first. Its result
                        // returns through onActivityResult, which then continues with the storage
                        // permission in requestSoundPermission.
                        if (canWriteSettings()) {
                            requestSoundPermission(CONTEXT_MENU_GROUP_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, position);
                        }
                        return true;
                    }
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(CONTEXT_MENU_GROUP_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, position);
                        }
                        return true;
                    }
                    break;

                case CONTEXT_MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(CONTEXT_MENU_GROUP_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, position);
                        }
                        return true;
                    }
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                // The share text comes from formatNowPlaying; for an item with
                                // title "Song", album "Live" and artist "Band" it wraps "Song
                                // (Live, Band)" in the listening_to string.
                                String text = formatNowPlaying(selectedItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // Downloads the track and plays it when the download finishes. Playback is
                // described by a PLAY intent for AudioService wrapped in a PendingIntent, which
                // the cache service fires after fetching.
                case CONTEXT_MENU_GROUP_CACHE:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // PendingIntents that differ only in extras are treated as the same,
                            // so each one gets a new request code from IdGenerator to keep its own
                            // track index and title.
                            final int intentId = IdGenerator.next();

                            final Playlist cachePlaylist = playlist;
                            String title = selectedItem.title;

                            final Intent serviceIntent = new Intent("com.mivorio.dev886230.app1021315.audio.action.PLAY", null, Audio582362.this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev886230.app1021315.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYER_TYPE", 0);
                            if (cachePlaylist != null) {
                                serviceIntent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYLIST_ID", cachePlaylist.id);
                            }

                            serviceIntent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYLIST_MANAGER_PREFIX", Audio582362_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev886230.app1021315.extra.TITLE", title);
                            }
                            // A second PendingIntent, to reload the saved playlist, rides along in
                            // the play intent under PLAYLIST_LOAD_INTENT.
                            final Intent loadIntent = Audio582362_PlaylistManager.createLoadIntent(this, "Audio582362_playlist.json");
                            serviceIntent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            final PendingIntent afterFetchIntent = PendingIntent.getService(this, intentId, serviceIntent, 0);

                            if (afterFetchIntent != null) {
                                // A bound cache service is called directly; otherwise the download
                                // is started through a DOWNLOAD intent carrying the same autoplay
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithOptions(selectedItem.uri, false, true, afterFetchIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.mivorio.dev886230.app1021315.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev886230.app1021315.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev886230.app1021315.extra.AUTOPLAY_INTENT", afterFetchIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CACHE_NOW:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Same eligibility as the cache-and-play entry, but the download starts
                        // without any autoplay.
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev886230.app1021315.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev886230.app1021315.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CACHE_CANCEL:
                    // Cancelling needs a bound cache service; otherwise the selection falls
                    // through and is still reported as handled.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_PLAY:
                case CONTEXT_MENU_GROUP_PLAY_ALT:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the row that is the current track of the list
                        // the service is playing.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setStopOnExit(false);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setStopOnExit(false);
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_GO_TO_START:
                    if (audioService != null && playlist != null) {
                        // For the current track the player seeks to 0 and the cached progress is
                        // reset; for any other row only the cached progress is reset, which needs
                        // a bound cache service.
                        boolean isSamePlaylist = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        boolean needRefresh = isSamePlaylist;

                        if (isSamePlaylist) {
                            audioService.startPosition = 0;
                            audioService.setStopOnExit(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            }
                            needRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            needRefresh = true;
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_DELETE_CACHED:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                                return true;
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev886230.app1021315.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;

                // Stores the item and opens progress dialog 3; onPrepareDialog then starts the
                // actual fetch for pendingItem.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();

                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group that does not return earlier, including entries whose flag is off
            // or whose checks failed, still reports the selection as handled.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button value; back or
     * touching outside calls cancelListener instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the request the same way as requestSoundPermission, then sends the user to the system
     * write-settings screen for this package. The result comes back to onActivityResult under
     * request code 50.
     */
    private void requestWriteSettingsPermission(int code, int trackIndex) {
        pendingRequestCode = code;
        pendingRequestTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev886230.app1021315"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Permission is checked again on return instead of relying on resultCode; when granted,
        // the stored request goes on to the storage permission step, and when refused it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
                    requestSoundPermission(pendingRequestCode, pendingRequestTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this screen's list to the service and plays its current index, or index 0
            // without a list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev886230.app1021315.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service.
                // Otherwise only the local current index moves and the rows are redrawn, and
                // nothing starts playing.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the saved preference, not from the list field, so the button agrees
                // with the menu check marks.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty results array means the request was interrupted, and it is treated like
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, granted or not.
        pendingRequestCode = -1;
        this.pendingRequestTrack = -1;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no runtime write-settings permission, so the check always
        // passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes such as RecyclerView.NO_POSITION are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Background sync between the cache service's records and the playlist. It unpins items whose
     * files are gone, pins downloaded files, resumes queued downloads, and marks the track the
     * player is on. activity must be set before execute, and the result is whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio582362 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                final boolean cacheAllowed = ConnectivityUtils.isCacheUsable();
                final boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service is on another list, currentItem is AudioItem.empty(), and
                    // every use of isCurrentTrack below is also guarded by isCurrentPlaylist.
                    final boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // The loop checks isCancelled on each step, so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            final boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned item stays pinned only while caching is usable and its
                                // file exists. An unpinned DOWNLOADED item gets pinned when its
                                // file exists and is otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(cacheAllowed && activity.isCachedFileAvailable(url))) {
                                        activity.audioCacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheAllowed && activity.isCachedFileAvailable(url)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // The status is read again from the same cache item after the pin
                                // step; queued items resume downloading only when downloads are
                                // allowed, and a PLAYING or STREAMING mark on any track other than
                                // the current one becomes STOPPED.
                                final CacheItem.CacheStatus status = cacheItem.status;
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused; when the player is stopped the
                            // status is left as it is.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                final CacheItem.CacheStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the pinning step runs, since the current track
                    // is unknown.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (cacheAllowed && activity.isCachedFileAvailable(url)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.isCachedFileAvailable(url)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The Boolean goes to onPostExecute, which runs on the main thread and redraws the
            // rows only when something changed and the task was not cancelled.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio582362_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the shared checker with the fixed flavor name "material".
     */
    @Override
    protected boolean isParentReachable() {
        String flavorName = "material";
        return parentChecker.isReachable(this, flavorName);
    }

    @Override
    public String[] getParentClassNamesArray() {
        final Resources resources = getResources();
        // The parent class names come from the activity_000_classes string array.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the controls and the list, restores the info dialog and refresh state, then picks the
     * playlist source. An expandable list is loaded asynchronously through the manager, a fixed
     * list is built from resources at once, and a list the manager is already working on only
     * shows the refresh progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio582362_activity_title);

        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id of the layout's own root instead of
            // taking a new one.
            viewStub.setInflatedId(View.NO_ID);

            final View musicControls = viewStub.inflate();
            if (musicControls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its rows' content, so row changes do not trigger a
        // full re-layout of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleId == -1) {
            appTitleId = AppTitles.getDefaultId(this);
        }

        boolean isGettingTrackInfo = false;
        boolean savedShowingTrackInfo = false;

        if (savedInstanceState != null) {
            savedShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means an info fetch was cut off by the restart; it counts as
            // getting track info for the load age below.
            if (pendingItem != null) {
                isGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();

        if (intent != null) {
            // The auto-play request waits in autoPlayTrack until both the list and the service
            // exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistRefresh = false;

        if (!Audio582362_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio582362_track_types, R.array.Audio582362_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // A cached playlist older than one day is reloaded unless track info is being shown.
                final long maxAgeMilliSeconds = (showingTrackInfo || isGettingTrackInfo || savedShowingTrackInfo)
                        ? 0
                        : DateUtils.DAY_IN_MILLIS;
                // The answer comes back through PlaylistManagerReceiver once onStart has
                // registered it.
                loadPlaylist(maxAgeMilliSeconds);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio582362/playlist_1021315_886230_582362";
                builder = builder.fromResources(this, R.array.Audio582362_track_files, R.array.Audio582362_track_titles, R.array.Audio582362_track_descriptions, R.array.Audio582362_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = this.getClass().getName();
                // A fixed list is built synchronously, so refreshAdapter can show it at once.
                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // Only a fresh launch recomputes the flags here; after a restore the saved values are
            // kept.
            if (savedInstanceState == null) {
                final boolean expandable = Playlist.isExpandable(this, R.array.Audio582362_track_types, R.array.Audio582362_track_files);
                refreshNeeded = playlistExpandable = expandable;
            }

            // A manager that is loading or expanding will broadcast its result later, so only the
            // progress is shown.
            if (Audio582362_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            // Stores the display rotation seen at creation.
            rotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * False for null and for the URL that failed last. For example, after a crawl of one stream
     * fails, the next request for that stream skips the crawl.
     */
    private boolean isNewUrl(String url) {
        return url != null && (!url.equals(lastBadUrl));
    }

    /**
     * Clears the fetch state, then posts the dialog work to the main thread, since callbacks may
     * call this from a background task. Any earlier progress dialog is removed before info dialog
     * 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Empty info shows just the item's title, and the stream section is left empty
                    // so onPrepareDialog hides it.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String sep = System.getProperty("line.separator");
                        // A song title is added after a blank line; for example item "Radio" with
                        // song "Tune" gives "Radio", two line separators, then "Tune".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                item.title + sep + sep + info.getSongTitle() :
                                item.title;
                        // Any non-zero status counts as online, and the listener counts, peak,
                        // maximum and bitrate follow on separate lines.
                        trackInfoShoutcast =
                                (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are always cleared here, so their sections are
                    // hidden; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Managed dialogs are created once per id until removeDialog; id 3 is the fetch progress and
     * id 2 the track info, whose content onPrepareDialog fills in each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with no running task just lets the dialog close; with a task
                        // it stops the fetch and removes the dialog so the next showDialog(3)
                        // creates a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            case 2: {
                final LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so a restart does not bring
                                // the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled so its callback does not act on a destroyed screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced into the toolbar with its own icon whenever sharing is
        // enabled, and removed otherwise.
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and a progress request that came
        // before the menu existed is honoured here.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // Sharing prefers what the service is playing, even from another list: its
                // now-playing text, then its item's URI when that is shareable. Otherwise it falls
                // back to the local current item and finally to the app title.
                if (audioService != null && audioService.isPrepared()) {
                    final String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTitle);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The shuffle and repeat choices change the mode without a toast. The shuffle entries
            // leave handled false, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This entry always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshAdapter can
                // scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and player state on every pause, including before a rotation.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu opens, so they
     * follow changes made with the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                final MenuItem selectedItem = shuffleModeSubmenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                MenuItem item;

                int id;

                // Any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = repeatModeSubmenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section is shown only when its text is non-empty, with heading, divider and
            // text toggled together. An empty title shows the no-title string.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it applies after the new text is laid out;
                            // it is restored only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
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

        } else if (id == 3) {
            // Starts the fetch for the item chosen in the context menu. Live streams go to
            // CrawlerTask unless isNewUrl rejects the URL, files go to RemoteInfoTask, and
            // assets go to AssetMetadataTask.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        StreamTrackInfoCallback callback = new StreamTrackInfoCallback(this, item);
                        final CrawlerTask task = new CrawlerTask(callback);
                        metadataTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;

                    final MetadataTrackInfoCallback callback = new MetadataTrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        final AssetMetadataTask task = new AssetMetadataTask(callback);
                        metadataTask = task;
                        try {
                            String fileName = item.uri;
                            // Asset paths are prefixed with the playlist folder when one is set.
                            // For example, folder "audio" and URL "a.mp3" open "audio/a.mp3".
                            // A list still loading after a restore gives no folder.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                fileName = playlist.folder + "/" + fileName;
                            }
                            // openFd works only for assets that are stored uncompressed in the
                            // package; any failure lands in the catch below.
                            final AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);

                        } catch (final IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AssetFailureRunnable(this, item));
                            }
                        }
                    } else {
                        final RemoteInfoTask task = new RemoteInfoTask(callback);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed once preparation has returned.
                if (handler != null) {
                    handler.post(new DismissTrackInfoRunnable(this));
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the keys that onCreate reads back, so the info dialog, the refresh state and the title
     * survive a restart.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the info dialog is showing; otherwise the last
        // saved value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds both services, registers the four receivers, then refreshes the control bar. The
     * receivers are registered only if they are not already, and onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START bind runs only when no connection exists and none is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent serviceIntent = new Intent("com.mivorio.dev886230.app1021315.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, and the next onStart
            // then tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // TRACK_CHANGED is also registered, but AudioServiceReceiver has no branch for it.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev886230.app1021315.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev886230.app1021315.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev886230.app1021315.Audio582362.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.Audio582362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.Audio582362.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.Audio582362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.Audio582362.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev886230.app1021315.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Shows the stopped state until onServiceConnected refreshes again with the service.
        refreshPlayerUi();
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is busy, cancels the cache
     * sync, unbinds both services, unregisters every receiver and drops view references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            final boolean isPlaylistBusy = Audio582362_PlaylistManager.isSavingOrExpanding(this);
            if (!isPlaylistBusy) {
                savePlaylist();
            }
        }

        // The sync uses the cache service, so it is cancelled before that service is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The blink stops with the screen; onServiceConnected starts it again while paused.
        stopTitleBlink();
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these forces a fresh lookup after the restart and stops the progress tick from
        // rescheduling.
        titleView = null;
        progressBar = null;
        stopRefreshAction();
    }

    /**
     * Refreshes an expandable list on return from the background, using the status the manager
     * recorded: EXPANDED expands again, SAVED loads the file, and any other status changes
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();

            final PlaylistStatus status = Audio582362_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Same one-day limit as onCreate.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag stays true only until the next onPause clears it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * textColor -1 means derive the active color from the contrast color of the toolbar theme; any
     * other value is used directly. The inactive color is then derived from the active one, and
     * without a toolbar theme both keep their previous values.
     */
    private void applyThemeColors(int textColor) {
        int resId;

        if (textColor == -1) {
            resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                final int color = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, resId));
                textColor = color;
                activeColor = color;
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;

        resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        final TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(activeColor);
        }

        final ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            // Shuffle and repeat start in the inactive color; updateShuffleIcon and
            // updateRepeatIcon repaint them for active modes.
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 means no primary color was found, and the control bar then keeps its background.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony, so only a device reporting
        // PHONE_TYPE_NONE returns false.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of creating a new toast for
     * each.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds the text inside the listening_to string: the title, then any non-empty album, artist
     * and year in brackets joined by ", ", then the URI if it is shareable. For example "Song"
     * with artist "Band" gives "Song (Band)". Without a title only the URI is used, and a null
     * item gives an empty text.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }

                    text = text + ")";
                } else {
                    text = title;
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }
}
