/*
 * When run, removes owner dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio272124 owner;
    
    TrackInfoErrorRunnable(final Audio272124 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
