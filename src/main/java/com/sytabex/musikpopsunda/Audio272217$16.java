/*
 * Callback that shows loaded track metadata for one item on the outer Audio272217 and, for error
 * codes -3 or -1, keeps the error message in its lastBadHtml field; other codes are ignored.
 */
package com.sytabex.musikpopsunda;

final class Audio272217$16 implements HtmlFetchTask.LoadCallback {
	final Audio272217 outer;
	final AudioItem item;

	Audio272217$16(final Audio272217 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackMetadata trackResult) {
		outer.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(final String errorMessage, final int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				outer.lastBadHtml = errorMessage;
				break;
		}
	}
}
