/*
 * Callback that fills the owner's track-info fields from the AudioItem and the TrackInfo it
 * receives, refreshes the display, and replaces dialog 3 with dialog 2.
 */
package com.sytabex.musikpopsunda;

final class TrackInfoDialogListener implements TrackInfoCallback {
		final Audio272266 		owner;
	    final  AudioItem 		item;
	    
		TrackInfoDialogListener(Audio272266 owner, AudioItem item) {
	    	this.owner = owner;
	    	this.item = item;
	    }
	    
		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
		    owner.removeDialog(3);
		    owner.prepareTrackInfo();
		    owner.trackInfoTitle = item.title;
		    // When trackInfo is null, artist, album and year become empty strings, so the dialog
		    // still opens with the title and description.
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
		    owner.updateTrackInfoDisplay();
		    owner.showingTrackInfo = true;
		    owner.finishTrackInfoUpdate();
		    owner.showDialog(2);
	    
		}
}
