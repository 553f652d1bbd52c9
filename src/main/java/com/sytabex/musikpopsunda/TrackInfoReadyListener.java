/*
 * Receives the result of a track info lookup, clears the activity's pending task and dialog 3,
 * fills the track info fields from the item and the result, and shows dialog 2 from the top.
 */
package com.sytabex.musikpopsunda;

final class TrackInfoReadyListener implements TrackInfoCallback
{
	final Audio272248 activity;
	
	final AudioItem item;
	
	TrackInfoReadyListener( final Audio272248 activity, final AudioItem item ) {
		this.activity = activity;
		
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo( final TrackInfo track_info ) {
		activity.removeDialog( 3 );
        activity.trackInfoTask = null;
        
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left empty.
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
		
		// The fields must be set before the dialog is shown from them.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog( 2 );
	}
}
