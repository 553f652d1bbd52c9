/*
 * Handles a track info result for one item: it closes dialog 3, clears the pending task and item,
 * fills artist, album and year from the result or blanks them, resets scrolling and opens dialog
 * 2.
 */
package com.sytabex.musikpopsunda;

final class Audio272155$17 implements TrackInfoCallback
{
	final Audio272155 outer;
	final AudioItem item;

	Audio272155$17(Audio272155 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		// Title and description always come from the item, never from the result.
		outer.trackInfoTitle = this.item.title;
		
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else // defaulting if no track info was found
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.gettingTrackInfoItem = null;
		outer.showDialog(2);
	}
}
