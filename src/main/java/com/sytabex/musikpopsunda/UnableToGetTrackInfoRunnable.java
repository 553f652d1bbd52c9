/*
 * Closes dialog 3 on the Audio272118 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    private final Audio272118 audio;

    UnableToGetTrackInfoRunnable(Audio272118 audio) {
        this.audio = audio;
    }

    // ---------------------------------- Runnable Methods
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
