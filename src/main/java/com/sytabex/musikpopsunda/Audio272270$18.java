/*
 * Removes dialog 3, clears the task and pending item, and fills the track info fields from the
 * captured item alone, leaving the other fields empty, before showing dialog 2 with the scroll
 * position reset to 0.
 */
package com.sytabex.musikpopsunda;

final class Audio272270$18 implements Runnable {
	final Audio272270 this$0;
	final AudioItem val$item;

	Audio272270$18(Audio272270 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackItem = null;

	    this$0.trackInfoTitle = val$item.title;
	    this$0.trackInfoArtist = "";
	    this$0.trackInfoAlbum = "";
	    this$0.trackInfoYear = "";
	    this$0.trackInfoShoutcast = "";
	    this$0.trackInfoDescription = val$item.description;

	    this$0.trackInfoScrollY = 0;

	    this$0.showingTrackInfo = true;
	    this$0.showDialog(2);
	}
}
