/*
 * Removes the owner's dialog 3 and shows a long toast saying track info could not be fetched. The
 * toast uses the owner as its context.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class AudioToastRunnable implements Runnable {
	final Audio272208 owner;

//---------------------------------------------------------------------

	AudioToastRunnable(Audio272208 owner) {
		this.owner = owner;
	}

//---------------------------------------------------------------------

    @Override
    public final void run() {
    	owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
