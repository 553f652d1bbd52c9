/*
 * Closes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG, saying track info
 * could not be fetched.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272165$UnableToLoadRunnable implements Runnable {
	final Audio272165 outer;

	Audio272165$UnableToLoadRunnable(final Audio272165 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
