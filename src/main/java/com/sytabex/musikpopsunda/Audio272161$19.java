/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272161$19 implements Runnable {
	final Audio272161 this$0;

	Audio272161$19(Audio272161 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);

		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

}
