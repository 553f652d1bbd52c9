/*
 * Shows the track-info dialog for the captured item with only its title and description. Artist,
 * album, year and shoutcast are blanked, matching the null-result path of Audio272225$17.
 */
package com.sytabex.musikpopsunda;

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
		activity.trackInfoTask = null;
		activity.gettingTrackInfo = null;
		activity.trackInfoTitle = val$item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
