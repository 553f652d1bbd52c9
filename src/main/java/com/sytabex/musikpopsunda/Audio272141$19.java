/*
 * Closes dialog 3 and shows a toast with the unable_to_get_track_info string, using the activity
 * as context.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272141$19 implements Runnable {
    final Audio272141 activity;

    Audio272141$19(Audio272141 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
