/*
 * Ignores the context and returns a fixed value, so every screen gets the same player type.
 */
package com.sytabex.musikpopsunda;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
public class PodcastPreferences {

    /**
     * STREAM is the only player type there is.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
