package com.sytabex.musikpopsunda;

/**
 * Fills the activity's track info fields from the fetched info and shows dialog 2.
 */
final class TrackInfoReadyListener implements TrackInfoCallback
{
	final Audio272248 activity;
	
	final AudioItem item;
	
	TrackInfoReadyListener( final Audio272248 activity, final AudioItem item ) {
		this.activity = activity;
		
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded( final TrackInfo track_info ) {
		// Dialog 3 is dismissed before dialog 2 is shown.
		activity.removeDialog( 3 );
        activity.removeTrackInfoOptionsMenu();
        
		activity.trackInfoTitle = item.title;
		if ( track_info != null ) {
			activity.trackInfoArtist = track_info.artist;
			activity.trackInfoAlbum = track_info.album;
			activity.trackInfoYear = track_info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// The fields must be set before the dialog is set up from them.
		activity.setupTrackInfoDialog();
		activity.showingTrackInfo = true;
        activity.showTrackInfoOptionsMenu();
        activity.showDialog( 2 );
	}
}
