/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272155$19 implements Runnable
{
	final Audio272155 outer;

	Audio272155$19(Audio272155 outer) { this.outer = outer; }

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
