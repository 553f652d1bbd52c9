/*
 * Receives a track-info lookup result for the captured item and fills Audio272115's track-info
 * fields before showing dialog 2. Title and description come from the item, and artist, album and
 * year come from the result, or are blank when it is null. The Shoutcast field and scroll position
 * are reset, dialog 3 is removed and other dialogs are dismissed first, and the lookup is stopped.
 */
package com.sytabex.musikpopsunda;

final class Audio272115$17 implements TrackInfoCallback {
    final Audio272115 outer;
    final AudioItem item;

    Audio272115$17(Audio272115 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo infos) {
        this.outer.removeDialog(3);
        this.outer.dismissAllDialogs();
        this.outer.trackInfoTitle = this.item.title;
        if (infos != null) {
            this.outer.trackInfoArtist = infos.artist;
            this.outer.trackInfoAlbum = infos.album;
            this.outer.trackInfoYear = infos.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.stopTrackInfoLookup();
        this.outer.showDialog(2);
    }
}
