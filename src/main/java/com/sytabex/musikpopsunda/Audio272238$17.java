package com.sytabex.musikpopsunda;

final class Audio272238$17 implements TrackInfoCallback {

	final Audio272238 owner;

	final AudioItem item;

	Audio272238$17(Audio272238 activity, AudioItem testToneItem) {
		owner = activity;
		item = testToneItem;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {

		owner.removeDialog(3);

		Audio272238.access$5100(owner);

			owner.trackInfoTitle = item.title;


			if (info != null) {
				owner.trackInfoArtist = info.artist;
				owner.trackInfoAlbum = info.album;
				owner.trackInfoYear = info.year;
			}
			else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Audio272238.access$4900(owner);
			owner.showingTrackInfo = true;
			Audio272238.access$5300(owner);
			owner.showDialog(2);
	}
}
