/*
 * Runnable that shows dialog 2 using only item's title and description. Unlike the callback, it
 * clears the track-info cache before filling the fields rather than after.
 */
package com.sytabex.musikpopsunda;

final class Audio272268$18 implements Runnable {
	final Audio272268 audio;
	final AudioItem item;

	Audio272268$18(Audio272268 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void run() {
		// pop up the track info now with no shoutcast metadata
		audio.removeDialog(3);
		audio.stopRefreshAnimation();
		audio.clearTrackInfoCache();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
