/*
 * Fills the owner's track-info fields from the AudioItem alone, leaving artist, album, year and
 * shoutcast empty, then removes dialog 3 and shows dialog 2.
 */
package com.sytabex.musikpopsunda;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio272266 owner;
	final AudioItem item;
	
    ShowTrackInfoRunnable(Audio272266 owner,
    		              AudioItem item) {
    	this.owner = owner;
   	this.item = item;
    }
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.prepareTrackInfo();
		// finishTrackInfoUpdate is called here before the fields are set, whereas
		// TrackInfoDialogListener calls it afterwards.
		owner.finishTrackInfoUpdate();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDisplay();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
