/*
 * Callback for a fetch of one AudioItem's details: a successful load passes the TrackMetadata and
 * the captured item to showTrackInfo on the Audio272210 instance.
 */
package com.sytabex.musikpopsunda;

final class Audio272210$16 implements HtmlFetchTask.LoadCallback
{
   final Audio272210 this$0;
   final AudioItem val$item;
   
   Audio272210$16(Audio272210 audio272210, AudioItem audioitem)
   {
      this.this$0 = audio272210;
      this.val$item = audioitem;      
   }
   
   @Override
   public final void onError(String s, int httpstatus)
   {
      // Only codes -3 and -1 keep the string in lastBadHtml; any other code is ignored.
      switch(httpstatus) {
         case -3:
         case -1:
            this.this$0.lastBadHtml = s;
            break;
      }
   }

   @Override
   public final void onLoaded(TrackMetadata trackmetadata)
   {
      this.this$0.showTrackInfo(this.val$item, trackmetadata);
   }
}
