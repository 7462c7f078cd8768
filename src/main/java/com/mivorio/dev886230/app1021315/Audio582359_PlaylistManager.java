/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread and
 * reports each outcome as a local broadcast. Callers send intents carrying the action constants,
 * and onHandleIntent passes them to loadPlaylist, to expansion from string-array resources, or to
 * savePlaylist. The last playlist that loaded or expanded is kept in a static field, which other
 * classes reach through getCurrentPlaylist and setCurrentPlaylist. Each status change goes through
 * setStatus, which writes it to private SharedPreferences so other components can read progress
 * with getStatus. Cancel intents are handled in onStartCommand on the main thread, which marks the
 * running loader or expander so the worker can see it.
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

public class Audio582359_PlaylistManager extends IntentService {
	
	/**
	 * PREFIX ends with a dot; with that dot dropped, it names the SharedPreferences file used by
	 * both setStatus and getStatus. The extras use the different EXTRA_PREFIX.
	 */
	private final static String PREFIX = "com.mivorio.dev886230.app1021315.Audio582359.PlaylistManager.";
	private final static String EXTRA_PREFIX = "com.mivorio.dev886230.app1021315.PlaylistManager.";
	public final static String ACTION_LOAD   = PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE   = PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public final static String PLAYLIST_LOADED_BCAST   = PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String PLAYLIST_NOT_LOADED_BCAST = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String PLAYLIST_EXPANDED_BCAST = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String PLAYLIST_SAVED_BCAST    = PREFIX + "broadcast.PLAYLIST_SAVED";
    public final static String ERROR_BCAST             = PREFIX + "broadcast.ERROR";
    public final static String EXTRA_STATUS             = EXTRA_PREFIX + "extra.STATUS";
	public final static String EXTRA_FILENAME           = EXTRA_PREFIX + "extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID       = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID      = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_PLAYLIST_ID        = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Static, so it lasts as long as the process, beyond one service instance. A later EXPAND or
	 * SAVE, handled after the IntentService has stopped and been created again, still finds the
	 * loaded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are written on the worker thread and read in onStartCommand and onDestroy on
	 * the main thread, so volatile makes each write visible across the two.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * A max age of 0 turns off the freshness check, so a file of any age loads. An intent without
	 * this extra would instead reject files older than one day.
	 */
	static Intent createLoadIntent(final Context packageContext, final String filename) {
		
		final Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio582359_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}
	
	public Audio582359_PlaylistManager() {

		super("Audio582359_PlaylistManager"); // sets working thread name
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Intents other than cancel go to the work queue as usual. Cancel acts here at once,
		// because the worker thread would only reach it after the current intent had finished.
		if (intent == null || !ACTION_CANCEL.equals( intent.getAction() )) return super.onStartCommand(intent, flags, startId);

		cancelled = true;

		// Mark the running loader as cancelled
		if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (playlistExpander != null) playlistExpander.cancel();

		// stopSelf without a start id ends the service even if intents are still queued, and
		// onDestroy then cancels any loader or expander that is still busy.
		stopSelf(); // stop handling further intents!!

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Without the extra, files older than one day are STALE; 0 or less accepts any
			// age.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if (filename == null || "".equals(filename)) { // No filename specified
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or ERROR_LOADING.
			final Playlist pl = loadPlaylist(filename, maxAgeMillis);

			// The cancel check comes before the result is examined, so a cancelled load is
			// reported as CANCELLED_LOADING on ERROR_BCAST and not as "not loaded".
			if (cancelled || 
				(playlistLoader != null && playlistLoader.isCancelled()) || 
				(playlistExpander != null && playlistExpander.isCancelled())) {
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (pl != null) {
				
				if (pl != null) { // Notify loaded
					
					Intent intentBcast = new Intent();
					intentBcast.setAction(PLAYLIST_LOADED_BCAST);
					intentBcast.addCategory(Intent.CATEGORY_DEFAULT);

					// The shared playlist is replaced only on success; a failed load keeps the
					// previous one.
					currentPlaylist = pl;

					intentBcast.putExtra(EXTRA_FILENAME, filename);
					intentBcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					
					broadcastManager.sendBroadcast(intentBcast);
				}
			} else { // Notify not loaded
				
				Intent intentBcast = new Intent();
				intentBcast.setAction(PLAYLIST_NOT_LOADED_BCAST);
				intentBcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when load()
				// reported failure.
				intentBcast.putExtra(EXTRA_STATUS, status.name());
				intentBcast.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(intentBcast);
			}

			return;

		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expansion works on the playlist already loaded. Without one, it reports
			// ERROR_EXPANDING with neither a filename nor an id.
			Playlist pl = currentPlaylist;
			if (pl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = pl.id;

			// Each id defaults to 0, and getStringArray throws Resources.NotFoundException for an
			// id that names no resource. All four extras must therefore name string-array
			// resources.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Both a non-empty filename and the flag are needed. A null filename passes this test,
			// but savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expanded = null;
			
			// Check if cancelled
			if (cancelled) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
			} else if (pl != null) {
				
				Resources resources = getResources();
				if (resources != null) {
					
					// The expander starts from the loaded playlist's id and title. The location
					// fields and subcategories below are copied over so the expanded playlist
					// keeps them.
					playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
					
					if (playlistExpander != null) {

						String[] filenames = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						playlistExpander.url = pl.url;
						playlistExpander.songsUri = pl.songsUri;
						playlistExpander.songsPath = pl.songsPath;
						playlistExpander.subcategories = pl.subcategories;

						expanded = playlistExpander.expand(filenames, titles, descriptions, trackTypes)
								                   .build();
					}
				}
			}

			// This is checked after expand returns, because cancel() from onStartCommand may
			// arrive while expansion is running.
			if (playlistExpander != null && playlistExpander.isCancelled()) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expanded != null) { // Expanded

				setStatus(PlaylistStatus.EXPANDED);

				// AudioService receives the expanded playlist before the broadcast goes out.
				AudioService.onPlaylistExpanded(expanded);
				
				if (expanded != null) { // Notify expanded
				
					Intent intentBcast = new Intent();
					intentBcast.setAction(PLAYLIST_EXPANDED_BCAST);
					intentBcast.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = expanded;

					intentBcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				
					broadcastManager.sendBroadcast(intentBcast);
				}

				// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so the
				// stored status no longer reads EXPANDED.
				if (saveAfterExpanding) savePlaylist(expanded, filename);
				
			} else if (!cancelled) { // Not expanded
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
				
			return;
			
		} else if (ACTION_SAVE.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Saves whatever the shared playlist holds; if nothing has been loaded, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
			return;
			
		} else if (ACTION_CANCEL.equals(action)) {
			
			// Implemented by onStartCommand override
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A loader that is loading or saving is cancelled, except when the status is SAVING, so a
		// save in progress can finish.
		if (status != PlaylistStatus.SAVING &&
			(playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))) {
			
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		// Only a pending or running expander is cancelled; one that has already finished is left
		// alone.
		if ((playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))) {
			
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// A new loader replaces the field on each load, so onStartCommand and onDestroy cancel the
		// current one.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader == null) return null;

		Playlist pl = null;
		
		try {

			// Taken before load(), so the time spent loading does not add to the age.
			long now = System.currentTimeMillis();

			playlistLoader.load(this, filename);

			// If the loader reports failure without throwing, null comes back and the status set
			// earlier stays.
			if (cancelled || playlistLoader.isCancelled() || playlistLoader.hasFailed()) return pl;

			// Example: with a timestamp two days before now and a max age of one day, age exceeds
			// the limit and the result is STALE. A timestamp in the future gives a negative age,
			// which is also STALE. A max age of 0 or less skips the check.
			long age = now - playlistLoader.timestamp;
			if (maxAgeMillis > 0l && (age < 0l || age > maxAgeMillis)) {

				setStatus(PlaylistStatus.STALE);
				return null;
			}

			pl = playlistLoader.getPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(pl);

			return pl;
			
		} catch (FileNotFoundException e) {
			
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return pl;
	}
	
	private void savePlaylist(Playlist pl, String filename) {

		if (pl == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field lets onDestroy see this save, where the SAVING status keeps
		// it from being cancelled.
		playlistLoader = new Playlist.PlaylistLoader(pl);
		
		if (playlistLoader == null) return;
		
		try {
			
			playlistLoader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			// Notify saved
			Intent intentBcast = new Intent();
			intentBcast.setAction(PLAYLIST_SAVED_BCAST);
			intentBcast.addCategory(Intent.CATEGORY_DEFAULT);

			intentBcast.putExtra(EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(intentBcast);
			return;
			
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right afterwards reads the new value.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
	            Audio582359_PlaylistManager.PREFIX.substring(0, Audio582359_PlaylistManager.PREFIX.length() - 1),
	            Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				editor.putString("STATUS", status.name());

				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {

		Intent intentBcast = new Intent();
		intentBcast.setAction(ERROR_BCAST);
		intentBcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before each call, such as ERROR_SAVING or
		// CANCELLED_EXPANDING.
		intentBcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) intentBcast.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null) intentBcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intentBcast);
	}

	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	public static String getPrefix() {
		
		return PREFIX;
	}
	
	/**
	 * Reads the stored value, so it gives the last status even after the service has ended, or
	 * UNKNOWN if none was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				PREFIX.substring(0, PREFIX.length() - 1),
				Context.MODE_PRIVATE);

		if (prefs != null) {

			if (prefs.contains("STATUS")) {
			
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}


	static boolean isExpanding(ContextWrapper context) {

		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context); 
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist pl) {

		currentPlaylist = pl;
	}
}
