/*
 * Load callback tied to one Audio272227 and AudioItem: success shows that item's track info, and
 * errors with status -3 or -1 store the error text in lastHtml.
 */
package com.sytabex.musikpopsunda;

final class Audio272227$16 implements HtmlFetchTask.LoadCallback {
	final Audio272227 this$0;
	final AudioItem val$item;

	Audio272227$16(final Audio272227 this$0, final AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void onLoaded(final TrackMetadata result) {
		this$0.showTrackInfo(val$item, result);
	}

	@Override
	public final void onError(final String error, final int httpStatus) {
		switch (httpStatus) {
		case -3:
		case -1:
				this$0.lastHtml = error;
				break;
			default:
		}
	}

}
