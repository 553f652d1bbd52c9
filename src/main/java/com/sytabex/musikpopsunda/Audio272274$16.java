package com.sytabex.musikpopsunda;

// Callback for fetching track metadata of an item
final class Audio272274$16 implements HtmlFetchTask.LoadCallback {
	final Audio272274 outer;

	private final AudioItem item;

	Audio272274$16(Audio272274 audio272274, AudioItem audioitem) {
		outer = audio272274;
		item = audioitem;
	}

	/* Track metadata loaded */
	@Override
	public final void onLoaded(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	/* Status message from the fetch */
	@Override
	public final void onError(String message, int status) {
		// Only statuses -3 and -1 keep the message in lastBadHtml, each replacing the last one.
		// All other statuses are ignored.
		switch (status) {
			// Keep the message for these statuses
			case -3:
			case -1:
				outer.lastBadHtml = message;
				break;
			default:
				break;
		}
	}
}
