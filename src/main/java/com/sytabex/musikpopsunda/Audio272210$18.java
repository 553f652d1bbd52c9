/*
 * Runnable that shows track info for one AudioItem from its title and description alone, setting
 * the artist, album, year and shoutcast fields to empty strings.
 */
package com.sytabex.musikpopsunda;

final class Audio272210$18 implements Runnable
{
   final Audio272210 this$0;
   final AudioItem val$item;

   Audio272210$18(Audio272210 audio272210, AudioItem audioitem)
   {
      this.this$0 = audio272210;
      this.val$item = audioitem;   
   }

   @Override
   public final void run()
   {
      this.this$0.removeDialog(3);
      this.this$0.hideRefreshAction();
      // Called here before showingTrackInfo becomes true, so at this point it still sees the
      // flag's earlier value.
      this.this$0.updateMenuState();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.refreshTrackInfo();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
