/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272121$19 implements Runnable {
    final Audio272121 this$0;

    Audio272121$19(Audio272121 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
