/*
 * Fills the Audio272110 track-info fields for one AudioItem and opens dialog 2, after removing
 * dialog 3 and calling dismissAllDialogs.
 */
package com.sytabex.musikpopsunda;

final class Audio272110$17 implements TrackInfoCallback {
  final Audio272110 audio;
  final AudioItem item;

  Audio272110$17 (Audio272110 audio,
                              AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo (TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.dismissAllDialogs ();
    audio.trackInfoTitle = item.title;
    // Title and description always come from the item; a null TrackInfo still opens the dialog,
    // with artist, album and year left blank.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    // The lookup is stopped once the fields are set, just before the dialog opens.
    audio.stopTrackInfoLookup ();
    audio.showDialog(2);
  }
}
