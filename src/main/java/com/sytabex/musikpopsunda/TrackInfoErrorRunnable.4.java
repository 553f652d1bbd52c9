/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio272209 audio;

    TrackInfoErrorRunnable(Audio272209 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
