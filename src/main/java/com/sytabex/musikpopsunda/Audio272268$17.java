/*
 * Track-info callback: it closes dialog 3, stops the refresh animation, fills audio's track-info
 * fields from info and item, refreshes the views, clears the cache and shows dialog 2.
 */
package com.sytabex.musikpopsunda;

final class Audio272268$17 implements TrackInfoCallback {
	final Audio272268 audio;
	final AudioItem item;

	Audio272268$17(Audio272268 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.stopRefreshAnimation();
		audio.trackInfoTitle = item.title;
		// A null info still shows the dialog, with blank artist, album and year.
		if (null != info) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.clearTrackInfoCache();
		audio.showDialog(2);
	}
}
