/*
 * Handles a track info result: it removes dialog 3 and clears the pending task and item. It fills
 * the owner's track info fields from the item and the result, using empty strings when the result
 * is null, then shows dialog 2.
 */
package com.sytabex.musikpopsunda;

final class Audio272174$17 implements TrackInfoCallback {
    final Audio272174 owner;
    final AudioItem item;

    Audio272174$17(Audio272174 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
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
        // Resets the scroll offset so the dialog opens at the top instead of a previous track's
        // position.
        owner.trackInfoScrollY = 0;
        // The fields and the flag are set before showDialog, so the dialog opens with current
        // data.
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
