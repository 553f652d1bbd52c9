/*
 * Stateless helpers: resolveColor and resolveResourceId read one theme attribute, getThemedContext
 * wraps a context in a style, and the color getters apply resolveColor to a context given to them,
 * such as one from getThemedContext.
 */
package com.sytabex.musikpopsunda;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and styles from the current theme.
 */
public class ThemeUtils {

    /**
     * The color that a theme attribute holds, or 0 when the theme has none.
     */
    public static int resolveColor(Context context, int attr) {
        // A one-attribute array puts the value at index 0; recycle in finally returns the array
        // even when getColor throws.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * The resource id that a theme attribute points at, or 0 when it points at none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references, so an attribute that points at another attribute
        // still gives the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context seen through a style, such as the toolbar theme.
     */
    public static Context getThemedContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /**
     * The style's primary text color.
     */
    public static int getPrimaryColor(Context style) {
        return resolveColor(style, android.R.attr.textColorPrimary);
    }

    /**
     * The style's accent color, or the fallback when it has none.
     */
    public static int getSecondaryColor(Context style, int fallback) {
        int color = resolveColor(style, R.attr.colorAccent);
        // A theme color that really is 0, fully transparent black, can't be told from a missing
        // one and also gives the fallback.
        return color != 0 ? color : fallback;
    }
}
