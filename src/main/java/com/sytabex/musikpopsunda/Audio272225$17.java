package com.sytabex.musikpopsunda;

/**
 * Fills in the track-info fields for the item, then swaps dialog 3 for dialog 2.
 */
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
		Audio272225.hideRefreshAction(activity);
		activity.trackInfoTitle = val$item.title;
		// A null result clears artist, album and year, so values from a previously shown track do
		// not remain.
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
		// The fields are assigned before this call so the views pick up the new values.
		Audio272225.setupTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio272225.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
