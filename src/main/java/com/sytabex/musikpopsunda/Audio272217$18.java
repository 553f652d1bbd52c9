/*
 * Fills the outer Audio272217's track-info fields from one item alone, with empty artist, album,
 * year and shoutcast, then shows dialog 2 after removing dialog 3. Here refreshTrackInfoView runs
 * before the fields are set.
 */
package com.sytabex.musikpopsunda;

final class Audio272217$18 implements Runnable {
	final Audio272217 outer;
	final AudioItem item;

	Audio272217$18(final Audio272217 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopRefreshAnimation();
		outer.refreshTrackInfoView();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshList();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
