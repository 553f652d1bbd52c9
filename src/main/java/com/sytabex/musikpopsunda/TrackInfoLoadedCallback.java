/*
 * Fills the activity's track-info fields from the loaded TrackInfo, resets the scroll position and
 * clears the pending task and item, then replaces dialog 3 with dialog 2.
 */
package com.sytabex.musikpopsunda;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio272145 activity;
	final AudioItem item;

	/* package */ TrackInfoLoadedCallback( final Audio272145 activity, final AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( final TrackInfo trackInfo ) {
		activity.removeDialog( 3 );
		activity.trackInfoTask = null;

		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, using empty strings instead of nulls for artist,
		// album and year.
		if ( trackInfo != null ) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.gettingTrackInfoItem = null;
		activity.showDialog( 2 );
	}
}
