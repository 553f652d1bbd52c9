/*
 * Fills the owner's track-info fields from a fetched TrackInfo and then shows dialog 2, after
 * removing dialog 3. A null TrackInfo blanks artist, album and year. Title and description always
 * come from the item. The owner's pending task and item are cleared, and the scroll position is
 * reset to the top.
 */
package com.sytabex.musikpopsunda;

final class AudioTrackInfoCallback implements TrackInfoCallback {
	final Audio272208 owner;
	final AudioItem item;

//---------------------------------------------------------------------

	AudioTrackInfoCallback(Audio272208 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

//---------------------------------------------------------------------

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
        	owner.trackInfoArtist = trackInfo.artist;
        	owner.trackInfoAlbum = trackInfo.album;
        	owner.trackInfoYear = trackInfo.year;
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
        owner.gettingTrackItem = null;
        owner.showDialog(2);
    }
}
