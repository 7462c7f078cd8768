/*
 * Persists a registered cache map to its file from a foreground worker and reports the outcome by
 * local broadcast. The map is looked up by file name in AudioCacheService, and when none is
 * registered nothing is written and ERROR goes out. write is shared with AudioCacheUpdater, and
 * buildNotification gives both services the same foreground notification.
 */
package com.mivorio.dev886230.app1021315;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * files, and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it has to enter the foreground at once.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra("com.mivorio.dev886230.app1021315.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(key);
        boolean saved = false;
        if (cacheMap != null) {
            try {
                write(this, key, cacheMap);
                saved = true;
            }
            catch (IOException e) {
                // The stack trace is the only record of the cause, since the broadcast carries
                // just ERROR and the file name.
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(saved ? "com.mivorio.dev886230.app1021315.AudioCacheSaver.broadcast.SAVED" : "com.mivorio.dev886230.app1021315.AudioCacheSaver.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev886230.app1021315.extra.FILENAME", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void write(Context context, String key, AudioCacheMap cacheMap) throws IOException {
        // FileOutputStream replaces the file's content, and try-with-resources closes the stream,
        // flushing its buffer, even when cacheMap.write throws.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(context.getFileStreamPath(key))))) {
            cacheMap.write(out);
        }
    }

    /**
     * The foreground notification of the saver and the updater, on the channel AudioCacheService
     * made. Its id differs from the download notification's, which AudioCacheService updates.
     */
    static android.app.Notification buildNotification(Context context) {
        // From Android O, a notification on a channel that does not exist is not shown, so this id
        // must match the channel created for the cache.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }
}
