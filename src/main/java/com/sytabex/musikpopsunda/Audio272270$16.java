/*
 * Receives an HTML track lookup result for one captured item and passes loaded metadata to
 * showTrackInfo.
 */
package com.sytabex.musikpopsunda;

final class Audio272270$16 implements HtmlFetchTask.LoadCallback {
	final Audio272270 this$0;
	final AudioItem val$item;

	Audio272270$16(Audio272270 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata result) {
        this$0.showTrackInfo(val$item, result);
	}

	@Override
	public final void onError(String html, int errorStatus) {
		// Codes -3 and -1 store the HTML, while -2 and any other code do nothing.
		switch (errorStatus) {
		case -3:
		case -1:
    		// keep the HTML of the failed lookup
    		this$0.lastBadHtml = html;
    		break;
		case -2:
			break;
		}
	}
}
