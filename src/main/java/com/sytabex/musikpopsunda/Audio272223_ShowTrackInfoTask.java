/*
 * Runnable that clears the pending track info lookup and opens dialog 2, filled only with the
 * item's title and description.
 */
package com.sytabex.musikpopsunda;

/** Shows the track info dialog with only the item's title and description. */
final class Audio272223_ShowTrackInfoTask implements Runnable
{
	final Audio272223 owner;
	final AudioItem item;

	/*package*/ Audio272223_ShowTrackInfoTask(Audio272223 a, AudioItem i) {
		super();
		this.owner = a;
		this.item = i;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// Blanks the artist, album, year and Shoutcast fields so values from an earlier track do
		// not carry over.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
