/*
 * Fills the track-info fields of the Audio272210 instance for one AudioItem from a TrackInfo
 * result, then redraws them and calls showDialog(2).
 */
package com.sytabex.musikpopsunda;

final class Audio272210$17 implements TrackInfoCallback
{
   final Audio272210 this$0;
   final AudioItem val$item;

   Audio272210$17(Audio272210 audio272210, AudioItem audioitem)
   {
      this.this$0 = audio272210;
      this.val$item = audioitem;  
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      this.this$0.removeDialog(3);
      this.this$0.hideRefreshAction();
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null TrackInfo sets artist, album and year to empty strings, while title and description
      // still come from the item.
      if(trackinfo != null)
      {
         this.this$0.trackInfoArtist = trackinfo.artist;
         this.this$0.trackInfoAlbum = trackinfo.album;
         this.this$0.trackInfoYear = trackinfo.year;
      } else
      {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      // Called only after every field is set, so the refresh reads complete values.
      this.this$0.refreshTrackInfo();
      // Set before updateMenuState, so that call already sees the info as shown.
      this.this$0.showingTrackInfo = true;
      this.this$0.updateMenuState();
      this.this$0.showDialog(2);
   }
}
