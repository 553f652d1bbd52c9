package com.sytabex.musikpopsunda;

/**
 * A {@code Runnable} that displays the track information of the given item using only the
 * item's own title and description.
 */
final class ShowTrackRunnable implements Runnable {
    final Audio272258 owner;
    final AudioItem item;
    ShowTrackRunnable(
            final Audio272258 context,
            final AudioItem item) {
        this.owner = context;
        this.item = item;
    }

    @Override
    public final void run() {
        // Only the item's title and description are shown. Artist, album, year and shoutcast are
        // blanked so values from an earlier track do not appear.
        owner.removeDialog(3);
        owner.cleanupTrackInfo();
        owner.setupTrackInfoImages();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTextTrackInfoFile();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
