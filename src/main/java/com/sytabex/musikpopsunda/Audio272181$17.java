/*
 * Fills the Audio272181 track info fields from an AudioItem and the received TrackInfo, then shows
 * dialog 2 in place of dialog 3.
 */
package com.sytabex.musikpopsunda;

final class Audio272181$17 implements TrackInfoCallback {
  final Audio272181 outer;
  final AudioItem item;

  Audio272181$17(final Audio272181 activity, final AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    outer.removeDialog(3);
    Audio272181.access$5100(outer);
    outer.trackInfoTitle = item.title;
    // A null TrackInfo leaves artist, album and year as empty strings rather than null.
    if (trackInfo != null)
    {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // The shoutcast field is always cleared on this path.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio272181.access$4900(outer);
    outer.showingTrackInfo = true;
    Audio272181.access$5300(outer);
    outer.showDialog(2);
  }
}
