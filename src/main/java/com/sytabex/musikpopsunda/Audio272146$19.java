/*
 * Closes dialog 3 and shows the unable-to-get-track-info message as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272146$19 implements Runnable {
    final /* synthetic */ Audio272146 audio;
    
    Audio272146$19(Audio272146 audio2) {
        super();
        this.audio = audio2;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
