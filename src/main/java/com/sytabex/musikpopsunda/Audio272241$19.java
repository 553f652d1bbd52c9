/*
 * Runnable that removes dialog 3 from the outer activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272241$19 implements Runnable
{
    final Audio272241 outer;
    
    Audio272241$19(final Audio272241 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(0x3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
