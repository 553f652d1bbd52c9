/*
 * Track-info callback that closes dialog 3, fills the Audio272121 track-info fields from the
 * result and the item, marks the info as showing, and then opens dialog 2.
 */
package com.sytabex.musikpopsunda;

final class Audio272121$17 implements TrackInfoCallback {
    final Audio272121 this$0;
    final AudioItem val$item;

    Audio272121$17(Audio272121 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo out) {
        this.this$0.removeDialog(3);
        Audio272121.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        String artist = "";
        String album = "";
        String year = "";
        // A null result leaves artist, album and year as empty strings; title and description
        // always come from the item, and the shoutcast field is cleared.
        if (out != null) {
            artist = out.artist;
            album = out.album;
            year = out.year;
        }
        this.this$0.trackInfoArtist = artist;
        this.this$0.trackInfoAlbum = album;
        this.this$0.trackInfoYear = year;
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio272121.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio272121.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
