/*
 * Keeps an in-memory map of audio downloads keyed by URL and hands the real work to other
 * services: FileDownloader downloads, AudioCacheSaver saves, AudioCacheLoader loads and
 * AudioCacheUpdater updates. It learns how each job ended from local broadcasts caught by four
 * inner receivers, and sends its own AudioCache broadcasts in return. Requests come in either as
 * onStartCommand actions or through the bound AudioCacheControl interface. Every status change
 * stamps changedAt and every accepted save stamps savedAt, so the map counts as dirty between
 * them. A count of active downloads keeps the service in the foreground, and when it drops to zero
 * the current map is saved if dirty. A static table of maps keyed by file name lets the service
 * switch between named cache files and pass a map to the saver.
 */
package com.mivorio.dev886230.app1021315;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves started intents and bound clients from the same instance, so both paths share the map and
 * the bookkeeping fields below.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * The map every query and status call works on; selectFile and the loader's merge path replace
     * it, and onDestroy sets it to null, after which the delegating methods fall back to their
     * defaults.
     */
    AudioCacheMap cacheMap;

    /**
     * Assigned in onCreate; every send method and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Incremented once for each download that downloadWithOptions starts, and decremented when a
     * finish event counts as this service's; it is clamped at zero, and reaching zero saves a
     * dirty map and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URLs with a download started or reported as downloading; it is created lazily and set back
     * to null once emptied, so reads go through the null-safe isPending.
     */
    private Set<String> pendingUrls;
    /**
     * Extra listener that statusListener notifies after each status broadcast, when it is
     * non-null.
     */
    private AudioCacheControl.StatusListener listener;

    /**
     * One receiver per worker service; each is non-null exactly while registered with the
     * broadcaster.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the active cache file; it stays empty until the first setCurrentFile, and it is sent
     * to the downloader as a tag so that result broadcasts can be matched to it.
     */
    private String currentFile = "";
    /**
     * A file waiting to be loaded once the running save ends; the saver receiver loads it and
     * clears it, and loadFile clears it when it loads that same key.
     */
    private String nextFile = "";
    /**
     * Key of the save in flight, or empty; startSaver skips a second save of the same key, and the
     * saver receiver ignores results for any other key.
     */
    private String savingFile;
    /**
     * Key of the load in flight, or empty; loadFile skips a second load of the same key.
     */
    private String loadingFile;
    /**
     * changedAt and savedAt are wall-clock milliseconds and isDirty compares them; both start at
     * 0, so the map stays clean until the first status change.
     */
    private long changedAt;
    private long savedAt;

    /**
     * Built once and reused, so that startForeground and every progress update post the same
     * notification content under one id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Shared by every instance of the service; a ConcurrentHashMap is created on the first put, so
     * readers must handle null before that.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Null or empty keys are ignored, and passing a null map removes the entry for the key.
     */
    public static void putCache(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (caches == null) caches = new ConcurrentHashMap<String, AudioCacheMap>();
            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(key, cacheMap);
                } else {
                    caches.remove(key);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty key, before any put, or when nothing is registered under
     * the key.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap cacheMap = null;
        if (key != null && key.length() > 0) {
            if (caches != null) cacheMap = caches.get(key);
        }
        return cacheMap;
    }

    /**
     * Turns deletion results reported by the map into a DELETED broadcast, or into an ERROR
     * broadcast carrying the formatted message with the path.
     */
    private AudioCacheMap.CacheMapListener cacheListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public final void onDeleted(String url, String path, boolean success) {
            if (success) {
                sendDeleted(url, path);
            } else {
                sendErrorFor(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starts a save of the current map under currentFile only when a status change is newer than
     * the last accepted save.
     */
    private void saveCurrent() {
        if (isDirty()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Created in the constructor and attached to each map that becomes current, so status changes
     * in any adopted map stamp changedAt.
     */
    private AudioCacheControl.StatusListener statusListener;

    /**
     * Stores a true flag under "notfound_" plus the key in the private "AudioCacheService"
     * preferences; loadAndMerge reads it and skips such keys, and the code here only ever sets it
     * to true.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + key, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * The map is put into the static table under the key before the saver starts, since the intent
     * carries only the key. A request for a different key while a save is running replaces
     * savingFile. For example, saving "a" and then "b" sets savingFile to "b", so a later SAVED
     * for "a" is ignored by the saver receiver.
     */
    private void startSaver(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0 && cacheMap != null) {
            if (!key.equals(savingFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                AudioCacheService.putCache(key, cacheMap);
                intent.putExtra("com.mivorio.dev886230.app1021315.extra.FILENAME", key);
                savingFile = key;
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * When no map is registered under the key, a fresh map is created, registered and loaded
     * through loadFile. Otherwise the registered map is adopted with this service's listeners
     * attached. When destructive is set and that map differs from the one in use, the current map
     * is merged into it before the switch. currentFile is updated in both cases.
     */
    private void selectFile(String key, boolean destructive) {
        AudioCacheMap nextMap = AudioCacheService.getCache(key);
        if (nextMap == null) {
            cacheMap = new AudioCacheMap(cacheListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.putCache(key, cacheMap);
            loadFile(key);
        } else {
            nextMap.cacheMapListener = cacheListener;
            nextMap.statusListener = statusListener;
            if (destructive && cacheMap != null && nextMap != cacheMap) nextMap.merge(cacheMap);
            cacheMap = nextMap;
        }
        currentFile = key;

    }

    /**
     * Example: changedAt 1500 and savedAt 1000 gives dirty; once a save is accepted, savedAt
     * becomes a later time and the result is false until the next status change.
     */
    private boolean isDirty() {
        return changedAt > savedAt;
    }

    /**
     * The channel id "audio_cache" matches the channel that onCreate creates. setOnlyAlertOnce
     * keeps repeated progress updates from alerting again, and setOngoing keeps the notification
     * from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The map built here has no statusListener until onCreate attaches it. The listener stamps
     * changedAt before broadcasting, so any status change makes the map dirty.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(cacheListener);
        statusListener = new AudioCacheControl.StatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
                changedAt = System.currentTimeMillis();
                sendStatusChange(key, status);
                if (listener != null) listener.onStatusChanged(key, status);
            }
        };
    }

    /**
     * Sends the status as its enum name together with the item key, so receivers have to map the
     * name back to CacheStatus.
     */
    private void sendStatusChange(String key, CacheItem.CacheStatus status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev886230.app1021315.extra.STATUS", status.name());
        broadcast.putExtra("com.mivorio.dev886230.app1021315.extra.FILE", key);
        broadcaster.sendBroadcast(broadcast);
    }


    /**
     * Create an audio cache manager
     *
     */
    @Override
    public void onCreate() {
        // Sets up the broadcaster, the notification channel, the map listener and the four
        // receivers. Broadcasts sent before this point would fail, since broadcaster is still
        // null.
        super.onCreate();
        // Initialized here, ahead of the isAvailable checks in downloadWithOptions and
        // deleteCachedFile.
        ConnectivityUtils.init(this);
        CharSequence name;
        int importance;

        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on; below that, the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            name = getString(R.string.audio_manager_notification_channel);
            importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map, or the shared EMPTY map, so that listeners are never attached to
        // a map that is not this service's own.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(cacheListener);
        cacheMap.statusListener = statusListener;

        // All four receivers are registered with the local broadcaster, so they hear only
        // broadcasts sent inside this app process.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev886230.app1021315.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev886230.app1021315.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // Starting savingFile at an empty string means the first startSaver call with a
                // non-empty key is never skipped.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev886230.app1021315.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev886230.app1021315.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev886230.app1021315.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so the result of that save never
        // reaches this instance.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFile was just reset to empty, so this save starts even if an earlier save of the
        // same file is still running.
        saveCurrent();
        // The map may live on in the static table, so its listeners are detached to stop it
        // calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.cacheMapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.Service#onLowMemory()
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each request is picked by its action string, and extras missing from the intent fall
        // back to the defaults given in each branch.
        String action = intent.getAction();

        // START needs no work of its own: starting the service is enough to run onCreate when it
        // is not yet running.
        if (action.equals("com.mivorio.dev886230.app1021315.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev886230.app1021315.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.FILENAME");
            // A missing or empty file name falls back to currentFile; when both are empty,
            // startSaver receives an empty key and does nothing.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev886230.app1021315.extra.ONLY_IF_CHANGED", false);
            // saveFile always saves the map in use, so a file name other than currentFile stores
            // the current map under that name.
            if (!onlyIfChanged || isDirty()) saveFile(file);

        } else if (action.equals("com.mivorio.dev886230.app1021315.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            loadFile(file);

        } else if (action.equals("com.mivorio.dev886230.app1021315.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev886230.app1021315.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev886230.app1021315.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev886230.app1021315.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev886230.app1021315.extra.AUTOPLAY_INTENT");
            downloadWithOptions(url, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.mivorio.dev886230.app1021315.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI");
            deleteCachedFile(url);

        }

        // The system will not recreate the service after killing it, and pending intents are not
        // redelivered.
        return START_NOT_STICKY;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onUnbind(android.content.Intent)
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind, when clients bind
        // again after all of them have unbound.
        return true; // Override because the default returns false
    }

    /* (non-Javadoc)
     * @see android.app.Service#onTaskRemoved(android.content.Intent)
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that gives clients this instance through the
        // AudioCacheControl interface.
        return new ServiceBinder<AudioCacheControl>(this);
    }

    /**
     * The status, progress and pinned setters do nothing once onDestroy has set the map to null.
     */
    @Override
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Pinning is stored as the item's downloaded flag in the map.
     */
    @Override
    public final void setPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, pinned);
        }
    }

    /**
     * Starts a loader in merge mode for another cache file. Keys flagged as not found, and the
     * current file, are skipped. The merge itself happens later, in the LOADED branch of
     * AudioCacheLoaderReceiver.
     */
    @Override
    public final void loadAndMerge(String key) {
        if (key.length() > 0) {

            boolean lookAfter = true;
            if (key.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) lookAfter = !prefs.getBoolean("notfound_" + key, false);
            }
            if (lookAfter && !key.equals(currentFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev886230.app1021315.extra.FILENAME", key);
                intent.putExtra("com.mivorio.dev886230.app1021315.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the URL is already pending, when a cached file exists on disk, or when a
     * download was started. It returns false when there is no map, the key is empty, or the
     * network is unavailable. A cached entry whose file is gone falls through to a new download.
     */
    @Override
    public final boolean downloadWithOptions(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A download for this URL is already pending
        if (isPending(key)) return true;
        if (cacheMap != null && key != null && key.length() > 0) {
            if (!overwrite && cacheMap.isCached(key)) {
                // Reporting READY and ALREADY_IN_CACHE lets callers use the existing file at once,
                // without a download.
                String path = cacheMap.getFilePath(key);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", key);
                    broadcast.putExtra("com.mivorio.dev886230.app1021315.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(broadcast);
                    return true;
                }
            }
            if (ConnectivityUtils.isAvailable()) {
                cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);
                // The directory is created before createFilePath builds the target path; the
                // result of mkdirs is not checked.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                String filePath = cacheMap.createFilePath(key);
                cacheMap.setFilePath(key, filePath);
                Intent msgIntent = new Intent(this, FileDownloader.class);
                msgIntent.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", key);
                msgIntent.putExtra("com.mivorio.dev886230.app1021315.extra.TO_PATH", cacheMap.getFilePath(key));
                msgIntent.putExtra("com.mivorio.dev886230.app1021315.extra.ACCEPT_HEADER", "audio/*");
                msgIntent.putExtra("com.mivorio.dev886230.app1021315.extra.AUTOPLAY", autoplay);
                // Tags the job with the active cache file so that FileDownloaderReceiver can tell
                // later whether the result belongs to the map in use.
                msgIntent.putExtra("com.mivorio.dev886230.app1021315.extra.AUDIO_CACHE_FILENAME", currentFile);
                msgIntent.putExtra("com.mivorio.dev886230.app1021315.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) msgIntent.putExtra("com.mivorio.dev886230.app1021315.extra.AUTOPLAY_INTENT", autoplayIntent);
                msgIntent.putExtra("com.mivorio.dev886230.app1021315.extra.OVERWRITE", overwrite);
                // The downloader receives text/html as its single unacceptable MIME type.
                ArrayList<String> unacceptableMIMETypes = new ArrayList<String>();
                unacceptableMIMETypes.add("text/html");
                msgIntent.putStringArrayListExtra("com.mivorio.dev886230.app1021315.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMETypes);
                // Starts with empty text; the PROGRESS handler later fills in the file name and
                // progress under the same notification id.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Counting happens here, once per started download, and the DOWNLOADED, CANCELLED
                // and ERROR handlers or the updater receiver undo it.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(msgIntent);
                // Marking the URL pending makes a repeat request return true early, and makes its
                // finish events count toward activeDownloads.
                addPending(key);
                return true;
            }
        }
        return false;
    }

    /**
     * A plain download: existing files are kept, nothing plays automatically, and no autoplay
     * intent is set.
     */
    @Override
    public final boolean download(String key) {
        return downloadWithOptions(key, false, false, null);
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items; the status becomes CANCELLED only when the
     * downloader's CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent msgIntent = new Intent("com.mivorio.dev886230.app1021315.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                msgIntent.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", key);
                msgIntent.putExtra("com.mivorio.dev886230.app1021315.extra.TIMESTAMP", System.currentTimeMillis());
                msgIntent.putExtra("com.mivorio.dev886230.app1021315.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(msgIntent);
            }
        }
    }

    /**
     * Returns true when the item is cached and the network is available, even though the delete
     * runs as a task whose result comes later; a failed delete is reported by an ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        boolean result = false;
        if (cacheMap != null && key != null && key.length() > 0) {
            if (ConnectivityUtils.isAvailable()) {
                if (cacheMap.isCached(key)) {
                    final String path = cacheMap.getFilePath(key);
                    // An empty path still returns true, but nothing is changed.
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean ok) {
                                    if (ok) {
                                        cacheMap.setDownloaded(key, false);
                                        cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                                        sendDeleted(key, path);
                                    } else {
                                        sendErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            cacheMap.setDownloaded(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * With no map, hasItem and isCached return false and getFilePath returns an empty string.
     */
    @Override
    public final boolean hasItem(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasItem(key);
        }
        return result;
    }

    @Override
    public final boolean isCached(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(key);
        }
        return result;
    }

    @Override
    public final String getFilePath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFilePath(key);
        }
        return result;
    }

    /**
     * With no map, getItem returns CacheItem.empty() and not null.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Selecting the key already in use does nothing. The first selection, while currentFile is
     * still empty, merges the map in use into any map registered for the key. Any later switch,
     * for example from "a" to "b", registers and saves the map under "a" and then selects "b"
     * without merging. When "b" has no registered map, a fresh one is made and a load for "b"
     * starts.
     */
    public final void setCurrentFile(String key) {
        if (key.length() > 0) {
            if (cacheMap != null) {
                if (key.equals(currentFile)) return;
                if (currentFile == null || currentFile.length() <= 0) {
                    selectFile(key, true);
                    return;
                }
                // Current persisted cacheMap should be added to the map cache
                AudioCacheService.putCache(currentFile, cacheMap);
                saveFile(currentFile);
            }
            selectFile(key, false);
        }
    }

    /**
     * The key names only the file to save to; the content is always the map currently in use.
     */
    private void saveFile(String key) {
        startSaver(key, cacheMap);
    }

    /**
     * A second request for the key already loading is skipped; loadingFile is cleared by
     * AudioCacheLoaderReceiver.
     */
    final void loadFile(String key) {
        if (key != null && key.length() > 0) {
            if (!key.equals(loadingFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev886230.app1021315.extra.FILENAME", key);
                loadingFile = key;
                startService(intent);
                // If it was queued it is being loaded now -- no longer queued
                if (key.equals(nextFile)) nextFile = "";
            }
        }
    }

    /**
     * ArraySet keeps the small set of pending URLs compact, and duplicate adds have no effect.
     */
    private void addPending(String key) {
        if (pendingUrls == null) pendingUrls = new ArraySet<String>();
        pendingUrls.add(key);
    }
    /**
     * Null-safe, so callers may remove from pendingUrls right after a true result without checking
     * it for null.
     */
    final boolean isPending(String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }
    /**
     * Applies FileDownloader results to the map in use when the job was tagged with the current
     * file, or when the map already holds the URL. Each action string matches exactly one of the
     * separate if blocks.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /*
         * (non-Javadoc)
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The cache file the downloader was started for, read from the intent; the active one
            // is currentFile.
            String taggedFile = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.AUDIO_CACHE_FILENAME");
            // A missing tag means the job does not count as the current file's.
            boolean isCurrent = taggedFile != null && taggedFile.equals(currentFile);

            if ("com.mivorio.dev886230.app1021315.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI");
                // Marks the URL pending again here, so that its finish events are counted even if
                // this service had not started it itself.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    String filename = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPending(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.mivorio.dev886230.app1021315.extra.TO_PATH", filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }

            if ("com.mivorio.dev886230.app1021315.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        String filename = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.TO_PATH");
                        // The downloaded flag and the DOWNLOADED status are set before autoplay
                        // runs and before the broadcast goes out.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev886230.app1021315.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev886230.app1021315.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay target is gone; nothing to play
                                }
                            }
                        }
                        // Must be worked out before the URL is removed from pendingUrls, because
                        // isPending returns false once it is gone.
                        boolean byMe = isCurrent || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        sendDownloaded(fromUri, filename);
                        // Only jobs counted as this service's decrement the count; at zero the map
                        // is saved if dirty, and stopForeground(true) also removes the
                        // notification.
                        if (byMe) {
                            // Decrement active downloads
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above was skipped. Example: a download started
                    // under file "a" finishes after the switch to "b", and the map for "b" lacks
                    // the URL. It stays pending here, so the updater's SAVED result later removes
                    // it and decrements the count.
                    if (!isCurrent) {
                        // Download for another cache file -- Update it
                        String toPath = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.TO_PATH");
                        if (taggedFile != null && !taggedFile.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent msgIntent = new Intent("com.mivorio.dev886230.app1021315.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every extra of the downloader's intent, autoplay ones
                            // included, and then sets the cache file name, key and path for the
                            // updater.
                            if (intent != null) msgIntent.putExtras(intent.getExtras());
                            msgIntent.putExtra("com.mivorio.dev886230.app1021315.extra.AUDIO_CACHE_FILENAME", taggedFile);
                            msgIntent.putExtra("com.mivorio.dev886230.app1021315.extra.KEY", fromUri);
                            msgIntent.putExtra("com.mivorio.dev886230.app1021315.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, msgIntent);
                        }
                    }
                }
            }

            if ("com.mivorio.dev886230.app1021315.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev886230.app1021315.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev886230.app1021315.extra.TOTAL_BYTES", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.TO_PATH");
                    if (filename == null) filename = "";
                    // Keeps only the last path segment, so "/data/files/song.mp3" is shown as
                    // "song.mp3"; both '/' and '\' count as separators.
                    int sep = filename.lastIndexOf('/');
                    if (sep < 0) sep = filename.lastIndexOf('\\');
                    if (sep >= 0) filename = filename.substring(sep + 1);
                    // Byte counts are cast to int for the progress bar, and posting under the
                    // foreground id updates the same notification.
                    Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivorio.dev886230.app1021315.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    // Cancellation and error follow the same counting rules as a download that
                    // finished.
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                // No need to keep other URIs on this service
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // All downloads have been completed/cancelled for this service
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev886230.app1021315.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is passed on with the URL; otherwise
                    // sendError sends an ERROR broadcast with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev886230.app1021315.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.mivorio.dev886230.app1021315.extra.FILE", fromUri);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        sendError();
                    }
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                // No need to keep other URIs on this service
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // All downloads have been completed/cancelled for this service
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Accepts results only for the key in savingFile. Each of the three outcomes clears savingFile
     * and then starts the load queued in nextFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /*
         * (non-Javadoc)
         *
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev886230.app1021315.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    // savedAt takes the time this result arrives, so isDirty stays false until a
                    // status change stamped after this moment.
                    savedAt = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev886230.app1021315.extra.FILENAME", key);
                    broadcaster.sendBroadcast(broadcast);

                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev886230.app1021315.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    sendCancelled(key);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev886230.app1021315.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.FILENAME");
                if (key != null && key.equals(savingFile)) {
                    sendError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * LOADED in merge mode folds another file's map into the one in use. A plain LOADED finishes a
     * load of the current file, and any other key is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /*
         * (non-Javadoc)
         *
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev886230.app1021315.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev886230.app1021315.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Looks up the map registered under the loaded key; when none is
                        // registered, nothing happens.
                        if (key.length() > 0 && !key.equals(currentFile)) {
                            AudioCacheMap nextMap = AudioCacheService.getCache(key);
                            if (nextMap != null) {
                                nextMap.cacheMapListener = cacheListener;
                                nextMap.statusListener = statusListener;
                                // The map in use is merged into the loaded map, which is then
                                // adopted and registered under currentFile, replacing the old
                                // entry there.
                                if (nextMap != cacheMap && cacheMap != null) {
                                    nextMap.merge(cacheMap);
                                }
                                cacheMap = nextMap;
                                AudioCacheService.putCache(currentFile, cacheMap);
                                // remove file from device
                                File file = getFileStreamPath(key);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                // Prevent the file from being loaded again
                                markNotFound(AudioCacheService.this, key);

                                // Remove this addition from the map cache
                                if (caches != null) caches.remove(key);
                                // Stamping changedAt marks the merged map dirty, so the next
                                // saveCurrent writes it out.
                                changedAt = System.currentTimeMillis();
                                sendLoaded(key);
                            }
                        }
                    } else {
                        // selectFile adopts whatever map is registered under the key, merging the
                        // map in use into it when the two differ.
                        if (key.equals(currentFile)) {
                            selectFile(key, true);
                            if (key.equals(nextFile)) nextFile = "";
                            changedAt = System.currentTimeMillis();
                            sendLoaded(key);
                            loadingFile = "";
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev886230.app1021315.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev886230.app1021315.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is flagged so that loadAndMerge will not try it
                // again; a plain load reports an error only when the key is the one still loading.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, key);
                } else {
                    if (key != null && key.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev886230.app1021315.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.FILENAME");
                if (key != null && key.equals(loadingFile)) {
                    sendCancelled(key);
                    loadingFile = "";
                }
                return;
            }
            if ("com.mivorio.dev886230.app1021315.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev886230.app1021315.extra.MERGE_AND_DELETE", false);
                // Loader errors in merge mode are dropped without any broadcast.
                if (!mergeAndDelete) {
                    if (key != null && key.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads tagged with another cache file. Only keys
     * still pending here change activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev886230.app1021315.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev886230.app1021315.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev886230.app1021315.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay target is gone; nothing to play
                            }
                        }
                    }

                    // A pending key has not been counted yet, so it is removed and decremented
                    // here. A key already handled by FileDownloaderReceiver is not pending, and
                    // only the DOWNLOADED broadcast is sent again.
                    boolean result = isPending(key);
                    if (result) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            // No need to keep other URIs on this service
                            pendingUrls = null;
                        }
                        sendDownloaded(key, path);

                        // Decrement active downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // All downloads have been completed/cancelled for this service
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(key, path);
                    }
                }
                return;
            }

            // Cancel and error results from the updater only do the pending and count bookkeeping,
            // with no broadcast.
            if ("com.mivorio.dev886230.app1021315.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean result = isPending(key);
                    if (result) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null; // No need to keep other URIs on this service
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0; // All downloads have been completed/cancelled for this service
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev886230.app1021315.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean result = isPending(key);
                    if (result) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null; // No need to keep other URIs on this service
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0; // All downloads have been completed/cancelled for this service
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Tells local listeners which URL finished and where its file lies, under the same extras as
     * the other download broadcasts.
     */
    final void sendDownloaded(String fromUri, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev886230.app1021315.extra.TO_PATH", filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Carries only the cache file name, for both a plain load and a merge.
     */
    final void sendLoaded(String key) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev886230.app1021315.extra.FILENAME", key);
        broadcaster.sendBroadcast(broadcast);
    }

    final void sendDeleted(String fromUri, String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev886230.app1021315.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev886230.app1021315.extra.TO_PATH", filename);
        broadcaster.sendBroadcast(broadcast);
    }

    final void sendCancelled(String key) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev886230.app1021315.extra.FILENAME", key);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Used with a message and an item key; sendError below sends the same action with an empty
     * FILE and no message.
     */
    final void sendErrorFor(String key, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev886230.app1021315.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.mivorio.dev886230.app1021315.extra.FILE", key);
        broadcaster.sendBroadcast(broadcast);
    }

    final void sendError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev886230.app1021315.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev886230.app1021315.extra.FILE", "");
        broadcaster.sendBroadcast(broadcast);
    }

}
