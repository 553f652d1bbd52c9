/*
 * Receives looked-up track info for one item: it closes dialog 3, clears the load task and pending
 * item, fills the audio's track-info fields and shows dialog 2.
 */
package com.sytabex.musikpopsunda;

final class Audio272263$17 implements TrackInfoCallback {
   final /*synthetic*/ Audio272263 audio;
   final /*synthetic*/ AudioItem item;

   Audio272263$17(final Audio272263 audio1, final AudioItem audioitem) {
      audio = audio1;
      item = audioitem;
   }

   @Override
   public final void onTrackInfo(final TrackInfo trackInfo) {
      audio.removeDialog(3);
      audio.infoLoadTask = null;
      audio.trackInfoTitle = item.title;
      // A null result still opens the dialog, with blank artist, album and year; title and
      // description always come from the item.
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
      audio.infoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.pendingTrackItem = null;
      audio.showDialog(2);
   }
}
