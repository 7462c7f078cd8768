/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the action of each queued intent. Results go out as local broadcasts. Progress is kept
 * twice: in the volatile status field and in private SharedPreferences, so the static isLoading,
 * isExpanding and isSaving checks can read it from other components. The static lastPlaylist links
 * the jobs. A load sets it, an expand reads and replaces it, and a save writes whatever it holds,
 * so EXPAND and SAVE need an earlier LOAD or setLastPlaylist call. ACTION_CANCEL works through
 * onStartCommand, which sets flags that the running job checks.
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

public class Audio582357_PlaylistManager extends IntentService {

    /**
     * The four actions are matched exactly in onHandleIntent and onStartCommand; any other action
     * is queued but does nothing.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev886230.app1021315.Audio582357.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev886230.app1021315.Audio582357.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev886230.app1021315.Audio582357.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev886230.app1021315.Audio582357.PlaylistManager.action.CANCEL";

    /**
     * Extra keys shared by request intents and result broadcasts; FILENAME, STATUS and PLAYLIST_ID
     * are also read by broadcast receivers.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev886230.app1021315.PlaylistManager.extra.FILENAME";
    /**
     * The four resource ids are read with a default of 0 and passed to Resources.getStringArray
     * when expanding.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev886230.app1021315.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev886230.app1021315.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev886230.app1021315.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev886230.app1021315.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev886230.app1021315.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, one day is used.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev886230.app1021315.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev886230.app1021315.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev886230.app1021315.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * All results go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in
     * this process see them.
     */
    public static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev886230.app1021315.Audio582357.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_FAILED_LOAD_BROADCAST = "com.mivorio.dev886230.app1021315.Audio582357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev886230.app1021315.Audio582357.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev886230.app1021315.Audio582357.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = "com.mivorio.dev886230.app1021315.Audio582357.PlaylistManager.broadcast.ERROR";

    /**
     * Both the instance setStatus and the static getStatus use this preferences file and key,
     * which is how status crosses component boundaries.
     */
    private static final String PREFS_NAME = "com.mivorio.dev886230.app1021315.Audio582357.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each intent and service instance, and carries a loaded playlist
     * forward to later EXPAND and SAVE requests.
     */
    private static Playlist lastPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by ACTION_CANCEL it is never reset, so later intents sent to this same instance see
     * it as already cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio582357_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio582357_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio582357_PlaylistManager.class);
        intent.putExtra(Audio582357_PlaylistManager.EXTRA_FILENAME, filename);
        // Passing 0 disables the age check, so a load started through this helper accepts a saved
        // playlist of any age.
        intent.putExtra(Audio582357_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured against the moment the
                // request began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!cancelled && !loader.isCancelled() && !loader.hasFailed()) {
                    // Example: maxAgeMillis is 86,400,000 and timestamp is 90,000,000 ms before
                    // now. The age exceeds the limit, so the status becomes STALE and null is
                    // returned. A timestamp in the future gives a negative age and is also treated
                    // as stale.
                    long loadedAge = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (loadedAge < 0 || loadedAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about playlists that pass the cancel, failure
                        // and age checks.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, and an IOException all end in ERROR_SAVING plus
     * an error broadcast; only a completed save returns early with PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Any one failed test skips the save and falls through to the error code at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio582357_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps the ERROR_SAVING code below from running after a successful
                // save.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when nothing has been stored
     * yet. valueOf requires the stored string to be an exact PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                String value = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(value);
            }
        }
        return(status);
    }

    public static String getPrefsName() {
        // Returns the preferences name followed by a dot.
        return(PREFS_NAME + ".");
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcastError and onDestroy. The preference feeds the static status
        // checks. commit writes synchronously, so the value is stored before the next step runs.
        this.status = status;
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name with the error, so callers set the failure status first. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return(lastPlaylist);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return(status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here, and also as saving in isSaving.
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast made by the handlers
        // below has a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left alone, so destroying the service does not
        // mark that save cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the intent carries no max-age extra.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation can come from three places: the service flag, the loader's own
                    // state or the expander. Any of them turns the result into CANCELLED_LOADING,
                    // even if a playlist was loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist changes only on a successful, uncancelled load, so a
                            // failed load keeps the previous playlist.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_FAILED_LOAD_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why no playlist came back, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = lastPlaylist;
                if (playlist != null) {
                    // The id is captured now, because lastPlaylist may be replaced by the expanded
                    // playlist before the error broadcasts that report it.
                    final String originalPlaylistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag needs both a non-empty filename and the extra set to true; the
                    // extra defaults to false.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    final Playlist expandedPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    }
                    else {
                        expandedPlaylist = playlist != null ? expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, typesResId) : null;
                    }
                    // This is checked after expanding, because a cancel can arrive on the main
                    // thread while expandPlaylist runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // The expanded playlist is published and stored in lastPlaylist before any
                        // save, so a later SAVE writes the expanded version.
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null if resources or the playlist are null. The four arrays are read from resources
     * and passed to Playlist.PlaylistExpander.expand together with the source playlist's metadata.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
        Playlist expandedPlaylist;
        Resources resources = getResources();
        if (resources != null) {
            if (playlist != null) {
                // The new expander is stored in the field before expanding, so a cancel arriving
                // on the main thread can reach it.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (expander != null) {
                    String[] filenames = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] types = resources.getStringArray(typesResId);
                    // The volatile field is read once into a local, so every setting and the
                    // expand call go to the same expander.
                    Playlist.PlaylistExpander currentExpander = expander;
                    // Description, artist, artwork and url are copied from the source playlist; id
                    // and title were passed to the constructor.
                    currentExpander.description = playlist.description;
                    currentExpander.artist = playlist.artist;
                    currentExpander.artwork = playlist.artwork;
                    currentExpander.url = playlist.url;
                    expandedPlaylist = currentExpander.expand(filenames, titles, descriptions, types).build();
                } else {
                    expandedPlaylist = null;
                }
            } else {
                expandedPlaylist = null;
            }
        } else {
            expandedPlaylist = null;
        }
        return(expandedPlaylist);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while onHandleIntent may be busy, and it marks
                // every cancel source that the handlers check. stopSelf then ends the service once
                // the queued intents finish.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, so it is queued and reaches onHandleIntent,
        // where it does nothing.
        return(super.onStartCommand(intent, flags, startId));
    }
}
