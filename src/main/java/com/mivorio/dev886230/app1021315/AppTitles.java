/*
 * Resolves the app's display title: a positive resource id is read as a string, and any other id
 * falls back to the label the package manager loads.
 */
package com.mivorio.dev886230.app1021315;

import android.content.Context;

/** The app's own title, used where no track gives a text (the share text). */
public final class AppTitles {
    private AppTitles() {
    }

    /** The string resource of the app's label; 0 when the label is not a resource. */
    public static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getTitle(Context context, int id) {
        // A labelRes of 0 means the label is plain text, so only loadLabel can give it.
        if (id > 0) {
            return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
