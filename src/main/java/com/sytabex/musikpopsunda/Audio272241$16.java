/*
 * Callback bound to one AudioItem of an Audio272241 instance. A successful load passes the fetched
 * TrackMetadata, together with that item, to showTrackInfo.
 */
package com.sytabex.musikpopsunda;

final class Audio272241$16 implements HtmlFetchTask.LoadCallback
{
    final Audio272241 outer;
    final AudioItem val$item;
    
    Audio272241$16(final Audio272241 outer, final AudioItem val$item) {
        this.outer = outer;
        this.val$item = val$item;
    }
    
    @Override
    public final void onLoaded(final TrackMetadata trackMetadata) {
        this.outer.showTrackInfo(this.val$item, trackMetadata);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 keep the returned text in lastErrorHtml; any other code is
        // ignored.
        switch (n) {
            case -3:
            case -1: {
                this.outer.lastErrorHtml = s;
                break;
            }
            default:
                break;
        }
    }
}
