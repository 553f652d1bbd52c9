/*
 * Callback that fills the activity's track info fields for one item: it removes dialog 3, resets
 * and refreshes the views, then shows dialog 2.
 */
package com.sytabex.musikpopsunda;

final class Audio272141$17 implements TrackInfoCallback {
    final Audio272141 activity;
    final AudioItem item;
    
    Audio272141$17(Audio272141 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoViews();
        this.activity.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year as empty strings, so those fields are never
        // null.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Title and description always come from the item, not from info, and the shoutcast field
        // is always cleared.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.clearTrackInfoItem();
        this.activity.showDialog(2);
    }
}
