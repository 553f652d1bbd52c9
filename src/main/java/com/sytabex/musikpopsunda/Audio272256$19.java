/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272256$19 implements Runnable {
	final Audio272256 audio;
	Audio272256$19(Audio272256 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	
	}
}
