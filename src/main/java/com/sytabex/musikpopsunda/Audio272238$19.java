/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272238$19 implements Runnable {

	final Audio272238 owner;

	Audio272238$19(Audio272238 activity) {
		owner = activity;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
