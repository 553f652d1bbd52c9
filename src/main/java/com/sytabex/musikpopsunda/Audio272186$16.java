package com.sytabex.musikpopsunda;

  /**
   * Callback for loading the info of the given track. Reports either the loaded metadata
   * or a failure code.
   */
final class Audio272186$16 implements HtmlFetchTask.LoadCallback {
  final Audio272186 this$0;
  // The specified track that the text is loaded from.
  final AudioItem item;

  Audio272186$16(Audio272186 this$0, AudioItem val$item) {
    this.this$0 = this$0;
    this.item = val$item;
  }

  /**
   * Callback that reports the loaded metadata of the track.
   */
  @Override
  public final void onLoaded(TrackMetadata trackMetadata) {
    Audio272186.access$3100(this.this$0, this.item, trackMetadata);
  }

  /**
   * Callback that reports a failure while retrieving the HTML text.
   */
  @Override
  public final void onError(String html, int trackTitleStartIndex) {
    // Only codes -3 and -1 keep the HTML in lastBadHtml. Any other failure is dropped without a
    // report.
    switch (trackTitleStartIndex) {
    case -3:
    case -1:
      this.this$0.lastBadHtml = html;
      break;
    default:
      break;
    }
  }
}
