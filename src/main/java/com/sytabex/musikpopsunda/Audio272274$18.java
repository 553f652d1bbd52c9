package com.sytabex.musikpopsunda;

// Shows the track info dialog using only the title and description of the track item
final class Audio272274$18 implements Runnable {
	final Audio272274 outer;

	private final AudioItem item;

	Audio272274$18(Audio272274 audio272274, AudioItem audioitem) {
		outer = audio272274;
		item = audioitem;
	}

	@Override
	public final void run() {  
		// Gives the same result as a null TrackInfo: only the title and description come from the
		// item, and the rest are blanked.
		outer.removeDialog(3);
		outer.hideRefreshAction();

		outer.refreshNowPlaying();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
