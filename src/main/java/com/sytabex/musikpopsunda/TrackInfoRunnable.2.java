/*
 * Shows track info built only from the item, with no lookup: artist, album, year and shoutcast are
 * blanked, then dialog 2 opens.
 */
package com.sytabex.musikpopsunda;

final class TrackInfoRunnable implements Runnable {
    TrackInfoRunnable(Audio272242 anOwner, AudioItem anItem) {
        owner = anOwner;
        item = anItem;
    }

    final Audio272242 owner;
    final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        owner.refreshTrackInfoViews();
        owner.trackInfoTitle = item.c;
        owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear
            = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.d;
        // Runs after the fields are reset, so the display shows this item's values with blank
        // artist, album and year.
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
