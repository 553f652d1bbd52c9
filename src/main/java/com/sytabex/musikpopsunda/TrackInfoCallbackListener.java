package com.sytabex.musikpopsunda;

/** Fills in the track info dialog from fetched track info. */
final class TrackInfoCallbackListener implements TrackInfoCallback {
	final Audio272127 owner;
	final AudioItem item;
	
	TrackInfoCallbackListener(Audio272127 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/** Copies the track info into the owner, or empty values if there is none, and shows the dialog. */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio272127.clearPreviousTrack(owner);
		owner.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year blank.
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio272127.refreshTrackInfoDialog(owner);
		owner.showingTrackInfo = true;
		// Here the state is reset only after the fields are filled and the dialog is refreshed.
		Audio272127.resetTrackInfoState(owner);
		owner.showDialog(2);
	}
	
}
