/*
 * Removes dialog 3 on the outer Audio272217 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272217$19 implements Runnable {
	final Audio272217 outer;

	Audio272217$19(final Audio272217 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
