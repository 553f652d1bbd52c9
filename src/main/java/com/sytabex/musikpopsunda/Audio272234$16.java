/*
 * Callback for the HTML fetch of one AudioItem: on success it hands the scraped metadata to
 * showTrackInfo for that item, and on error codes -3 and -1 it keeps the returned HTML in
 * lastBadHtml.
 */
package com.sytabex.musikpopsunda;

final class Audio272234$16 implements HtmlFetchTask.LoadCallback {
	final Audio272234 this$0;
	final AudioItem val$item;

	Audio272234$16(Audio272234 audio272234, AudioItem audioitem) {
		this$0 = audio272234;
		val$item = audioitem;
	}

	@Override
	public final void onLoaded(TrackMetadata scrapeResult) {
		this$0.showTrackInfo(val$item, scrapeResult);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Any other error code is ignored, and lastBadHtml is left as it was.
		switch (errorCode) {
			case -3:
			case -1:
				this$0.lastBadHtml = html;
				break;
		}
	}
}
