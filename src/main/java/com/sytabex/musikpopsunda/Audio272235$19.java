/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272235$19 implements Runnable {
	final Audio272235 activity;

	Audio272235$19(final Audio272235 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
