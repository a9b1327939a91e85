package com.LanmeRo.Best;

import android.content.Context;
import android.util.TypedValue;

/** Looks up the screens' names and the theme colour from the app's resources. */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    /**
     * The id of the title string of the screen class with this name
     * ("com.LanmeRo.Best.Podcast_X" has "Podcast_X_activity_title"); 0 if there is none.
     */
    public static int getResourceId(Context context, String className) {
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        return context.getResources().getIdentifier(simpleName + "_activity_title", "string",
                context.getPackageName());
    }

    /** The text of the string with this id, as getResourceId gives it; "" for 0. */
    public static String getResourceName(Context context, int id) {
        return id == 0 ? "" : context.getString(id);
    }

    /** The theme's primary colour. */
    public static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true))
            return -1;
        return value.data;
    }

    /** The app's name, shared when nothing is playing; the theme colour does not change it. */
    public static String getAppName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
