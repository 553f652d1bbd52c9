package com.sytabex.musikpopsunda;

import android.widget.Toast;

/**
 * Closes the loading dialog and tells the user that the track info couldn't be fetched.
 *
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio272211 activity;

	TrackInfoErrorRunnable(Audio272211 activity) {
		this.activity = activity;
	}

    @Override
	public final void run() {
		this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
