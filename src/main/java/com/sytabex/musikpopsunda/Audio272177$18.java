/*
 * Shows the owner's dialog 2 with only the item's title and description, clearing artist, album,
 * year and shoutcast, after removing dialog 3.
 */
package com.sytabex.musikpopsunda;

final class Audio272177$18 implements Runnable {
    final Audio272177 owner;
    final AudioItem item;

    Audio272177$18(Audio272177 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.disableProgressDialog();
        // Unlike the TrackInfo callback, the progress dialog is re-enabled right after being
        // disabled, before the fields are set.
        owner.enableProgressDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.loadAudioItemIcon();
        owner.showingTrackInfo = true;
        owner.showDialog(
                2);
    }
}
