package com.sytabex.musikpopsunda;

/**
 * Fills the owner's track-info fields for one item, then shows dialog 2.
 */
final class TrackInfoListenerImpl implements TrackInfoListener {
    TrackInfoListenerImpl(Audio272242 anOwner, AudioItem anItem) {
        owner = anOwner;
        item = anItem;
    }

    final Audio272242 owner;
    final AudioItem item;
        
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        owner.trackInfoTitle = item.c;
        if (info != null) {
            owner.trackInfoArtist = info.c;
            owner.trackInfoAlbum = info.d;
            owner.trackInfoYear = info.e;
        }
        else {
            // Clears these fields when info is null, so values from a previous track do not carry
            // over.
            owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear
                = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.d;
        // All fields are set before this call and before showDialog, so the display reads the new
        // values.
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoViews();
        owner.showDialog(2);
    }
}
