/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272188$19 implements Runnable {
    final Audio272188 activity;

    Audio272188$19(Audio272188 paramActivity) {
        this.activity = paramActivity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
