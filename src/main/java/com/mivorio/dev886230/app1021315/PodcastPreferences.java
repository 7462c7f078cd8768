/*
 * Reads the player type from the default shared preferences and never fails on a bad stored value.
 */
package com.mivorio.dev886230.app1021315;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's podcast settings, kept in the default shared preferences. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The "PlayerType" preference (a PlayerType name); STREAM when unset or unknown. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("PlayerType", PlayerType.STREAM.name());
        try {
            // valueOf is case-sensitive, so a stored "stream" also falls back to STREAM.
            return PlayerType.valueOf(name);
        }
        catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
