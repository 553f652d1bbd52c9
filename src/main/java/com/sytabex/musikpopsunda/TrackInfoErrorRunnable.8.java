/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio272233 activity;

    TrackInfoErrorRunnable(Audio272233 audio272233) {
        activity = audio272233;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
