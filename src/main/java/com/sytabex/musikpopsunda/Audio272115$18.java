/*
 * Shows dialog 2 for the captured item without lookup data. After removing dialog 3, dismissing
 * dialogs and stopping the lookup, it takes the title and description from the item, blanks
 * artist, album, year and the Shoutcast field, and resets the scroll position.
 */
package com.sytabex.musikpopsunda;

final class Audio272115$18 implements Runnable {
    final Audio272115 outer;
    final AudioItem item;

    Audio272115$18(Audio272115 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.dismissAllDialogs();
        this.outer.stopTrackInfoLookup();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
