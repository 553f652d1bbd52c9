/*
 * Runnable that removes dialog 3 from its Audio272120 and shows a toast with the
 * unable_to_get_track_info string.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272120$19
implements Runnable {
    final /* synthetic */ Audio272120 this$0;

    Audio272120$19( Audio272120 audio272120 ) {
        this.this$0 = audio272120;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog( 3 );
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText( this.this$0, R.string.unable_to_get_track_info, 1 ).show();
    }
}
