/*
 * Fills the activity's track info fields from a fetched TrackInfo, then removes dialog 3 and shows
 * dialog 2. Title and description always come from the track item, and a null TrackInfo blanks
 * artist, album and year instead of keeping old values.
 */
package com.sytabex.musikpopsunda;

final class TrackInfoDialogCallback implements TrackInfoCallback {

	final Audio272232 activity;
	final AudioItem trackItem;

	TrackInfoDialogCallback(Audio272232 activity, AudioItem trackItem) {
		this.activity = activity;
		this.trackItem = trackItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio272232.resetTrackInfo(activity);
		activity.trackInfoTitle = trackItem.title;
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
		activity.trackInfoDescription = trackItem.description;
		// The views are refreshed before the dialog is prepared and shown, so it opens with the
		// new text.
		Audio272232.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio272232.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
 
}
