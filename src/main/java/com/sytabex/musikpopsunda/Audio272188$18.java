/*
 * Shows the track-info dialog for an item without looked-up data. Title and description come from
 * the item, and artist, album, year and shoutcast are cleared. Unlike the TrackInfo callback, it
 * calls access$5300 before the fields are filled.
 */
package com.sytabex.musikpopsunda;

final class Audio272188$18 implements Runnable {
    final Audio272188 activity;
    final AudioItem item;
    
    Audio272188$18(Audio272188 paramActivity, AudioItem paramAudioItem) {
        this.activity = paramActivity;
        this.item = paramAudioItem;}
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio272188.access$5100(this.activity);
        Audio272188.access$5300(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio272188.access$4900(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
