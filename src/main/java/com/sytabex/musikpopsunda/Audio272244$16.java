/*
 * Callback given to an HtmlFetchTask for one track. Fetched metadata goes to the activity's
 * showTrackInfo for that item, and errors with status -3 or -1 keep the returned HTML in
 * lastBadHtml.
 */
package com.sytabex.musikpopsunda;

final class Audio272244$16 implements HtmlFetchTask.LoadCallback {
	final Audio272244 audio;
	final AudioItem item;
	
	Audio272244$16(Audio272244 audio_p, AudioItem item_p) {
		audio = audio_p;
		item = item_p;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String html, int status) {
		switch (status) {
		case -3: case -1:
			audio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
