/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a toast.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272210$19 implements Runnable 
{
   final Audio272210 this$0;
   
   Audio272210$19(Audio272210 audio272210)
   {
      this.this$0 = audio272210;      
   }

   @Override
   public final void run()
   {
      this.this$0.removeDialog(3);
      // A duration of 1 equals Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
