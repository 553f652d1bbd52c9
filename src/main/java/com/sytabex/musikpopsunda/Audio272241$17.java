/*
 * Receives track info for one AudioItem and removes dialog 3. It then clears the pending task and
 * item, fills the outer's track info fields and shows dialog 2.
 */
package com.sytabex.musikpopsunda;

final class Audio272241$17 implements TrackInfoCallback
{
    final Audio272241 outer;
    final AudioItem val$item;
    
    Audio272241$17(final Audio272241 outer, final AudioItem val$item) {
        this.outer = outer;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(0x3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.val$item.title;
        // Without track info, the artist, album and year become empty strings. The title and
        // description always come from the item, and the Shoutcast field is always cleared.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingTrackItem = null;
        this.outer.showDialog(0x2);
    }
}
