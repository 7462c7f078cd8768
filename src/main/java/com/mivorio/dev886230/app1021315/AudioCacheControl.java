/*
 * Declares the per-URL operations a bound client uses on the audio cache, and the listener told of
 * status changes. Every method names a track by its URL, and the cache answers with records, paths
 * and flags for that URL.
 */
package com.mivorio.dev886230.app1021315;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache. Every key is a track URL.
 */
public interface AudioCacheControl {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setStatus(String key, CacheItem.CacheStatus status);

    /** Saves the playback position of the track, in ms. */
    void setProgress(String key, int progress);

    /**
     * Sets the record's pinned flag for the URL.
     */
    void setPinned(String key, boolean pinned);

    /** Merges the cache file key into the active one and deletes it. */
    void loadAndMerge(String key);

    boolean downloadWithOptions(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String key);

    /** True when the cache holds a record for the URL, whatever its status. */
    boolean hasItem(String key);

    /** True when the URL's file is recorded as downloaded. */
    boolean isCached(String key);

    String getFilePath(String key);

    CacheItem getItem(String key);
}
