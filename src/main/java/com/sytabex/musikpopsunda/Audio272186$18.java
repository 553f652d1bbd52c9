package com.sytabex.musikpopsunda;

  /**
   * Things to do after failure to retrieve the TrackInfo of the specified AudioItem: remove
   * the "please wait" dialog and show the track info with whatever fields we can fill in.
   */
final class Audio272186$18 implements Runnable {
  final Audio272186 this$0;
  // The AudioItem object for which track info retrieval failed.
  final AudioItem item;

  Audio272186$18(Audio272186 this$0, AudioItem val$item) {
    this.this$0 = this$0;
    this.item = val$item;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Audio272186.access$5100(this.this$0);
    Audio272186.access$5300(this.this$0);
    // Every field besides title and description is blanked, so values from a previous track never
    // show.
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    Audio272186.access$4900(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
