/*
 * Passes an HtmlFetchTask result for one AudioItem back to the Audio272181 instance it was created
 * with.
 */
package com.sytabex.musikpopsunda;

final class Audio272181$16 implements HtmlFetchTask.LoadCallback {
  final Audio272181 outer;
  final AudioItem item;

  Audio272181$16(final Audio272181 activity, final AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void onLoaded(final TrackMetadata result) {
    Audio272181.access$3100(outer, item, result);
  }
  
  @Override
  public final void onError(final String html, final int error) {
    // Only codes -1 and -3 keep the page in lastBadHtml; any other code is ignored.
    switch (error) {
    case -1:
    case -3:
      outer.lastBadHtml = html;
    }
  }
}
