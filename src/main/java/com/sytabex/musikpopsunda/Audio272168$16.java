/*
 * Callback for an HtmlFetchTask that shows the fetched track metadata for the captured item and,
 * for status codes -1 and -3 only, keeps the response body in lastBadHtml.
 */
package com.sytabex.musikpopsunda;

final class Audio272168$16 implements HtmlFetchTask.LoadCallback
{
  final Audio272168 audio;
  final AudioItem item;

  Audio272168$16(Audio272168 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackMetadata trackResult)
  {
    audio.showTrackInfo(item, trackResult);
  }

  @Override
  public final void onError(String httpBody, int httpStatus)
  {
    switch (httpStatus) {
      case -1:
      case -3:
        audio.lastBadHtml = httpBody;
        break;
    }
  }
}
