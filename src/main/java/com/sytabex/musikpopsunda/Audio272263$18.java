package com.sytabex.musikpopsunda;

/**
 * Fallback with no lookup data: only title and description come from the item, and every other
 * field is cleared.
 */
final class Audio272263$18 implements Runnable {
   final /*synthetic*/ Audio272263 audio;
   final /*synthetic*/ AudioItem item;

   Audio272263$18(final Audio272263 audio1, final AudioItem audioitem) {
      audio = audio1;
      item = audioitem;
   }

   @Override
   public final void run() {
      audio.removeDialog(3);
      Audio272263.access$5100(audio);
      Audio272263.access$5300(audio);
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      Audio272263.access$4900(audio);
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }
}
