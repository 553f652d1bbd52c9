/*
 * Shows the track-info dialog using only the track's own title and description, with artist,
 * album, year and shoutcast fields blanked.
 */
package com.sytabex.musikpopsunda;

final class Audio272165$ShowTrackInfoRunnable implements Runnable {
	final Audio272165 outer;
	final AudioItem item;

	Audio272165$ShowTrackInfoRunnable(final Audio272165 activity, final AudioItem track) {
		outer = activity;
		item = track;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopRefreshAnimation();
		outer.refreshList();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The view is refreshed after every field is set, so dialog 2 opens with this track's
		// values.
		outer.refreshTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
