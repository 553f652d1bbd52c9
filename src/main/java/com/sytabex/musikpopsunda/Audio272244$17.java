/*
 * Receives the track-info result for one AudioItem. It closes dialog 3, clears the pending task
 * and track, fills the activity's track fields from the item and the result, and opens dialog 2.
 */
package com.sytabex.musikpopsunda;

final class Audio272244$17 implements TrackInfoCallback {
	final Audio272244 audio;
	final AudioItem item;
	
	Audio272244$17(Audio272244 audio_p, AudioItem item_p) {
		audio = audio_p;
		item = item_p;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track_info) {
		audio.removeDialog(3);
		audio.pendingTrackTask = null;
		audio.trackTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (track_info != null) {
			audio.trackArtist = track_info.artist;
			audio.trackAlbum = track_info.album;
			audio.trackYear = track_info.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrack = null;
		audio.showDialog(2);
	}

}
