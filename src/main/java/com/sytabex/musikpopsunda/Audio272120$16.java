/*
 * Receives the result of an HtmlFetchTask lookup for one AudioItem on behalf of its Audio272120:
 * loaded metadata is passed with that item to showTrackInfo, and for error codes -3 and -1 the
 * error string is kept in lastBadHtml.
 */
package com.sytabex.musikpopsunda;

final class Audio272120$16
implements HtmlFetchTask.LoadCallback {
    final /* synthetic */ Audio272120 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio272120$16( Audio272120 audio272120, AudioItem audioItem ) {
        this.this$0 = audio272120;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded( TrackMetadata trackMetadata ) {
        this.this$0.showTrackInfo( this.val$item, trackMetadata );
    }

    @Override
    public final void onError( String string, int n ) {
        // Cases -3 and -1 fall through into default, which only returns; other codes are ignored.
        switch ( n ) {
            case -3:
            case -1: {
                this.this$0.lastBadHtml = string;
            }
            default: {
                return;
            }
        }
    }
}
