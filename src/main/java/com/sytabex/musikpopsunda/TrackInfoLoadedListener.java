/*
 * Receives fetched track metadata for one item and shows it. It removes dialog 3, fills the
 * owner's fields with the item's title and description plus the result's artist, album and year,
 * refreshes the views and opens dialog 2.
 */
package com.sytabex.musikpopsunda;

final class TrackInfoLoadedListener implements TrackInfoCallback {
	final Audio272185 owner;
    final AudioItem item;
    
	TrackInfoLoadedListener(Audio272185 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
    	owner.removeDialog(3);
    	owner.clearTrackInfo();
    	
    	owner.trackInfoTitle = item.title;
    	// A null result still opens the dialog, with artist, album and year left blank.
    	if (trackInfo != null) {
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
    	owner.refreshTrackInfoViews();
    	owner.showingTrackInfo = true;
    	owner.hideTrackInfoRefresh();
    	owner.showDialog(2);
    }
}
