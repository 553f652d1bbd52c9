/*
 * Shows the track-info dialog for val$item with only its title and description, clearing artist,
 * album, year and shoutcast.
 */
package com.sytabex.musikpopsunda;

final class Audio272214$18 implements Runnable {
   final Audio272214 this$0;
   final AudioItem val$item;

   Audio272214$18(Audio272214 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.hideRefreshAction();
      // Unlike Audio272214$17, resetTrackInfoViews2 runs here before the fields are set, not after
      // showingTrackInfo.
      this.this$0.resetTrackInfoViews2();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.resetTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
