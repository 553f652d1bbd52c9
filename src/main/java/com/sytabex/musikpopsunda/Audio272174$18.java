/*
 * Runnable that removes dialog 3, clears the pending task and item, and shows dialog 2 with only
 * the item's title and description. Artist, album, year and shoutcast are blank, the same state as
 * a null result in the track info callback.
 */
package com.sytabex.musikpopsunda;

final class Audio272174$18 implements Runnable {
    final Audio272174 owner;
    final AudioItem item;

    Audio272174$18(Audio272174 owner, AudioItem item) {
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
