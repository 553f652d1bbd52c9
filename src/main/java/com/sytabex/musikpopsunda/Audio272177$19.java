/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272177$19 implements Runnable {
    final Audio272177 owner;

    Audio272177$19(Audio272177 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
