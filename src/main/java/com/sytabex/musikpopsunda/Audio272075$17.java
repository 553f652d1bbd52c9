/*
 * Handles a track info lookup for one item. It closes the dialogs and fills the owner's artist,
 * album and year from the result, or blanks them when the result is null. Title and description
 * always come from the item. It then stops the lookup and shows dialog 2.
 */
package com.sytabex.musikpopsunda;

final class Audio272075$17 implements TrackInfoCallback {
    final Audio272075 owner;

    Audio272075$17(Audio272075 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    private AudioItem item = null;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.dismissAllDialogs();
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
        // The Shoutcast field is cleared whether or not a result arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateModeIndicators();
        owner.showingTrackInfo = true;
        owner.stopTrackInfoLookup();
        owner.showDialog(2);
    }
}
