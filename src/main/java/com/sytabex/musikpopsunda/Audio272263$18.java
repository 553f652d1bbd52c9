/*
 * Shows the item's info with no looked-up data. It closes dialog 3, clears the load task and
 * pending item, leaves the artist, album, year and Shoutcast fields blank, takes title and
 * description from the item and shows dialog 2.
 */
package com.sytabex.musikpopsunda;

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
      audio.infoLoadTask = null;
      audio.pendingTrackItem = null;
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.infoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }
}
