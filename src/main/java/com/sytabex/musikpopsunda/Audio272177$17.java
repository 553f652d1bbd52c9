/*
 * Fills the owner's track info fields for one audio item from a TrackInfo result, clears the
 * shoutcast field, loads the item icon, then shows dialog 2 after removing dialog 3.
 */
package com.sytabex.musikpopsunda;

final class Audio272177$17 implements TrackInfoCallback {
    final Audio272177 owner;
    final AudioItem item;

    Audio272177$17(Audio272177 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.disableProgressDialog();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so values from an earlier lookup are not shown.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.loadAudioItemIcon();
        owner.showingTrackInfo = true;
        owner.enableProgressDialog();
        owner.showDialog(2);
    }
}
