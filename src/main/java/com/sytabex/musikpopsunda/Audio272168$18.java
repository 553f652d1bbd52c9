/*
 * Fallback that removes dialog 3, drops the pending task and item, and opens dialog 2 with only
 * the item's title and description; every other track-info field is blanked and the scroll is
 * reset.
 */
package com.sytabex.musikpopsunda;

final class Audio272168$18 implements Runnable
{
  final Audio272168 audio;
  final AudioItem item;

  Audio272168$18(Audio272168 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.pendingTrackInfoItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
