/*
 * Hands HtmlFetchTask results for one AudioItem back to its owner. Fetched metadata goes to
 * owner.showTrackInfo along with the item. For error statuses -3 and -1, the failing HTML is kept
 * in owner.lastBadHtml; every other status is ignored.
 */
package com.sytabex.musikpopsunda;

final class AudioLoadCallback implements HtmlFetchTask.LoadCallback {
	final Audio272208 owner;
	final AudioItem item;

//---------------------------------------------------------------------

	AudioLoadCallback(Audio272208 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

//---------------------------------------------------------------------

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

//---------------------------------------------------------------------

	@Override
	public final void onError(String html, int errorStatus) {
	    switch (errorStatus) {
	    case -3:
	    case -1:
		    owner.lastBadHtml = html;
		    break;
	    default:
		    break;
	    }
	}
}
