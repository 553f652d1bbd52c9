/*
 * Closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272075$19 implements Runnable {
    final Audio272075 owner;

    Audio272075$19(Audio272075 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
