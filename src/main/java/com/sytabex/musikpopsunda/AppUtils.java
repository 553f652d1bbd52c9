package com.sytabex.musikpopsunda;

import android.content.Context;

/**
 * The app's own defaults that the screens fall back on.
 */
public class AppUtils {

    /**
     * The app's default color: the theme's primary color.
     */
    public static int getDefaultColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * The app's label, shown in the share text when no track can be named. The color the screens
     * pass along does not change the text.
     */
    public static String getAppName(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
