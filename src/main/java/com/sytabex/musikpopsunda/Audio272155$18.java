/*
 * Shows an item's track info without any result: it closes dialog 3, clears the pending task and
 * item, takes title and description from the item, blanks the other fields, resets scrolling and
 * opens dialog 2.
 */
package com.sytabex.musikpopsunda;

final class Audio272155$18 implements Runnable
{
	final Audio272155 outer;
	final AudioItem item;

	Audio272155$18(Audio272155 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.gettingTrackInfoItem = null;
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;						
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
