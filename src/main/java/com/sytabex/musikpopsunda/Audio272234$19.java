/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272234$19 implements Runnable {
	final Audio272234 this$0;

	Audio272234$19(Audio272234 audio272234) {
		this$0 = audio272234;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
