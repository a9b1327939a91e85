package com.LanmeRo.Best;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads values from the screen's theme, e.g. the toolbar theme and its text colour. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a theme attribute (such as R.attr.toolbar_theme) holds; 0 if none. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    /** The primary text colour of the given theme (a style such as the toolbar theme). */
    public static int getTextColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, 0xFF000000);
        } finally {
            a.recycle();
        }
    }
}
