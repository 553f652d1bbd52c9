/*
 * Shows the details dialog for an AudioItem without any track data: it fills only the title and
 * description and sets every other track-info field to an empty string.
 */
package com.sytabex.musikpopsunda;

final class Audio272183$18 implements Runnable {

    final Audio272183 owner;
    final AudioItem item;

    Audio272183$18(Audio272183 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        // Close the progress dialog
        owner.removeDialog(3);

        Audio272183.resetTrackInfo(owner);
        Audio272183.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // The refresh follows the assignments, so the dialog shows the new title and description.
        Audio272183.refreshTrackInfoFields(owner);

        owner.showingTrackInfo = true;
        // Show the track details dialog
        owner.showDialog(2);
    }

}
