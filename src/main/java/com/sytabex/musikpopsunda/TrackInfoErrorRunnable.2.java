package com.sytabex.musikpopsunda;

import android.widget.Toast;

/** Shows a toast when the track info could not be fetched. */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio272127 owner;

	TrackInfoErrorRunnable(Audio272127 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, as in the other track info handlers.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
