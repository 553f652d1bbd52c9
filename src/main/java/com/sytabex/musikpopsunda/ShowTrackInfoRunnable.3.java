/*
 * Shows track details for an item using only its own title and description. It removes dialog 3,
 * resets the owner's track-info fields with artist, album, year and shoutcast left empty,
 * refreshes the views, then opens dialog 2.
 */
package com.sytabex.musikpopsunda;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio272185 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio272185 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
    	owner.removeDialog(3);
    	owner.clearTrackInfo();
    	owner.hideTrackInfoRefresh();
    	
    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.refreshTrackInfoViews();
    	owner.showingTrackInfo = true;
    	owner.showDialog(2);	
	}
}
