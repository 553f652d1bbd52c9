package com.sytabex.musikpopsunda;

final class Audio272235$18 implements Runnable {
	final Audio272235 activity;
	final AudioItem item;

	Audio272235$18(final Audio272235 activity, final AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// This has the same effect as a lookup with no result: only title and description come
		// from the item, and the other fields are emptied.
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
