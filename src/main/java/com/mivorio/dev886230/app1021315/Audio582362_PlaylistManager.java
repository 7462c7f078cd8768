/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one action intent
 * at a time, and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus
 * in a volatile field and is also committed to private shared preferences, so the static query
 * helpers can read it from any ContextWrapper. The current playlist lives in a static field that a
 * successful LOAD or EXPAND replaces and that EXPAND and SAVE read, so one of those, or
 * setLoadedPlaylist, must run first. CANCEL intents are acted on in onStartCommand, which marks
 * the running loader or expander cancelled; onDestroy does the same unless a save is under way.
 */
package com.mivorio.dev886230.app1021315;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio582362_PlaylistManager extends IntentService {

	private static final String INTENT_ACTION_PREFIX = "com.mivorio.dev886230.app1021315.Audio582362.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev886230.app1021315.PlaylistManager.extra.";
	/**
	 * Broadcast actions are this prefix plus a suffix such as "PLAYLIST_LOADED", "PLAYLIST_SAVED"
	 * or "ERROR".
	 */
	private static final String BROADCAST_PREFIX = INTENT_ACTION_PREFIX + "broadcast.";
	/**
	 * Preferences file that holds the status under the key "STATUS".
	 */
	private static final String PREFS_NAME = "com.mivorio.dev886230.app1021315.Audio582362.PlaylistManager";

	private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives this service instance while the process lives; EXPAND and SAVE both
	 * work on whatever it holds.
	 */
	static private Playlist loadedPlaylist = null;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this, and no shown code clears it, so it stays true for the rest of
	 * this instance.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio582362_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio582362_PlaylistManager");
	}

	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio582362_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Helper method for ACTION_LOAD.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null on cancel, failure, stale data or a missing file; on those paths the status
		// is left at LOADING or set to STALE, NOT_FOUND or ERROR_LOADING.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {	// sanity check on memory allocation
			;
		} else {
			try {
				// The time is taken before loading. With timestamp 1000, now 5000 and max
				// 86400000, the age is 4000 and the playlist is accepted; a negative age is stale
				// unless max is 0 or less.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load leaves the status at LOADING; onHandleIntent decides
				// what to report.
				if (cancelled || loader.isCancelled() || loader.hasFailed()) {
					; // cancelled or failed
				} else {
					long age = now - loader.timestamp;
					if( (maxAgeMillis <= 0) || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
                        // FRESH is stored before AudioService is told, so a status read from that
                        // callback already sees it.
                        saveStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
					} else {	// save stale status
                        saveStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnf) {	// wasn't downloaded/saved yet
                // This handler comes before the IOException one because FileNotFoundException is
                // its subclass.
                saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException io) {
				io.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
     * Get the current PlaylistManager status.
     */

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // If nothing is stored the result is UNKNOWN. A stored name that is not a constant makes
        // valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(settings != null && settings.contains("STATUS")) {
            String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

	/**
	 * Receivers can add "broadcast." to this prefix to match the broadcast actions.
	 */
	public static String getActionPrefix() {
		return INTENT_ACTION_PREFIX;
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE act on without a LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	// Helper method for ACTION_SAVE.
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips the save and goes on to the
		// ERROR_SAVING report.
		if((playlist == null) || (filename == null) || filename.equals("")) {
			// nothing to save; reported as an error below
		} else {
            saveStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the field lets a cancel reach it.
            loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {	// sanity check on memory allocation
				return;
			} else {
				try {
					loader.save(this, filename);
					saveStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
					// Returning here skips the ERROR_SAVING report that follows.
					return;
				} catch (IOException io) {
					io.printStackTrace();
					// drop through to ERROR_SAVING case
				}
			}
		}
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

    /**
     * commit() writes synchronously, so readStatus called from elsewhere sees the new value at
     * once.
     */
    private void saveStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if(settingsEditor != null) {
                settingsEditor.putString("STATUS", status.name());
                settingsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status field is sent, so callers set the error status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the stored status rather than an instance, so they work while the service
	 * is stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
        return(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    @Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, so it must be set before any intent is handled.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted; otherwise an active load or save is marked
		// cancelled.
		if (status == PlaylistStatus.SAVING) {
			; // Can't stop saving now.
		} else if (loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		// Indicate that Playlist is being loaded
		if (ACTION_LOAD.equals(action)) {
			saveStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default applies only when the extra is absent, and
			// createLoadIntent always puts 0.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A missing or empty filename is reported as ERROR_LOADING without trying to load.
			if (filename == null || "".equals(filename)) {
                saveStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
			} else {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loadPlaylist returns and wins over its result; the
				// error broadcast then carries CANCELLED_LOADING and the filename.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
				} else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast, so receivers
                            // calling getLoadedPlaylist get the new one.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                        // the loader failed without an exception.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }

		} else if (ACTION_EXPAND.equals(action)) {
            saveStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			// A local copy is used for the whole expansion, even if the static field changes
			// meanwhile.
			Playlist playlistToExpand = loadedPlaylist;
			if (playlistToExpand != null) {
				String playlistId = playlistToExpand.id;

				// read the resource ids used to initialize the expander
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// A missing extra gives id 0, which getStringArray cannot resolve, so the sender
				// supplies all four arrays.
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// When cancelled is already set, expansion is skipped, and the final branch below
				// adds no ERROR_EXPANDING report because it needs !cancelled.
				if(cancelled) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
				} else if (playlistToExpand == null) {
                    ; // drop through to ERROR_EXPANDING case below
				} else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if (expander != null) {
							String [] files = resources.getStringArray(filesResId);
							String [] titles = resources.getStringArray(titlesResId);
							String [] descriptions = resources.getStringArray(descriptionsResId);
							String [] trackTypes = resources.getStringArray(trackTypesResId);
							// Metadata is copied from the source playlist before the arrays are
							// expanded, so the built playlist keeps it.
							expander.artist = playlistToExpand.artist;
							expander.artwork = playlistToExpand.artwork;
							expander.album = playlistToExpand.album;
							expander.genre = playlistToExpand.genre;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancelled expander wins over any result it built.
				if ((expander != null) && expander.isCancelled()) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
                    // EXPANDED is stored and AudioService notified before the broadcast; replacing
                    // the static playlist means a later SAVE writes the expanded version.
                    saveStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if(expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

					// Saving runs after the broadcast and moves the status to SAVING, then to
					// SAVED or ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else if (!cancelled) {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
				}
			} else {
                // With no loaded playlist there is nothing to expand, so the error goes out with
                // no playlist id.
                saveStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
            // SAVE writes the static playlist; if it is null, savePlaylist reports ERROR_SAVING.
            saveStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// All cancel handling happens in onStartCommand, so the queued CANCEL intent has
			// nothing left to do here.
			;
		}
	}

	/**
	 * onStartCommand called each time startService() is called.
	 * Used to signal that a playlist is not to be loaded.
	 */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		 // This runs on the main thread when the intent arrives, before it is queued, so a cancel
		 // reaches work already running on the worker thread through the volatile fields. The
		 // intent is still passed on to super and queued.
		 if(intent != null) {
		 	final String action = intent.getAction();
		 	if(ACTION_CANCEL.equals(action)) {
		 		cancelled = true;
		 		if(loader != null) {
		 			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		 		}
		 		if(expander != null) {
		 			expander.cancel();
		 		}
		 		stopSelf();
		 	}
		 }
		 return super.onStartCommand(intent, flags, startId);
	}

}
