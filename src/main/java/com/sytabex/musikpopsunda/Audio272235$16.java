/*
 * Receives the result of an HTML fetch for one AudioItem and, on success, has the activity show
 * its track info. On error, codes -1 and -3 save the bad HTML on the activity, and other codes are
 * ignored.
 */
package com.sytabex.musikpopsunda;

final class Audio272235$16 implements HtmlFetchTask.LoadCallback {
	final Audio272235 activity;
	final AudioItem item;

	Audio272235$16(final Audio272235 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(final TrackMetadata trackMetadata) {
		this.activity.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onError(final String lastBadHtml, final int code) {
		switch (code) {
			case -3:
			case -1: {
				this.activity.lastBadHtml = lastBadHtml;
				break;
			}
			default: {
				break;
			}
		}
	}
}
