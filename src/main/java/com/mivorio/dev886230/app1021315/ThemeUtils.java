/*
 * Static helpers that read attributes from a context's theme; wrap a context with getThemedContext
 * first to read an overlay theme's values instead.
 */
package com.mivorio.dev886230.app1021315;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colors and resources read from the current theme or from a theme overlay. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, e.g. the toolbar theme; 0 if none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Resolving follows references. A false result means the theme has no such attribute, and
        // an attribute holding a literal value also leaves resourceId at 0.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The text color of the given theme, which contrasts with that theme's background. */
    public static int getContrastColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** activeColor dimmed by the theme's disabled alpha, for controls that are switched off. */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // Uses 0.5 when the theme sets no disabledAlpha. For example, an opaque color with alpha
        // 255 gets alpha 128, since 127.5 rounds up.
        float alpha = a.getFloat(0, 0.5f);
        // TypedArrays are pooled and must be recycled before the method returns.
        a.recycle();
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }

    /** The color a theme attribute holds; a color state list gives its default color; 0 if none. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // A missing attribute and a real color of 0 (transparent black) both give 0.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
