/*
 * Fallback that shows dialog 2 for an item with only its title and description, blanking the
 * artist, album, year and shoutcast fields.
 */
package com.sytabex.musikpopsunda;

final class Audio272141$18 implements Runnable {
    final Audio272141 activity;
    final AudioItem item;

    Audio272141$18(Audio272141 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoViews();
        // Unlike the info callback, the item is cleared before the fields are set.
        this.activity.clearTrackInfoItem();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
