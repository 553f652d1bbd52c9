/*
 * Track-info callback for one AudioItem: it closes dialog 3, clears the current task and pending
 * item, fills the activity's track-info fields from the result and the item, then opens dialog 2.
 */
package com.sytabex.musikpopsunda;

final class Audio272227$17 implements TrackInfoCallback {
	final Audio272227 this$0;
	final AudioItem val$item;

	Audio272227$17(final Audio272227 this$0, final AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo linkInfo) {
		this$0.removeDialog(3);
		this$0.currentTask = null;
		this$0.trackInfoTitle = val$item.title;
		// A null result blanks artist, album and year rather than leaving values from an earlier
		// item.
		if (null != linkInfo) {
			this$0.trackInfoArtist = linkInfo.artist;
			this$0.trackInfoAlbum = linkInfo.album;
			this$0.trackInfoYear = linkInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}

}
