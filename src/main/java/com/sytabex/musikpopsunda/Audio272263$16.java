/*
 * Callback for fetching one item's track page. Success hands the metadata and the captured item to
 * audio.showTrackInfo, while errors only keep the page html in audio.lastBadHtml, and only for
 * codes -3 and -1.
 */
package com.sytabex.musikpopsunda;

final class Audio272263$16 implements HtmlFetchTask.LoadCallback {
   final /*synthetic*/ Audio272263 audio;
   final /*synthetic*/ AudioItem item;

   Audio272263$16(final Audio272263 audio1, final AudioItem audioitem) {
      audio = audio1;
      item = audioitem;
   }

   @Override
   public final void onLoaded(final TrackMetadata result) {
      audio.showTrackInfo(item, result);
   }

   @Override
   public final void onError(final String html, final int code) {
      switch (code) {
         case -3:
         case -1:
            audio.lastBadHtml = html;
            break;
         default:
            break;
      }
   }
}
