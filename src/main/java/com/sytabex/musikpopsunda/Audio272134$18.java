/*
 * Fills the owner's track-info fields from the item alone, with artist, album, year and shoutcast
 * blank, then swaps dialog 3 for dialog 2. It reaches the same state as Audio272134$17 given null
 * info.
 */
package com.sytabex.musikpopsunda;

final class Audio272134$18
implements Runnable
{
    final Audio272134 owner;
    final AudioItem item;

    Audio272134$18(Audio272134 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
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
