/*
 * Shows the track-info dialog for an AudioItem using only the item's own title and description. It
 * removes dialog 3, clears the owner's pending task and item, blanks artist, album, year and
 * shoutcast, resets the scroll position to the top, then shows dialog 2.
 */
package com.sytabex.musikpopsunda;

final class AudioShowInfoRunnable implements Runnable {
	final Audio272208 owner;
	final AudioItem item;

//---------------------------------------------------------------------

	AudioShowInfoRunnable(Audio272208 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

//---------------------------------------------------------------------

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
