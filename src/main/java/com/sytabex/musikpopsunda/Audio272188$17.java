/*
 * Fills the activity's track-info fields for one item once TrackInfo arrives, then shows dialog 2.
 * Title and description come from the item; artist, album and year come from trackInfo.
 */
package com.sytabex.musikpopsunda;

final class Audio272188$17 implements TrackInfoCallback {
    final Audio272188 activity;
    final AudioItem item;
    
    Audio272188$17(Audio272188 paramActivity, AudioItem paramAudioItem) {
        this.activity = paramActivity;
        this.item = paramAudioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio272188.access$5100(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast text is cleared in both cases.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio272188.access$4900(this.activity);
        // The flag is set before access$5300 and showDialog run.
        this.activity.showingTrackInfo = true;
        Audio272188.access$5300(this.activity);
        this.activity.showDialog(2);
    }
}
