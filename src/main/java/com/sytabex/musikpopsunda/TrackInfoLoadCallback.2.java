package com.sytabex.musikpopsunda;

/** Receives the result of loading the metadata of an audio item. */
final class TrackInfoLoadCallback implements HtmlFetchTask.LoadCallback {
	final Audio272127 owner;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audio272127 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/** Passes the loaded metadata on to the owner. */
	@Override
	public final void onLoaded(TrackMetadata metadata) {
		Audio272127.showTrackInfo(owner, item, metadata);
	}

	/** Keeps the raw data for error codes -3 and -1. */
	@Override
	public final void onError(String rawData, int errorCode) {
		// Other codes are ignored. For -3 and -1, the raw data overwrites any earlier lastBadHtml.
		switch(errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = rawData;
			break;
		default:
			break;
		}
	}
	
}
