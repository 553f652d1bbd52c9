/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272139$19
  implements Runnable
{
  final Audio272139 audio;

  Audio272139$19(Audio272139 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
