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
     * Sets the same fields as Audio272241$17 with no track info. Here access$5300 runs before the
     * fields are set, not after access$4900.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(0x3);
        Audio272241.access$5100(this.outer);
        Audio272241.access$5300(this.outer);
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        Audio272241.access$4900(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(0x2);
    }
}
