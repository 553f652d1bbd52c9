/*
 * Track-info callback that fills the owning Audio272214's track-info fields for val$item, removes
 * dialog 3 and then shows dialog 2.
 */
package com.sytabex.musikpopsunda;

final class Audio272214$17 implements TrackInfoCallback {
   final Audio272214 this$0;
   final AudioItem val$item;

   Audio272214$17(Audio272214 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      this.this$0.hideRefreshAction();
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null result still shows the dialog, with artist, album and year set to empty strings
      // rather than null.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // Shoutcast is always cleared, and the description comes from the item, not from the fetched
      // info.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.resetTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.resetTrackInfoViews2();
      this.this$0.showDialog(2);
   }
}
