/*
 * Shows track info for one AudioItem using only its title and description: closes dialog 3, clears
 * the task and pending item, blanks the artist, album, year and shoutcast fields, resets scroll
 * and opens dialog 2.
 */
package com.sytabex.musikpopsunda;

final class Audio272227$18 implements Runnable {
	final Audio272227 this$0;
	final AudioItem val$item;

	Audio272227$18(final Audio272227 this$0, final AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.currentTask = null;
		this$0.pendingItem = null;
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
