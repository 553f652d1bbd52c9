package com.sytabex.musikpopsunda;

/**
 * Fallback that shows only the item's title and description, with every other track-info field
 * empty.
 */
final class Audio272225$18 implements Runnable {

	final Audio272225 activity;
	final AudioItem val$item;

	Audio272225$18(Audio272225 activity, AudioItem item) {
		this.activity = activity;
		val$item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio272225.hideRefreshAction(activity);
		// Here the dialog is prepared before the fields are set, which is the reverse of the order
		// in Audio272225$17.
		Audio272225.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = val$item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		Audio272225.setupTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
