/*
 * Runs once on the main thread when a tag task ends. It clears owner.trackInfoTask and
 * pendingInfoItem before showing dialog 2, so the screen sees no task running once the info is up,
 * and it always blanks infoShoutcast and puts scrollY back at the top.
 */
package com.sytabex.musikpopsunda;

/**
 * Audio272073's callback for the tags of an asset, file or URL track: fills the track info fields
 * and shows dialog 2 in place of the progress dialog.
 */
final class TrackTagsCallback implements TrackInfoCallback {
    final Audio272073 owner;

    private final AudioItem item;

    TrackTagsCallback(Audio272073 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first so it and dialog 2 are never shown together.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingInfoItem = null;
        owner.infoTitle = item.title;
        // A null trackInfo clears artist, album and year, so values from an earlier track do not
        // stay on screen.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.scrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
