/*
 * Once track info arrives, this fills the activity's track-info fields from one item, removes
 * dialog 3, clears trackInfoTask and pendingTrackItem, and shows dialog 2.
 */
package com.sytabex.musikpopsunda;

final class Audio272139$17
  implements TrackInfoCallback
{
  final Audio272139 audio;
  final AudioItem item;

  Audio272139$17(Audio272139 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // A null trackInfo still shows the dialog, with empty artist, album and year. Title and
    // description always come from the item.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.pendingTrackItem = null;
    this.audio.showDialog(2);
  }
}
