/*
 * Removes dialog 3 and shows dialog 2 with only the track item's title and description. It clears
 * the pending task and item, blanks the other fields, and scrolls back to the top.
 */
package com.sytabex.musikpopsunda;

final class TrackInfoEmptyRunnable implements Runnable {

	final Audio272232 activity;
	final AudioItem trackItem;

	TrackInfoEmptyRunnable(Audio272232 activity, AudioItem trackItem) {
		this.activity = activity;
		this.trackItem = trackItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = trackItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = trackItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
