package com.sytabex.musikpopsunda;

// a boring class file generated in the creation of the parent file.
final class Audio272256$16 implements HtmlFetchTask.LoadCallback {
	final Audio272256 this$0;
	final AudioItem val$item;
	Audio272256$16(Audio272256 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onLoaded(TrackMetadata trackMetadata) {
		// Forwards fetched metadata for the captured item to the parent.
		this$0.showTrackInfo(val$item, trackMetadata);
	}
	
	@Override
	public final void onError(String html, int errorType) {
		// Only error types -3 and -1 keep the page. Every other code is ignored.
		switch (errorType) {
		case -3:
		case -1:
			// remember the page that failed to load
			this$0.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
