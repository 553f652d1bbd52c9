/*
 * Shows track info with only the item's title and description after removing dialog 3 and calling
 * two activity helpers. Artist, album, year and shoutcast are blanked so that no values from an
 * earlier track remain.
 */
package com.sytabex.musikpopsunda;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio272145 activity;
	final AudioItem item;

	/* package */ TrackInfoFallbackRunnable( final Audio272145 activity, final AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog( 3 );
		Audio272145.access$5100( activity );

		Audio272145.access$5300( activity );
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio272145.access$4900( activity );
		// Set before showDialog(2), which opens the dialog using this flag and the fields above.
		activity.showingTrackInfo = true;
		activity.showDialog( 2 );
	}
}
