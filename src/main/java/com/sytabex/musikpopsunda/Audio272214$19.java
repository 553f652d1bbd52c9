/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272214$19 implements Runnable {
   final Audio272214 this$0;

   Audio272214$19(Audio272214 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
