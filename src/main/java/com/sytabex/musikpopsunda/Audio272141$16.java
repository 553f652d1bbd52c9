/*
 * Callback that shows fetched track metadata for one audio item on the activity, and on error
 * codes -1 or -3 stores the message in the activity's lastBadHtml.
 */
package com.sytabex.musikpopsunda;

final class Audio272141$16 implements HtmlFetchTask.LoadCallback {
    final Audio272141 activity;
    final AudioItem item;
    
    Audio272141$16(Audio272141 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(TrackMetadata track) {
        this.activity.showTrackInfo(this.item, track);
    }
    
    @Override
    public final void onError(String msg, int error) {
        // Other error codes are ignored.
        switch (error) {
            case -1: 
            case -3: {
                this.activity.lastBadHtml = msg;
                break;
            }
            default: {
            	break;
            }
        }
        return;
    }
}
