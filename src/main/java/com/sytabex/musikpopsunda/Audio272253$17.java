/*
 * Fills the owner's track-info fields from a lookup result, using empty strings when it is null,
 * then closes dialog 3 and shows dialog 2. Title and description always come from the item.
 */
package com.sytabex.musikpopsunda;

final class Audio272253$17 implements TrackInfoCallback
{
	final Audio272253 owner;
	final AudioItem item;

	Audio272253$17(Audio272253 activity, AudioItem item)
	{
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}
}
