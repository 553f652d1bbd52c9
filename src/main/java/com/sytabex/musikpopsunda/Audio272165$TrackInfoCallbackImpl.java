/*
 * Fills the activity's track-info fields from a TrackInfo lookup and shows the dialog; title and
 * description always come from the track itself.
 */
package com.sytabex.musikpopsunda;

final class Audio272165$TrackInfoCallbackImpl implements TrackInfoCallback {
	final Audio272165 outer;
	final AudioItem item;

	Audio272165$TrackInfoCallbackImpl(final Audio272165 activity, final AudioItem track) {
		outer = activity;
		item = track;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		outer.removeDialog(3);
		outer.stopRefreshAnimation();
		outer.trackInfoTitle = item.title;
		// A null info blanks artist, album and year, so the dialog still opens with the track's
		// title.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoView();
		outer.showingTrackInfo = true;
		outer.refreshList();
		outer.showDialog(2);
	}
}
