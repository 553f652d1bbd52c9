/*
 * Removes dialog 3 from the owner, then shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio272258 owner;
    TrackInfoFailedRunnable(final Audio272258 context) {
        this.owner = context;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
