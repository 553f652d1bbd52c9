/*
 * Receives the track-info lookup for one AudioItem. It closes dialog 3 and clears the pending
 * task, then fills the activity's track-info fields from the item and the result, with the
 * Shoutcast field always empty, and finally shows dialog 2 with the scroll position reset to zero.
 */
package com.sytabex.musikpopsunda;

final class Audio272235$17 implements TrackInfoCallback {
	final Audio272235 activity;
	final AudioItem item;

	Audio272235$17(final Audio272235 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// A null trackInfo leaves artist, album and year empty rather than null. Dialog 2 is
		// shown last.
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.trackInfoItem = null;
		this.activity.showDialog(2);
	}
}
