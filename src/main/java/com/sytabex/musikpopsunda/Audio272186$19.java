package com.sytabex.musikpopsunda;

import android.widget.Toast;

  /**
   * Things to do after failure to retrieve the TrackInfo of the specified AudioItem: remove
   * the "please wait" dialog, and display a Toast message.
   */
final class Audio272186$19 implements Runnable {
  final Audio272186 this$0;

  Audio272186$19(Audio272186 this$0) {
    this.this$0 = this$0;
  }

  @Override
  public final void run() {
    // The wait dialog is removed before the Toast, so none stays open after the failure.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
