/*
 * Track-info callback that closes dialog 3, fills the owner's fields from the item and the
 * returned artist, album and year, and opens dialog 2.
 */
package com.sytabex.musikpopsunda;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio272176 owner;
	final AudioItem item;

	TrackInfoReadyCallback( Audio272176 owner, AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}

	@Override
    public final void onTrackInfo( TrackInfo trackInfo ) {
		owner.removeDialog( 3 );
		Audio272176.resetTrackInfo( owner );
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, so dialog 2 still opens with the
		// title and description.
		if ( trackInfo != null ) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio272176.applyTrackInfoFields( owner );
		owner.showingTrackInfo = true;
		Audio272176.refreshTrackInfoViews( owner );
		owner.showDialog( 2 );
	}
}
