package com.sytabex.musikpopsunda;

final class Audio272241$18 implements Runnable
{
    final Audio272241 outer;
    final AudioItem val$item;
    
    Audio272241$18(final Audio272241 outer, final AudioItem val$item) {
        this.outer = outer;
        this.val$item = val$item;
    }
    
    /**
     * Sets the same fields as Audio272241$17 with no track info. Here pendingTrackItem is cleared
     * before the fields are set, not after trackInfoScrollY.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(0x3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(0x2);
    }
}
