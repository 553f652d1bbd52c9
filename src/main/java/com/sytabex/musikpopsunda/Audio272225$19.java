/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272225$19 implements Runnable {

	final Audio272225 activity;

	Audio272225$19(Audio272225 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
