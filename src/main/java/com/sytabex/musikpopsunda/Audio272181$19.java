/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272181$19 implements Runnable {
  final Audio272181 outer;

  Audio272181$19(final Audio272181 activity)
  {
    outer = activity;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    // 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
