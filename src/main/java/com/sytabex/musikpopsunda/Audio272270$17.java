/*
 * Finishes a track info request for one captured item. It removes dialog 3, clears the task and
 * pending item, fills the track info fields from the item and the result, resets the scroll
 * position to 0, then shows dialog 2.
 */
package com.sytabex.musikpopsunda;

final class Audio272270$17 implements TrackInfoCallback {
	final Audio272270 this$0;
	final AudioItem val$item;

	Audio272270$17(Audio272270 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;

	    this$0.trackInfoTitle = val$item.title;

		if (result != null) {
		    this$0.trackInfoArtist = result.artist;
		    this$0.trackInfoAlbum = result.album;
		    this$0.trackInfoYear = result.year;
		}
		else {
		    this$0.trackInfoArtist = "";
		    this$0.trackInfoAlbum = "";
		    this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";

	    this$0.trackInfoDescription = val$item.description;

	    this$0.trackInfoScrollY = 0;

	    this$0.showingTrackInfo = true;
	    this$0.pendingTrackItem = null;

		this$0.showDialog(2);
	}
}
