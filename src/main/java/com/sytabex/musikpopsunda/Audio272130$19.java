/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272130$19
	implements Runnable
{
	private final Audio272130 activity;

	Audio272130$19 (Audio272130 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run ()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
