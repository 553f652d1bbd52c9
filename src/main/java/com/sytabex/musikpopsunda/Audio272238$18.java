/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description. It clears the
 * task and pending item and leaves all other track-info fields empty.
 */
package com.sytabex.musikpopsunda;

final class Audio272238$18 implements Runnable {

	final Audio272238 owner;

	final AudioItem item;

	Audio272238$18(Audio272238 activity, AudioItem testToneItem) {
		owner = activity;
		item = testToneItem;
	}

	@Override
	public void run() {
		owner.removeDialog(3);

		owner.trackInfoTask = null;
		owner.gettingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
