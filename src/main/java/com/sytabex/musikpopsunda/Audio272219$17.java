/*
 * Callback for a finished track info request that closes dialog 3, clears the pending task and
 * item, and fills the activity's track info fields from the result. The item's title and
 * description are always used, and the artist, album and year fall back to empty strings when no
 * info came back. Dialog 2 is shown last, after every field is set.
 */
package com.sytabex.musikpopsunda;

final class Audio272219$17 implements TrackInfoCallback {
  final Audio272219 audio;
  final AudioItem item;

  Audio272219$17(final Audio272219 audio, final AudioItem item) {
    this.audio = audio;

    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    audio.removeDialog(3);

    audio.trackInfoTask = null;

    audio.trackInfoTitle = item.title;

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

    // Resetting the scroll makes the shown info start from the top.
    audio.trackInfoScrollY = 0;

    audio.showingTrackInfo = true;

    audio.pendingTrackInfoItem = null;

    audio.showDialog(2);
  }
}
