/*
 * Shows owner dialog 2 with only the item's own title and description, leaving artist, album, year
 * and shoutcast blank. Before that it removes dialog 3, calls dismissAllDialogs and
 * stopTrackInfoLookup, and resets trackInfoScrollY to 0.
 */
package com.sytabex.musikpopsunda;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio272124 owner;
    final AudioItem item;
    
    TrackInfoFallbackRunnable(final Audio272124 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissAllDialogs();
        owner.stopTrackInfoLookup();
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
