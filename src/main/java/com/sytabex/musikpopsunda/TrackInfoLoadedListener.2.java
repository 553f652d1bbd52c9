/*
 * Fills the owner's track info fields from the loaded TrackInfo and from the item's own title and
 * description, then swaps dialog 3 for dialog 2.
 */
package com.sytabex.musikpopsunda;

/**
 * Listener for track information load completions
 */
final class TrackInfoLoadedListener implements TrackInfoCallback {
    final Audio272258 owner;
    final AudioItem item;
    TrackInfoLoadedListener(
            final Audio272258 context,
            final AudioItem item) {
        this.owner = context;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.cleanupTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with artist, album and year set to empty
        // strings so no earlier values remain.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is always blanked here, whatever trackInfo holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTextTrackInfoFile();
        owner.showingTrackInfo = true;
        owner.setupTrackInfoImages();
        owner.showDialog(2);
    }
}
