package com.mivorio.dev886230.app1021315;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network and cache-folder checks for the audio cache. The callers pass no Context, so the
 * application context is held here; AudioCacheService.onCreate sets it before anything asks.
 */
public class ConnectivityUtils {
    static Context context;

    static void init(Context c) {
        context = c.getApplicationContext();
    }

    /** True when some network is connected. */
    public static boolean isAvailable() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when the cache folder exists, or can be made, and is writable. */
    public static boolean isCacheUsable() {
        File dir = new File(AudioCacheMap.EMPTY.getDirectory());
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /** True when queued downloads may be fetched now: connected, and not on a metered network. */
    public static boolean isDownloadAllowed() {
        return isAvailable() && !getConnectivityManager().isActiveNetworkMetered();
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
