package com.sytabex.musikpopsunda;

/**
 * Listener to notify Audio272211 when a result is available.
 *
 */
final class TrackInfoDownloadListener implements HtmlFetchTask.LoadCallback {
    final Audio272211 activity;
	final AudioItem item;

	TrackInfoDownloadListener(Audio272211 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
	public final void onLoaded(TrackMetadata result) {
        this.activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String lastBadHtml, int errnum) {
		// keep the last response only for these two error codes
		switch(errnum) {
			case -3:
			case -1:
				this.activity.lastBadHtml = lastBadHtml;
				break;
			default:
		}
	}
}
