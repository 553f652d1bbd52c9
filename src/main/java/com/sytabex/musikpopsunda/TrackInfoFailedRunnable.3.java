/*
 * Runs when track info cannot be fetched: it removes dialog 3 on the owner and shows a long toast
 * telling the user.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    TrackInfoFailedRunnable(Audio272242 anOwner) {
        owner = anOwner;
    }

    final Audio272242 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
