/*
 * Removes dialog 3 and shows a long toast with unable_to_get_track_info. Run it on a thread that
 * can show a Toast, such as the main thread.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio272145 activity;

	/* package */ UnableToGetTrackInfoRunnable( final Audio272145 activity ) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog( 3 );
		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
