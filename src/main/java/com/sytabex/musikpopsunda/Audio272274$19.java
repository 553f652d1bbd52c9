package com.sytabex.musikpopsunda;

import android.widget.Toast;

// Track info could not be obtained, so tell the user
final class Audio272274$19 implements Runnable {
	final Audio272274 outer;

	Audio272274$19(Audio272274 audio272274) {
		outer = audio272274;
	}

	@Override
	public final void run() {  
		// Dialog 3 is removed as in the success paths, then a long toast reports the failure.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
