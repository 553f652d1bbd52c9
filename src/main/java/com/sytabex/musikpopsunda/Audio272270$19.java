/*
 * Removes dialog 3 and shows the unable_to_get_track_info toast.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272270$19
	implements Runnable
{

	Audio272270$19(Audio272270 audio272270)
	{
		super();
		this$0 = audio272270;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio272270 this$0;
}
