/*
 * Callback for an HTML fetch that passes loaded track metadata, together with the item it was
 * created for, to the Audio272146 instance's showTrackInfo.
 */
package com.sytabex.musikpopsunda;

final class Audio272146$16 implements HtmlFetchTask.LoadCallback {
    final /* synthetic */ Audio272146 audio;
    final /* synthetic */ AudioItem item;
    
    Audio272146$16(Audio272146 audio2, AudioItem audioItem) {
        super();
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata meta) {
        this.audio.showTrackInfo(this.item, meta);
    }

    @Override
    public final void onError(String raw, int status) {
        // Only statuses -1 and -3 keep the raw text in lastBadHtml; any other error status is
        // ignored.
        switch (status) {
	        case -1: 
	        case -3:
	            this.audio.lastBadHtml = raw;
				break;
            default:
            	break;
        }
    }
}
