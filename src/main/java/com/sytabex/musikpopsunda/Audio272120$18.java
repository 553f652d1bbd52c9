/*
 * Runnable that shows track info for one AudioItem using only its title and description, with
 * artist, album, year and the shoutcast field set to empty strings; it sets the same Audio272120
 * fields as the TrackInfoCallback does for a null result.
 */
package com.sytabex.musikpopsunda;

final class Audio272120$18
implements Runnable {
    final /* synthetic */ Audio272120 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio272120$18( Audio272120 audio272120, AudioItem audioItem ) {
        this.this$0 = audio272120;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog( 3 );
        this.this$0.dismissAllDialogs();
        // Here the lookup is stopped before the fields are set rather than after.
        this.this$0.stopTrackInfoLookup();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog( 2 );
    }
}
