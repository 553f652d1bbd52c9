/*
 * Runnable that closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.sytabex.musikpopsunda;

import android.widget.Toast;

final class Audio272219$19 implements Runnable {
  final Audio272219 audio;

  Audio272219$19(final Audio272219 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);

    // The duration value 1 is Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
