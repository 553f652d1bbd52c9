/*
 * Closes dialog 3 and shows the unable-to-get-track-info toast with duration 1, which is
 * Toast.LENGTH_LONG.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272263$19 implements Runnable {
    final /*synthetic*/ Audio272263 audio;

    Audio272263$19(final Audio272263 audio1) {
        audio = audio1;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
