/*
 * Callback for an HtmlFetchTask tied to one AudioItem: loaded metadata goes to the Audio272110
 * instance's showTrackInfo with that item, and error codes -3 and -1 store the returned html in
 * lastBadHtml.
 */
package com.sytabex.musikpopsunda;

final class Audio272110$16 implements HtmlFetchTask.LoadCallback {
  final Audio272110 audio;
  final AudioItem item;

  Audio272110$16 (Audio272110 audio,
                              AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded (TrackMetadata tm) {
    audio.showTrackInfo (item, tm);
  }

  @Override
  public final void onError (String html, final int errorCode) {
    // Only these error codes keep the returned text
    switch (errorCode) {
      case -3:
      case -1:
        audio.lastBadHtml = html;
        break;
    }
  }
}
