/*
 * Handles an HtmlFetchTask load for one track: success passes the track and its metadata to the
 * activity, and failure may store the reported text.
 */
package com.sytabex.musikpopsunda;

final class Audio272165$LoadCallbackImpl implements HtmlFetchTask.LoadCallback {
	final Audio272165 outer;
	final AudioItem item;

	Audio272165$LoadCallbackImpl(final Audio272165 activity, final AudioItem track) {
		outer = activity;
		item = track;
	}

	@Override
	public final void onLoaded(final TrackMetadata details) {
		outer.showTrackInfo(item, details);
	}

	@Override
	public final void onError(final String html, final int status) {
		// Only statuses -3 and -1 store the text; any other status leaves lastBadHtml unchanged.
		switch (status) {
			case -3 :
			case -1 :
				// Remember the text reported together with these codes.
				outer.lastBadHtml = html;
				break;
			default :
				break;
		}
	}
}
