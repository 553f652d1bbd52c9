package com.sytabex.musikpopsunda;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows the unable-to-get-track-info message in a long toast,
 * since duration 1 is Toast.LENGTH_LONG.
 */
final class Audio272174$19 implements Runnable {
    final Audio272174 owner;

    Audio272174$19(Audio272174 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
