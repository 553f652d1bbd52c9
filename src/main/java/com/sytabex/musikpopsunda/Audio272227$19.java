/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272227$19 implements Runnable {
	final Audio272227 this$0;

	Audio272227$19(final Audio272227 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
