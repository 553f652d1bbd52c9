/*
 * Copies track info for one item into the outer Audio272217's track-info fields, clearing artist,
 * album and year when trackInfo is null and always clearing shoutcast, then refreshes the list and
 * view and shows dialog 2 after removing dialog 3.
 */
package com.sytabex.musikpopsunda;

final class Audio272217$17 implements TrackInfoCallback {
	final Audio272217 outer;
	final AudioItem item;

	Audio272217$17(final Audio272217 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.stopRefreshAnimation();
		outer.trackInfoTitle = item.title;

		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshList();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfoView();
		outer.showDialog(2);
	}
}
