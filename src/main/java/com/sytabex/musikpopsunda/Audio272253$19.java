/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272253$19 implements Runnable
{
	final Audio272253 owner;

	Audio272253$19(Audio272253 activity)
	{
		this.owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
