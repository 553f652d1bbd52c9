package com.sytabex.musikpopsunda;

/**
 * Fills the track info fields for one item and then shows dialog 2.
 */
final class Audio272263$17 implements TrackInfoListener {
   final /*synthetic*/ Audio272263 audio;
   final /*synthetic*/ AudioItem item;

   Audio272263$17(final Audio272263 audio1, final AudioItem audioitem) {
      audio = audio1;
      item = audioitem;
   }

   @Override
   public final void onInfoReady(final TrackInfo trackInfo) {
      audio.removeDialog(3);
      Audio272263.access$5100(audio);
      audio.trackInfoTitle = item.title;
      // A null result clears artist, album and year, so values from an earlier item are not shown.
      // Title and description always come from the item.
      if (trackInfo != null) {
         audio.trackInfoArtist = trackInfo.artist;
         audio.trackInfoAlbum = trackInfo.album;
         audio.trackInfoYear = trackInfo.year;
      }
      else {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      Audio272263.access$4900(audio);
      audio.showingTrackInfo = true;
      Audio272263.access$5300(audio);
      audio.showDialog(2);
   }
}
