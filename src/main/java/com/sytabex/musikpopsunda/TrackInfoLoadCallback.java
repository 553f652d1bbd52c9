/*
 * Passes a fetch result for an item on to owner.showTrackInfo; on an error it only keeps the
 * reported html in owner.lastHtml.
 */
package com.sytabex.musikpopsunda;

final class TrackInfoLoadCallback implements HtmlFetchTask.LoadCallback {
    final Audio272124 owner;
    final AudioItem item;
    
    TrackInfoLoadCallback(final Audio272124 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onError(String html, int state) {
        // Only states -3 and -1 store the text; any other state leaves lastHtml unchanged and does
        // nothing.
        switch (state) {
            case -3:
            case -1:
                // keep the text reported with these states
                owner.lastHtml = html;
                break;
            default:
                break;
        }
    }
    
    @Override
	public final void onLoaded(TrackMetadata result) {
		owner.showTrackInfo(item, result);
	}
}
