/*
 * Removes the owner's dialog with id 3, then shows a long toast saying track info could not be
 * got.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

/**
 * Audio272073's step when there is no track to get info on.
 */
final class NoTrackRunnable implements Runnable {
    final Audio272073 owner;

    NoTrackRunnable(Audio272073 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
