package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

	final Audio272166 owner;
	
	TrackInfoErrorToast(Audio272166 owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		// Unlike the info paths, this leaves the task and item fields alone.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
