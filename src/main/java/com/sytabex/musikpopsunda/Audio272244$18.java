/*
 * Runnable that opens dialog 2 for one item without any fetched details. The title and description
 * come from the item, the other track fields are blanked, and the pending task and scroll position
 * are reset.
 */
package com.sytabex.musikpopsunda;

final class Audio272244$18 implements Runnable {
	final Audio272244 audio;
	final AudioItem item;
	
	Audio272244$18(Audio272244 audio_p, AudioItem item_p) {
		audio = audio_p;
		item = item_p;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingTrackTask = null;
		audio.pendingTrack = null;
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
