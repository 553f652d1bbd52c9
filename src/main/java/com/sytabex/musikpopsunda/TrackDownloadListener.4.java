/*
 * Passes the outcome of a remote track-info download to the activity. A result opens the track
 * info dialog for the stored item, and error codes -3 and -1 keep the returned HTML in the
 * activity's lastBadHtml, while other codes are ignored.
 */
package com.sytabex.musikpopsunda;

final class TrackDownloadListener implements RemoteTrackInfoTask.DownloadListener {

	final Audio272232 activity;
	final AudioItem trackItem;

	TrackDownloadListener(Audio272232 activity, AudioItem trackItem) {
		this.activity = activity;
		this.trackItem = trackItem;
	}

	@Override
	public final void onResult(final TrackResult result) {
		Audio272232.showTrackInfoDialog(activity, trackItem, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;
			default:
				break;
		}
	}

}
