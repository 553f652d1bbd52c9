/*
 * Passes a finished download for one item to the owner's track-info dialog. On error it keeps the
 * returned html only for reasons -3 and -1 and ignores every other reason.
 */
package com.sytabex.musikpopsunda;

final class TrackDownloadListener implements TrackDownloader.DownloadListener {
	final Audio272185 owner;
    final AudioItem item;
    
	TrackDownloadListener(Audio272185 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackResult result) {
		owner.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(String html, int reason) {
		switch (reason) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;

		default:
			break;
		}
	}
}
