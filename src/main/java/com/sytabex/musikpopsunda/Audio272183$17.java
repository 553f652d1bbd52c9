/*
 * Receives a TrackInfo for one AudioItem, replaces the owner's track-info fields with the item's
 * title and description plus the track's artist, album and year, and shows the details dialog once
 * the fields are refreshed.
 */
package com.sytabex.musikpopsunda;

final class Audio272183$17 implements TrackInfoCallback {

    final Audio272183 owner;
    final AudioItem item;

    Audio272183$17(Audio272183 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // Close the progress dialog
        owner.removeDialog(3);

        Audio272183.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;

        // A null track leaves artist, album and year as empty strings, not null.
        if (track != null) {
            owner.trackInfoArtist = track.artist;
            owner.trackInfoAlbum = track.album;
            owner.trackInfoYear = track.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        Audio272183.refreshTrackInfoFields(owner);

        owner.showingTrackInfo = true;
        Audio272183.prepareTrackInfoDialog(owner);
        // Show the track details dialog
        owner.showDialog(2);
    }

}
