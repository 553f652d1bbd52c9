/*
 * Fallback that opens the same track-info dialog with only the item's title and description, after
 * clearing the artist, album, year and shoutcast fields.
 */
package com.sytabex.musikpopsunda;

final class Audio272121$18 implements Runnable {
    final Audio272121 this$0;
    final AudioItem val$item;

    Audio272121$18(Audio272121 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio272121.access$5100(this.this$0);
        // Here access$5300 runs before the fields are filled, while the callback with a result
        // calls it after setting showingTrackInfo.
        Audio272121.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio272121.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
