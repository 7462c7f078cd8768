/*
 * Formats player milliseconds for display, truncating to whole seconds.
 */
package com.mivorio.dev886230.app1021315;

import java.util.Locale;

/** Player times as shown beside the seek bar. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on (a live stream runs for hours). A negative time (-1 is
     * "unknown") shows as "0:00".
     */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // For example, 3,723,000 ms is 3723 s, which gives "1:02:03". 59,999 ms gives "0:59"
            // from the line below.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
