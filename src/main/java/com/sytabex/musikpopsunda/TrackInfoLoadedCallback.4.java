/*
 * Handles a TrackInfo result: it clears the owner's track-info state, takes the title and
 * description from the AudioItem and the artist, album and year from the info, then fills the
 * views, hides the refresh action and shows dialog 2.
 */
package com.sytabex.musikpopsunda;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio272250 owner;
    final AudioItem   item;

    TrackInfoLoadedCallback(Audio272250 _owner, AudioItem _item) {
        owner = _owner;
        item  = _item;
    }

    @Override
    public final void onDetailsLoaded(TrackInfo info) {
        owner.removeDialog(3); // Safe to call even if not found
        // Display the metadata
        owner.clearTrackInfo();
        owner.trackInfoTitle       = item.title;
        // A null info still shows the dialog, with these three fields set blank rather than left
        // over from a previous track.
        if (info != null) {
            owner.trackInfoArtist   = info.artist;
            owner.trackInfoAlbum    = info.album;
            owner.trackInfoYear     = info.year;
        } else {
            owner.trackInfoArtist   = "";
            owner.trackInfoAlbum    = "";
            owner.trackInfoYear     = "";
        }
        owner.trackInfoShoutcast    = "";
        owner.trackInfoDescription  = item.description;
        // Fill views
        owner.fillTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.hideRefreshAction();
        owner.showDialog(2);
    }
}
