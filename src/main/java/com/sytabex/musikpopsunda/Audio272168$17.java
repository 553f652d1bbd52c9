/*
 * Handles a track-info result for the captured item: it clears dialog 3 and the pending task,
 * fills the activity's track-info fields, and opens dialog 2 with them.
 */
package com.sytabex.musikpopsunda;

final class Audio272168$17 implements TrackInfoCallback
{
  final Audio272168 audio;
  final AudioItem item;

  Audio272168$17(Audio272168 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.trackInfoTitle = item.title;
    // A null result leaves artist, album and year blank, so the dialog still shows the title and
    // description.
    if (info != null) {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.pendingTrackInfoItem = null;
    audio.showDialog(2);
  }
}
