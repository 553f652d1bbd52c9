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
		owner.cancelLoadFallback();
		// Unlike TrackInfoReceiver, playback starts before the fields are filled. Title, artist
		// and album are left blank.
		owner.play();

		owner.trackName = item.name;
		owner.trackTitle = "";
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackNote = "";
		owner.trackDescription = item.description;

		owner.updateTrackInfo();
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
