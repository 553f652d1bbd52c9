package com.sytabex.musikpopsunda;

final class Audio272139$18
  implements Runnable
{
  final Audio272139 audio;
  final AudioItem item;

  Audio272139$18(Audio272139 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows the same dialog as the track-info callback with only title and description. Here
    // the pending item is cleared before the fields are filled.
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.pendingTrackItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
