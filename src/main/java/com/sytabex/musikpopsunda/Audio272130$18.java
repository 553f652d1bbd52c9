/*
 * Opens dialog 2 using only the item's title and description, with artist, album, year and
 * shoutcast left blank, after removing dialog 3 and clearing the earlier state.
 */
package com.sytabex.musikpopsunda;

final class Audio272130$18
	implements Runnable
{
	private final Audio272130 activity;
	private final AudioItem item;

	Audio272130$18 (Audio272130 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run ()
	{
		// Clear any leftovers from previous track.
		activity.removeDialog(3);
		activity.clearTrackInfoState();
		// The views are refreshed right after clearing, before the new values are set, so they
		// first show the cleared state.
		activity.updateTrackInfoViews();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.populateTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
