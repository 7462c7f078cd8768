package com.mivorio.dev886230.app1021315;

import android.Manifest.permission;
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
import android.content.SharedPreferences.Editor;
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
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev886230.app1021315.AudioService.PlayerState;
import com.mivorio.dev886230.app1021315.CacheItem.CacheStatus;
import com.mivorio.dev886230.app1021315.Playlist.AdvanceReason;
import com.mivorio.dev886230.app1021315.Playlist.PlaylistBuilder;
import com.mivorio.dev886230.app1021315.Playlist.PlaylistSource;
import com.mivorio.dev886230.app1021315.Playlist.RepeatMode;
import com.mivorio.dev886230.app1021315.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles its own control clicks in onClick and the adapter's row tap and context-menu callbacks,
 * which is why refreshAdapter passes this activity to the adapter as its listeners.
 */
public class Audio582359 extends MivorioActivity implements OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. Runtime
	 * permission requests use the sound request types 1 to 3 as their codes instead.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. The
	 * progress dialog (3) shows while a fetch runs, and it is then removed and replaced by the
	 * info dialog (2).
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Keys in the getPrefs file that hold the enum constant name of the shuffle and repeat modes.
	 * loadShuffleMode and loadRepeatMode read them back with valueOf, so a stored name that no
	 * longer matches a constant makes valueOf throw.
	 */
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

	private static boolean firstRun = true;
	/**
	 * Shared by all instances. isParentReachable asks it whether the parent screen of the material
	 * kind can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Last toolbar color passed to onToolbarSwatchReady. A -1 is not stored.
	 */
	private int toolbarColor;
	/**
	 * Text last passed to setTrackTitle, kept even when the title view is missing. Other code
	 * compares it with the no_track string to decide whether to overwrite or blank the title, and
	 * it is saved and restored across recreation.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy. It is null until
	 * the first connection, so every use checks it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from a successful bindService in onStart until onServiceDisconnected or onStop. onStop
	 * unbinds only when it is set.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created afresh on each cache service connection and cancelled in onStop.
	 */
	private Audio582359.CacheSyncTask cacheSyncTask;

	// Track info dialog
	private View trackInfoView;
	/**
	 * Dialog content fields. They are filled before DIALOG_TRACK_INFO is shown and read by
	 * onPrepareDialog. onSaveInstanceState stores them and onCreate restores them, so the dialog
	 * keeps its text and scroll offset across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. onPrepareDialog for the progress dialog starts the
	 * fetch from it. onSaveInstanceState stores it, and onCreate treats a restored one as a fetch
	 * still pending.
	 */
	AudioItem pendingItem;
	/**
	 * The fetch task now running. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared once a result is shown.
	 */
	MetadataTask pendingTask;
	/**
	 * Last stream URL whose crawl failed, written by onInfoFailed. isNewUrl compares against it,
	 * so the same stream then shows empty details at once instead of crawling again. volatile
	 * makes the write visible to any thread that reads the field later.
	 */
	volatile String lastBadUrl;

	/**
	 * True when the resource arrays describe an expandable playlist. It chooses the load or expand
	 * path in onCreate, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, whichever of refreshAdapter or onServiceConnected first finds both the playlist
	 * and the service ready plays track 0 and clears the flag.
	 */
	private boolean expandPending;
	/**
	 * Set while the activity hands over a retained instance during a configuration change, and
	 * reset in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when the refresh spinner was requested before refreshMenuItem existed.
	 * onCreateOptionsMenu then starts it, and the flag is saved with the instance state.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh item. It is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be on screen. Its OK and cancel handlers clear
	 * it, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist this screen shows. onServiceConnected may replace it with the service's own
	 * instance, and PlaylistManagerReceiver with the manager's result.
	 */
	private Playlist playlist;
	private AudioCacheControl pendingLoader;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate takes the default id. It supplies the app title for the share text
	 * fallback.
	 */
	int appTitleId = -1;
	/**
	 * The pending sound request, kept across rationale dialogs, the settings screen and permission
	 * results: type 1 is ringtone, 2 notification and 3 alarm, and the track field holds the
	 * playlist position. -1 in both means nothing is pending, and every outcome resets them.
	 */
	private int permissionRequestType = -1;
	private int permissionRequestTrack = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tints for the controls. Both start as the same color and applyThemeColor replaces them.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBinding is set before bindService so that onStart does not bind twice while a
	 * connection is pending. onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches. The first four gate context menu entries, and shareMenuEnabled keeps the
	 * share action in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility phase used by the blink runnable.
	 */
	private boolean blinkState = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	// Track to play automatically once the playlist and the service are ready
	private int autoPlayTrack = -1;

	/**
	 * Connection to the player service. On connect it reconciles this screen's playlist with the
	 * service's, then runs any pending autostart.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries the service in serviceRef. The value read here is checked for
			// null before it is used below.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			isDebugEnabled();
			// A paused track of this playlist is signalled by a blinking current time.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == PlayerState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already has tracks and its list isSameAs this one, this screen
				// adopts the service's instance so both share its current index and order. If the
				// service has no tracks, it gets this list. A non-empty, different list in the
				// service is left as it is.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setStopOnExit(isCacheSyncEnabled());
						isCacheSyncEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setStopOnExit(isCacheSyncEnabled());
				}
				isCacheSyncEnabled();
				// Autostart runs once. An explicit track from the intent takes priority over the
				// pending start of track 0, and both markers are cleared.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					expandPending = false;
				} else if (expandPending) {
					playTrackAt(0);
					expandPending = false;
				}
			}
			// The icons follow the stored modes, not the service's modes.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. On connect it points the service at the current cache file,
	 * merges this screen's saved cache data, then starts CacheSyncTask to reconcile cache entries
	 * with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile(AudioCacheMap.CURRENT_FILE);
			audioCacheService.loadAndMerge("Audio582359_cache.dat");
			// The task reads everything through its activity field, so that field is set before
			// execute.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio582359.this;
			cacheSyncTask.execute();
			isCacheSyncEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// A loader tied to the lost service is dropped.
			pendingLoader = null;
			isCacheSyncEnabled();
		}
	};

	// Makes the current time blink while playback is paused
	private TitleBlinker blinkHelper = new TitleBlinker(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the view between visible and invisible, so two runs make one blink.
			// stopBlinking makes the view visible again.
			if (timeCurrentView != null) {
				if (blinkState) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Keeps the seek bar and current time in step with the service. A position of -1 means no
	 * position and shows 0:00. The runnable reposts itself once a second only while the service is
	 * playing, so the chain ends by itself on pause or stop; refreshPlayerUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Update every second
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isDebugEnabled();
			}
		}
	};

	/**
	 * Each of the four helpers below returns a fixed value and reads no state.
	 */
	private static boolean shouldRefreshPlayerUi() {
		return true;
	}

	private static boolean isDebugEnabled() {
		return false;
	}

	private static boolean shouldUpdateNowPlaying() {
		return true;
	}

	private static boolean isCacheSyncEnabled() {
		return false;
	}

	/**
	 * Builds the share text for one track. With a title, the present parts among album, artist and
	 * year follow it in brackets, separated by commas, and the URI is added when the item allows
	 * sharing it. Without a title the URI stands alone.
	 */
	private String formatNowPlaying(AudioItem item){
		String nowPlaying = "";
		if(item != null){
			String itemTitle = item.title;
			if(itemTitle != null && itemTitle.length() > 0){
				String albumName = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean has_album = (albumName != null && albumName.length() > 0);
				boolean has_artist = (artist != null && artist.length() > 0);
				boolean has_year = (year != null && year.length() > 0);		
				
				// Example: title Song, no album, artist Band and year 1999 give Song (Band, 1999).
				// With only an album the result is Song (Album).
				if(has_album || has_artist || has_year){
					itemTitle = itemTitle + " (";
					if(has_album){
						itemTitle = itemTitle + albumName;
						if(has_artist){
							itemTitle = itemTitle + ", " + artist;
						}
						if(has_year){
							itemTitle = itemTitle + ", " + year;
						}
					} else if(has_artist){
						itemTitle = itemTitle + artist;
						if(has_year){
							itemTitle = itemTitle + ", " + year;
						}
					} else if(has_year){
						itemTitle = itemTitle + year;
					}
					itemTitle = itemTitle + ")";
				}	
				if(item.hasShareableUri()){
					if(itemTitle.length() > 0){
						itemTitle = itemTitle + " ";
					}
					itemTitle = itemTitle + item.uri;
				}
				nowPlaying = itemTitle;				
			} else {
				// With no title the URI is used as it is, without the shareable check.
				String url = item.uri;
				if(url != null && url.length() > 0){
					nowPlaying = item.uri;
				}
			}
		}
		// Wrapped in the listening_to resource; still empty (null item, or no title and no URL), it
		// is left for the callers' fallback.
		if (nowPlaying.length() > 0) {
			nowPlaying = getString(R.string.listening_to, nowPlaying);
		}
		return nowPlaying;
	}

	/**
	 * Applies a ringtone, notification or alarm sound once permission to write external storage is
	 * held. The request type doubles as the permission request code, so onRequestPermissionsResult
	 * finishes the job under codes 1 to 3 using the saved track.
	 */
	private void setSoundWithPermission(int requestType, int track){
		permissionRequestType = requestType;
		permissionRequestTrack = track;

		if(ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			// When the system asks for a rationale, the alert explains first. OK requests the
			// permission with the saved type, and cancel or back drops the request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				android.content.DialogInterface.OnClickListener buttonListener = new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int whichButton) {
						switch (whichButton) {
						case Dialog.BUTTON_NEGATIVE:
							permissionRequestType = -1;
							permissionRequestTrack = -1;
							break;

						case Dialog.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio582359.this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
							break;

						default:
							permissionRequestType = -1;
							permissionRequestTrack = -1;
							break;
						}
					}
				};
				android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(android.content.DialogInterface dialog) {
						permissionRequestType = -1;
						permissionRequestTrack = -1;
					}
				};
				showAlert(message, buttonListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			// Permission is already held, so the sound is applied at once. Types outside 1 to 3 do
			// nothing but still clear the pending request.
			switch(requestType){
			case 1:
				setRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(track, RingtoneManager.TYPE_ALARM);
				break;
			}

			permissionRequestType = -1;
			permissionRequestTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the second one leads to expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent managerIntent = new Intent("com.mivorio.dev886230.app1021315.Audio582359.PlaylistManager.action.LOAD", null, this, Audio582359_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.FILENAME", "Audio582359_playlist.json");
		managerIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(managerIntent);
	}

	/**
	 * Fills the dialog fields for a live stream. TrackInfo2.empty() is compared by identity to mean
	 * "no stream details". A stream description goes under the title after a blank line. Artist,
	 * album and year are cleared so the values of an earlier track do not show through.
	 */
	private void fillStreamTrackInfo(AudioItem item, TrackInfo2 audioInfo) {
		String shoutcast;
		if (audioInfo != null && audioInfo != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// Example: item title Radio and song title Tune give Radio, a blank line, then Tune.
			// An empty song title leaves just Radio.
			trackInfoTitle = audioInfo.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + audioInfo.getSongTitle()
					: item.title;
			// Five lines: online or offline depending on whether status is non-zero, then current
			// and unique listeners, peak, maximum and bitrate.
			shoutcast = new StringBuilder()
					.append(getString(audioInfo.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(audioInfo.currentListeners), Integer.valueOf(audioInfo.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(audioInfo.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(audioInfo.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(audioInfo.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Result path of the stream crawler. The pending fetch state is cleared at once so a saved
	 * instance does not restart the fetch, and the dialog swap is posted to the activity's
	 * handler.
	 */
	private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 audioInfo) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed rather than dismissed, so a later fetch gets
					// a fresh one from onCreateDialog.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillStreamTrackInfo(item, audioInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Tints the shuffle button by mode. SEQUENTIAL shows the plain icon dimmed, SHUFFLE keeps the
	 * current icon in the active color, and any other value takes the plain dimmed icon and
	 * returns early.
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int newColor = 0;
			switch (mode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				newColor = inactiveColor;
				break;
			case SHUFFLE:
				newColor = activeColor;
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageButton.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies a shuffle mode to this screen's list and to the service's list, refreshes the icon
	 * and rows, stores the mode and shows the message if there is one. Menu paths pass null and
	 * get no toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		// The service's list is reshuffled on its own only when there is no local list, or when
		// hasSameOrder reports that its order differs from the local one.
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!audioPlaylist.hasSameOrder(playlist)) {
						audioPlaylist.shuffle();
					}
				} else {
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// The rows show the list's order, which a shuffle has just changed.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		// commit writes the mode synchronously; loadShuffleMode reads it back for icons, menus and
		// new playlists.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Repeat icon by mode. OFF shows the plain icon dimmed, while ONE_TRACK shows the repeat-one
	 * icon and ALL_TRACKS the plain icon, both in the active color. Other values get the plain
	 * dimmed icon.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int newColor = 0;
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				newColor = inactiveColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				newColor = activeColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(Audio582359.this, R.attr.colorPrimary));
				newColor = activeColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and on this screen's list, then shows, stores and announces it
	 * the same way setShuffleMode does.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by whichButton. The cancel listener
	 * covers back and outside taps, which press no button.
	 */
	private void showAlert(String message, 
			android.content.DialogInterface.OnClickListener buttonListener,
			android.content.DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = 
				new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener);
		Dialog alert = builder.create();
		alert.show();
	}

	/**
	 * The argument means playing, and it only counts when the service plays this screen's list, so
	 * for another list the play button shows. Example: true while the service holds a different
	 * list leaves play visible and pause gone.
	 */
	private void updatePlayPauseVisibility(boolean visible){
		if(visible){
			visible = isCurrentPlaylistPlaying();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if(visible){
				playButton.setVisibility(View.GONE);
			}else{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}		
	}

	/**
	 * False without a bound cache service or with an empty name. Otherwise it checks the file at
	 * the path the service maps the name to. CacheSyncTask calls it from its background thread.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * False for null. Otherwise true unless the URL is the last one whose crawl failed.
	 */
	private boolean isNewUrl(String url) {
		return ((url != null) && (!url.equals(lastBadUrl)));
	}

	/**
	 * Write-settings path for sounds. It explains first; OK then opens the system screen for this
	 * package under REQUEST_WRITE_SETTINGS, and onActivityResult checks the permission again and
	 * continues with the saved type and track. Negative or cancel drops the request.
	 */
	private void requestWriteSettingsThenSetSound(int requestType, int track){
		permissionRequestType = requestType;
		permissionRequestTrack = track;

		String message = getString(R.string.write_settings_permission_request);
		android.content.DialogInterface.OnClickListener buttonListener = new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(android.content.DialogInterface dialog, int whichButton) {
				switch (whichButton) {
				case Dialog.BUTTON_NEGATIVE:
					permissionRequestType = -1;
					permissionRequestTrack = -1;
					break;

				case Dialog.BUTTON_POSITIVE:
					Intent grantPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					grantPermissionIntent.setData(Uri.parse("package:com.mivorio.dev886230.app1021315"));
					startActivityForResult(grantPermissionIntent, REQUEST_WRITE_SETTINGS);
					break;

				default:
					permissionRequestType = -1;
					permissionRequestTrack = -1;
					break;
				}
			}
		};
		android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(android.content.DialogInterface dialog) {
				permissionRequestType = -1;
				permissionRequestTrack = -1;
			}
		};
		showAlert(message, buttonListener, cancelListener);		
	}	

	/**
	 * Hands a newly loaded list to the service while keeping its place. Without a service list it
	 * is simply handed over. When the service list is the very list shown here, only the player
	 * state is copied. When the service list differs from the new list, the method returns and the
	 * service keeps its own list; otherwise the current track is carried over by index, by item or
	 * by URI.
	 */
	private void restorePlaylistPosition(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.checkState();
				if (!oldPlaylist.isIdentical(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int position = oldPlaylist.getCurrentIndex();
					// The old index is kept only if it still points at the item the service
					// reports. Otherwise the new list is searched by item, then by URI. Example: a
					// track that moved from index 3 to 5 after expansion is found at 5 by indexOf.
					if ((position == -1) || !AudioItem.areSame(oldPlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem oldItem = audioService.getCurrentItem();
						if(oldItem != null){
							// look by item
							position = newPlaylist.indexOf(oldItem);
							if (position == -1) {
								// look by url
								position = newPlaylist.indexOfUri(oldItem.uri);
							}
						} else {
							position = -1;
						}
					}
					// A failed search gives -1, and the new list keeps its own index.
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}	

	/**
	 * One Toast is reused, so quick messages replace its text rather than queue up.
	 */
	private void showToast(String message){
		if((message != null) && (message.length() > 0)){
			if(toast == null){
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null){
				toast.setText(message);
				toast.show();
			}
		}		
	}

	/**
	 * Applies the color to use for the icons and texts in the music
	 * controls; -1 takes it from the toolbar theme.
	 */
	private void applyThemeColor(int color) {
		// With -1 the color comes from the toolbar theme. If the theme attribute is absent,
		// activeColor keeps its earlier value.
		if (color == -1) {
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, resId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		// The inactive tint starts equal to the active one and is derived from it only when the
		// toolbar theme exists.
		inactiveColor = activeColor;

		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
		}

		// Transport buttons and texts use the active color; the shuffle and repeat indicators use
		// the inactive one.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks, in this order, that external storage is mounted, that there is a playlist, that the
	 * item is valid, that the item is not a live stream and, for a ringtone, that the device has a
	 * cellular radio. The first failure shows a long toast. Otherwise SetRingtoneService gets the
	 * item, its folder and the sound type.
	 */
	private void setRingtone(int position, int type){
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if(this.playlist != null){
				AudioItem item = this.playlist.isValidIndex(position) ? 
						this.playlist.getItem(position) : null;
				if(item != null){
					if(item.type.isLiveStream()){
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast warn = Toast.makeText(this, message, Toast.LENGTH_LONG);
						warn.show();
					}else if(!hasCellularRadio() && (type == RingtoneManager.TYPE_RINGTONE)){
						int messageId = R.string.unable_to_set_ringtone_on_wifi;
						Toast warn = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
						warn.show();
					}else{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev886230.app1021315.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev886230.app1021315.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev886230.app1021315.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}else{
					Toast warn = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					warn.show();
				}
			}else{
				Toast warn = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				warn.show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast warn = Toast.makeText(this, message, Toast.LENGTH_LONG);
			warn.show();
		}
	}

	/**
	 * Looks the view up lazily and skips a missing view.
	 */
	private void setTotalTime(String value) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(value);
		}
	}

	/**
	 * Starts playback of one row. The index is set on this screen's list, then the item is taken
	 * from the adapter; a missing item ends the call after the index is set. The service gets this
	 * list and a play intent with the track index. If the connection is down the service is bound
	 * again, otherwise the UI is refreshed.
	 */
	private void playTrackAt(int position){
		// Set playlist
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem itemToPlay;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		itemToPlay = adapter != null ? adapter.getItem(position) : null;
		if (itemToPlay == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setStopOnExit(false);

			Intent playerIntent = new Intent(audioService.getPlayAction(), null, Audio582359.this, audioService.getClass());
			playerIntent.putExtra("com.mivorio.dev886230.app1021315.extra.TRACK_INDEX", position);
			startService(playerIntent);

			// The title view is looked up again on the next setTrackTitle.
			trackTitleView = null;
			// Binding reuses the play intent, and serviceBinding keeps onStart from binding a
			// second time.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	private void setCurrentTime(String value) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(value);
		}
	}

	/**
	 * Gives audio_event.
	 */
	private static String analyticsEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * The text is stored even when the view is absent, so a later lookup or a saved state still
	 * has it.
	 */
	private void setTrackTitle(String value) {
		statusText = value;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}	

	/**
	 * Builds a playlist shell with this screen's id, stored modes and owner, and makes it the
	 * manager's current playlist. It then asks the manager to expand the shell from the four
	 * resource arrays and save the result. PLAYLIST_EXPANDED or an expanding error stops the
	 * spinner started here.
	 */
	private void expandPlaylist(){
		Intent managerIntent = new Intent("com.mivorio.dev886230.app1021315.Audio582359.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio582359_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.playlistId = "Audio582359/playlist_1021315_886230_582359";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio582359_PlaylistManager.setCurrentPlaylist(builder.build());
		managerIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.FILES_RES_ID", R.array.Audio582359_track_files);
		managerIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio582359_track_titles);
		managerIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio582359_track_descriptions);
		managerIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio582359_track_types);
		managerIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.FILENAME", "Audio582359_playlist.json");
		managerIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		startRefreshSpinner();
	}

	/**
	 * Binds the list to the adapter, creating the adapter on first use with this activity as all
	 * three listeners, and scrolls to the row saved by savePlaybackState.
	 */
	private void refreshAdapter(){
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio582359));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null){
				adapter.setPlaylist(playlist);
			}
		}

		// The scroll position lives in the activity's own preferences, not in the getPrefs file
		// that holds the modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		// Check for Autostart
		if (playlist != null && audioService != null) {
			// An autostart plays only when the service is stopped, or paused on a different list,
			// so a paused track of this list is not restarted. Example: with the service paused
			// (not stopped) on this list and autoPlayTrack 2, nothing plays and the marker is
			// cleared. Without a service nothing is cleared, and onServiceConnected tries later.
			if(autoPlayTrack >= 0){
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)){
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no pending start, the method returns before the marker clearing below.
				if (!expandPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)){
					playTrackAt(0);
				}						
			}
			expandPending = false;
		}
	}

	/**
	 * Named file for the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev886230.app1021315.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns the stored mode, or OFF if none was stored. The fallback chain below runs only when
	 * getPrefs returns null.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeat = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString(KEY_REPEAT_MODE, RepeatMode.OFF.name());
			repeat = RepeatMode.valueOf(value);
		}
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = RepeatMode.OFF;
			}
		}
		return repeat;
	}

	/**
	 * Same steps as loadRepeatMode, with SEQUENTIAL as the default.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffle = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString(KEY_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
			shuffle = ShuffleMode.valueOf(value);
		}
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}	

	/**
	 * NO_POSITION (no row is fully visible, for example an empty list) is stored as 0.
	 * refreshAdapter reads "listIndex" back to restore the scroll.
	 */
	private void savePlaybackState() {
		int position;
		if (layoutManager != null) {
			position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					// The player state and current index are stored alongside whenever a list
					// exists.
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
	 * True when the service holds a list that isSameAs this screen's, whether that list is
	 * playing, paused or stopped. False without a service or a list.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean result = (audioService != null) && (playlist != null);
		if (result) {
			result = playlist.isSameAs(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * Before Build.VERSION_CODES.M there is no runtime grant for this, so the answer is true.
	 */
	private boolean canWriteSettings(){
		boolean result = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}	

	/**
	 * A missing telephony manager counts as having a radio. PHONE_TYPE_NONE means no radio, which
	 * hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Without the menu item yet, the spinner is started once the menu is created.
	private void startRefreshSpinner(){
		boolean pending;
		if(refreshMenuItem != null){
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}else{
			pending = true;
		}
		refreshSpinning = pending;
	}

	/**
	 * Sets the bar and the current time to zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Also clears the deferred flag so that a later menu creation does not start the spinner.
	 */
	private void stopRefreshSpinner(){
		if(refreshMenuItem != null){
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;		
	}

	/**
	 * Rebuilds the player strip. While the service holds this list, the bar is enabled, then sized
	 * and placed once the track is prepared, the title is taken from the service when none is
	 * shown, and a seek listener is installed. Otherwise everything returns to the no-track state.
	 * The bar is looked up each time because onStop clears it.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service text replaces the title only when no view was found yet, no text
					// was set, or the no-track text shows, so an error message or other text
					// stays.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String currentTime;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					int duration = audioService.getDuration();
					// -1 from the service means an unknown length and shows 0:00.
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only drags by the user seek, so setProgress calls from the updater and
						// from broadcasts do not loop back into the service.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseVisibility(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Registers the current list with the manager, then asks the manager to write the JSON file.
	 */
	private void savePlaylist() {
		Intent managerIntent = new Intent("com.mivorio.dev886230.app1021315.Audio582359.PlaylistManager.action.SAVE", null, this, Audio582359_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.FILENAME", "Audio582359_playlist.json");
		Audio582359_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	private void stopBlinking(){
		// Needs the time view, since blinking may have left it hidden; the view is made visible
		// after the blink stops.
		if (blinkHelper != null && timeCurrentView != null) {
			blinkHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}

	/**
	 * Primary listener for tap on a playlist item
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Group ids name the action and each item id carries the playlist position;
	 * onContextItemSelected reads both. A position without an item gets only the generic header,
	 * but it still gets the sound and share entries.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone entries need a cellular radio as well as the switch.
			if (ringtoneEnabled && hasCellularRadio()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled){
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio582359_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}	

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only the write-settings return is handled here. With the permission now granted and a
	 * request pending, it goes on to the storage permission step; otherwise the request is
	 * dropped. super runs for every code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (permissionRequestType != -1 && permissionRequestTrack != -1) {
					setSoundWithPermission(permissionRequestType, permissionRequestTrack);
				}
			} else {
				permissionRequestType = -1;
				permissionRequestTrack = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the strip's buttons by view id. A null view gives -1 and matches none of them.
	 */
	@Override
	public void onClick(View view) {
		int viewId = -1;
		if (view != null) {
			viewId = view.getId();
		}
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Play resumes this screen's list at its current index, or at 0 without a list.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent playerIntent = new Intent(audioService.getPlayAction(), null,
						Audio582359.this, audioService.getClass());
				int currentTrack = 0;
				if(playlist != null)
					currentTrack = playlist.getCurrentIndex();
				playerIntent.putExtra("com.mivorio.dev886230.app1021315.extra.TRACK_INDEX", currentTrack);
				playerIntent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYER_TYPE", 0);
				startService(playerIntent);

				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent playerIntent = new Intent(audioService.getPauseAction(), null, Audio582359.this, audioService.getClass());
				startService(playerIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent playerIntent = new Intent(audioService.getStopAction(), null, Audio582359.this, audioService.getClass());
				startService(playerIntent);
			}
		} else if (viewId == R.id.prev) {
			// When the service holds this list, the service moves the track. Otherwise only this
			// list's index moves and the rows are redrawn, without starting playback.
			if(isCurrentPlaylistPlaying()){
				Intent playerIntent = new Intent(audioService.getPreviousAction(), null, Audio582359.this, audioService.getClass());
				startService(playerIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent playerIntent = new Intent(audioService.getNextAction(), null, Audio582359.this, audioService.getClass());
				startService(playerIntent);
			} else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggle: SEQUENTIAL becomes SHUFFLE, and anything else becomes SEQUENTIAL.
			ShuffleMode shuffle = loadShuffleMode();
			if (shuffle == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat)  {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			RepeatMode repeat = loadRepeatMode();
			switch (repeat) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Items with no id belong to other menus.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					selected.type.isLiveStream();
					// The item is parked in pendingItem, and onPrepareDialog for the progress
					// dialog starts the fetch from it.
					pendingItem = selected;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId) {
		case 1:
			if (ringtoneEnabled) {
				// Sound requests pass two gates: write settings first, then storage permission
				// inside setSoundWithPermission.
				if(canWriteSettings()){
					setSoundWithPermission(1, itemId);
				}else{
					requestWriteSettingsThenSetSound(1, itemId);
				}
			}
			return true;

		case 2:
			if (notificationEnabled) {
				if(canWriteSettings()){
					setSoundWithPermission(2, itemId);
				}else{
					requestWriteSettingsThenSetSound(2, itemId);
				}
			}
			return true;

		case 3:
			if (alarmEnabled) {
				if(canWriteSettings()){
					setSoundWithPermission(3, itemId);
				}else{
					requestWriteSettingsThenSetSound(3, itemId);
				}
			}
			return true;

		case 4:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// An item with neither title nor URI gives an empty string, which is
						// replaced by the listening_to text with the app title.
						String nowPlaying = formatNowPlaying(audioItem);
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to,
									AppTitles.getTitle(this, appTitleId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;

		case 11:
			// Play and cache
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
					// Two request codes from IdGenerator keep the playback and load PendingIntents
					// apart, since PendingIntents with the same code and equal intents are shared.
					int playReqCode = IdGenerator.next();

					Playlist downloadPlaylist = playlist;
					String playItemTitle = selected.title;
					Intent intent = new Intent("com.mivorio.dev886230.app1021315.audio.action.PLAY", null,
							this, AudioService.class);
					intent.putExtra("com.mivorio.dev886230.app1021315.extra.TRACK_INDEX", itemId);
					intent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYER_TYPE", 0);
					if (downloadPlaylist != null) {
						intent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYLIST_ID",
								downloadPlaylist.id);
					}
					intent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYLIST_MANAGER_PREFIX",
							Audio582359_PlaylistManager.getPrefix());
					if (playItemTitle != null && !playItemTitle.isEmpty()) {
						intent.putExtra("com.mivorio.dev886230.app1021315.extra.TITLE", playItemTitle);
					}
					// The play intent carries a PendingIntent that loads the saved playlist file,
					// and the play intent itself is then wrapped as a PendingIntent and handed to
					// the download, either directly or as the AUTOPLAY_INTENT extra.
					Intent loadIntent = Audio582359_PlaylistManager.createLoadIntent(this, "Audio582359_playlist.json");
					intent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent onSuccessIntent = PendingIntent.getService(
							this, playReqCode, intent, 0);
					if (onSuccessIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service is called directly. Otherwise the cache service is
					// started with the download action and the autoplay extras.
					if (audioCacheService != null) {
						audioCacheService.downloadWithOptions(selected.uri, false, true, onSuccessIntent);
					} else {
						Intent downloadIntent = new Intent("com.mivorio.dev886230.app1021315.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", selected.uri);
						downloadIntent.putExtra("com.mivorio.dev886230.app1021315.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev886230.app1021315.extra.AUTOPLAY_INTENT", onSuccessIntent);
						startService(downloadIntent);
					}
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;

		case 12:
			// Download
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
					// Downloads without autoplay, either through the bound service or through a
					// started cache service.
					if (audioCacheService != null) {
						audioCacheService.download(selected.uri);
						return true;
					}
					Intent downloadIntent = new Intent("com.mivorio.dev886230.app1021315.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", selected.uri);
					downloadIntent.putExtra("com.mivorio.dev886230.app1021315.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
			}
			return true;

		case 13:
			// Cancel download
			if ((playlist != null) && (audioCacheService != null)) {
				// Cancelling needs the bound cache service; there is no started-service path for
				// it.
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					audioCacheService.cancelDownload(selected.uri);
				}
			}
			return true;

		// Both ids play the row, as a tap does.
		case 14:
		case 15:
			playTrackAt(itemId);
			analyticsEventName();
			getActivityTitleForAnalytics();
			return true;

		case 16:
			// Pause
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				// Pause and stop act only when the service holds this list and the row is its
				// current track.
				audioService.startPosition = 0;
				audioService.setStopOnExit(false);

				Intent playerIntent = new Intent(audioService.getPauseAction(), null, 
						Audio582359.this, audioService.getClass());
				startService(playerIntent);
			}
			return true;

		case 17:
			// Stop
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.startPosition = 0;
				audioService.setStopOnExit(false);

				Intent playerIntent = new Intent(audioService.getStopAction(), null, 
						Audio582359.this, audioService.getClass());
				startService(playerIntent);
			}
			return true;

		case 18:
			// Reset the playback position
			if (audioService != null && playlist != null) {
				// For the current track the service seeks to 0 and any cached progress is cleared.
				// For another track only the cached progress is cleared, which needs the bound
				// cache service. The rows are redrawn when something changed.
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setStopOnExit(false);

					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getTrackUri(itemId), 0);
					}

					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(
							playlist.getTrackUri(itemId), 0);
					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;

		case 19:
			// Delete
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					// Deleting goes through the bound service when there is one, otherwise through
					// a started service with the delete action.
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(selected.uri);
						return true;
					}
					Intent deleteIntent = new Intent("com.mivorio.dev886230.app1021315.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", selected.uri);
					startService(deleteIntent);
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the strip and the list, restores dialog and menu state, then picks the playlist
		// source. An expandable list is loaded from the saved file by the manager, while a fixed
		// list is built from the resource arrays at once. While the manager is still loading or
		// expanding, its broadcast delivers the list.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio582359_activity_title);
		
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	    if (stub != null){
	    	stub.setLayoutResource(R.layout.music_controls);
	        stub.setInflatedId(View.NO_ID);
	   
	        // The stub is replaced by the music controls layout. If inflation yields nothing, the
	        // stub is hidden.
	        View inflatedView = stub.inflate();
	        if (inflatedView == null) {
	        	// Stub not inflated, so hide.
	        	stub.setVisibility(View.GONE);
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
		// The list view must exist in audio_main, because it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appTitleId == -1) {
			appTitleId = AppTitles.getDefaultId(this);
		}
		boolean trackInfoPending = false;
		// Restores what onSaveInstanceState wrote, using the same keys.
		if( savedInstanceState != null){
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means a fetch was interrupted.
			if(pendingItem != null){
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
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// An AutoPlayTrack extra selects a track to start once everything is ready; -1 means
			// none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		expandPending = false;
		if(!Audio582359_PlaylistManager.isLoadingOrExpanding(this)){
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio582359_track_types,
					R.array.Audio582359_track_files);
			if(playlistExpandable){
				needRefreshAction = true;
				long maxAge;
				// While track info is shown or pending, the load passes a max age of 0 instead of
				// one day.
				if(showingTrackInfo || trackInfoPending){
					maxAge = 0l;
				} else {
					maxAge = DateUtils.DAY_IN_MILLIS;//Max age = 1 day
				}
				loadPlaylistWithMaxAge(maxAge);
			} else {
				// Fixed list: it is built here with the stored modes and shown at once, and the
				// service gets it on connection.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.playlistId = "Audio582359/playlist_1021315_886230_582359";
				PlaylistBuilder resourceBuilder = builder.fromResources(
						this,
						R.array.Audio582359_track_files,
						R.array.Audio582359_track_titles,
						R.array.Audio582359_track_descriptions,
						R.array.Audio582359_track_types);
				resourceBuilder.source = PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.ownerClass = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			// A fresh start while the manager is busy recomputes expandability. A restored start
			// keeps the saved flags.
			if(savedInstanceState == null){
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio582359_track_types,
						R.array.Audio582359_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio582359_PlaylistManager.isExpanding(this)){
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null){
			lastRotation = display.getRotation();
		}
		// Theme colors are used until onToolbarSwatchReady passes a color.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Track info: the inflated view is kept in trackInfoView so onPrepareDialog can fill it
		// and onSaveInstanceState can read its scroll, and OK or cancel clears showingTrackInfo.
		// Progress: cancelling stops the fetch and removes the dialog, so the dialog is rebuilt
		// next time.
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = 
					new android.support.v7.app.AlertDialog.Builder(this);

			builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});

			Dialog dialog = builder.create();
			return dialog;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// With no fetch running, cancel only closes the dialog.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;

						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, share stays on the bar at all times. The refresh item stays only when
		// needRefreshAction is set, and then starts any deferred spinner; otherwise the item is
		// removed and refreshMenuItem cleared.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy(){		
		// The running fetch is cancelled and the references are dropped as the activity goes away.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch(item.getItemId()){
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:	
			// The scroll position and state are saved before the list is rebuilt, so
			// refreshAdapter can restore the scroll.
			savePlaybackState();//Save current track etc.
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);		          
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.share:
			String nowPlaying = "";
			// With a prepared service, the text comes from what the service plays, which may
			// belong to another list; otherwise it comes from this list's current item. Example:
			// now-playing text X with a shareable URI u gives listening_to(X), a space, then u.
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = formatNowPlaying(playlist.getCurrentItem());
			}
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to,
						AppTitles.getTitle(this, appTitleId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);
			handled = true;
			break;		

		// The shuffle items leave handled false, so super also sees them.
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent playerIntent = new Intent(audioService.getStopAction(), null, Audio582359.this, audioService.getClass());
				startService(playerIntent);
			}
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and state are saved each time the screen is paused.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section (artist, album, year, stream details, description) shows its heading,
			// rule and text only when its text is non-empty. An empty title shows
			// track_has_no_title.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a posted runnable, so it runs
						// after the view has taken the new text. The offset is restored only when
						// a description exists.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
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
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Starts the fetch for the parked item. Streams go to the crawler unless their URL
			// failed before, assets are read from the app's assets through a file descriptor, and
			// other items go through RemoteInfoTask. The progress dialog stays until a callback
			// removes it.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewUrl(item.uri)) {
						pendingItem = item;
						CrawlerCallbacks listener = new CrawlerCallbacks() {
							@Override
							public void onInfoReceived(TrackInfo2 audioInfo) {
								showTrackInfoDialog(item, audioInfo);
							}

							@Override
							public void onInfoFailed(String url) {
								lastBadUrl = url;
								showTrackInfoDialog(item, TrackInfo2.empty());
							}
						};
						CrawlerTask task = new CrawlerTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfoDialog(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;
					final AssetMetadataCallbacks listener = new AssetMetadataCallbacks() {
						@Override
						public void onMetadataReady(TrackInfo2 info) {
							// The metadata title is used when present, otherwise the item's title;
							// stream details are cleared.
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTitle = (info.title != null) && (info.title.length() > 0) ? info.title : item.title;
							trackInfoAlbum = info.album;
							trackInfoArtist = info.artist;
							trackInfoYear = info.year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						pendingTask = task;
						try {
							String filename = item.uri;
							// Example: folder audio and uri a.mp3 open audio/a.mp3, and an empty
							// or null folder opens a.mp3.
							String prefix = playlist != null ? playlist.folder : null;
							if ((prefix != null) && (!"".equals(prefix))) {
								filename = prefix + "/" + filename;
							}
							task.execute(getAssets().openFd(filename));
						} catch (IOException iox) {
							iox.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								// Fall back to the item's own details
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackInfoTitle = item.title;
										trackInfoAlbum = item.album;
										trackInfoArtist = item.artist;
										trackInfoYear = item.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			} else if (handler != null) {
				// With nothing to fetch, the progress dialog is removed in a posted runnable,
				// after this prepare call has returned.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches each stored mode. Any shuffle mode other than
		// SEQUENTIAL checks on, and an unmatched repeat mode checks off.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode shuffle = loadShuffleMode();
				int subItemId; 
				if(shuffle == ShuffleMode.SEQUENTIAL){
					subItemId = R.id.shuffle_mode_off;
				}else{
					subItemId = R.id.shuffle_mode_on;
				}
				MenuItem subItem = subMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeat = loadRepeatMode();
				int subItemId;
				switch (repeat) {
				case ALL_TRACKS:
					subItemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					subItemId = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					subItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem subItem = subMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}	

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the sound request types passed by setSoundWithPermission. A grant
		// applies the sound to the saved track and a denial does nothing. The pending request is
		// cleared for every code.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestType = -1;
		permissionRequestTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// After a restart an expanded list is expanded again, and a saved one is reloaded when it
		// is older than one day.
		if (playlistExpandable) {
			AdLoader.refresh();

			PlaylistStatus status = Audio582359_PlaylistManager.getStatus(this);
			// Any other status leaves the list as it is.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);//Max age = 1 day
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
		// Marks that a retained instance is being handed over; onPause resets the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Key names here must match the reads in onCreate.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing. Otherwise no
		// offset is saved and onCreate uses 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds the player with the START action, binds the cache service, registers the four
		// local receivers and refreshes the strip. Each step is guarded, so a second onStart
		// without onStop does not bind or register twice. Until onServiceConnected runs, the strip
		// shows the no-track state.
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playerIntent = new Intent("com.mivorio.dev886230.app1021315.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound records whether binding began, before the connection callback arrives.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev886230.app1021315.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev886230.app1021315.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev886230.app1021315.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev886230.app1021315.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev886230.app1021315.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev886230.app1021315.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev886230.app1021315.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev886230.app1021315.Audio582359.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev886230.app1021315.Audio582359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev886230.app1021315.Audio582359.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev886230.app1021315.Audio582359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev886230.app1021315.Audio582359.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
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
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved on leaving, unless the manager is already saving or
		// expanding.
		if(playlistExpandable && !Audio582359_PlaylistManager.isSavingOrExpanding(this)){
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The blink stops with the screen; onServiceConnected starts it again while paused.
		stopBlinking();
		// A bind still in progress is unbound too.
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
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// The views are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int newToolbarColor, int newForegroundColor) {
		// -1 means no toolbar color, and the controls keep their background. The foreground color,
		// or -1 for the theme, then tints the controls.
		if (newToolbarColor != -1) {
			toolbarColor = newToolbarColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(newForegroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the two SetRingtoneService result actions. It changes nothing on
	 * screen for either.
	 */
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
	 * Receives the manager's results. LOADED and EXPANDED install the new list with the stored
	 * modes, keep the service's place and update the screen. NOT_LOADED falls back to expansion,
	 * ERROR stops the spinner for expansion errors, and SAVED needs nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean refreshService = true;
			if ("com.mivorio.dev886230.app1021315.Audio582359.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the list is replaced: the service is left alone when there is
				// none, or when it holds a different non-null list. So refreshService being true
				// implies there is a service.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					refreshService = false;
				}
				// The stored modes override whatever the loaded file carried.
				RepeatMode latestRepeatMode = loadRepeatMode();
				ShuffleMode latestShuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio582359_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = latestRepeatMode;
					playlist.shuffleMode = latestShuffleMode;
					restorePlaylistPosition(playlist);
					refreshAdapter();
					updateModeIcons();
					// The loaded list is written back to the file right away.
					savePlaylist();
					if (refreshService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					shouldRefreshPlayerUi();
					refreshPlayerUi();
					isDebugEnabled();
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == PlayerState.Paused) {
						startBlinking();
					}
					isCacheSyncEnabled();
				}
			} else if ("com.mivorio.dev886230.app1021315.Audio582359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev886230.app1021315.Audio582359.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as LOADED, without the save and without the player refresh.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					refreshService = false;
				}
				RepeatMode latestRepeatMode = loadRepeatMode();
				ShuffleMode latestShuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio582359_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = latestRepeatMode;
					playlist.shuffleMode = latestShuffleMode;
					restorePlaylistPosition(playlist);
					refreshAdapter();
					updateModeIcons();
					if (refreshService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isCacheSyncEnabled();
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev886230.app1021315.Audio582359.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a status name it does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch ( status ) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheSyncEnabled();
			// Rows show the cache status, so all of them are redrawn after any cache change.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Player broadcasts are dropped unless the service holds this list. State changes update the
	 * title, position, buttons and blinking, then redraw the rows. Position changes move the bar,
	 * text changes set the title, and an error shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev886230.app1021315.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.STATE");
				intent.getIntExtra("com.mivorio.dev886230.app1021315.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or unknown.
				PlayerState state = PlayerState.valueOf(stateStr);
				switch(state){
				case Preparing:
					// Preparing shows pause and sets the position to zero.
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseVisibility(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Stopped:
					resetSeekBar();
					updatePlayPauseVisibility(false);
					stopBlinking();
					// Stopped clears the title unless it already shows no_track.
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;

				case Playing:
					shouldRefreshPlayerUi();
					refreshPlayerUi();
					updatePlayPauseVisibility(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseVisibility(false);
					startBlinking();
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev886230.app1021315.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The new position comes in the intent, and is 0 if absent.
					int seek = intent.getIntExtra("com.mivorio.dev886230.app1021315.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seek);
					setCurrentTime(TimeFormat.format(seek));
					return;
				}
				isDebugEnabled();
			} else if ("com.mivorio.dev886230.app1021315.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Service update of Now Playing text
				shouldUpdateNowPlaying();
				String trackTitle = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text is blanked when the service is stopped
				// and the title is not no_track. Example: with a stopped service, title Song and
				// new text Song2, the title becomes empty.
				if ((trackTitle == null) || (trackTitle.length() == 0)) {
					trackTitle = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == PlayerState.Stopped)) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								trackTitle = "";
							}
						}
					}
				}
				setTrackTitle(trackTitle);
			} else if (!"com.mivorio.dev886230.app1021315.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev886230.app1021315.broadcast.ERROR".equals(action)) {
				// Only ERROR shows text; TRACK_CHANGED passes through without any action.
				String errorMessage = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass that makes the cache service's entries agree with the files on disk and with
	 * the player. It reads the activity's fields from the worker thread and returns whether any
	 * entry changed, and onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio582359 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean playlistChanged = false;

			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Both connectivity answers are read once for the whole pass.
				boolean cacheUsable = ConnectivityUtils.isCacheUsable();
				boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another list plays, the current item is AudioItem.empty(), and
					// isItemPlaying is decided against that empty item.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int limit = activity.playlist.size();
					// The loop checks isCancelled before each item, so the cancel in onStop stops
					// the pass between items.
					for (int i = 0; (i < limit) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String audioUrl = item.uri;
							boolean isItemPlaying = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(audioUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
								// Pinned entries lose the pin when the cache is unusable or the
								// file is gone. Downloaded entries are pinned when the file
								// exists, and fall back to NONE when it does not.
								if (cacheItem.pinned) {
									if (!(cacheUsable && activity.cacheFileExists(audioUrl))) {
										activity.audioCacheService.setPinned(audioUrl, false);
										playlistChanged = true;
									}
								} else if (cacheItem.status == CacheStatus.DOWNLOADED) {
									if (cacheUsable && activity.cacheFileExists(audioUrl)) {
										activity.audioCacheService.setPinned(audioUrl, true);
									} else {
										activity.audioCacheService.setStatus(audioUrl, CacheStatus.NONE);
									}
									playlistChanged = true;
								}

								CacheStatus state = cacheItem.status;
								// Queued entries are downloaded when downloads are allowed and the
								// item is cacheable and not live. Entries still marked PLAYING or
								// STREAMING are set to STOPPED unless their item is the one
								// playing in this list.
								if (downloadAllowed && (state == CacheStatus.QUEUED)) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (((state == CacheStatus.PLAYING) || (state == CacheStatus.STREAMING)) &&
										(!isCurrentPlaylist || !isItemPlaying)) {
									activity.audioCacheService.setStatus(audioUrl, CacheStatus.STOPPED);
									playlistChanged = true;
								}
							}

							// The playing item's status follows the player, whether or not it had
							// an entry: STREAMING or PLAYING while playing, and PAUSED while
							// paused.
							if (isCurrentPlaylist && isItemPlaying) {
								if (activity.audioService.isPlaying()) {
									CacheStatus state = activity.audioService.isStreaming() ?
											CacheStatus.STREAMING : CacheStatus.PLAYING;
									activity.audioCacheService.setStatus(audioUrl, state);
									playlistChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(audioUrl, CacheStatus.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}			
				} else {
					// Without a player only the pin checks run, and entries already in step hit
					// continue and do not count as changes. Example: a pinned entry with its file
					// present stays unchanged, and so does an entry that is neither pinned nor
					// DOWNLOADED.
					int limit = activity.playlist.size();
					for (int i = 0; (i < limit) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String audioUrl = item.uri;
							if (activity.audioCacheService.hasItem(audioUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
								if (cacheItem.pinned) {
									if (cacheUsable && activity.cacheFileExists(audioUrl)) {
										continue;
									}
									activity.audioCacheService.setPinned(audioUrl, false);
								} else {
									if (cacheItem.status != CacheStatus.DOWNLOADED) {
										continue;
									}
									if (cacheUsable && activity.cacheFileExists(audioUrl)) {
										activity.audioCacheService.setPinned(audioUrl, true);
									} else {
										activity.audioCacheService.setStatus(audioUrl, CacheStatus.NONE);
									}
								}
								playlistChanged = true;
							}
						}
					}
				}
			}
			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean playlistChanged = (Boolean) result;
			// Nothing is redrawn after a cancel or when no entry changed.
			if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
