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
    // access$5300 runs before the fields are filled.
    this.audio.removeDialog(3);
    Audio272139.access$5100(this.audio);
    Audio272139.access$5300(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio272139.access$4900(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
