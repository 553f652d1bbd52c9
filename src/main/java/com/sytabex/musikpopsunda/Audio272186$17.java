package com.sytabex.musikpopsunda;

  /**
   * Save the specified track info in the activity, remove the "please wait" dialog,
   * and display the newly-fetched track info.
   */
final class Audio272186$17 implements TrackInfoCallback {
  final Audio272186 this$0;
  // The AudioItem object for which TrackInfo is to be retrieved.
  final AudioItem item;

  Audio272186$17(Audio272186 this$0, AudioItem val$item) {
    this.this$0 = this$0;
    this.item = val$item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // removeDialog, unlike dismissDialog, discards the dialog, so the next showDialog(3) builds it
    // again.
    this.this$0.removeDialog(3);
    Audio272186.access$5100(this.this$0);
    this.this$0.trackInfoTitle = this.item.title;
    // A null trackInfo still shows the dialog, with empty artist, album and year rather than
    // nulls.
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    Audio272186.access$4900(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio272186.access$5300(this.this$0);
    // All fields are set before showDialog(2) reads them.
    this.this$0.showDialog(2);
  }
}
