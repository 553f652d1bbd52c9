/*
 * Runnable that shows the same track-info dialog as the callback but with blank artist, album and
 * year. Here prepareTrackInfoDialog runs before the title and description are filled from the
 * item.
 */
package com.sytabex.musikpopsunda;

// a boring class file generated in the creation of the parent file.
final class Audio272256$18 implements Runnable {
	final Audio272256 audio;
	final AudioItem item;
	
	Audio272256$18(Audio272256 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio272256.clearTrackInfo(audio);
		Audio272256.prepareTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio272256.refreshTrackInfoViews(audio);
		audio.showingTrackInfo = true;	
		audio.showDialog(2);
	}
}
