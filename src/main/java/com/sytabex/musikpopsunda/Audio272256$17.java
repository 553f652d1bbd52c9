/*
 * Callback that fills the activity's track-info fields from a fetched TrackInfo, or leaves them
 * blank when it is null. It then removes dialog 3, refreshes the views and shows dialog 2.
 */
package com.sytabex.musikpopsunda;

final class Audio272256$17 implements TrackInfoCallback {
	final Audio272256 audio;
	final AudioItem item;
	
	Audio272256$17(Audio272256 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio272256.clearTrackInfo(audio);	
		audio.trackInfoTitle = item.title;
		
		// use the fetched track info if there is any, otherwise leave the fields empty
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared, and the description always comes from the item,
		// never from trackInfo.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio272256.refreshTrackInfoViews(audio);		
		audio.showingTrackInfo = true;
		Audio272256.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
