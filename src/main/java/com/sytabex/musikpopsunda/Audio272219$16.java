/*
 * Callback for an HtmlFetchTask on a track: a successful load forwards the metadata and item to
 * the activity's showTrackInfo, and errors -1 and -3 keep the returned HTML in the activity's
 * lastBadHtml.
 */
package com.sytabex.musikpopsunda;

final class Audio272219$16 implements HtmlFetchTask.LoadCallback {
  final Audio272219 audio;
  final AudioItem item;

  Audio272219$16(final Audio272219 audio, final AudioItem item) {
    this.audio = audio;

    this.item = item;
  }

  @Override
  public final void onLoaded(final TrackMetadata trackMetadata) {
    audio.showTrackInfo(item, trackMetadata);
  }

  @Override
  public final void onError(final String html, final int error) {
    // Every other error code is ignored, and lastBadHtml keeps its earlier value.
    switch (error) {
    case -3:
    case -1:
      audio.lastBadHtml = html;

      break;
    default:
      break;
    }
  }
}
