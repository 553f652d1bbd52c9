package com.sytabex.musikpopsunda;

/**
 * <p>Receives the result of loading a track for the player activity.</p>
 */
final class TrackLoadCallback implements LoadCallback {

	final Audio272166 owner;
	
	final AudioItem item;

	TrackLoadCallback(Audio272166 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackMetadata metadata) {
		// The metadata is passed on together with the item this callback was created for.
		owner.progressUpdated(item, metadata);
	}

	@Override
	public final void onLoadError(String message, int error) {
		// Only these two error codes keep the message.
		switch (error) {
		case -3:
		case -1:
			// A later matching error overwrites any earlier message.
			owner.errorMessage = message;
			break;
		default:
			break;
		}
	}
}
