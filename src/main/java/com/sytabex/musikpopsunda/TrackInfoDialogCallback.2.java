/*
 * Handles a track-info lookup result for an item. It removes owner dialog 3, copies the item's
 * title and description and the result's artist, album and year into the owner's fields, then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.sytabex.musikpopsunda;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audio272124 owner;
    final AudioItem item;
    
    TrackInfoDialogCallback(final Audio272124 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(com.sytabex.musikpopsunda.TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio272124.access$5100(owner);
        owner.trackInfoTitle = item.title;
        
        // A null result still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        Audio272124.access$4900(owner);
        owner.showingTrackInfo = true;
        Audio272124.access$5300(owner);
        owner.showDialog(2);
    }
}
