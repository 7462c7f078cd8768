/*
 * Records one finished download in a cache file other than the active one, writes that file back,
 * then broadcasts SAVED or ERROR. The map comes from AudioCacheService when that file is
 * registered, so the live map sees the update. Otherwise it is read from the stored file, or
 * started empty. The three setters run in a fixed order: path, downloaded flag, status.
 */
package com.mivorio.dev886230.app1021315;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Records a finished download (KEY at PATH) in the cache file AUDIO_CACHE_FILENAME, which is not
 * the active one: the registered map if there is one, else the file's map, and saves that file.
 * The results echo every extra it was given, so AUTOPLAY and AUTOPLAY_INTENT go back too.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it has to enter the foreground at once.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.PATH");
        String result = "com.mivorio.dev886230.app1021315.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCache(file);
            File stored = getFileStreamPath(file);
            if (cacheMap == null && stored.exists()) {
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(stored)))) {
                    cacheMap = AudioCacheMap.read(in);
                }
            }
            // With neither a registered map nor a stored file, a new file is written holding just
            // this record.
            if (cacheMap == null) cacheMap = new AudioCacheMap(null);
            // The path is set first, so an older file stored under another path for this URL is
            // deleted before the record is marked downloaded.
            cacheMap.setFilePath(key, path);
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, file, cacheMap);
        }
        catch (IOException | IllegalArgumentException e) {
            result = "com.mivorio.dev886230.app1021315.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
