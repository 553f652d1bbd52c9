package com.sytabex.musikpopsunda;

/**
 * <p>Shows the track info dialog once the info for the selected item has arrived.</p>
 */
final class TrackInfoReceiver implements TrackInfoCallback {

	final Audio272166 owner;
	
	final AudioItem item;

	TrackInfoReceiver(Audio272166 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			// A null info blanks these fields, so values from a previous track are not shown.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// All fields are assigned before this call.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);

	}
}
