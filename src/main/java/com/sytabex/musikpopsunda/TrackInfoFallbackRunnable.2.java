package com.sytabex.musikpopsunda;

/** Shows the track info dialog without fetched track info. */
final class TrackInfoFallbackRunnable implements Runnable {
	final Audio272127 owner;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio272127 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Only title and description come from the item; the other fields stay empty.
		owner.removeDialog(3);
		Audio272127.clearPreviousTrack(owner);
		// Here the reset comes before the fields are set, unlike TrackInfoCallbackListener, which
		// resets after refreshing.
		Audio272127.resetTrackInfoState(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio272127.refreshTrackInfoDialog(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
