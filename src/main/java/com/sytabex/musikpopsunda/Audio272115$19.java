/*
 * Removes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272115$19 implements Runnable {
    final Audio272115 outer;

    Audio272115$19(Audio272115 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
