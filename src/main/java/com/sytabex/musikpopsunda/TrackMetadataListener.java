/*
 * Passes fetched metadata for the item to showTrackInfo. On error code -3 or -1 it stores the
 * source URL in lastTrackInfoHtml, and it ignores every other code.
 */
package com.sytabex.musikpopsunda;

final class TrackMetadataListener implements HtmlFetchTask.LoadCallback {

    final Audio272209 audio;
    final AudioItem item;

    TrackMetadataListener(Audio272209 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata track) {
        audio.showTrackInfo(item, track);
	}

    @Override
    public void onError(String sourceUrl, int errorCode) {
        switch(errorCode) {

            case -3:
            case -1:
                audio.lastTrackInfoHtml = sourceUrl;
                break;

            default:
                ;
        }
    }
}
