/*
 * Load callback for a track's metadata: on success it shows audio's track-info dialog, and for
 * error codes -3 and -1 it keeps the returned html in lastBadHtml.
 */
package com.sytabex.musikpopsunda;

final class Audio272268$16 implements HtmlFetchTask.LoadCallback {
	final Audio272268 audio;
	final AudioItem item;

	Audio272268$16(Audio272268 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void onLoaded(TrackMetadata result) {
		audio.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
