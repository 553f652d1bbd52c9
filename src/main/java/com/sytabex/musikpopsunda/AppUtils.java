package com.sytabex.musikpopsunda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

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

    /**
     * Registers a receiver that only this app's broadcasts reach: on API 33 and above it is not
     * exported. Older versions have no such flag and use the plain overload.
     */
    public static Intent registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return context.registerReceiver(receiver, filter);
    }
}
