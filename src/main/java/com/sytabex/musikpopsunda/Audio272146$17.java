/*
 * Handles a finished track-info lookup: closes dialog 3, clears the pending task and item, fills
 * the track-info fields from the result and the bound item, and then opens dialog 2.
 */
package com.sytabex.musikpopsunda;

final class Audio272146$17 implements TrackInfoCallback {
    final /* synthetic */ Audio272146 audio;
    final /* synthetic */ AudioItem item;
    
    Audio272146$17(Audio272146 audio2, AudioItem audioItem) {
        super();
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, while title and
        // description still come from the item.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Scroll position is reset to 0 and the showing flag set before dialog 2 is opened, so the
        // dialog starts from these values.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.gettingTrackInfoItem = null;
        this.audio.showDialog(2);
    }
}
