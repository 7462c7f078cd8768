/*
 * Loads one saved cache file on a worker thread and announces the outcome by local broadcast. The
 * file is decoded with AudioCacheMap.read, and only a fully read map is registered. A missing file
 * gives FILE_NOT_FOUND, and a read failure gives ERROR, leaving any map already registered under
 * that name unchanged.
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
 * Reads the cache file named by FILENAME from the app's files and registers the map under that
 * name with AudioCacheService.putCache before it reports LOADED. Every result echoes FILENAME and
 * MERGE_AND_DELETE. It is started with a plain startService, so it stays in the background.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.FILENAME");
        String result;
        // getFileStreamPath resolves the bare name inside the app's private files directory.
        File file = getFileStreamPath(key);
        if (!file.exists()) {
            result = "com.mivorio.dev886230.app1021315.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        else {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                AudioCacheService.putCache(key, AudioCacheMap.read(in));
                result = "com.mivorio.dev886230.app1021315.AudioCacheLoader.broadcast.LOADED";
            }
            catch (IOException | IllegalArgumentException e) {
                result = "com.mivorio.dev886230.app1021315.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev886230.app1021315.extra.FILENAME", key);
        // MERGE_AND_DELETE goes back unchanged, defaulting to false, so the receiver knows what to
        // do with the loaded map.
        broadcast.putExtra("com.mivorio.dev886230.app1021315.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mivorio.dev886230.app1021315.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
