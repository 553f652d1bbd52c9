/*
 * Takes a TrackInfo lookup result and copies its artist, album and year into the activity's
 * track-info fields, or blanks them when the result is null. Title and description always come
 * from the track itself. It then refreshes the display, marks track info as showing, adjusts the
 * cancel button and opens dialog 2 after removing dialog 3.
 */
package com.sytabex.musikpopsunda;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio272230 activity;
    final AudioItem track;
    
    TrackInfoLoadedCallback(Audio272230 audio, AudioItem audioItem) {
        super();
        this.activity = audio;
        this.track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        activity.removeDialog(3);
        activity.broadcastOptionalPlayerInfo();

        activity.trackInfoTitle = track.title;
        if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.adjustCancelTrackInfoButton();
        // Regardless of the result this callback will pop up the Track Info dialog
        activity.showDialog(2);
    }
}
