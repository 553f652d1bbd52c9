/*
 * Shows the track info dialog for one item without looked-up details. After the dialogs are closed
 * and the lookup is stopped, artist, album, year and Shoutcast are blank, and only the item's
 * title and description are filled.
 */
package com.sytabex.musikpopsunda;

final class Audio272075$18 implements Runnable {
    final Audio272075 owner;

    Audio272075$18(Audio272075 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    private AudioItem item = null;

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
        owner.updateModeIndicators();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
