/*
 * Fallback that closes dialog 3, clears the pending task and item, and opens dialog 2 with only
 * the item's title and description, leaving artist, album, year and the shoutcast field empty,
 * just as Audio272146$17 does for a null result.
 */
package com.sytabex.musikpopsunda;

final class Audio272146$18 implements Runnable {
    final /* synthetic */ Audio272146 audio;
    final /* synthetic */ AudioItem item;
    
    Audio272146$18(Audio272146 audio2, AudioItem audioItem) {
        super();
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.gettingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
