/*
 * Runnable that swaps dialog 3 for dialog 2, with the owner's track info set from the item's title
 * and description and every other field blank.
 */
package com.sytabex.musikpopsunda;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio272176 owner;
	final AudioItem item;

	ShowTrackInfoRunnable( Audio272176 owner, AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}

	@Override
    public final void run() {
		owner.removeDialog( 3 );
		Audio272176.resetTrackInfo( owner );
		Audio272176.refreshTrackInfoViews( owner );
		// Fields are set after the reset and view refresh, then pushed to the views by
		// applyTrackInfoFields before the dialog opens.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio272176.applyTrackInfoFields( owner );
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
}
