package com.sytabex.musikpopsunda;

/**
 * <p>Shows the track info dialog with only the selected item's own details.</p>
 */
final class TrackInfoFallback implements Runnable {

	final Audio272166 owner;
	
	final AudioItem item;
	
	TrackInfoFallback(Audio272166 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		// Artist, album and year are left blank.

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
