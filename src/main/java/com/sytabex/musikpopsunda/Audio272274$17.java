/*
 * Fills the outer activity's track info fields from the callback result and the captured item,
 * then removes dialog 3 and shows dialog 2.
 */
package com.sytabex.musikpopsunda;

// Shows the loaded track info in the track info dialog
final class Audio272274$17 implements TrackInfoCallback {
	final Audio272274 outer;

	private final AudioItem item;

	Audio272274$17(Audio272274 audio272274, AudioItem audioitem) {
		outer = audio272274;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.hideRefreshAction();

		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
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
		// Views are refreshed from these fields before showDialog(2) runs.
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;

		outer.refreshNowPlaying();
		outer.showDialog(2);
	}
}
