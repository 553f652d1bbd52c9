/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio272176 owner;

	TrackInfoFailedRunnable( Audio272176 owner ) {
		this.owner = owner;
	}

	@Override
    public final void run() {
		owner.removeDialog( 3 );
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
