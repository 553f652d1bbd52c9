/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio272230 activity;

    TrackInfoErrorRunnable(Audio272230 audio) {
        super();
        this.activity = audio;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
