package com.sytabex.musikpopsunda;

final class Audio272238$18 implements Runnable {

	final Audio272238 owner;

	final AudioItem item;

	Audio272238$18(Audio272238 activity, AudioItem testToneItem) {
		owner = activity;
		item = testToneItem;
	}

	@Override
	public void run() {
		owner.removeDialog(3);

		Audio272238.access$5100(owner);
		Audio272238.access$5300(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio272238.access$4900(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
