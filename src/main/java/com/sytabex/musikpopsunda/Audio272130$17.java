/*
 * Fills the activity's track-info fields for one item and shows dialog 2. The title and
 * description always come from the item; artist, album and year come from the TrackInfo, and the
 * shoutcast field is always left blank.
 */
package com.sytabex.musikpopsunda;

final class Audio272130$17
	implements TrackInfoCallback
{
	private final Audio272130 activity;
	private final AudioItem item;

	Audio272130$17 (Audio272130 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackInfo info)
	{
		// Clear any leftovers from previous track.
		activity.removeDialog(3);
		activity.clearTrackInfoState();
		// Store track metadata for use in the dialog.
		activity.trackInfoTitle = item.title;
		// A null info still opens the dialog, with blank artist, album and year.
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The fields are filled before showingTrackInfo is set and the views are updated, so the
		// views show this track's values.
		activity.populateTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.updateTrackInfoViews();
		activity.showDialog(2);
	}

}
