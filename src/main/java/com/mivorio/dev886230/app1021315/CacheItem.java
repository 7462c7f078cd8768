package com.mivorio.dev886230.app1021315;

/**
 * One track's record in an AudioCacheMap. Callers get copies, so reading the fields needs no lock.
 */
public class CacheItem {

    public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** The file is downloaded and kept. */
    public boolean pinned;
    /** The path of the cached file, "" before one is assigned. */
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    /** The saved playback position in ms. */
    public int progress;

    /** A fresh record for a URL the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
