package com.sytabex.musikpopsunda;

/** Handler for displaying TrackInfo results. Fills the track info fields from the result, or leaves them empty if there is none. */
final class Audio272223_TrackInfoCallback implements TrackInfoCallback
{
	final Audio272223 owner;
	final AudioItem item;

	/*package*/ Audio272223_TrackInfoCallback(Audio272223 a, AudioItem i) {
		super();
		this.owner = a;
		this.item = i;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		this.owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// Without a result, artist, album and year are set empty, so nothing from an earlier track
		// remains.
		if(info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared, whether or not a result came back.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}
}
