/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272244$19 implements Runnable {
	final Audio272244 audio;

	Audio272244$19(Audio272244 audio_p) {
		audio = audio_p;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
