/*
 * Takes the fetched track info for an item and fills the owner's track-info fields from it and
 * from the item. It then clears the task and the pending item, removes dialog 3 and shows dialog
 * 2.
 */
package com.sytabex.musikpopsunda;

final class Audio272134$17
implements TrackInfoCallback
{
    final Audio272134 owner;
    final AudioItem item;

    Audio272134$17(Audio272134 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // With no info, artist, album and year are set to empty strings, so none of these fields
        // is null when dialog 2 is built.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
    }
}
