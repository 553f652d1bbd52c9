package com.sytabex.musikpopsunda;

/**
 * <p>Receives the result of loading a track for the player activity.</p>
 */
final class TrackLoadCallback implements HtmlFetchTask.LoadCallback {

	final Audio272166 owner;
	
	final AudioItem item;

	TrackLoadCallback(Audio272166 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		// The metadata is passed on together with the item this callback was created for.
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String message, int error) {
		// Only these two error codes keep the message.
		switch (error) {
		case -3:
		case -1:
			// A later matching error overwrites any earlier message.
			owner.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
