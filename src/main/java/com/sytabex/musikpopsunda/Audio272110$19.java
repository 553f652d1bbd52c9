package com.sytabex.musikpopsunda;

import android.widget.Toast;

// Reports that no track info could be obtained

final class Audio272110$19 implements Runnable {
  final Audio272110 audio;

  Audio272110$19 (Audio272110 audio) {
    this.audio = audio;
  }

  @Override
  public final void run () {
    // Removes dialog 3 and reports the failure as a long toast. No dialog is shown afterwards.
    audio.removeDialog (3);
    Toast.makeText (audio, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show ();
  }
}
