/*
 * Fills the activity's track-info fields from the track alone, leaving artist, album, year and
 * Shoutcast blank. It then refreshes the display, marks track info as showing and opens dialog 2
 * after removing dialog 3.
 */
package com.sytabex.musikpopsunda;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio272230 activity;
    final AudioItem track;
    
    ShowTrackInfoRunnable(Audio272230 audio, AudioItem audioItem) {
        super();
        this.activity = audio;
        this.track = audioItem;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.broadcastOptionalPlayerInfo();
        activity.adjustCancelTrackInfoButton();
        
        activity.trackInfoTitle = track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
