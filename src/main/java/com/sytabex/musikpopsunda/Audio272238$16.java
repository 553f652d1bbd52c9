package com.sytabex.musikpopsunda;

final class Audio272238$16 implements HtmlFetchTask.LoadCallback {

	final Audio272238 owner;

	Audio272238$16(Audio272238 activity, AudioItem testToneItem) {
		owner = activity;
		item = testToneItem;
	}

	@Override
	public void onLoaded(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);

	}

	@Override
	public void onError(String html, int type) {
		// Types -3 and -1 keep the HTML in lastBadHtml; all other types discard it.
		switch (type) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

	final AudioItem item;
}
