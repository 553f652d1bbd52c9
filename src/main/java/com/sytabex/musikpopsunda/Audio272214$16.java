/*
 * Load callback for val$item: it stores the error text on the owning Audio272214 for status codes
 * -3 and -1, and shows track info once metadata arrives.
 */
package com.sytabex.musikpopsunda;

final class Audio272214$16 implements HtmlFetchTask.LoadCallback {
   final Audio272214 this$0;
   final AudioItem val$item;

   Audio272214$16(Audio272214 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onError(String error, int statusCode) {
      // Other status codes are ignored, and their error text is dropped.
      switch(statusCode) {
      case -3:
      case -1:
         this.this$0.lastErrorHtml = error;
      default:
      }
   }

   @Override
   public final void onLoaded(TrackMetadata trackMetadata) {
      this.this$0.showTrackInfo(this.val$item, trackMetadata);
   }
}
