/*
 * Shows the track-info dialog for one item using only its title and description, after removing
 * dialog 3 and clearing artist, album, year and shoutcast. Unlike the metadata callback, this
 * calls prepareTrackInfoDialog before the fields are filled.
 */
package com.sytabex.musikpopsunda;

final class Audio272234$18 implements Runnable {
	final Audio272234 this$0;
	final AudioItem val$item;

	Audio272234$18(Audio272234 audio272234, AudioItem audioitem) {
		this$0 = audio272234;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfoDialog();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.applyTrackInfoFields();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
