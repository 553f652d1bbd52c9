/*
 * Receives the HtmlFetchTask result for the captured item. Fetched metadata is shown on the
 * activity; on error kinds -1 and -3 the error text is kept in lastBadHtml, and other kinds are
 * ignored.
 */
package com.sytabex.musikpopsunda;

final class Audio272225$16 implements HtmlFetchTask.LoadCallback {

	final Audio272225 activity;
	final AudioItem val$item;

	Audio272225$16(Audio272225 activity, AudioItem item) {
		this.activity = activity;
		val$item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		activity.showTrackInfo(val$item, metadata);
	}

	@Override
	public final void onError(String error, int errorKind) {
		switch(errorKind) {

			case -1: 
			case -3: 
			    activity.lastBadHtml = error;
			    return;

			default:
				return;
		}
	}
}
