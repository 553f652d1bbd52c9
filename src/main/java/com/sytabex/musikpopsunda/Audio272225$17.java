/*
 * Handles a TrackInfo result for the captured item. It dismisses dialog 3, clears the pending task
 * and the gettingTrackInfo marker, fills the activity's track-info fields, resets the scroll
 * position and shows dialog 2.
 */
package com.sytabex.musikpopsunda;

final class Audio272225$17 implements TrackInfoCallback {
	
	final Audio272225 activity;
	final AudioItem val$item;
	
	Audio272225$17(Audio272225 audio272225, AudioItem audioItem) {
		activity = audio272225;
		val$item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = val$item.title;
		// A null TrackInfo still shows the dialog, with artist, album and year left empty; the
		// title and description always come from the item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.gettingTrackInfo = null;
		activity.showDialog(2);
	}
}
