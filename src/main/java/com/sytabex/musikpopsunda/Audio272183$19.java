/*
 * Closes the progress dialog and shows a long toast saying that the track information could not be
 * obtained.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272183$19 implements Runnable {

    final Audio272183 owner;

    Audio272183$19(Audio272183 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Close the progress dialog
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
