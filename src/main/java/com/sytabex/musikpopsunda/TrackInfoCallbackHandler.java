/*
 * Fills the owner's track-info fields from the looked-up TrackInfo and from the item's own title
 * and description, then removes dialog 3 and shows dialog 2.
 */
package com.sytabex.musikpopsunda;

final class TrackInfoCallbackHandler implements TrackInfoCallback {
    final Audio272133  owner;
    final AudioItem    item;

    TrackInfoCallbackHandler(Audio272133 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }
}
