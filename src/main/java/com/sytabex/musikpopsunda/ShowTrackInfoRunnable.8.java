/*
 * Shows the track info dialog for an item using only its title and description, with the other
 * fields cleared. Dialog 3 is removed and the options menu rebuilt first. The fields are set
 * before setupTrackInfoDialog and showDialog(2) read them.
 */
package com.sytabex.musikpopsunda;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio272248 activity;
	
	final AudioItem item;
	
	ShowTrackInfoRunnable( final Audio272248 activity, final AudioItem item ) {
		this.activity = activity;
		
		this.item = item;
	}

	@Override
	public final void run() {
    	activity.removeDialog( 3 );
        activity.removeTrackInfoOptionsMenu();
        activity.showTrackInfoOptionsMenu();
        
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.setupTrackInfoDialog();
		activity.showingTrackInfo = true;
        activity.showDialog( 2 );
	}
}
