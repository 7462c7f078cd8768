/*
 * Runs playlist work one intent at a time on the IntentService worker thread: loading a playlist
 * file, expanding the current playlist from string-array resources, and saving a playlist to a
 * file. Each step records its progress in a volatile field and in private SharedPreferences, so
 * other components can query it through the static status readers, and reports results as local
 * broadcasts. Loaded and expanded playlists are kept in a static field and handed to AudioService.
 * Expand and save work on whatever playlist is current, so they rely on an earlier successful
 * load. Cancel intents are caught in onStartCommand on the main thread, which sets flags that the
 * worker thread checks.
 */
package com.mivorio.dev886230.app1021315;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev886230.app1021315.Playlist.PlaylistExpander;
import com.mivorio.dev886230.app1021315.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio582365_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built from this prefix, so senders and receivers must use
     * the same string; the extra keys use their own separate prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev886230.app1021315.Audio582365.PlaylistManager.";
    }

    /**
     * Static fields are initialised in textual order, so this must stay above every constant that
     * concatenates it, or those constants would start with "null".
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX = "com.mivorio.dev886230.app1021315.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Assigned in onCreate; local broadcasts only reach receivers registered in this app's
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    private static final String PREFS_NAME = "com.mivorio.dev886230.app1021315.Audio582365.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance; replaced after a successful load or
     * expansion and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns UNKNOWN when no status has been stored yet; the stored string is always written as
     * an enum name by updateStatus, so valueOf can map it back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the persisted value, which keeps the last status written even after the service has
     * stopped, since nothing else clears it.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; an intent without
     * this extra defaults to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio582365_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = never stale
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio582365_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Per-instance copy of the status that updateStatus also persists; broadcastError reads it to
     * fill the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and read by the worker thread; nothing in this
     * class resets it to false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    public Audio582365_PlaylistManager() {
        super("Audio582365_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Leaves the loader alone while a save is in progress; otherwise marks an active load or
        // save as cancelled and stops a pending or running expansion.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = PlaylistLoader.State.CANCELLED;
       }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
       }
       super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored, so a restart with no intent does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work so isLoadingOrExpanding reports it right
                // away.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                }
                else {
                    // A null or empty filename fails at once; with a null filename the error
                    // broadcast carries only the status.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The expander test can see an expander left over from an earlier expand intent
                // handled by this same instance.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast is sent, so
                        // receivers that call getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // The status extra shows why loading failed: STALE, NOT_FOUND or ERROR_LOADING
                    // from loadPlaylist, or still LOADING if the loader reported failure without
                    // throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist expandedPlaylist = null;
                // Expansion needs a current playlist; otherwise it goes to the error branch at the
                // end.
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    String playlistId = playlist.id;
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    String filename = null;
                    boolean saveAfterExpanding = false;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the flag is set and the filename is not empty;
                    // a null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // Each resource-id extra must name a string array; the default of
                                // 0 names none, and getStringArray would throw.
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Album metadata is copied from the source playlist, so the
                                // expanded playlist keeps the same artist, artwork, album and
                                // genre.
                                expander.artist = playlist.artist;
                                expander.artwork = playlist.artwork;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // When the cancelled flag stopped the work above, no expansion exists and the
                    // branch below sends no second error, because the one already sent covers it.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist becomes current only after it has been
                                // passed to AudioService.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs within this same intent, so the persisted status moves
                            // from EXPANDED on to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else if (!cancelled) {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Nothing has been loaded, so the error carries no filename or playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // When no playlist is current, savePlaylist sets ERROR_SAVING and broadcasts it.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stores the loader in the field first so that onStartCommand and onDestroy can cancel it
     * during load.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            long loadStartTime = 0;
            try {
                loadStartTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!cancelled && !loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from the start of this load: a file stamped 1,000 ms before
                    // the start with a max age of 86,400,000 is fresh, while a timestamp in the
                    // future gives a negative age and is stale unless the max age is 0 or less.
                    long age = loadStartTime - loader.timestamp;
                    // maxAge = 0 == never stale
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Requires a playlist and a non-empty filename; otherwise it reports ERROR_SAVING with no file
     * written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel from now on targets this save and not an
            // earlier load.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the new status is in the preferences file when this returns
     * and the static readers see it.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports whatever status was last set, so each caller sets its error status before calling
     * this, as every caller here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
