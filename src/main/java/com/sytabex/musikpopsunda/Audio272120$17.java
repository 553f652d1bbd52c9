/*
 * Fills the Audio272120 track-info fields for one AudioItem from a TrackInfoCallback result and
 * then calls showDialog(2). Title and description always come from the item, while artist, album
 * and year come from the TrackInfo or are set to empty strings when it is null.
 */
package com.sytabex.musikpopsunda;

final class Audio272120$17
implements TrackInfoCallback {
    final /* synthetic */ Audio272120 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio272120$17( Audio272120 audio272120, AudioItem audioItem ) {
        this.this$0 = audio272120;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackInfo ) {
        // Dialog 3 is removed and open dialogs dismissed before any field is set.
        this.this$0.removeDialog( 3 );
        this.this$0.dismissAllDialogs();
        this.this$0.trackInfoTitle = this.val$item.title;
        if ( trackInfo != null ) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Every field, including a scroll position reset to 0 and showingTrackInfo, is set before
        // showDialog(2) is called.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.stopTrackInfoLookup();
        this.this$0.showDialog( 2 );
    }
}
