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
		owner.cancelLoadFallback();
		
		owner.trackName = item.name;
		if (info != null) {
			owner.trackTitle = info.title;
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
		} else {
			// A null info blanks these fields, so values from a previous track are not shown.
			owner.trackTitle = "";
			owner.trackArtist = "";
			owner.trackAlbum = "";
		}
		owner.trackNote = "";
		owner.trackDescription = item.description;

		// All fields are assigned before this call. play() runs only after the info is in place.
		owner.updateTrackInfo();
		owner.trackInfoShown = true;
		owner.play();
		owner.showDialog(2);

	}
}
