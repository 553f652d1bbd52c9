/*
 * Runnable that closes dialog 3 on audio and then reports the failure with a long toast.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272268$19 implements Runnable {
	final Audio272268 audio;

	Audio272268$19(Audio272268 audio2) {
		audio = audio2;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// display an error
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
