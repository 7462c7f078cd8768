/*
 * Shows a fixed audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks which tracks are downloaded, pinned, queued or playing.
 * The playlist is either built directly from string-array resources or, when it is expandable,
 * loaded, expanded and saved by Audio582346_PlaylistManager, which answers with local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds both services and registers the local
 * receivers, and onStop saves what is needed, unbinds and unregisters them. Shuffle and repeat
 * modes are kept in shared preferences and copied onto both the activity's and the service's
 * playlist. Per-track context menu actions cover track info dialogs, sharing, caching, playback
 * control and setting a track as a system sound after a settings and storage permission flow.
 */
package com.mivorio.dev886230.app1021315;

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
 * Acts as the click listener for every transport button and as all three adapter callbacks, so
 * PlaylistAdapter receives this activity in each of those roles.
 */
public class Audio582346 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean enabled = true;
  /**
   * Static, so one checker instance is shared by every instance of this activity and is consulted
   * by isParentReachable.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private int swatchColor;
  private String statusText;

  /**
   * Stays -1 until onCreate resolves it through AppTitles.getDefaultId; it is then used for the
   * fallback share text.
   */
  int appTitleId = -1;
  /**
   * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them, so the two values
   * must stay distinct.
   */
  private final static int TrackInfoDialog = 2;
  private final static int GettingTrackInfoDialog = 3;

  /**
   * Request code for the system write-settings screen started with startActivityForResult;
   * onActivityResult matches on it to continue a pending save-as request.
   */
  private final static int SET_RINGTONE_REQUEST = 50;

  /**
   * pendingRequestCode holds one of the PermissionRequestSaveAs* values and pendingPosition
   * the playlist position to set. -1 in either means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingPosition = -1;

  /**
   * These values double as request codes for ActivityCompat.requestPermissions and as the values
   * stored in pendingRequestCode, so onRequestPermissionsResult can tell the three sound types
   * apart.
   */
  private final static int PermissionRequestSaveAsRingtone = 1;
  private final static int PermissionRequestSaveAsNotification = 2;
  private final static int PermissionRequestSaveAsAlarm = 3;

  /* Context menu groups */
  private final static int ContextMenuGroupSaveAsRingtone = 1;
  private final static int ContextMenuGroupSaveAsNotification = 2;
  private final static int ContextMenuGroupSaveAsAlarm = 3;
  private final static int ContextMenuGroupShare = 4;
  /**
   * The group id selects the action and the menu item id carries the playlist position; track info
   * is tested before the switch in onContextItemSelected, the other groups inside it.
   */
  private final static int ContextMenuGroupGetTrackInfo = 6;
  private final static int ContextMenuGroupCacheTrack = 11;
  private final static int ContextMenuGroupDownloadTrack = 12;
  private final static int ContextMenuGroupCancelDownload = 13;
  private final static int ContextMenuGroupPlay = 14;
  private final static int ContextMenuGroupPlayTrack = 15;
  private final static int ContextMenuGroupPause = 16;
  private final static int ContextMenuGroupStop = 17;
  private final static int ContextMenuGroupResetPosition = 18;
  private final static int ContextMenuGroupUncacheTrack = 19;

  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Null until playerConnection connects and set back to null in onDestroy; nearly every method
   * checks it before use.
   */
  private AudioService audioService;
  /**
   * Starts as the return value of bindService in onStart, becomes true again on connection, and is
   * cleared on disconnect and in onStop.
   */
  private boolean cacheBound;
  /**
   * Set from the binder on connection; code that needs it before then falls back to starting
   * AudioCacheService with an intent.
   */
  private AudioCacheService cacheService;
  /**
   * A new task is created on each cache connection and cancelled in onStop, so at most one sync
   * runs while the activity is started.
   */
  private CacheSyncTask cacheTask;

  /**
   * One Toast is reused by showToast, so quick mode changes replace the shown text rather than
   * queueing several toasts.
   */
  private Toast toast = null;

  /**
   * Both colors are replaced by applyToolbarColors from the toolbar theme or the swatch text
   * color.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  /**
   * serviceBound is set once the connection arrives; serviceBinding is set before bindService is
   * called, so onStart does not bind twice while a connection is pending.
   */
  private boolean serviceBound = false;
  /**
   * onStop unbinds when either flag is set, which covers a bind that has not connected yet.
   */
  private boolean serviceBinding = false;
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareOptionVisible = true;
  /**
   * Flipped on each run of the titleBlinker runnable to alternate the current-time label between
   * visible and invisible.
   */
  private boolean titleBlinkOn = false;

  /**
   * Created with the activity and used to post dialog work from task callbacks onto the thread
   * that created it.
   */
  private final Handler handler = new Handler();

  private int lastRotation = -1;
  /**
   * Read from the "AutoPlayTrack" intent extra in onCreate; -1 means no track. onServiceConnected
   * or refreshList plays it and then resets it to -1 so a later bind does not play it again.
   */
  private int autoPlayTrack = -1;

  /**
   * Every receiver in this activity is registered with this manager, so only broadcasts sent
   * inside the app process reach them.
   */
  private LocalBroadcastManager broadcastManager;

  /* Broadcast receiver from audio service */
  private AudioServiceReceiver audioServiceReceiver;

  /* Broadcast receiver from PlaylistManager service */
  private PlaylistManagerReceiver playlistManagerReceiver;

  /* Broadcast receiver from SetRingtone service */
  private SetRingtoneReceiver setRingtoneReceiver;

  /* Broadcast receiver from audio cache service */
  private AudioCacheServiceReceiver audioCacheServiceReceiver;

  /* Broadcast receiver from PlaylistManager service */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * Handles replies from the playlist manager: LOADED and EXPANDED replace the activity's
     * playlist, NOT_LOADED falls back to expanding from resources, and ERROR only stops the
     * refresh spinner for an expansion failure.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev886230.app1021315.Audio582346.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // isPlaying must be computed before playlist is replaced below, because isSameAs compares
        // the service list with the old activity list. It is also true when the service holds no
        // playlist yet, so a freshly loaded list is handed to an idle service.
        boolean isPlaying = audioService != null &&
          (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        // The modes are read from preferences before the swap and written onto the new list, so a
        // stored playlist file cannot override the user's current shuffle and repeat choice.
        Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

        // The manager publishes its result through a static holder rather than through the intent,
        // so the list is read from there.
        Playlist loadedPlaylist = Audio582346_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = currentRepeatMode;
          playlist.shuffleMode = currentShuffleMode;

          // Runs before refreshList so the current index and player state from the service
          // playlist are already on the new list when the adapter rebinds to it.
          updateTrackSelection(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Writes the freshly loaded list back through the manager with the current modes
          // applied.
          savePlaylist();
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            // startPosition is reset to 0 each time a playlist is handed to the service in this
            // class.
            audioService.startPosition = 0;
          }
          updateSeekBarAndControls();
          // A paused track on this list makes the current-time label blink again after the list is
          // replaced.
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev886230.app1021315.Audio582346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A failed or too old load falls back to rebuilding the list from the track resources.
        expandPlaylist();
      }
      else if ("com.mivorio.dev886230.app1021315.Audio582346.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        // Same ordering rule as the LOADED branch: the comparison must run before playlist is
        // replaced.
        boolean isPlaying = audioService != null &&
          (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

        // Unlike LOADED, an expanded list is not saved here; expandPlaylist already asks the
        // manager to save after expanding.
        Playlist expandedPlaylist = Audio582346_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = currentRepeatMode;
          playlist.shuffleMode = currentShuffleMode;

          updateTrackSelection(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // Runs whether or not a list came back, so the refresh spinner stops after every expansion
        // attempt.
        stopRefreshAnimation();

      }
      else if (!"com.mivorio.dev886230.app1021315.Audio582346.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev886230.app1021315.Audio582346.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra is optional; without it the error is ignored.
        String statusName = intent.getStringExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // Enum.valueOf throws IllegalArgumentException for a name that is not a
          // PlaylistStatus constant, so the extra must carry exact constant names.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;

            // Only an expansion failure has visible state to undo here, the spinner started by
            // expandPlaylist.
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev886230.app1021315.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev886230.app1021315.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Asks the next service connection or refreshList to start track 0; it is cleared in onCreate
   * and after each autoplay attempt.
   */
  private boolean pendingAutoPlay;
  private boolean resumedFlag;
  /**
   * Remembers a spinner request made before the options menu exists; onCreateOptionsMenu replays
   * it, and it is kept across recreation in the saved state.
   */
  private boolean startProgressWhenReady;

  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
   * playlists and is saved across recreation.
   */
  private boolean needRefreshAction;

  /**
   * True if the playlist can be expanded and refreshed.
   */
  private boolean playlistExpandable;

  /** RecyclerView to display audio items. */
  protected RecyclerView recycler;
  /**
   * Also the source of the first fully visible row that savePlaybackState stores as "listIndex".
   */
  protected LinearLayoutManager layoutManager;

  /**
   * The activity's list. After onServiceConnected finds an equal list in the service, this may be
   * the same object the service plays, so index and state changes are shared.
   */
  private Playlist playlist;

  private AudioCacheControl loadingTask;

  /** Seek bar to show progress of currently playing track. */
  private SeekBar seekBar;

  /** Show track title */
  private TextView trackTitleView;

  /** Show current time of track */
  private TextView timeCurrentView;

  /** Show total time of track */
  private TextView timeTotalView;

  /** Play button. */
  private ImageButton playButton;

  /** Pause button. */
  private ImageButton pauseButton;

  /**
   * Null until onCreateOptionsMenu finds the item, and null again when the refresh action is
   * removed.
   */
  private MenuItem refreshItem;

  /**
   * When the menu is not built yet, only the flag is set and onCreateOptionsMenu calls this again;
   * otherwise the action view is expanded at once and the flag cleared.
   */
  private void updateRefreshMenu() {

    if (refreshItem == null) {
      startProgressWhenReady = true;
    }
    else {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    }
  }

  /**
   * The flag is cleared in both cases, so a menu created later does not restart the animation.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Receives the AudioService connection requested in onStart or playTrack and reconciles the
   * activity and service playlists.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {

      // called when the connection with the service is established,
      // give the service object to the activity
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      // Marked bound even if no service object came back, so onStop still unbinds.
      serviceBound = true;
      updateSeekBarAndControls();

      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
        if (titleBlinker != null) {
          titleBlinker.start();
        }
      }

      // check if the playlists are the same
      if (playlist != null && audioService != null) {
        // Three cases: an empty service takes the activity list; an equal list replaces the
        // activity's own object so both share index and state; a different list is left playing in
        // the service untouched.
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList == null || serviceList.size() == 0) {
          // Copy activity list to the service
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          // Each hand-over in this class also calls setStopOnExit(false) on the service.
          audioService.setStopOnExit(false);
        }
        else {
          if (playlist.isSameAs(serviceList)) {
            // Copy service list to the activity
            playlist = serviceList;
            audioService.startPosition = 0;
            audioService.setStopOnExit(false);
            // The adapter must switch to the adopted object, or its rows would show the old list's
            // current index.
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlist);
            }
          }
        }

        // Check if we need to autoPlay
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        }
        else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }

      // Make sure indicators agree with playlist
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Rows show the cache status, so all of them are redrawn after any cache change.
      RecyclerView.Adapter adapter = recycler.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Receives the AudioCacheService connection requested in onStart and starts one cache sync pass.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {

      // called when the connection with the service is established,
      // give the service object to the activity
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      // Set here too because the connection can arrive after a bind whose return value was false.
      cacheBound = true;

      // The order matters: the current file is set and the saved cache data merged before the sync
      // task reads cache records for each track.
      cacheService.setCurrentFile(AudioCacheMap.CURRENT_FILE);
      cacheService.loadAndMerge("Audio582346_cache.dat");
      // The task reads owner's fields directly, so owner must be set before execute.
      cacheTask = new CacheSyncTask();
      cacheTask.owner = Audio582346.this;
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // loadingTask is also cleared so no reference to the lost connection is kept.
      cacheBound = false;
      loadingTask = null;
    }
  };

  /**
   * Transient variables used during resume caused by configuration changes
   */

  int trackInfoScrollY;
  /**
   * The trackInfo* fields hold what the track info dialog shows; onSaveInstanceState writes them
   * and onCreate reads them back.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem pendingItem;
  MetadataTask metadataTask;
  /**
   * Records the last stream url whose metadata fetch failed, so isNewUrl can skip fetching it
   * again; volatile makes a write from a task callback visible to other threads.
   */
  volatile String lastBadUrl;
  /**
   * True from showTrackInfo until the dialog's OK button or cancel; it decides whether
   * onPrepareDialog fills the dialog and whether its scroll position is saved.
   */
  boolean showingTrackInfo;
  /**
   * Inflated anew each time onCreateDialog builds the track info dialog and read by
   * onPrepareDialog and onSaveInstanceState.
   */
  private View trackInfoView;

  /**
   * The same file name is passed to load, save, expand and the reload intent used by cached
   * autoplay, so all of them work on one stored playlist.
   */
  private static final String PlaylistFileName = "Audio582346_playlist.json";

  /**
   * maxAge is in milliseconds; PlaylistManagerReceiver handles the LOADED and NOT_LOADED replies,
   * and NOT_LOADED leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.mivorio.dev886230.app1021315.Audio582346.PlaylistManager.action.LOAD", null, this, Audio582346_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.FILENAME", PlaylistFileName);
    intent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev886230.app1021315.Audio582346.PlaylistManager.action.SAVE", null, this, Audio582346_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.FILENAME", PlaylistFileName);
    // The list to save travels through the manager's static holder, so it must be set before the
    // service is started.
    Audio582346_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void expandPlaylist() {

    Intent intent = new Intent("com.mivorio.dev886230.app1021315.Audio582346.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio582346_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.playlistId = "Audio582346/playlist_1021315_886230_582346";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;

    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClass = this.getClass().getName();
    // An empty list carrying the id, source, owner class and current modes is published first; the
    // manager fills it from the resource arrays named in the extras.
    Audio582346_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.FILES_RES_ID", R.array.Audio582346_track_files);
    intent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio582346_track_titles);
    intent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio582346_track_descriptions);
    intent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio582346_track_types);

    intent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.FILENAME", PlaylistFileName);
    // Asks the manager to save after expanding, which is why the EXPANDED branch of the receiver
    // does not save.
    intent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Starts the refresh spinner, which the EXPANDED or ERROR broadcast stops.
    updateRefreshMenu();
  }

  /**
   * Binds the adapter to the current list, restores the saved scroll row and runs any pending
   * autoplay once the service is connected.
   */
  private void refreshList() {

    // Guards calls that arrive before onCreate has found the recycler.
    if (recycler == null) return;

    // The first call creates the adapter; later calls only rebind it so the RecyclerView keeps its
    // state.
    if (recycler.getAdapter() == null) {
      recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio582346));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // "listIndex" is written by savePlaybackState into the same activity-scoped preferences; 0,
    // the first row, is used when it is missing.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int newIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(newIndex);
      }
    }

    // check if the playlists are the same
    if (playlist != null && audioService != null) {
      // Autoplay here only fires when the service is idle or paused on another list, so a running
      // or paused track of this list is not restarted.
      if (autoPlayTrack >= 0) {
        // Check if we need to autoPlay
        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Example: autoPlayTrack 2 with the service paused on this same list does not play; the
        // request is still cleared so it cannot fire later.
        if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        pendingAutoPlay = false;
      }
      else if (pendingAutoPlay) {
        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
          playTrack(0);
        }
        pendingAutoPlay = false;
      }
    }
  }

  /**
   * Each run flips the current-time label between visible and invisible; TitleBlinker starts and
   * stops the repeated runs.
   */
  private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });

  /** Tell activity to start playing an item from the item view */
  private void playTrack(int playListIndex) {

    // The index is set before the list is handed to the service, so the service sees the chosen
    // track as current.
    if (playlist != null) {
      playlist.setCurrentIndex(playListIndex);
    }

    // The item comes from the adapter; when there is no adapter or no item at that index nothing
    // is started.
    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
    final AudioItem item = adapter != null ? adapter.getItem(playListIndex) : null;
    if (item != null) {
      // Start up the service
      if (audioService != null) {
        // Hands the list over and starts the service with a play intent that carries the index in
        // the TRACK_INDEX extra.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setStopOnExit(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev886230.app1021315.extra.TRACK_INDEX", playListIndex);
        startService(intent);

        // Force the title view to be looked up again
        trackTitleView = null;

        // Binds with the same play intent when not yet bound; the connection callback then updates
        // the controls.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          updateSeekBarAndControls();
        }
      }
    }
  }

  /**
   * Name of the analytics event for this activity type.
   */
  private static String eventName() {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display name; any other value throws
   * IllegalArgumentException, so callers must pass TYPE_ALARM, TYPE_RINGTONE or TYPE_NOTIFICATION.
   */
  private String getSoundTypeName(int ringtoneType) {
    int nameId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        nameId = R.string.alarm_sound;
        break;

      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(nameId);
  }

  @Override
  public final void onItemClick(int position) {
    // A negative position means no row and is ignored.
    if (position < 0) return;

    playTrack(position);
    eventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {

    // The menu item id of each entry is the playlist position, which onContextItemSelected reads
    // back.
    if (playlist == null) return;
    if (!playlist.isValidIndex(position)) return;

    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);

      // Track info is offered only when an item exists at that position.
      menu.add(ContextMenuGroupGetTrackInfo, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // Ringtone is offered only on devices with a phone radio, as reported by hasPhoneService.
    if (ringtoneAllowed && hasPhoneService()) {
      menu.add(ContextMenuGroupSaveAsRingtone, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationAllowed) {
      menu.add(ContextMenuGroupSaveAsNotification, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmAllowed) {
      menu.add(ContextMenuGroupSaveAsAlarm, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareAllowed) {
      menu.add(ContextMenuGroupShare, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio582346_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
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
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    /* info on the selected menu item */
    int position = item.getItemId();
    // An id of -1 is left to the superclass, since every item added here carries a position of
    // zero or more.
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    // Track info only records the item and shows the progress dialog; onPrepareDialog for that
    // dialog starts the actual fetch.
    if (groupId == ContextMenuGroupGetTrackInfo) {
      if (playlist != null) {
        AudioItem mediaItem = playlist.getItem(position);
        if (mediaItem != null) {
          mediaItem.type.isLiveStream();
          pendingItem = mediaItem;
          showDialog(GettingTrackInfoDialog);
        }
      }
      return true;
    }

    switch (groupId) {

      // With write-settings access the storage permission step runs next; without it the user is
      // first sent to the system settings screen, and onActivityResult resumes the flow.
      case ContextMenuGroupSaveAsRingtone:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestSaveAsPermission(PermissionRequestSaveAsRingtone, position);
          }
          else {
            requestWriteSettingsPermission(PermissionRequestSaveAsRingtone, position);
          }
          return true;
        }
        break;

      case ContextMenuGroupSaveAsNotification:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestSaveAsPermission(PermissionRequestSaveAsNotification, position);
          }
          else {
            requestWriteSettingsPermission(PermissionRequestSaveAsNotification, position);
          }
          return true;
        }
        break;

      case ContextMenuGroupSaveAsAlarm:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestSaveAsPermission(PermissionRequestSaveAsAlarm, position);
          }
          else {
            requestWriteSettingsPermission(PermissionRequestSaveAsAlarm, position);
          }
          return true;
        }
        break;

      // Shares a text line built from the item; a missing playlist or item shows a toast and
      // nothing is sent.
      case ContextMenuGroupShare: {
        if (!shareAllowed) break;

        Intent intent = null;

        if (this.playlist == null) {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
          final AudioItem mediaItem = playlist.getItem(position);
          if (mediaItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
          else {
            // Example: an item titled "Song" by "Band" gives the listening_to text wrapping "Song
            // (Band)", as buildListeningText composes it.
            String text = buildListeningText(mediaItem);
            if (text.length() == 0) {
              text = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
          }
        }

        if (intent != null) {
          startActivity(intent);
          return true;
        }
        break;
      }

      // Downloads the track and asks the cache service to start playback when done; live streams
      // and items that are not cacheable are skipped.
      case ContextMenuGroupCacheTrack:
        if (this.playlist != null) {

          final AudioItem mediaItem = playlist.getItem(position);
          if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.type.isLiveStream()) {

            // Each PendingIntent gets its own request code from IdGenerator.next(). The system
            // treats intents that differ only in extras as the same PendingIntent, so distinct
            // codes keep requests for different tracks apart.
            int requestCode = IdGenerator.next();
            final Playlist currentPlaylist = playlist;
            final String itemTitle = mediaItem.title;

            // The playlist may not be loaded when the download completes, so the play intent
            // carries everything needed to load it again
            final Intent audioIntent = new Intent("com.mivorio.dev886230.app1021315.audio.action.PLAY", null,
                this, AudioService.class);

            audioIntent.putExtra("com.mivorio.dev886230.app1021315.extra.TRACK_INDEX", position);
            // The download path always requests player type 0, as the other play intents here do.
            audioIntent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYER_TYPE", 0);

            if (currentPlaylist != null) {
              audioIntent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            audioIntent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYLIST_MANAGER_PREFIX",
                Audio582346_PlaylistManager.getActionPrefix());
            if (itemTitle != null && !itemTitle.isEmpty()) {
              audioIntent.putExtra("com.mivorio.dev886230.app1021315.extra.TITLE", itemTitle);
            }

            // The load intent is wrapped as its own PendingIntent so the audio service can reload
            // the stored playlist before playing.
            Intent loadIntent = Audio582346_PlaylistManager.createLoadIntent(this, PlaylistFileName);
            audioIntent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            // The audio PendingIntent uses the request code taken above; a null result stops here
            // with a toast.
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
            if (pendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }

            // A bound service gets the request directly; otherwise AudioCacheService is started
            // with a DOWNLOAD intent carrying the same autoplay PendingIntent.
            if (cacheService != null) {
              cacheService.downloadWithOptions(mediaItem.uri, false, true, pendingIntent);
            }
            else {
              // service not yet bound
              Intent cacheIntent = new Intent("com.mivorio.dev886230.app1021315.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", mediaItem.uri);
              cacheIntent.putExtra("com.mivorio.dev886230.app1021315.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.mivorio.dev886230.app1021315.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(cacheIntent);
            }
            eventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;

      // Plain download without autoplay, with the same bound-or-intent split as caching.
      case ContextMenuGroupDownloadTrack:
        if (this.playlist != null) {
          final AudioItem mediaItem = playlist.getItem(position);
          if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(mediaItem.uri);
              return true;
            }
            // service not yet bound
            Intent cacheIntent = new Intent("com.mivorio.dev886230.app1021315.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", mediaItem.uri);
            cacheIntent.putExtra("com.mivorio.dev886230.app1021315.extra.AUTOPLAY", false);
            startService(cacheIntent);
            return true;
          }
        }
        return true;

      // Cancelling needs the bound service; without it the action does nothing but still counts as
      // handled.
      case ContextMenuGroupCancelDownload:
        if (this.playlist != null && cacheService != null) {
          final AudioItem mediaItem = playlist.getItem(position);
          if (mediaItem != null) {
            cacheService.cancelDownload(mediaItem.uri);
            return true;
          }
        }
        return true;

      // Both play groups start the chosen track the same way a row tap does.
      case ContextMenuGroupPlay:
      case ContextMenuGroupPlayTrack:
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
        return true;

      // Pause and stop act only when the service plays this list and the chosen row is its current
      // track; otherwise the selection is consumed without effect.
      case ContextMenuGroupPause:
        if (audioService != null && playlist != null) {
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            // Pause current song
            audioService.startPosition = 0;
            audioService.setStopOnExit(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        return true;

      case ContextMenuGroupStop:
        if (audioService != null && playlist != null) {
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            // Stop current song
            audioService.startPosition = 0;
            audioService.setStopOnExit(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        return true;

      // For the current track this seeks to 0 and clears the stored cache progress; for any other
      // track only the stored progress is cleared, which needs the bound cache service.
      case ContextMenuGroupResetPosition:
        if (audioService != null && playlist != null) {
          boolean handled = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setStopOnExit(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.getTrackUri(position), 0);
            }
            handled = true;
          }
          else if (cacheService != null) {
            cacheService.setProgress(playlist.getTrackUri(position), 0);
            handled = true;
          }
          // All rows are redrawn so the cleared progress shows at once.
          if (handled) {
            // Update item view immediately
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;

      // Deletes the cached file, directly when bound and through a DELETE intent to
      // AudioCacheService otherwise.
      case ContextMenuGroupUncacheTrack:
        if (this.playlist != null) {
          final AudioItem mediaItem = playlist.getItem(position);
          if (mediaItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(mediaItem.uri);
              return true;
            }
            // service not yet bound
            Intent cacheIntent = new Intent("com.mivorio.dev886230.app1021315.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", mediaItem.uri);
            startService(cacheIntent);
            return true;
          }
        }
        return true;

      // Groups not handled here go to the superclass.
      default:
        return super.onContextItemSelected(item);
    }
    // Reached when a save-as or share branch breaks out because its option is not allowed, or when
    // sharing had nothing to send.
    return true;
  }

  /**
   * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns false,
   * as on a device without a phone radio.
   */
  private boolean hasPhoneService() {
    TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Fetched first because the receivers registered in onStart depend on it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio582346_activity_title);

    // create and initialize the media player controls
    ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
    // The controls stub is inflated with NO_ID so the inflated layout keeps its own id; the stub
    // is hidden if inflation gives no view.
    if (controls != null) {
      controls.setLayoutResource(R.layout.music_controls);
      controls.setInflatedId(View.NO_ID);
      View controlsView = controls.inflate();
      if (controlsView == null) {
        // remove the controls view from the layout
        controls.setVisibility(View.GONE);
      }
    }
    // The buttons may already have been found by updatePlayButtons, so lookups only fill empty
    // fields.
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

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // Now set up the recycler
    recycler = (RecyclerView) findViewById(R.id.recycler);
    // The list layout is set up before any playlist work so refreshList can bind an adapter.
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    // -1 marks the title id as not yet resolved.
    if (appTitleId == -1) {
      appTitleId = AppTitles.getDefaultId(this);
    }

    // True if track info was showing or being fetched
    boolean trackInfoPending;

    // Restores the track info dialog state, status text, spinner request and expandability saved
    // by onSaveInstanceState.
    if (savedInstanceState != null) {

      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoPending = showingTrackInfo;
      // The key is used exactly as onSaveInstanceState writes it; both must match.
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending item means a fetch was in progress, which counts as pending track info.
      if (pendingItem != null) {
        trackInfoPending = true;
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
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 means no autoplay request; the track is played once a service connection or refreshList
      // runs.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Autoplay of the first track is off at start; only autoPlayTrack can request playback from
    // the intent.
    pendingAutoPlay = false;

    // The manager is already busy, for example after recreation, so no new request is sent; its
    // broadcast will deliver the list.
    if (Audio582346_PlaylistManager.isLoadingOrExpanding(this)) {
      // Only a fresh start recomputes expandability, since recreation restored it from the saved
      // state.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio582346_track_types, R.array.Audio582346_track_files);
        needRefreshAction = playlistExpandable;
      }
      // An expansion still running needs its spinner shown again.
      if (Audio582346_PlaylistManager.isExpanding(this)) {
        updateRefreshMenu();
      }
    }
    else {
      // Non-expandable playlists are built in place from the four resource arrays; expandable ones
      // are requested from the manager.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio582346_track_types, R.array.Audio582346_track_files);
      if (!playlistExpandable) {
        // Create and bind the playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio582346/playlist_1021315_886230_582346";

        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio582346_track_files,
            R.array.Audio582346_track_titles, R.array.Audio582346_track_descriptions,
            R.array.Audio582346_track_types);

        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;

        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClass = this.getClass().getName();
        playlist = resourceBuilder.build();
        refreshList();
      }
      else {
        // Expandable playlists keep the refresh action in the options menu.
        needRefreshAction = true;

        if (!showingTrackInfo && !trackInfoPending) {
          // A pending track-info dialog uses a max age of 0 instead.
          loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
        else {
          // Pending track info loads with a max age of 0.
          loadPlaylist(0L);
        }
      }
    }

    // Make sure the media volume changes the media streams
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Add ad banner layout
    final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    // The banner goes into the contentAdLayout container; onDelayedAdLoad repeats the same call.
    AdLoader.loadBanner(this, adLayout);

    // Records the display rotation at creation time in lastRotation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 makes applyToolbarColors derive the colors from the toolbar theme.
    applyToolbarColors(-1);
  }

  /**
   * Looks up the seek bar each call and sets the seek bar, time labels, title and buttons from the
   * service when it plays this list; otherwise it resets all of them to an idle state.
   */
  private void updateSeekBarAndControls() {

    // Initialize seekbar
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Controls stay enabled only for the service's current list, so a track from another list
      // cannot be sought from here.
      if (audioService != null && isPlayingCurrentPlaylist()) {

        seekBar.setEnabled(true);

        // setting the progress bar values
        if (audioService.isPrepared()) {
          // The seek bar range is the track duration in the service's own units; TimeFormat
          // formats positions in the same units.
          seekBar.setMax(audioService.getDuration());

          // The title is refreshed from the service when no view is cached, no status is stored,
          // or it still shows the no-track text.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            String title = audioService.getNowPlayingText();
            setTrackTitle(title);
          }

          int currentPosition = audioService.getCurrentPosition();
          // -1 from the service means the position is unknown, shown as 0:00.
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setTimeCurrent(TimeFormat.format(currentPosition));
          }
          else {
            seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }

          int totalDuration = audioService.getDuration();
          if (totalDuration != -1) {
            setTimeTotal(TimeFormat.format(totalDuration));
          }
          else {
            setTimeTotal("0:00");
          }

          // Starts the once-a-second progress loop only while playing; progressUpdater reschedules
          // itself.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          // A service that has not prepared its track yet leaves the bar at 0.
          seekBar.setProgress(0);
        }

        // The listener is replaced on each call; only changes made by the user seek the service.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                  audioService.seekTo(progress);
                }
                setTimeCurrent(TimeFormat.format(progress));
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

        // Buttons show the service's playing state, further limited to this list by
        // updatePlayButtons.
        updatePlayButtons(audioService.isPlaying());
      }
      else {
        // Idle state: disabled bar, 0:00 times, the no-track title and no blinking.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setTimeCurrent("0:00");
        setTimeTotal("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetTitleBlink();

        // Rows are redrawn so no row keeps showing a playing state.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void setTrackTitle(String text) {
    // statusText is stored even when the view is missing, so onSaveInstanceState can keep it and
    // onCreate can show it again.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * setTimeCurrent and setTimeTotal find their view on first use and keep it in a field.
   */
  private void setTimeCurrent(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  private void setTimeTotal(String text) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(text);
    }
  }

  /**
   * Stopping the blink also leaves the label visible; when the label has not been found yet
   * nothing happens.
   */
  private void resetTitleBlink() {
    if (titleBlinker != null && timeCurrentView != null) {
      titleBlinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The preferred player type is read on each start.
    playerType = PodcastPreferences.getPlayerType(this);
    // Binds the player with the START action unless a bind exists or is pending;
    // onServiceConnected completes the setup.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev886230.app1021315.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // cacheBound takes bindService's result, so a failed bind is tried again on the next start.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when its field is null; onStop unregisters it
    // and nulls the field, keeping each registration paired.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev886230.app1021315.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev886230.app1021315.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev886230.app1021315.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev886230.app1021315.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev886230.app1021315.broadcast.ERROR");
      // All four filters add CATEGORY_DEFAULT.
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev886230.app1021315.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev886230.app1021315.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev886230.app1021315.Audio582346.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev886230.app1021315.Audio582346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev886230.app1021315.Audio582346.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev886230.app1021315.Audio582346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev886230.app1021315.Audio582346.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    if (audioCacheServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev886230.app1021315.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.DOWNLOADING");
      intentFilter.addAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.DELETED");
      intentFilter.addAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.ERROR");
      intentFilter.addAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.LOADED");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      // Any of these cache broadcasts makes AudioCacheServiceReceiver redraw all rows.
      broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
    }

    // Sets the controls from whatever service state is known at this point; the connection
    // callback updates them again.
    updateSeekBarAndControls();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable list is saved on stop unless the manager is already saving or expanding it.
    if (playlistExpandable && !Audio582346_PlaylistManager.isSavingOrExpanding(this)) {
      // Save the playlist for future use
      savePlaylist();
    }

    // Cancelling the sync lets its loop stop early; onPostExecute then skips the redraw.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // The blink stops with the screen; onServiceConnected starts it again while paused.
    resetTitleBlink();
    // Unbinds when either bound or still binding, and clears both flags so onStart binds anew.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    if (audioCacheServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    // The cached views are dropped, so the next onStart looks them up again.
    trackTitleView = null;
    seekBar = null;

    // Also clears startProgressWhenReady so a new menu does not restart the spinner.
    stopRefreshAnimation();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.refresh();
      // Only expandable lists consult the manager's last status when the activity comes back.
      PlaylistStatus status = Audio582346_PlaylistManager.getStatus(this);
      // A list the manager last left expanded is expanded again. A saved list is reloaded with a
      // max age of one day.
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected boolean isParentReachable() {
    // Uses the shared checker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent class names come from the activity_000_classes string array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // A pending item is written only when a fetch was running; onCreate treats its presence as
    // pending track info.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's scroll position is captured only while it is showing and its view exists;
    // otherwise the last stored trackInfoScrollY is not written.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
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
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    // The same keys are read back in onCreate, so names must match on both sides.
    outState.putString("StatusText", statusText);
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
    // Marks that the activity is being retained across a configuration change; onPause clears the
    // flag.
    resumedFlag = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the scroll row, player state and current track each time the activity pauses.
    savePlaybackState();
    resumedFlag = false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onDestroy() {
    // Make sure we're not holding the activity in memory
    if (metadataTask != null) {
      // The running metadata task and pending item are dropped before the superclass is destroyed.
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;

    // Clears the service reference, which onServiceDisconnected leaves in place.
    audioService = null;

    super.onDestroy();
  }

  /**
   * Applies a shuffle mode to both playlists, redraws the rows, stores the mode and optionally
   * shows a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {

    if (playlist != null) {
      playlist.shuffleMode = newMode;
      // Switching to SHUFFLE reorders the activity list at once.
      if (newMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = newMode;
      // The service list is shuffled separately only when its order differs from the activity
      // list; when both are one object, the shuffle above already applies and hasSameOrder keeps
      // it from running twice.
      if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    // The indicator color follows the new mode; see updateShuffleIndicator.
    updateShuffleIndicator(newMode);

    // The rows show the list's order, which a shuffle has just changed.
    RecyclerView.Adapter adapter = recycler.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }

    // Save the value
    SharedPreferences prefs = getPrefs();
    // Stored as the enum name under PLAYLIST_MODE, which getShuffleMode parses with valueOf.
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // commit writes synchronously, so the mode is stored before any later read.
        editor.putString(SHUFFLE_MODE_PREF, newMode.name());
        editor.commit();
      }
    }
    // Menu selections pass null and get no toast; button clicks pass a message.
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator == null) return;

    int color;
    // SEQUENTIAL sets the shuffle icon with the inactive color, SHUFFLE only switches to the
    // active color, and any other value resets to the icon and inactive color.
    switch (newMode) {
      case SEQUENTIAL:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = inactiveColor;
        break;

      case SHUFFLE:
        color = activeColor;
        break;

      default:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
    }

    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Sets the repeat mode on the service and the activity list, updates the indicator and stores
   * the mode under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {

    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newMode;
    }

    updateRepeatIndicator(newMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_PREF, newMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator == null) return;

    int color;
    // ONE_TRACK shows the repeat-one icon in the active color, ALL_TRACKS the repeat icon in the
    // active color, OFF the repeat icon in the inactive color.
    switch (newMode) {

      case ONE_TRACK:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = activeColor;
        break;

      case ALL_TRACKS:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        int tintColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        repeatIndicator.setColorFilter(tintColor);
        color = activeColor;
        break;

      case OFF:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = inactiveColor;
        break;

      default:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
    }

    // The final color filter uses SRC_IN with the color chosen by the switch.
    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Checks run in order and each failure shows a toast and stops: mounted storage, a playlist, a
   * valid item, not a live stream, then phone service for ringtones.
   */
  private void setAsSound(int playListIndex, int ringtoneType) {

    final String currentState = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(currentState)) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    // isValidIndex is tested first, so an out-of-range position such as -1 gives the
    // could-not-get-item toast.
    final AudioItem item = playlist.isValidIndex(playListIndex) ? playlist.getItem(playListIndex) : null;
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if (item.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    // Notification and alarm sounds are allowed without a phone radio; only ringtones need one.
    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    // The actual work is done by SetRingtoneService, which gets the item, the playlist folder and
    // the sound type.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev886230.app1021315.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev886230.app1021315.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.mivorio.dev886230.app1021315.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(intent);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // requestCode picks the sound type, and pendingPosition carries the playlist position. A
    // denial, or an empty result from a cancelled request, does nothing.
    switch (requestCode) {
      case PermissionRequestSaveAsRingtone: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case PermissionRequestSaveAsNotification: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case PermissionRequestSaveAsAlarm: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    // Pending values are cleared after every result, including codes passed to the superclass.
    pendingRequestCode = -1;
    pendingPosition = -1;
  }

  /**
   * requestCode is a PermissionRequestSaveAs* value and position the playlist position. Both
   * stay pending until onActivityResult or until the dialog is dismissed.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingPosition = position;
    // OK opens the system write-settings screen for this package; Cancel, or any other button,
    // drops the pending request.
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package: uri tells the settings screen which app the access is for.
            intent.setData(Uri.parse("package:com.mivorio.dev886230.app1021315"));
            // The result returns to onActivityResult under SET_RINGTONE_REQUEST.
            startActivityForResult(intent, SET_RINGTONE_REQUEST);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
      }
    };
    // Dismissing the dialog, for example with Back, also drops the pending request.
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingPosition = -1;
      }
    };

    String message = getString(R.string.write_settings_permission_request);

    showConfirmDialog(message, listener, cancelListener);
  }

  /**
   * Stores the pending request, then either acts at once when storage access is granted, shows a
   * rationale dialog first, or requests the permission directly.
   */
  private void requestSaveAsPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingPosition = position;

    // Storage writing is the second permission this flow needs, after write-settings access.
    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio582346.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingPosition = -1;
          }
        };

        String message = getString(R.string.file_save_permission_request);

        showConfirmDialog(message, listener, cancelListener);
      }
      else {
        // The answer arrives in onRequestPermissionsResult under this same request code.
        ActivityCompat.requestPermissions(this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    }
    else {
      // Permission already held: the sound is set immediately and the pending values are cleared.
      switch (requestCode) {
        case PermissionRequestSaveAsRingtone:
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;

        case PermissionRequestSaveAsNotification:
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case PermissionRequestSaveAsAlarm:
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }
      pendingRequestCode = -1;
      pendingPosition = -1;
    }
  }

  /**
   * Called from the metadata task callbacks; it clears the task references at once and posts the
   * dialog work to the handler.
   */
  private void showTrackInfo(final AudioItem mediaItem, final TrackInfo2 info) {
    metadataTask = null;
    pendingItem = null;

    if (handler != null) {
      // All dialog calls run in the posted runnable, on the thread that created the handler.
      handler.post(new Runnable() {
        @Override
        public void run() {

          // The progress dialog is removed before the info dialog is shown.
          removeDialog(GettingTrackInfoDialog);

          String shoutcastText = "";
          // info is compared by identity with TrackInfo2.empty(), so only a real result fills the
          // stream section.
          if (info != null && info != TrackInfo2.empty()) {

            String lineSeparator = System.getProperty("line.separator");

            // Include the stream title after the item title, if there is one
            trackInfoTitle = info.getSongTitle().length() > 0 ? mediaItem.title + lineSeparator + lineSeparator +
                info.getSongTitle() : mediaItem.title;

            // One line each for online status, current and unique listeners, peak listeners, max
            // listeners and bitrate, joined with the platform line separator.
            shoutcastText = getString(
                info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                lineSeparator +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                lineSeparator +
                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                lineSeparator +
                getString(R.string.metadata_max_listeners, info.maxListeners) +
                lineSeparator +
                getString(R.string.metadata_bitrate, info.bitrate);
          }
          else {
            trackInfoTitle = mediaItem.title;
          }
          Audio582346.this.trackInfoShoutcast = shoutcastText;
          // Artist, album and year are blanked, so onPrepareDialog hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";

          trackInfoDescription = mediaItem.description;
          trackInfoScrollY = 0;

          // The flag is set before showDialog, because onPrepareDialog fills the dialog only while
          // it is true.
          showingTrackInfo = true;
          showDialog(TrackInfoDialog);

          isNewUrl(mediaItem.uri);
        }
      });
    }
  }

  /**
   * Example: title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)". With
   * hasShareableUri(), the uri follows after a space. Without a title, only the uri is used; with
   * neither, the name is empty.
   */
  private String buildListeningText(AudioItem mediaItem) {
    String name = "";
    if (mediaItem != null) {
      String itemTitle = mediaItem.title;
      if (itemTitle != null && itemTitle.length() > 0) {
        name = itemTitle;

        String artist = mediaItem.artist;
        String album = mediaItem.album;
        String year = mediaItem.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // Example: title "Song" with only album "Hits" gives "Song (Hits)"; with no artist, album
        // or year no parentheses are added.
        if (hasArtist || hasAlbum || hasYear) {
          name += " (";
          if (hasArtist) {
            name += artist;
            if (hasAlbum) {
              name += ", " + album;
              if (hasYear) {
                name += ", " + year;
              }
            }
            else if (hasYear) {
              name += ", " + year;
            }
          }
          else if (hasAlbum) {
            name += album;
            if (hasYear) {
              name += ", " + year;
            }
          }
          else if (hasYear) {
            name += year;
          }
          name += ")";
        }
        // Append the uri when the item asks for it
        if (mediaItem.hasShareableUri()) {
          // A space separates the uri only when something precedes it.
          if (name.length() > 0) {
            name += " ";
          }
          name += mediaItem.uri;
        }
      }
      else {
        // Without a title an item falls back to its uri; with neither, the name stays empty.
        String uri = mediaItem.uri;
        if (uri != null && uri.length() > 0) {
          name = mediaItem.uri;
        }
      }
    }
    // The name is always wrapped in the listening_to string, even when empty.
    return getString(R.string.listening_to, name);
  }

  /**
   * Check if the current failed url is different, so we don't endlessly fetch the same error page
   * over and over again.
   *
   * @return True if the url is not the last one that failed
   */
  private boolean isNewUrl(String url) {
    // A null url never counts as new, so no fetch is started for it.
    return url != null && !url.equals(lastBadUrl);
  }

  /**
   * Exactly one of play and pause is visible once both buttons are found: pause while this list
   * plays, play otherwise.
   */
  private void updatePlayButtons(boolean isPlaying) {

    // Only let user pause or play if the service is playing THIS list
    isPlaying = isPlaying && isPlayingCurrentPlaylist();

    // Show/hide the play button
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    // Show/hide the pause button
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Builds the progress dialog shown while metadata is fetched and the track info dialog that
   * onPrepareDialog fills.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch(id) {

      case GettingTrackInfoDialog: {
          ProgressDialog progressDialog;
          progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          // Cancelling the progress dialog cancels a running fetch, drops the pending item and
          // removes the dialog.
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              if (metadataTask != null) {
                metadataTask.cancel(true);
                metadataTask = null;
                pendingItem = null;
                removeDialog(GettingTrackInfoDialog);
              }
            }
          });
          return progressDialog;
        }

        case TrackInfoDialog:
          // inflate the layout
          trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

          return new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.audio_context_menu_track_info)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // OK and cancel both clear showingTrackInfo, so onSaveInstanceState no longer keeps
              // the dialog open.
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

        default:
          return super.onCreateDialog(id);
    }
  }

  /**
   * Runs on each showDialog: for track info it fills the views from the trackInfo* fields, and for
   * the progress dialog it starts the metadata fetch for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == TrackInfoDialog) {
      // Only a dialog marked as showing and with an inflated view is filled.
      if (showingTrackInfo && trackInfoView != null) {

        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty or missing title shows the track_has_no_title text instead.
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }

        // Show/hide artist section
        View innerView = trackInfoView.findViewById(R.id.artist_heading);
        // Each section has a heading, a divider line and a text; all three are shown together when
        // the value is non-empty and set to GONE otherwise.
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (innerView != null) {
            innerView.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (innerView != null) {
            innerView.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        // Show/hide album section
        innerView = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (innerView != null) {
            innerView.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (innerView != null) {
            innerView.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        // Show/hide year section
        innerView = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (innerView != null) {
            innerView.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (innerView != null) {
            innerView.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        // Show/hide shoutcast section
        innerView = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (innerView != null) {
            innerView.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (innerView != null) {
            innerView.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        // Show/hide description section
        innerView = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (innerView != null) {
            innerView.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // Scroll to last known position
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // The scroll is posted so it runs after layout, when the restored trackInfoScrollY can
            // be reached.
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (innerView != null) {
            innerView.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == GettingTrackInfoDialog) {

      // Three sources: live streams use CrawlerTask, assets use AssetMetadataTask on the asset
      // file, other items use RemoteInfoTask on the uri.
      final AudioItem mediaItem = pendingItem;
      if (mediaItem != null)
      {
        if (mediaItem.type.isLiveStream()) {
          String url = mediaItem.uri;
          // A stream url that failed last time is not fetched again; the empty info is shown at
          // once.
          if (isNewUrl(url)) {
            pendingItem = mediaItem;
            CrawlerTask streamTask = new CrawlerTask(new CrawlerCallbacks() {
              @Override
              public void onInfoReceived(final TrackInfo2 info) {
                showTrackInfo(mediaItem, info);
              }
              @Override
              public void onInfoFailed(String url) {
                // The failing url is recorded before the empty info is shown, so reopening the
                // dialog skips the fetch.
                lastBadUrl = url;
                showTrackInfo(mediaItem, TrackInfo2.empty());
              }
            });
            // metadataTask is kept so cancelling the dialog or destroying the activity can cancel
            // it.
            metadataTask = streamTask;
            streamTask.execute(url);
          }
          else {
            // Same failed url as before, show the empty info
            showTrackInfo(mediaItem, TrackInfo2.empty());
          }
        }
        else {
          pendingItem = mediaItem;
          // Assets and remote items share one callback that shows whatever info the task delivers.
          AssetMetadataCallbacks listener = new AssetMetadataCallbacks() {
            @Override
            public void onMetadataReady(final TrackInfo2 info) {
              showTrackInfo(mediaItem, info);
            }
          };
          if (mediaItem.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
            metadataTask = assetTask;

            try {
              // Asset paths are relative to the playlist folder
              String mediaFile = mediaItem.uri;
              // Example: folder "audio" with uri "a.mp3" opens "audio/a.mp3"; a null or empty
              // folder opens "a.mp3".
              String playlistFolder = playlist != null ? playlist.folder : null;
              String path = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + mediaFile : mediaFile;
              // The asset's file descriptor is opened here on the calling thread and handed to the
              // task.
              assetTask.execute(getAssets().openFd(path));
            }
            catch (IOException e) {
              // When the asset cannot be opened the task is dropped and the progress dialog is
              // removed through the handler.
              e.printStackTrace();

              metadataTask = null;
              pendingItem = null;

              // Remove dialog
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(GettingTrackInfoDialog);
                  }
                });
              }
            }
          }
          else {
            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
            metadataTask = remoteTask;
            remoteTask.execute(mediaItem.uri);
          }
        }
      }
      else
      {
        // Remove dialog
        if (handler != null) {
          // Without a pending item, as after a cancelled fetch, the progress dialog is removed.
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(GettingTrackInfoDialog);
            }
          });
        }
      }
    }
  }

  /**
   * accent -1 means no color was supplied: it is derived from the toolbar theme when one is set.
   * Any other value is used as the active color directly.
   */
  private void applyToolbarColors(int accent) {
    if (accent == -1) {
      int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        accent = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, themeId));
        activeColor = accent;
      }
    }
    else {
      activeColor = accent;
    }

    // The inactive color starts equal to the active one and is derived from it only when a toolbar
    // theme exists.
    inactiveColor = activeColor;
    int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
    }

    // Transport buttons, title and times use the active color; the shuffle and repeat indicators
    // start with the inactive one.
    ImageView playIndicator = (ImageView) findViewById(R.id.play);
    if (playIndicator != null) {
      playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
    if (pauseIndicator != null) {
      pauseIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleIndicator = (TextView) findViewById(R.id.track_title);
    if (titleIndicator != null) {
      titleIndicator.setTextColor(activeColor);
    }
    TextView timeIndicator = (TextView) findViewById(R.id.time_current);
    if (timeIndicator != null) {
      timeIndicator.setTextColor(activeColor);
    }
    ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
    if (prevIndicator != null) {
      prevIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextIndicator = (ImageView) findViewById(R.id.next);
    if (nextIndicator != null) {
      nextIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView durationIndicator = (TextView) findViewById(R.id.time_total);
    if (durationIndicator != null) {
      durationIndicator.setTextColor(activeColor);
    }
  }

  /**
   * The same listener receives both OK and Cancel, so each caller switches on the which argument;
   * cancelListener covers dismissal without a button.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the write-settings screen the access is checked again, since the result code does
    // not say whether it was granted.
    if (requestCode == SET_RINGTONE_REQUEST) {
      if (canWriteSettings()) {
        // With access now granted the flow continues to the storage permission step for the stored
        // sound type and position.
        if (pendingRequestCode != -1 && pendingPosition != -1) {
          requestSaveAsPermission(pendingRequestCode, pendingPosition);
        }
      }
      else {
        // Without access the pending request is dropped.
        pendingRequestCode = -1;
        pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean canWriteSettings() {
    // Below Android M no write-settings check exists, so access counts as granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Both modes are stored as enum names in the preferences returned by getPrefs.
   */
  private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
  private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";

  /**
   * Reads the stored repeat mode with OFF as default; the playlist, service and OFF fallbacks
   * below apply only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
      // constant.
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // Same pattern with SEQUENTIAL as default; valueOf rejects any name that is not a
      // ShuffleMode constant.
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private SharedPreferences getPrefs() {
    // A named preferences file, separate from the activity's own getPreferences file that holds
    // the scroll row and player state.
    return getSharedPreferences("com.mivorio.dev886230.app1021315.AudioActivity", MODE_PRIVATE);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // Set shuffle mode
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {

      SubMenu submenu = shuffleMenu.getSubMenu();
      if (submenu != null) {
        // SEQUENTIAL checks the off item; every other shuffle mode checks the on item.
        int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off :
            R.id.shuffle_mode_on;
        MenuItem item = submenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    // Set repeat mode
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {

      SubMenu submenu = repeatMenu.getSubMenu();
      if (submenu != null) {

        Playlist.RepeatMode mode = getRepeatMode();
        // OFF, and any mode other than ONE_TRACK and ALL_TRACKS, checks the off item.
        int repeatItemId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            repeatItemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            repeatItemId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }
        MenuItem item = submenu.findItem(repeatItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {

    super.onDelayedAdLoad();

    // Add ad banner layout
    final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    // Loads the banner into the same container used in onCreate.
    AdLoader.loadBanner(this, adLayout);
  }

  /**
   * Carry the current track and player state over from the service playlist and hand the
   * playlist to the service.
   */
  private void updateTrackSelection(Playlist currentPlaylist) {
    // Works only with a connected service; without a service playlist the new list is still handed
    // over.
    if (audioService != null && currentPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // Playlist.checkState runs before the comparisons.
        Playlist.checkState();
        // The test is against the field playlist, not the argument; when they are identical the
        // index search is skipped.
        if (!servicePlaylist.isIdentical(playlist)) {
          // A service playing a different list is left alone and does not receive the new list.
          if (!servicePlaylist.isSameAs(currentPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is used when it points at the service's current item;
          // otherwise the item is searched in the new list, first by item and then by uri.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = currentPlaylist.indexOf(currentItem);
              // Example: the service plays an item at index 4 in the new list with a changed
              // uri-independent match; indexOf finds 4, or indexOfUri does when the item objects
              // differ.
              if (index == -1) {
                index = currentPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          // An index of -1 or beyond the list leaves the new list's current index unchanged.
          if (currentPlaylist.isValidIndex(index)) {
            currentPlaylist.setCurrentIndex(index);
          }
        }
        // The player state is copied even when isIdentical() skipped the index search.
        currentPlaylist.playerState = audioService.getState();
      }
      // Reached for any non-null list when the service is connected, except when the service plays
      // a different list.
      audioService.setPlaylist(currentPlaylist);
      audioService.startPosition = 0;
    }
  }

  // Initialize progress updater
  private Runnable progressUpdater = new Runnable() {
    // Updates the seek bar and current time once a second while the service plays; it stops
    // rescheduling when the service or seek bar is gone or playback ends.
    @Override
    public void run() {
      // onStop sets seekBar to null, which ends the loop after the activity stops.
      if (audioService == null) return;

      if (seekBar == null) return;

      int position = audioService.getCurrentPosition();
      if (position != -1) {

        seekBar.setProgress(position);

        setTimeCurrent(TimeFormat.format(position));
      }
      else {

        seekBar.setProgress(position);
        setTimeCurrent("0:00");
      }
      // Rescheduling only while playing means pause or stop ends the loop;
      // updateSeekBarAndControls starts it again.
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  /**
   * Click event handlers for controls.
   */
  private void onPlayClick(View v) {
    // Hands the activity list to the service and plays its current index, or index 0 without a
    // list.
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev886230.app1021315.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
      intent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYER_TYPE", 0);
      startService(intent);
      eventName();
      getActivityTitleForAnalytics();
    }
  }

  private void onPauseClick(View v) {
    // Pause and stop only send the action; the service's STATE_CHANGED broadcast updates the
    // controls.
    if (audioService != null) {
      Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
      startService(intent);
    }
  }

  private void onStopClick(View v) {
    if (audioService != null) {
      Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      startService(intent);
    }
  }

  /**
   * When this list plays, the service moves to the previous track; otherwise only the list's own
   * current index moves back and the rows are redrawn.
   */
  private void onPrevClick(View view) {

    if (isPlayingCurrentPlaylist()) {
      Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
      startService(intent);
    } else {
      if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
  }

  private boolean isPlayingCurrentPlaylist() {
    // The single test for whether the service is playing this activity's list; the controls, seek
    // bar and AudioServiceReceiver all rely on it.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private void onNextClick(View view) {

    // Same split as onPrevClick: the service advances when it plays this list, otherwise the list
    // itself moves on with a MANUAL reason.
    if (isPlayingCurrentPlaylist()) {
      Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
      startService(intent);
    }
    else {
      if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
  }

  private void onShuffleClick(View v) {
    // Toggles between the two shuffle modes; any mode other than SEQUENTIAL switches to
    // SEQUENTIAL.
    Playlist.ShuffleMode shuffleMode = getShuffleMode();
    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    }
    else {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
  }

  private void onRepeatClick(View v) {
    Playlist.RepeatMode repeatMode = getRepeatMode();
    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
    switch (repeatMode) {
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

  @Override
  public void onClick(View v) {
    if (v != null) {
      // Dispatches by view id; clicks on other ids are ignored.
      final int id = v.getId();
      if (id == R.id.play) {
        onPlayClick(v);

      } else if (id == R.id.pause) {
        onPauseClick(v);

      } else if (id == R.id.stop) {
        onStopClick(v);

      } else if (id == R.id.prev) {
        onPrevClick(v);

      } else if (id == R.id.next) {
        onNextClick(v);

      } else if (id == R.id.indicator_shuffle) {
        onShuffleClick(v);

      } else if (id == R.id.indicator_repeat) {
        onRepeatClick(v);

      }
    }
  }

  @Override
  protected void setContentView() {
    // Supplies the layout the superclass sets as content view.
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // -1 means no swatch; the controls keep their background and only the text color is applied.
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.swatchColor);
      }
    }
    // textColor becomes the active color unless it is -1, in which case the theme decides.
    applyToolbarColors(textColor);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // The share item is forced into the toolbar with its icon when shareOptionVisible is set, and
    // removed otherwise.
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareOptionVisible) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item stays only when needRefreshAction is set; a spinner requested before the
    // menu existed is started now.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        updateRefreshMenu();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The superclass variant is called with this inflater and false.
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;
    final int itemId = item.getItemId();
    // Items left unhandled here are passed to the superclass.
    boolean handled = false;

    switch (itemId) {

      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }

      // The scroll row and player state are saved before the list is rebuilt from the resources.
      case R.id.refresh: {
        // Restart playlist creation
        savePlaybackState();
        expandPlaylist();
        eventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }

      case R.id.share: {
        String text = "";
        // A prepared service supplies the now-playing text and, when the item allows it, its uri;
        // otherwise the list's current item is used, and the app title is the last fallback.
        if (audioService != null && audioService.isPrepared()) {
          String itemTitle = audioService.getNowPlayingText();
          // The no-track text is never shared as a title.
          if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, itemTitle);
          }
          final AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // getCurrentIndex of -1 means no current item, and this branch is skipped.
          text = buildListeningText(playlist.getCurrentItem());
        }

        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);

        handled = true;
        break;
      }

      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        // The shuffle items set the mode but report unhandled, so the superclass also sees them.
        handled = false;
        break;
      }

      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }

      // The repeat items act only when a playlist exists; without one they fall through to the
      // superclass.
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }

      case R.id.stop: {
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
      }
      break;

      default:
        break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // Stores the first fully visible row, which refreshList scrolls back to.
      int savedListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // When no row is completely visible the result is NO_POSITION, which is stored as 0.
      if (savedListIndex == RecyclerView.NO_POSITION) {
        // Example: with no fully visible row the result is NO_POSITION, which is stored as 0.
        savedListIndex = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", savedListIndex);
          if (playlist != null) {
            // Player state is stored as its enum name next to the current track index, only when a
            // list exists.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isCachedFile(String path) {
    // True only with a bound cache service, a non-empty path and an existing file at the path the
    // service gives for it.
    return cacheService != null && path != null && path.length() > 0
        && new File(cacheService.getFilePath(path)).exists();
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // The toast is created once with empty text and then reused for every message.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Reconciles the cache records with the playlist in the background: pins files that are still
   * present, resets records whose file is gone, queues downloads and sets playback statuses.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Must be set before execute, since doInBackground reads the activity's fields through it.
     */
    Audio582346 owner;

    /**
     * Returns whether any record changed, which decides whether onPostExecute redraws the rows.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = owner.playlist;
      boolean changed = false;
      // Nothing is checked without both a playlist and a bound cache service.
      if (currentPlaylist != null && owner.cacheService != null) {

        // The two connectivity flags are read once per pass and used for every track.
        final boolean cacheUsable = ConnectivityUtils.isCacheUsable();
        final boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();

        // Loop through the cache records
        if (owner.audioService != null) {
          final boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() stands in as the current item
          // so no track here counts as current.
          final AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = owner.playlist.size();
          // The loop also tests isCancelled, so cancelling in onStop ends it early.
          for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {

            AudioItem mediaItem = owner.playlist.getItem(trackIndex);
            if (mediaItem != null) {

              String mediaUri = mediaItem.uri;
              boolean isCurrentItem = mediaItem.isSameAs(currentItem);

              if (owner.cacheService.hasItem(mediaUri)) {

                // merge cache settings
                CacheItem cacheItem = owner.cacheService.getItem(mediaUri);

                // check if the pinned item is still valid
                if (cacheItem.pinned) {
                  // A pinned record whose file is gone, or whose cache cannot be used now, is
                  // unpinned.
                  if (!(cacheUsable && owner.isCachedFile(mediaUri))) {
                    owner.cacheService.setPinned(mediaUri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  // A downloaded record is pinned when its file is usable and reset to NONE
                  // otherwise; either way the pass counts as changed.
                  if (cacheUsable && owner.isCachedFile(mediaUri)) {
                    owner.cacheService.setPinned(mediaUri, true);
                  }
                  else {
                    owner.cacheService.setStatus(mediaUri, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }

                // queue or stop as needed
                CacheItem.CacheStatus status = cacheItem.status;
                // Queued records download only when downloads are allowed and the item is
                // cacheable and not a live stream.
                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                  if (mediaItem.isCacheable() && !mediaItem.type.isLiveStream()) {
                    owner.cacheService.download(mediaItem.uri);
                  }
                }
                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                    && (!isCurrentPlaylist || !isCurrentItem)) {
                  // Stop if this item is no longer the current media item
                  owner.cacheService.setStatus(mediaUri, CacheItem.CacheStatus.STOPPED);
                  // A record still marked as playing or streaming that is no longer the current
                  // item is set to STOPPED.
                  changed = true;
                }
              }

              // update state of current media item if the user is playing this playlist
              if (isCurrentPlaylist && isCurrentItem) {
                // The current track gets STREAMING or PLAYING while playing and PAUSED while
                // paused; in any other state its record is left as it is.
                CacheItem.CacheStatus status;
                if (owner.audioService.isPlaying()) {
                  status = owner.audioService.isStreaming() ?
                      CacheItem.CacheStatus.STREAMING :
                      CacheItem.CacheStatus.PLAYING;
                }
                else {
                  if (!owner.audioService.isPaused()) {
                    continue;
                  }
                  status = CacheItem.CacheStatus.PAUSED;
                }
                owner.cacheService.setStatus(mediaUri, status);
                changed = true;
              }
            }
          }
        }
        else {

          // service is offline - just need to check simple pinned/cached logic
          int trackCount = owner.playlist.size();
          // Without the audio service only the pinned and downloaded checks run.
          for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {

            AudioItem mediaItem = owner.playlist.getItem(trackIndex);
            if (mediaItem != null) {

              String mediaUri = mediaItem.uri;

              if (owner.cacheService.hasItem(mediaUri)) {

                // merge cache settings
                CacheItem cacheItem = owner.cacheService.getItem(mediaUri);
                // A pinned record with a usable file is skipped; otherwise it is unpinned.
                if (cacheItem.pinned) {
                  if (cacheUsable && owner.isCachedFile(mediaUri)) {
                    continue;
                  }
                  owner.cacheService.setPinned(mediaUri, false);
                }
                else {
                  // Unpinned records matter here only when marked DOWNLOADED.
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                    continue;
                  }
                  if (cacheUsable && owner.isCachedFile(mediaUri)) {
                    owner.cacheService.setPinned(mediaUri, true);
                  }
                  else {
                    owner.cacheService.setStatus(mediaUri, CacheItem.CacheStatus.NONE);
                  }
                }
                // Reached only when a record was unpinned, pinned or reset above.
                changed = true;
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean isCacheChanged = (Boolean)result;

      // A cancelled task or a pass with no changes leaves the rows as they are.
      if (!isCancelled() && isCacheChanged && owner.recycler != null) {
        RecyclerView.Adapter adapter = owner.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /* Broadcast receiver from audio service */
  public class AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Updates the controls from the audio service broadcasts, but only while the service plays
     * this activity's list.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Ignore any activity if it's not from our current playlist
      if (!isPlayingCurrentPlaylist()) return;

      if ("com.mivorio.dev886230.app1021315.broadcast.STATE_CHANGED".equals(action)) {
        String playerState = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.STATE");
        intent.getIntExtra("com.mivorio.dev886230.app1021315.extra.PLAYER_TYPE", 0);

        // valueOf needs the STATE extra to be an exact PlayerState name; a missing extra makes it
        // throw.
        switch (AudioService.PlayerState.valueOf(playerState)) {
          // Preparing shows the new title, the pause button and zeroed progress, and stops any
          // blinking.
          case Preparing:
            if (audioService != null) {
              String itemTitle = audioService.getNowPlayingText();
              setTrackTitle(itemTitle);
            }
            updatePlayButtons(true);
            resetTitleBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeCurrent("0:00");
            break;

          // Stopped zeroes the progress, shows the play button and stops the blinking; the seek
          // bar is looked up again if onStop cleared it.
          case Stopped: {
            if (seekBar == null) {
              // Find the seek bar
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeCurrent("0:00");

            updatePlayButtons(false);
            resetTitleBlink();

            final String noTrackStatus = getString(R.string.no_track);
            // Example: a title "Song" is cleared to an empty text, while the no-track text is kept
            // as it is.
            if (statusText != null && !statusText.equals(noTrackStatus)) {
              setTrackTitle("");
            }
            break;
          }

          // Playing rebuilds the seek bar from the service, which also restarts the progress loop.
          case Playing:
            updateSeekBarAndControls();
            updatePlayButtons(true);
            resetTitleBlink();
            break;

          // Paused shows the play button and starts the blinking current-time label.
          case Paused:
            updatePlayButtons(false);
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;

          default:
            break;
        }

        // Every state change redraws the rows.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev886230.app1021315.broadcast.POSITION_CHANGED".equals(action)) {

        if (seekBar != null) {
          // A missing SEEK_POSITION extra counts as 0.
          int position = intent.getIntExtra("com.mivorio.dev886230.app1021315.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);

          setTimeCurrent(TimeFormat.format(position));
        }
      }
      else if ("com.mivorio.dev886230.app1021315.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

        String newText = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.NOW_PLAYING_TEXT");

        // An empty or missing text shows the no-track text.
        if (newText == null || newText.length() == 0) {
          newText = getString(R.string.no_track);
        }
        else {
          // Once stopped, clear the title unless it already shows "no track"
          if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            // While stopped, new text clears the title unless it already shows the no-track text.
            newText = "";
          }
        }

        setTrackTitle(newText);
      }
      else if (!"com.mivorio.dev886230.app1021315.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev886230.app1021315.broadcast.ERROR".equals(action)) {

        // Only a non-null error message replaces the title.
        String newText = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.ERROR_MESSAGE");
        if (newText != null) {
          setTrackTitle(newText);
        }
      }
    }
  }

}
