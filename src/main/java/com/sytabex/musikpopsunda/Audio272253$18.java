/*
 * Shows the item's title and description in dialog 2 with empty artist, album, year and shoutcast
 * fields after closing dialog 3, and clears the pending task and item.
 */
package com.sytabex.musikpopsunda;

final class Audio272253$18 implements Runnable
{
	final Audio272253 owner;
	final AudioItem item;

	Audio272253$18(Audio272253 activity, AudioItem item)
	{
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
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
