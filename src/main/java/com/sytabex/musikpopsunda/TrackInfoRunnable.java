/*
 * Shows dialog 2 with track info taken only from the item's title and description, with artist,
 * album, year and the shoutcast field left blank.
 */
package com.sytabex.musikpopsunda;

final class TrackInfoRunnable implements Runnable {
    final Audio272133  owner;
    final AudioItem    item;

    TrackInfoRunnable(Audio272133 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        // prepareTrackInfo is called here before the fields are set, whereas
        // TrackInfoCallbackHandler calls it after setting them.
        owner.prepareTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
