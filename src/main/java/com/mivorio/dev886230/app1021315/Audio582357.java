/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and controls playback by binding to AudioService and sending it intents whose
 * actions the service itself supplies. A second binding to AudioCacheService starts a
 * CacheSyncTask, which matches each item's cache status to the files on disk and to the player
 * state. Four local broadcast receivers are registered in onStart and removed in onStop; they feed
 * player, cache and playlist-manager events back into the controls and the list. Shuffle and
 * repeat modes are kept in a shared preferences file and copied onto both the activity's playlist
 * and the service's.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio582357 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the "material"
	 * parent can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Set by onToolbarSwatchReady only when it receives a colour other than -1, and used there as
	 * the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Holds the last text passed to setTrackTitle, even when the title view could not be found. It
	 * is saved as "StatusText" and compared with the no_track string to decide whether the service
	 * may overwrite the title.
	 */
	private String statusText;
	/**
	 * Taken from the binder's serviceRef in onServiceConnected and set to null in onDestroy. It
	 * can be null before the connection or after the referenced service is gone, so callers test
	 * it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from the return value of bindService in onStart and set again on connection. It is
	 * cleared on disconnect and in onStop, and onStop unbinds only while it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A new task is created on each cache-service connection and cancelled in onStop, so at most
	 * one task is tracked at a time.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Saved scroll offset of the track info description; onPrepareDialog restores it and
	 * onSaveInstanceState refreshes it from the live ScrollView.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the contents of dialog 2. fillTrackInfo writes them,
	 * onPrepareDialog reads them, and they pass through the saved instance state, so the dialog
	 * can be rebuilt after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up. It is saved as
	 * "GettingTrackInfo", and onPrepareDialog(3) starts the fetch for it.
	 */
	AudioItem pendingItem;
	/**
	 * The fetch that is running, if any. Cancelling progress dialog 3 or destroying the activity
	 * cancels it.
	 */
	MetadataTask metadataTask;
	/**
	 * Written by RemoteInfoCallback.onInfoFailed and read through isNewUrl; volatile makes a write
	 * on one thread visible to reads on another.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the track resource arrays need the playlist manager service to expand them.
	 * Loading, saving on stop and the refresh action all depend on it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played as soon as both the playlist and the service exist, and then
	 * the flag is cleared so it fires once.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action whose expanded action view serves as the progress indicator. It is null
	 * before the menu exists and when the menu has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the menu exists, so onCreateOptionsMenu can replay
	 * it. It also survives recreation through the saved instance state.
	 */
	private boolean showProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
	 */
	private boolean needRefresh;
	/**
	 * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it,
	 * and onCreate reads it to pick the maximum playlist age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheControl cacheControl;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means no title has been resolved yet; onCreate fills in the default id, which the share
	 * fallbacks use.
	 */
	int appTitleId = -1;
	/**
	 * -1 in both pending fields means no ringtone request is waiting on a permission step.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused, so each message replaces its text before it is shown
	 * again.
	 */
	private Toast toast = null;
	/**
	 * These starting colours are replaced in applyThemeColors. activeColor tints the transport
	 * controls and enabled modes, and inactiveColor tints disabled modes.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives. onStart binds only when neither is set, and onStop unbinds when either is.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Phase of the blink: each tick of the blinker shows the time label when this is true and
	 * hides it when false, then flips the flag.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; dialog changes are
	 * posted through it.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Index from the "AutoPlayTrack" intent extra, with -1 meaning none. It is played once, by
	 * whichever of onServiceConnected or refreshPlaylistAdapter first has both a playlist and a
	 * service, and then reset.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Links the activity to AudioService. On connection it reconciles the two playlists, then runs
	 * any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// serviceRef.get() may return null, so the checks below allow for audioService being
			// null even though the service is connected.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateControls();
			// A service already paused on this playlist makes the current time label blink again,
			// because onStop stopped the blink.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			// If the service holds a non-empty playlist equal to this one, the service's instance
			// replaces the activity's, so the list shows the service's current index and state. If
			// the service holds nothing, it is given this playlist. If it holds a different
			// non-empty playlist, neither side changes.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// The same reset that playTrack and onClick apply before a play request:
						// startPosition goes back to 0 and stop-on-exit is turned off.
						audioService.startPosition = 0;
						audioService.setStopOnExit(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setStopOnExit(false);
				}
				// An explicit track index takes priority over autoPlayPending. Both are cleared,
				// so a later reconnection does not replay.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The icons are refreshed from the saved preferences even when there is no playlist.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Links the activity to AudioCacheService. On connection it loads the saved cache data, then
	 * starts a sync pass over the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile(AudioCacheMap.CURRENT_FILE);
			// The merge must finish before the sync task starts, because the task reads cache
			// items by uri.
			cacheService.loadAndMerge("Audio582357_cache.dat");
			cacheTask = new CacheSyncTask();
			// The task reads playlist and service fields from the activity on a background thread,
			// so this reference is set before execute.
			cacheTask.activity = Audio582357.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheControl is only cleared here; the bound service reference itself is left in
			// place.
			cacheControl = null;
		}
	};

	// Toggles the current time label while playback is paused
	private TitleBlinker blinker = new TitleBlinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time label once a second. It reposts itself only while the
	 * service reports playing, so a pause or stop ends the loop, and updateControls starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int playerPosition = audioService.getCurrentPosition();
					// A position of -1 means the player cannot report one, so the label shows
					// "0:00" instead of a formatted time.
					if (playerPosition != -1) {
						seekBar.setProgress(playerPosition);
						setCurrentTimeText(TimeFormat.format(playerPosition));
					} else {
						seekBar.setProgress(playerPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. For example, title "Song", album "A", no artist, year
	 * "1999" gives "Song (A, 1999)"; a shareable uri then adds a space and the uri. Without a
	 * title, the bare uri is used and nothing is added to it. The result is always wrapped in the
	 * listening_to string, even when the inner text is empty.
	 */
	private String buildListeningText(AudioItem item) {
		String tmpText = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() == 0) {
				if (item.uri != null && item.uri.length() > 0) {
					tmpText = item.uri;
				}
			} else {
				tmpText = title;
				String album = item.album;
				// An empty string counts as missing, the same as null, so a blank album adds no
				// parentheses or commas.
				boolean hasAlbum = album != null && album.length() > 0;
				String artist = item.artist;
				boolean hasArtist = artist != null && artist.length() > 0;
				String year = item.year;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					tmpText += " (";
					if (hasAlbum) {
						tmpText += album;
						if (hasArtist) {
							tmpText += ", " + artist;
						}
						if (hasYear) {
							tmpText += ", " + year;
						}
					} else if (hasArtist) {
						tmpText += artist;
						if (hasYear) {
							tmpText += ", " + year;
						}
					} else if (hasYear) {
						tmpText += year;
					}
					tmpText += ")";
				}
				if (item.hasShareableUri()) {
					if (tmpText.length() > 0) {
						tmpText += " ";
					}
					tmpText += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, tmpText);
	}

	private void requestRingtonePermission(int requestType, int trackId) {
		// pendingPermissionRequest holds the menu type (1 ringtone, 2 notification, 3 alarm) and
		// pendingPermissionTrack holds the track index. They are kept until a result handler
		// resumes or drops the request.
		pendingPermissionRequest = requestType;
		pendingPermissionTrack = trackId;
		// Without storage permission the request is deferred: an explanation dialog comes first
		// when the platform asks for one, and the request code equals requestType, so
		// onRequestPermissionsResult can resume it. The early returns leave the pending fields set
		// for that handler.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// The pending request type doubles as the permission
										// request code, so codes 1 to 3 reach the matching cases
										// in onRequestPermissionsResult.
										ActivityCompat.requestPermissions(
												Audio582357.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									default:
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						}
				);
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestType);
			return;
		}
		// The menu types 1, 2 and 3 map to the ringtone, notification and alarm types; any other
		// value does nothing, but the pending fields are still cleared.
		switch (requestType) {
			case 1:
				setAsRingtoneType(trackId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtoneType(trackId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtoneType(trackId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the maximum
	 * acceptable age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and the second one starts an expand.
	 */
	private void startPlaylistLoad(long inMaxAge)
	{
		Intent tmpIntent = new Intent("com.mivorio.dev886230.app1021315.Audio582357.PlaylistManager.action.LOAD", null,
				this, Audio582357_PlaylistManager.class);
		tmpIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.FILENAME", "Audio582357_playlist.json");
		tmpIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.MAX_AGE_MILLISECS", inMaxAge);
		startService(tmpIntent);
	}

	/**
	 * Fills the dialog 2 fields for one item. With real info, the title becomes the item title,
	 * two line separators and the song title (when that is not empty), and the status section
	 * lists status, listeners, peak, maximum and bitrate on five lines. Artist, album and year are
	 * cleared, so those sections are hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		String description;
		// TrackInfo2.empty() is compared by identity, so callers pass that exact instance to mean
		// "no info".
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String crLf = System.getProperty("line.separator");
			trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? item.title + crLf + crLf + trackInfo.getSongTitle() : item.title;
			// Shoutcast status and listener statistics
			description = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crLf
					+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + crLf
					+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + crLf
					+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + crLf
					+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			description = "";
		}
		trackInfoShoutcast = description;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Switches from the progress dialog to the info dialog. The task and pending item are cleared
	 * before posting, so a cancel of dialog 3 in the meantime finds nothing to cancel.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) // Run this on the main (UI) thread
	{
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismiss the progress dialog
					removeDialog(3);
					fillTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;

					// Show the real dialog (scrollable description, etc.)
					showingTrackInfo = true;
					showDialog(2);

					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL is tinted with inactiveColor and SHUFFLE with activeColor; unknown modes
	 * get inactiveColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			// SHUFFLE only changes the tint and keeps whatever drawable the button already shows;
			// the two other branches reset the drawable.
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's. A SHUFFLE request
	 * reorders the service's list only when there is no activity playlist or the orders differ, so
	 * a list already shuffled in step is not shuffled again.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		// The rows show the list's order, which a shuffle has just changed.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// The mode is saved as its enum name under "PLAYLIST_MODE", which getSavedShuffleMode
		// reads back with valueOf.
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF is tinted with inactiveColor and both repeat modes with activeColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode on the service and the playlist, updates the icon, saves the enum name
	 * under "REPEAT_MODE" and shows the message when it is not empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument. The
	 * separate cancel listener covers a back press or a touch outside the dialog.
	 */
	private void showPermissionDialog(String message,
									 DialogInterface.OnClickListener positiveClickListener,
									 DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveClickListener)
				.setNegativeButton(android.R.string.cancel, positiveClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button is shown only when the service is playing this screen's playlist; otherwise
	 * play is shown. Exactly one of the two is visible. The views are looked up lazily because
	 * onStop does not keep them.
	 */
	private void updatePlayPauseButtons(boolean playing) // Should only be called from main thread
	{
		boolean showPauseButton = false;
		if (playing && isPlaylistPlaying()) {
			showPauseButton = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False for an empty path or an unbound cache service; otherwise it asks the service for the
	 * on-disk path and checks that the file exists.
	 */
	private boolean cacheFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * True for a non-null url that differs from lastBadUrl.
	 */
	private boolean isNewUrl(String url)
	{
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Stores the pending request, then offers the system write-settings screen for this package.
	 * The screen opens with request code 50, which onActivityResult uses to resume or drop the
	 * request.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackId) {
		pendingPermissionRequest = requestType;
		pendingPermissionTrack = trackId;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent settingsPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsPermissionIntent.setData(Uri.parse("package:com.mivorio.dev886230.app1021315"));
								startActivityForResult(settingsPermissionIntent, 50);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				}
		);
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				// When the service's playlist is not this activity's instance and is not
				// equivalent to newList, the method returns without handing over, so another
				// playlist keeps playing. Otherwise it finds the service's playing track in
				// newList: first through the service list's own index if that still matches the
				// current item, then by item, then by uri. The index is applied only when it is
				// valid.
				Playlist.checkState();
				if (!currentPlaylist.isIdentical(playlist)) {
					if (!currentPlaylist.isSameAs(newList)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1) {
								index = newList.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The player state is copied even when the index search was skipped, so the new
				// list's rows reflect playing or paused.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * titleTextColor -1 means not supplied; the toolbar theme's text color is used instead, and
	 * activeColor keeps its old value when the theme has none. inactiveColor is derived
	 * from activeColor.
	 */
	private void applyThemeColors(int titleTextColor)
	{
		// Set play and pause icons
		if (titleTextColor == -1) {
			// When no colour is supplied and the toolbar theme is missing, activeColor keeps its
			// previous value.
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				titleTextColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				activeColor = titleTextColor;
			}
		}
		else
		{
			activeColor = titleTextColor;
		}
		// inactiveColor starts equal to activeColor and is replaced by a variant derived from the
		// toolbar theme when one exists.
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
		}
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
		// Shuffle and repeat receive the inactive tint here; updateShuffleIcon and
		// updateRepeatIcon later retint the ones whose mode is on.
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
	 * Checks run in this order: external storage mounted, a playlist present, a valid index with
	 * an item, not a live stream, and telephony present for the ringtone type. Each failure shows
	 * a long toast and stops. On success, the item, playlist folder and type go to
	 * SetRingtoneService, which reports back by broadcast.
	 */
	private void setAsRingtoneType(int trackId, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackId)) {
					item = playlist.getItem(trackId);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev886230.app1021315.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev886230.app1021315.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev886230.app1021315.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist to trackId, then starts playback only if the adapter has an item at that
	 * index and the service is known. The play intent carries the index; when the service is not
	 * bound yet it is also bound, and the connection callback updates the controls.
	 */
	private void playTrack(int trackId)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackId);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playItem = adapter != null ? adapter.getItem(trackId) : null;
		if (playItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setStopOnExit(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev886230.app1021315.extra.TRACK_INDEX", trackId);
			startService(intent);

			// Dropping the cached title view makes the next setTrackTitle look it up again.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Returns "audio_event", built from the type name.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * The skeleton playlist is handed over with setLastPlaylist before the intent is sent. The
	 * resource array ids tell the manager where the tracks come from.
	 */
	private void expandPlaylist() // Runs on main thread
	{
		// Start total re-load of playlist in background and indicate progress
		Intent tmpIntent = new Intent("com.mivorio.dev886230.app1021315.Audio582357.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio582357_PlaylistManager.class);

		// The skeleton uses the same playlist id, source and owner as the playlist built in
		// onCreate, with the saved shuffle and repeat modes, so the expanded list is recognised as
		// the same playlist.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio582357/playlist_1021315_886230_582357";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio582357_PlaylistManager.setLastPlaylist(builder.build());

		tmpIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.FILES_RES_ID", R.array.Audio582357_track_files);
		tmpIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio582357_track_titles);
		tmpIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio582357_track_descriptions);
		tmpIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio582357_track_types);

		tmpIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.FILENAME", "Audio582357_playlist.json");
		// The manager saves after expanding and then broadcasts PLAYLIST_EXPANDED, whose handler
		// hides the progress shown below.
		tmpIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(tmpIntent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * restores the saved scroll row and runs any pending auto-play.
	 */
	private void refreshPlaylistAdapter() // Runs on main thread
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio582357));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the last scroll position of the list
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// The "listIndex" value comes from savePlaylistState; 0, the top row, is used when
			// none was saved.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play the requested track as long as we're not already playing this playlist
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so auto-play runs when the service is stopped, or when
				// it is paused on another playlist. A service paused on this playlist, or one that
				// is playing, is left alone, and the request is still cleared.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending) {
					// autoPlayPending is already false here, so returning without reaching the
					// clear below changes nothing.
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Mode preferences live in a separately named private file, so the saved shuffle and repeat
	 * modes are not stored in this activity's own getPreferences file.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.mivorio.dev886230.app1021315.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads "REPEAT_MODE" with OFF as the default. valueOf throws IllegalArgumentException for a
	 * stored name that is not a constant. The fallbacks to the playlist and then the service apply
	 * only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getModePreferences();
		Playlist.RepeatMode repeatMode;
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Mirrors getSavedRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = getModePreferences();
		Playlist.ShuffleMode shuffleMode;
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) and, when a playlist
	 * exists, its player state name and current index. Nothing is written when there is no layout
	 * manager.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences tmpPrefs = getPreferences(MODE_PRIVATE);
			if (tmpPrefs != null) {
				SharedPreferences.Editor tmpEditor = tmpPrefs.edit();
				if (tmpEditor != null) {
					tmpEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						tmpEditor.putString("playerState", playlist.playerState.name());
						tmpEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					tmpEditor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist equal to this one, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it out.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expanding the refresh action's view shows progress. Without the menu item the request is
	 * stored and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			showProgressWhenReady = false;
		}
		else
		{
			showProgressWhenReady = true;
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showProgressWhenReady = false;
	}

	/**
	 * Does nothing when the layout has no seek bar. When the service holds this playlist, it
	 * enables seeking and, once the player is prepared, sets the maximum to the duration. The
	 * title is replaced only when none was set or it reads no_track, then the times are filled in
	 * and the once-a-second updater starts while playing. Otherwise every control returns to its
	 * empty state.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int playerPosition = audioService.getCurrentPosition();
					String timeText;
					if (playerPosition != -1) {
						seekBar.setProgress(playerPosition);
						timeText = TimeFormat.format(playerPosition);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek the player only when the service holds this playlist; the label
				// follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			// Rows are redrawn so no row still shows a playing state once the service has nothing
			// from this playlist.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The list is handed over with setLastPlaylist before the save intent is sent.
	 */
	private void savePlaylist()
	{
		Intent tmpIntent = new Intent("com.mivorio.dev886230.app1021315.Audio582357.PlaylistManager.action.SAVE", null,
				this, Audio582357_PlaylistManager.class);
		tmpIntent.putExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.FILENAME", "Audio582357_playlist.json");
		Audio582357_PlaylistManager.setLastPlaylist(playlist);
		startService(tmpIntent);
	}

	/**
	 * The blinker toggles the time label visibility through the runnable passed to it.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Does nothing until the time label has been looked up, and it leaves the label visible after
	 * stopping.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getSavedShuffleMode());
		updateRepeatIcon(getSavedRepeatMode());
	}

	/**
	 * Negative positions, such as a row that is no longer laid out, are ignored.
	 */
	@Override
	public final void onItemClick(int inPosition) {
		if (inPosition < 0) {
			return;
		}
		playTrack(inPosition);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the row position, which onContextItemSelected decodes. The ringtone
	 * entry also needs telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio582357_activity_title);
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
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Code 50 returns from the write-settings screen. If writing is now allowed and a request is
	 * pending, it continues with the storage permission step; if not, the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View inView)
	{
		if (inView != null)
		{
			int id = inView.getId();
			// Play hands this playlist to the service and asks it to play the current index, or
			// index 0 when there is no playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev886230.app1021315.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service holds this playlist it moves the track; otherwise only the
				// local cursor moves and the rows are redrawn, without playing anything.
				if (isPlaylistPlaying())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS, then back to OFF. Both read the saved mode rather than the
				// playlist's.
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem inItem) {
		int itemId = inItem.getItemId();
		// An item id of -1 has no row behind it and goes straight to super.
		if (itemId != -1) {
			int groupId = inItem.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				// A break leaves the switch for the final return true, so a disabled or failed
				// action still counts as handled; only unknown groups reach super.
				switch (groupId)
				{
					case 1:
						if (ringtoneMenuEnabled) {
							if (canWriteSettings()) {
								requestRingtonePermission(1, itemId);
							} else {
								requestWriteSettingsPermission(1, itemId);
							}
							return true;
						}
						break;
					case 2:
						if (notificationMenuEnabled) {
							if (canWriteSettings()) {
								requestRingtonePermission(2, itemId);
							} else {
								requestWriteSettingsPermission(2, itemId);
							}
							return true;
						}
						break;
					case 3:
						if (alarmMenuEnabled) {
							if (canWriteSettings()) {
								requestRingtonePermission(3, itemId);
							} else {
								requestWriteSettingsPermission(3, itemId);
							}
							return true;
						}
						break;
					case 4:
						if (shareMenuEnabled) {
							if (playlist != null) {
								AudioItem item = playlist.getItem(itemId);
								if (item != null) {
									String tmpText = buildListeningText(item);
									if (tmpText.length() == 0) {
										// The share text falls back to the app title when the item
										// text is empty.
										tmpText = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, tmpText);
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
					case 11:
						// Download the track, then play it when the download is done
						if (playlist != null) {
							// Only cacheable, non-live items are downloaded. A PendingIntent for
							// the play request rides along with the download so playback starts
							// when it finishes, and it carries a second PendingIntent that reloads
							// this playlist file for the player.
							AudioItem item = playlist.getItem(itemId);
							if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
								// Each PendingIntent takes a fresh request code from IdGenerator,
								// so it is not merged with an earlier one that differs only in its
								// extras.
								int postIntentRequestCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = item.title;
								Intent postIntent = new Intent("com.mivorio.dev886230.app1021315.audio.action.PLAY", null, this, AudioService.class);
								postIntent.putExtra("com.mivorio.dev886230.app1021315.extra.TRACK_INDEX", itemId);
								postIntent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									postIntent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								postIntent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYLIST_MANAGER_PREFIX", Audio582357_PlaylistManager.getPrefsName());
								if (title != null && !title.isEmpty()) {
									postIntent.putExtra("com.mivorio.dev886230.app1021315.extra.TITLE", title);
								}
								Intent loadPlaylistIntent = Audio582357_PlaylistManager.createLoadIntent(this, "Audio582357_playlist.json");
								postIntent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
								PendingIntent postIntentPI = PendingIntent.getService(this, postIntentRequestCode, postIntent, 0);
								if (postIntentPI != null) {
									// When the cache service is bound it is called directly;
									// otherwise a DOWNLOAD intent carrying the uri, the autoplay
									// flag and the PendingIntent starts it.
									if (cacheService != null) {
										cacheService.downloadWithOptions(item.uri, false, true, postIntentPI);
									} else {
										Intent cacheIntent = new Intent("com.mivorio.dev886230.app1021315.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", item.uri);
										cacheIntent.putExtra("com.mivorio.dev886230.app1021315.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.mivorio.dev886230.app1021315.extra.AUTOPLAY_INTENT", postIntentPI);
										startService(cacheIntent);
									}
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
									return true;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break;
					case 12:
						if (playlist != null) {
							AudioItem item = playlist.getItem(itemId);
							if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(item.uri);
									return true;
								}
								Intent downloadIntent = new Intent("com.mivorio.dev886230.app1021315.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.mivorio.dev886230.app1021315.extra.AUTOPLAY", false);
								startService(downloadIntent);
								return true;
							}
						}
						break;
					case 13:
						if (playlist != null && cacheService != null) {
							AudioItem item = playlist.getItem(itemId);
							if (item != null) {
								cacheService.cancelDownload(item.uri);
								return true;
							}
						}
						break;
					case 14:
					case 15:
						playTrack(itemId);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					case 16:
						// Pause the track if it is the one currently loaded in the player
						if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							// Pause, stop and rewind apply to the player only when the row is the
							// service's current track in this same playlist.
							audioService.startPosition = 0;
							audioService.setStopOnExit(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							return true;
						}
						break;
					case 17:
						// Stop the track if it is the one currently loaded in the player
						if (audioService != null && playlist != null
								&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setStopOnExit(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							return true;
						}
						break;
					case 18:
						// Rewind the track to the beginning
						if (audioService != null && playlist != null) {
							boolean changed = false;
							// For the playing row, the player seeks to 0 and the saved cache
							// progress is reset. For any other row, only the saved progress is
							// reset, and that needs a bound cache service. Rows are redrawn when
							// either happened.
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
								audioService.startPosition = 0;
								audioService.setStopOnExit(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setProgress(playlist.getTrackUri(itemId), 0);
								}
								changed = true;
							} else if (cacheService != null) {
								cacheService.setProgress(playlist.getTrackUri(itemId), 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break;
					case 19:
						if (playlist != null) {
							AudioItem item = playlist.getItem(itemId);
							if (item != null) {
								if (cacheService != null) {
									cacheService.deleteCachedFile(item.uri);
									return true;
								}
								Intent deleteIntent = new Intent("com.mivorio.dev886230.app1021315.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", item.uri);
								startService(deleteIntent);
								return true;
							}
						}
						break;
					default:
						return super.onContextItemSelected(inItem);
				}
			} else if (playlist != null) {
				// Track info: the item becomes pendingItem and progress dialog 3 is shown;
				// onPrepareDialog for id 3 then starts the matching fetch.
				AudioItem item = playlist.getItem(itemId);
				if (item != null) {
					item.type.isLiveStream();
					pendingItem = item;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(inItem);
	}

	/**
	 * Wires the controls and the list, restores saved state, reads any auto-play track, then picks
	 * where the playlist comes from. If the manager is not already loading, an expandable playlist
	 * is loaded through the manager and any other is built from resources at once. If it is
	 * loading, the broadcast will deliver the playlist later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio582357_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id declared in the inflated layout rather than replacing it. If
			// inflate returns null the stub is hidden.
			musicControls.setInflatedId(ViewStub.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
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

		// Set up list view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appTitleId == -1) {
			appTitleId = AppTitles.getDefaultId(this);
		}

		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			// gettingTrackInfo becomes true when either the info dialog was open or an item was
			// still being fetched, and onCreate uses it to pick the maximum age passed to
			// startPlaylistLoad.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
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
			showProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (!Audio582357_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
			                                R.array.Audio582357_track_types,
			                                R.array.Audio582357_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;

				// Load any saved copy of the playlist; expand it if there is none or it is older than one day
				startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// A playlist that needs no expansion is built directly from the four resource
				// arrays, takes the saved modes, and is shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Audio582357/playlist_1021315_886230_582357";
				Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this,
						R.array.Audio582357_track_files,
						R.array.Audio582357_track_titles,
						R.array.Audio582357_track_descriptions,
						R.array.Audio582357_track_types);
				loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedBuilder.shuffleMode = getSavedShuffleMode();
				loadedBuilder.repeatMode = getSavedRepeatMode();
				loadedBuilder.ownerClass = getClass().getName();
				playlist = loadedBuilder.build();

				refreshPlaylistAdapter();
			}
		}
		else
		{
			// While a load is running, expandability is worked out only on a fresh start; after
			// recreation the saved values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
				                                R.array.Audio582357_track_types,
				                                R.array.Audio582357_track_files);
				needRefresh = playlistExpandable;
			}

			// Indicate that we are working on a refresh
			if (Audio582357_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Volume keys will control music stream, not ringtone stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 means no toolbar colour yet, so the theme's contrast colour is used until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 inflates a new trackInfoView each time it is created, and onPrepareDialog fills it.
	 * Dialog 3 is an indeterminate spinner; cancelling it stops the fetch, removes the dialog and
	 * drops pendingItem, but only when a task exists.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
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
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu inMenu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, inMenu);

		// The share action is shown in the action bar with its icon when enabled, and removed
		// otherwise.
		if (shareActionEnabled)
		{
			MenuItem tmpItem = inMenu.findItem(R.id.share);
			if (tmpItem != null) {
				tmpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (tmpItem != null) {
					tmpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					tmpItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			inMenu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the playlist can be refreshed. A progress request
		// made before the menu existed is replayed here.
		if (needRefresh)
		{
			refreshMenuItem = inMenu.findItem(R.id.refresh);
			if (showProgressWhenReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			inMenu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, inMenu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancelling the fetch keeps its callback from touching dialogs after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem inItem)
	{
		boolean wasHandled;

		switch (inItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				wasHandled = true;
				break;
			case R.id.refresh:
				// Save the list position, then start a full re-load of the playlist in the background
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				wasHandled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					wasHandled = true;
					break;
				}
				wasHandled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					wasHandled = true;
					break;
				}
				wasHandled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					wasHandled = true;
					break;
				}
				wasHandled = false;
				break;
			case R.id.share:
			{
				String tmpText = "";
				// When the player is prepared, the share text is the now-playing text (unless it
				// is no_track) plus a shareable uri. Otherwise the playlist's current item is
				// used, and the app title is the last fallback.
				if (audioService != null && audioService.isPrepared()) {
					String tmpTitle = audioService.getNowPlayingText();
					if (tmpTitle != null && tmpTitle.length() > 0 && !tmpTitle.equals(getString(R.string.no_track))) {
						tmpText = getString(R.string.listening_to, tmpTitle);
					}
					AudioItem liveTrackItem = audioService.getCurrentItem();
					if (liveTrackItem != null && liveTrackItem.hasShareableUri()) {
						if (tmpText.length() > 0) {
							tmpText += " ";
						}
						tmpText += liveTrackItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					tmpText = buildListeningText(playlist.getCurrentItem());
				}
				if (tmpText.length() == 0) {
					tmpText = getString(R.string.listening_to, AppTitles.getTitle(this, appTitleId));
				}
				Intent tmpIntent = new Intent(Intent.ACTION_SEND);
				tmpIntent.setType("text/plain");
				tmpIntent.putExtra(Intent.EXTRA_TEXT, tmpText);
				startActivity(tmpIntent);
				wasHandled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				// The shuffle options report unhandled after applying the mode, so
				// super.onOptionsItemSelected also receives them.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				wasHandled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				wasHandled = false;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				wasHandled = true;
				break;
			default:
				wasHandled = false;
				break;
		}

		if (!wasHandled) {
			if (super.onOptionsItemSelected(inItem)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on every pause, so it survives navigation away as well as
		// recreation.
		savePlaylistState();
		// retainingConfig is set true only in onRetainCustomNonConfigurationInstance and reset
		// here.
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Each of the five sections (title, artist, album, year, status, description) is shown
			// with its heading and divider when its text is not empty, and hidden otherwise. The
			// title instead falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position of the description
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog lays out the new
							// text; scrolling at once would use the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// A live stream is crawled unless its uri is lastBadUrl, which gives empty info. An
			// asset is read through a file descriptor, and any other item is fetched remotely.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A stream whose URI equals lastBadUrl skips the network lookup and shows
					// empty info instead.
					if (isNewUrl(item.uri)) {
						pendingItem = item;
						CrawlerTask task = new CrawlerTask(new RemoteInfoCallback(item));
						metadataTask = task;
						task.execute(item.uri);
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				pendingItem = item;
				AssetInfoCallback callback = new AssetInfoCallback(item);
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(callback);
					metadataTask = task;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path joins the playlist folder and the uri, for example
						// "audio" and "a.mp3" give "audio/a.mp3"; a null or empty folder leaves
						// the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Show what is known about the item without its metadata
									removeDialog(3);
									fillTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask task = new RemoteInfoTask(callback);
				metadataTask = task;
				task.execute(item.uri);
				return;
			}
			// With no pending item there is nothing to fetch, so the spinner is removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu inMenu) {
		// Check the menu items matching the current modes
		MenuItem shuffleItem = inMenu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				// The checked items follow the saved modes, not the playlist's, so they match the
				// icons updated from the same preferences.
				MenuItem menuItemToCheck = shuffleMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItemToCheck != null) {
					menuItemToCheck.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = inMenu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int idToCheck = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						idToCheck = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						idToCheck = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItemToCheck = repeatMenu.findItem(idToCheck);
				if (menuItemToCheck != null) {
					menuItemToCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(inMenu);
	}

	/**
	 * Request codes 1 to 3 come from requestRingtonePermission, and pendingPermissionTrack holds
	 * the track index. A denial does nothing, and the pending fields are cleared for every code,
	 * including the ones passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a granted first result acts. The track comes from pendingPermissionTrack, which
		// requestRingtonePermission set before asking.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on restart. The manager's status picks between a
		// full expand and a load that accepts a saved copy up to one day old.
		if (playlistExpandable)
		{
			AdLoader.refresh();

			PlaylistStatus status = Audio582357_PlaylistManager.getStatus(this);

			// Start an expand if required, or reload the playlist if it is older than one day
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// pendingItem is stored only when set; onCreate reads it back as a Parcelable and treats a
		// non-null one as an interrupted fetch.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view and saved only while the dialog is showing;
		// otherwise onCreate defaults it to 0.
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", showProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The audio service is bound with the START action and player type 0. The cache service is
		// bound separately, and its bindService result becomes cacheBound.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent("com.mivorio.dev886230.app1021315.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev886230.app1021315.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so every start registers once.
		if (audioServiceReceiver == null) {
			IntentFilter eventIntentFilter = new IntentFilter("com.mivorio.dev886230.app1021315.broadcast.STATE_CHANGED");
			eventIntentFilter.addAction("com.mivorio.dev886230.app1021315.broadcast.NOW_PLAYING_TEXT_CHANGED");
			eventIntentFilter.addAction("com.mivorio.dev886230.app1021315.broadcast.POSITION_CHANGED");
			eventIntentFilter.addAction("com.mivorio.dev886230.app1021315.broadcast.TRACK_CHANGED");
			eventIntentFilter.addAction("com.mivorio.dev886230.app1021315.broadcast.ERROR");
			eventIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, eventIntentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1021315.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev886230.app1021315.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1021315.Audio582357.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev886230.app1021315.Audio582357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev886230.app1021315.Audio582357.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev886230.app1021315.Audio582357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev886230.app1021315.Audio582357.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1021315.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Runs before the service connects, so the controls are first reset to their empty state
		// and filled in again by onServiceConnected.
		updateControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving it.
		if (playlistExpandable && !Audio582357_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The blink stops with the screen; onServiceConnected starts it again while paused.
		stopBlinking();
		// Unbinding resets both flags, so the next onStart binds afresh.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cached views are dropped so later updates look them up again.
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Tints the controls background with the toolbar colour when one is given, then recolours the
	 * icons and text from the title colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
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
	 * Applies playlist manager results. A loaded or expanded list replaces the activity's, takes
	 * the saved modes over the ones in the file, is synced with the service and shown. A failed
	 * load starts an expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev886230.app1021315.Audio582357.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the playlist to the service if it isn't playing a different playlist
				boolean playlistPlaying = true;
				// This is worked out before the playlist is replaced: the list is treated as
				// playing when the service exists and holds no playlist or one equal to the old
				// list. In that case the service is given the new list below.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					playlistPlaying = false;
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newList = Audio582357_PlaylistManager.getLastPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					// Only the LOADED branch saves the list again; the manager was already asked
					// to save after expanding.
					savePlaylist();
					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.mivorio.dev886230.app1021315.Audio582357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev886230.app1021315.Audio582357.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistPlaying = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					playlistPlaying = false;
				}
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newList = Audio582357_PlaylistManager.getLastPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshProgress();
				return;
			}
			if (!"com.mivorio.dev886230.app1021315.Audio582357.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev886230.app1021315.Audio582357.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev886230.app1021315.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status name that is not a constant. Only
					// ERROR_EXPANDING has an effect, hiding the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rows show the cache status, so all of them are redrawn after any cache change.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Applies player events to the controls. Every event is ignored unless the service holds this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev886230.app1021315.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.STATE");
				intent.getIntExtra("com.mivorio.dev886230.app1021315.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state extra is missing or is not a constant.
				switch (AudioService.PlayerState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// A stop clears the title to an empty string unless it already reads
							// no_track; the NOW_PLAYING_TEXT_CHANGED branch then keeps it empty.
							setTrackTitle("");
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev886230.app1021315.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev886230.app1021315.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
				return;
			}
			if ("com.mivorio.dev886230.app1021315.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					// While stopped, don't let the service overwrite the cleared title
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					// Missing or empty now-playing text becomes no_track, which later checks treat
					// as "no title set".
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			if (!"com.mivorio.dev886230.app1021315.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev886230.app1021315.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Keeps the item so the crawler result can be shown against it.
	 */
	private final class RemoteInfoCallback implements CrawlerCallbacks {
		private final AudioItem item;

		RemoteInfoCallback(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onInfoReceived(TrackInfo2 trackInfo) // Run this on the main (UI) thread
		{
			showTrackInfo(item, trackInfo);
		}

		@Override
		public void onInfoFailed(String url) // Run this on the main (UI) thread
		{
			// The URL is kept in lastBadUrl, where isNewUrl compares it with later URIs, and
			// empty track info is then shown.
			lastBadUrl = url;
			onInfoReceived(TrackInfo2.empty());
		}
	}

	/**
	 * Keeps the item so the asset or remote metadata can be shown against it.
	 */
	private final class AssetInfoCallback implements AssetMetadataCallbacks {
		private final AudioItem item;

		AssetInfoCallback(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onMetadataReady(TrackInfo2 trackInfo) // Run this on the main (UI) thread
		{
			showTrackInfo(item, trackInfo);
		}
	}

	// Brings the cache status of each playlist item in line with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		Audio582357 activity;

		/**
		 * Runs off the main thread and reads the activity's playlist and services through the
		 * activity field. The loop stops early when the task is cancelled, and the result says
		 * whether any row needs redrawing.
		 */
		@Override
		protected final Object doInBackground(Object... inParams) {
			Playlist currentPlaylist = activity.playlist;
			boolean adapterChanged = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean cacheUsable = ConnectivityUtils.isCacheUsable();
				boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// With another playlist playing, AudioItem.empty() stands for the current
					// item, so no row here counts as the current one.
					AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistCount = activity.playlist.size();
					for (int index = 0; index < playlistCount && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;

						String fileUri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (activity.cacheService.hasItem(fileUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(fileUri);
							// A pinned item stays pinned only while the cache is usable and
							// its file is on disk. A downloaded, unpinned item becomes pinned
							// under the same conditions and is otherwise reset to NONE.
							if (cacheItem.pinned) {
								// For example, a pinned item whose file has been deleted is
								// unpinned, and a DOWNLOADED unpinned item with its file present
								// is pinned. A DOWNLOADED item without its file goes back to NONE.
								if (!(cacheUsable && activity.cacheFileExists(fileUri))) {
									activity.cacheService.setPinned(fileUri, false);
									adapterChanged = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (cacheUsable && activity.cacheFileExists(fileUri)) {
									activity.cacheService.setPinned(fileUri, true);
								} else {
									activity.cacheService.setStatus(fileUri, CacheItem.CacheStatus.NONE);
								}
								adapterChanged = true;
							}
							CacheItem.CacheStatus status = cacheItem.status;
							// Queued items start downloading when the connection allows it. A
							// PLAYING or STREAMING mark on a row that is not the service's current
							// track becomes STOPPED.
							if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
							} else if ((status == CacheItem.CacheStatus.PLAYING
									|| status == CacheItem.CacheStatus.STREAMING)
									&& (!playlistPlaying || !isCurrentItem)) {
								activity.cacheService.setStatus(fileUri, CacheItem.CacheStatus.STOPPED);
								adapterChanged = true;
							}
						}
						// The current track's status follows the player: STREAMING or PLAYING
						// while playing, PAUSED while paused. In any other state the row is
						// skipped unchanged.
						if (playlistPlaying && isCurrentItem) {
							CacheItem.CacheStatus newStatus;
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
							activity.cacheService.setStatus(fileUri, newStatus);
							adapterChanged = true;
						}
					}
				} else {
					// Without the audio service only the pinning rules run, and no play status is
					// touched.
					int playlistCount = activity.playlist.size();
					for (int index = 0; index < playlistCount && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;
						String fileUri = item.uri;
						if (activity.cacheService.hasItem(fileUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(fileUri);
							if (cacheItem.pinned) {
								if (cacheUsable && activity.cacheFileExists(fileUri)) {
									continue;
								}
								activity.cacheService.setPinned(fileUri, false);
							} else {
								if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
									continue;
								}
								if (cacheUsable && activity.cacheFileExists(fileUri)) {
									activity.cacheService.setPinned(fileUri, true);
								} else {
									activity.cacheService.setStatus(fileUri, CacheItem.CacheStatus.NONE);
								}
							}
							adapterChanged = true;
						}
					}
				}
			}
			return new Boolean(adapterChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean adapterChanged = (Boolean) result;
			if (!isCancelled() && adapterChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
