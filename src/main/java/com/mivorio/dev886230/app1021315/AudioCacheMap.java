/*
 * Holds the per-URL cache records of one cache file and their binary form. getDownloadedPath is
 * the lookup playback uses. Every setter creates a record on first use through item(), which must
 * run under the lock. write and read define the file format shared by the saver, loader and
 * updater.
 */
package com.mivorio.dev886230.app1021315;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The records of one cache file: track URL -> CacheItem. The service, the cache workers and the
 * screens' sync tasks use a map from different threads, so every access takes the map's lock.
 * Listeners are called outside the lock.
 */
public class AudioCacheMap {

    public interface CacheMapListener {
        void onDeleted(String url, String path, boolean success);
    }

    /** A shared placeholder that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Every screen makes this AudioCacheService's current file, so its map records the downloads. */
    static final String CURRENT_FILE = "audio_cache.dat";

    /** The existing downloaded copy of url in the current map, or null when it must be fetched. */
    static String getDownloadedPath(String url) {
        AudioCacheMap cacheMap = AudioCacheService.getCache(CURRENT_FILE);
        // With no registered map, or a record not marked downloaded, the track must be fetched.
        if (cacheMap == null || !cacheMap.isCached(url)) return null;
        String path = cacheMap.getFilePath(url);
        // A record whose file no longer exists as a regular file also counts as not downloaded.
        return new File(path).isFile() ? path : null;
    }

    /**
     * volatile, so a listener set on one thread is seen by the threads calling setStatus and
     * setFilePath, which read it without the lock.
     */
    volatile AudioCacheControl.StatusListener statusListener;
    volatile CacheMapListener cacheMapListener;

    /**
     * Guarded by this object's monitor: every synchronized method and item() touch it only under
     * that lock.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(CacheMapListener listener) {
        cacheMapListener = listener;
    }

    /** The records of other are copied in; where both hold a URL, other's record wins. */
    public void merge(AudioCacheMap other) {
        // other's lock is held only while copying, and this lock only while inserting, so the two
        // are never held together and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new HashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /** Creates the record if needed; the status listener hears of every call. */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        AudioCacheControl.StatusListener listener = statusListener;
        // The listener is read once into a local, so clearing it on another thread between the
        // check and the call cannot produce a null call.
        if (listener != null) listener.onStatusChanged(key, status);
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /** The downloaded flag is the item's pinned flag. */
    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).pinned = downloaded;
    }

    /** True when the URL's file is recorded as downloaded. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // Both the downloaded flag and a non-empty file name are needed.
        return item != null && item.pinned && item.fileName.length() > 0;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** "" when no file is recorded for the URL. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item == null ? "" : item.fileName;
    }

    /**
     * A file recorded before under another path is deleted, since nothing refers to it any more
     * (a new download always gets a new path), and the listener hears of the outcome.
     */
    public void setFilePath(String key, String path) {
        String oldPath;
        synchronized (this) {
            CacheItem item = item(key);
            oldPath = item.fileName;
            item.fileName = path;
        }
        // Example: a record at audio_cache/a-x.mp3 given audio_cache/b-x.mp3 deletes a-x.mp3; the
        // same path again, or an empty old path, deletes nothing. The delete runs after the lock
        // is released, so disk work does not block other threads.
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            boolean success = new File(oldPath).delete();
            CacheMapListener listener = cacheMapListener;
            if (listener != null) listener.onDeleted(key, oldPath, success);
        }
    }

    /** A new path in the cache folder that no other download uses, ending in the URL's file name. */
    public String createFilePath(String key) {
        // Example: a URL ending in song.mp3 gives audio_cache/<random UUID>-song.mp3, and the
        // random prefix keeps two downloads with the same name apart.
        String name = URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), UUID.randomUUID() + "-" + name).getPath();
    }

    public String getDirectory() {
        // Depends on ConnectivityUtils.context already being set. The folder itself is not created
        // here.
        return new File(ConnectivityUtils.context.getFilesDir(), "audio_cache").getPath();
    }

    /** A copy of the URL's record, or empty() when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item.copy();
    }

    /**
     * Not synchronized itself: each caller already holds this map's lock, or, in read, owns a map
     * no other thread has seen yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** The cache file format: a count, then URL, pinned, file, status name and progress per record. */
    synchronized void write(DataOutputStream out) throws IOException {
        // The count comes first so read knows how many records follow, and the five fields per
        // record must stay in the order read expects.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.pinned);
            out.writeUTF(item.fileName);
            // The status is stored by enum name, so renaming or removing a constant makes older
            // files fail in read's valueOf.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of 0 or less gives an empty map, and a file that ends early throws EOFException.
        for (int count = in.readInt(); count > 0; count--) {
            // A URL repeated in the file keeps only its last record.
            CacheItem item = map.item(in.readUTF());
            item.pinned = in.readBoolean();
            item.fileName = in.readUTF();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }
}
