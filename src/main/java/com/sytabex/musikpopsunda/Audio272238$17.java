/*
 * Removes dialog 3, fills the owner's track-info fields from the result and shows dialog 2. A null
 * result leaves artist, album and year empty, while the title and description still come from the
 * item.
 */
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

		owner.trackInfoTask = null;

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
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.gettingTrackInfoItem = null;
			owner.showDialog(2);
	}
}
