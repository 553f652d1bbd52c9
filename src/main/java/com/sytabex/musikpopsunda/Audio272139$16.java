/*
 * Callback for an HtmlFetchTask load tied to one item: a result goes to showTrackInfo, and an
 * error with status -3 or -1 stores the html in lastBadHtml.
 */
package com.sytabex.musikpopsunda;

final class Audio272139$16
  implements HtmlFetchTask.LoadCallback
{
  final Audio272139 audio;
  final AudioItem item;

  Audio272139$16(Audio272139 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackMetadata result)
  {
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int status)
  {
    switch (status)
    {
    case 0:
    case -2:
    case 1:
    default:
      return;
    case -3:
    case -1:
    }
    this.audio.lastBadHtml = html;
  }
}
