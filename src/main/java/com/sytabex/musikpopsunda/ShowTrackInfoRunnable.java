/*
 * Fills an Audio272118's track-info fields from an AudioItem alone, blanking artist, album, year
 * and shoutcast text and resetting the scroll, then replaces dialog 3 with dialog 2.
 */
package com.sytabex.musikpopsunda;

final class ShowTrackInfoRunnable implements Runnable {

    private final Audio272118 audio;
    private final AudioItem item;

    ShowTrackInfoRunnable(Audio272118 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // ---------------------------------- Runnable Methods
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.updateMediaButtons();
        // Here the lookup stops before the fields are written, not after as in
        // TrackInfoDialogCallback.
        audio.stopTrackInfoLookup();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
