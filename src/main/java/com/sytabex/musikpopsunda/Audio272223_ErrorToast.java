/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272223_ErrorToast implements Runnable
{
	final Audio272223 owner;

	/*package*/ Audio272223_ErrorToast(Audio272223 a) {
		super();
		this.owner = a;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
