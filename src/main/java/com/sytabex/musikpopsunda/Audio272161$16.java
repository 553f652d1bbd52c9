/*
 * Receives the result of an HtmlFetchTask for one AudioItem: a successful load passes the item and
 * metadata to showTrackInfo on the outer Audio272161.
 */
package com.sytabex.musikpopsunda;

final class Audio272161$16 implements HtmlFetchTask.LoadCallback {
	final Audio272161 this$0;
	final AudioItem val$item;

	Audio272161$16(Audio272161 this$0, AudioItem paramAudioItem) {
		this.this$0 = this$0;

		val$item = paramAudioItem;

	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		this$0.showTrackInfo(val$item, metadata);
	}

	@Override
	public final void onError(String badHtml, int errorCode)
	{
		// Only error codes -3 and -1 keep the failing HTML in lastBadHtml; any other code is
		// ignored.
		switch (errorCode)
		{
		case -3:
		case -1:
			this$0.lastBadHtml = badHtml;
		}
	}

}
