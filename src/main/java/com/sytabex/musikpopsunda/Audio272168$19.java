/*
 * Removes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272168$19 implements Runnable
{
  final Audio272168 audio;

  Audio272168$19(Audio272168 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
