/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * and checks its age, EXPAND builds a new playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * that setStatus also persists to shared preferences, so the static status queries work from any
 * context. Results and errors go out as local broadcasts, and the static currentPlaylist carries a
 * playlist from one job to the next. A CANCEL intent acts in onStartCommand on the main thread,
 * flagging the running loader and expander instead of waiting in the queue.
 */
package com.mivorio.dev886230.app1021315;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the
 * results through local broadcasts.
 */

public class Audio582346_PlaylistManager extends IntentService {
	/**
	 * Every action string in this class starts with this prefix. Receivers get it through
	 * getActionPrefix and append a suffix such as "broadcast.ERROR".
	 */
	private static final String ACTION_BASE = "com.mivorio.dev886230.app1021315.Audio582346.PlaylistManager.";
	private static final String ACTION_BASE_BROADCAST = ACTION_BASE
			+ "broadcast.";
	private static final String ACTION_PLAYLIST_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_BASE_BROADCAST
			+ "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE_BROADCAST
			+ "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE_BROADCAST
			+ "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVE = ACTION_BASE + "action.SAVE";
	private static final String PARAM_FILENAME = "com.mivorio.dev886230.app1021315.PlaylistManager.extra.FILENAME";
	private static final String PARAM_FILES_RES_ID = "com.mivorio.dev886230.app1021315.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Replaced by each job. These fields are volatile because onStartCommand and onDestroy read
	 * them on the main thread while a job runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent. Nothing in this class clears it, so once set it holds for the
	 * rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so that it outlives a service instance. EXPAND uses it as its source, SAVE writes it,
	 * and a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audio582346_PlaylistManager() {
		super("Audio582346_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
	 * extra gets a one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context,
				Audio582346_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, playlistFileName);
		intent.putExtra(
				"com.mivorio.dev886230.app1021315.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IO error, and status
	 * records which. Only a fresh playlist is given to AudioService. Example: with a one-day max
	 * age, a loader.timestamp two days before now counts as stale, and so does any negative age.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;
		try {
			// Taken before loading, so the age is measured from when the load began.
			long now = System.currentTimeMillis();
			loader.load(this, playlistFileName);
			// Returns without setting a status. When the cause is a cancel, onHandleIntent reports
			// it as CANCELLED_LOADING.
			if (cancelled || loader.isCancelled() || loader.hasFailed())
				return null;
			long ageMillis = now - loader.timestamp;
			if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the value that setStatus persisted, so no running instance is needed. Gives UNKNOWN if
	 * nothing has been saved, and valueOf throws if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"com.mivorio.dev886230.app1021315.Audio582346.PlaylistManager",
				MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * No playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise a save
	 * ends in SAVED and a PLAYLIST_SAVED broadcast carrying the filename, while an IOException
	 * falls through to the error path below.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_BASE
					+ "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(
					PARAM_FILENAME,
					filename);
			broadcastManager.sendBroadcast(intent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The in-memory status is what broadcastError copies into its intent, so callers set the
	 * status before broadcasting. commit writes synchronously, so the static getters see the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(
				"com.mivorio.dev886230.app1021315.Audio582346.PlaylistManager",
				MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Either id may be null, and its extra is then left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BASE
				+ "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.mivorio.dev886230.app1021315.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			intent.putExtra(
					PARAM_FILENAME,
					filename);
		if (playlistId != null)
			intent.putExtra(
					"com.mivorio.dev886230.app1021315.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy; only a load is. A pending or running
		// expand is cancelled as well.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action,
				filename;
		Resources resources;
		Playlist playlist;
		boolean saveAfterExpanding;
		int filesResId,
				titlesResId,
				descriptionsResId,
				trackTypesResId;
		String files[],
				titles[],
				descriptions[],
				trackTypes[];
		long maxAgeMillis;
		if (intent != null) {
			action = intent.getAction();
			// The cancel check below comes before the result check, so a cancel that lands during
			// loading is reported as CANCELLED_LOADING even if a playlist came back.
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(PARAM_FILENAME);
				maxAgeMillis = intent
						.getLongExtra(
								"com.mivorio.dev886230.app1021315.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					if (cancelled || loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.mivorio.dev886230.app1021315.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra(PARAM_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so that receivers calling getCurrentPlaylist
						// find this playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(PARAM_FILENAME, filename);
						broadcastIntent.putExtra(
								"com.mivorio.dev886230.app1021315.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				}
			} else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding starts from the current playlist, so a load or setCurrentPlaylist must
				// come first.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String expandedPlaylistId = sourcePlaylist.id;
					// A missing resource-id extra defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					titlesResId = intent
							.getIntExtra(
									"com.mivorio.dev886230.app1021315.PlaylistManager.extra.TITLES_RES_ID",
									0);
					descriptionsResId = intent
							.getIntExtra(
									"com.mivorio.dev886230.app1021315.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					trackTypesResId = intent
							.getIntExtra(
									"com.mivorio.dev886230.app1021315.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					filename = intent.getStringExtra(
										PARAM_FILENAME);
					// A null filename passes this test, so with the flag set the save is still
					// attempted and savePlaylist reports ERROR_SAVING. Only an empty string turns
					// saving off.
					saveAfterExpanding = !"".equals(filename) && intent
							.getBooleanExtra(
									"com.mivorio.dev886230.app1021315.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					// A cancel seen before expanding is reported here. The !cancelled test at the
					// end keeps it from being reported twice.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
					} else if (sourcePlaylist == null) {
						playlist = null;
					} else if ((resources = getResources()) == null) {
						playlist = null;
					} else {
						expander = new Playlist.PlaylistExpander(
								sourcePlaylist.id, sourcePlaylist.title);
						if (expander == null) {
							playlist = null;
						} else {
							files = resources
									.getStringArray(filesResId);
							titles = resources
									.getStringArray(titlesResId);
							descriptions = resources
									.getStringArray(descriptionsResId);
							trackTypes = resources
									.getStringArray(trackTypesResId);
							// The new playlist takes the source's id and title through the
							// constructor and copies artist, artwork, genre and url from the
							// source. Its tracks come from the four resource arrays.
							Playlist.PlaylistExpander playlistExpander = expander;
							playlistExpander.artist = sourcePlaylist.artist;
							playlistExpander.artwork = sourcePlaylist.artwork;
							playlistExpander.genre = sourcePlaylist.genre;
							playlistExpander.url = sourcePlaylist.url;
							playlist = playlistExpander.expand(files,
									titles, descriptions, trackTypes).build();
						}
					}
					// A cancel during expansion takes priority over any result and discards it.
					if (expander != null && expander.isCancelled()) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					} else if (playlist != null) {
						// AudioService is told, currentPlaylist is replaced and PLAYLIST_EXPANDED
						// is sent, and only then does the optional save run on the same playlist.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							intent = new Intent();
							intent.setAction(ACTION_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent.putExtra(
									"com.mivorio.dev886230.app1021315.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(intent);
						}
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				}
			} else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent
								.getStringExtra(
						PARAM_FILENAME));
			} else
			if ("com.mivorio.dev886230.app1021315.Audio582346.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Nothing to do here: onStartCommand already acted on the cancel when the intent
				// arrived.
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
		// a job already running on the worker thread. The intent is still passed to super and
		// later reaches onHandleIntent, where it does nothing.
		if (intent != null
				&& "com.mivorio.dev886230.app1021315.Audio582346.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
