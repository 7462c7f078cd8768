package com.mivorio.dev886230.app1021315;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner loader, which cannot be had here. No ad network is
 * reachable, so the ad slot (contentAdLayout) stays empty.
 */
public final class AdLoader {
    private AdLoader() {
    }

    /** The real loader fills adLayout with a banner; here it stays empty. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /** The real loader refreshes its banners when a screen is shown again; here there are none. */
    public static void refresh() {
    }
}
