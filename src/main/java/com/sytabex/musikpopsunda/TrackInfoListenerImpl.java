/*
 * Receives fetched track info for one AudioItem and copies it into the owner's track-info fields.
 * It then marks track info as showing and opens dialog 2.
 */
package com.sytabex.musikpopsunda;

final class TrackInfoListenerImpl implements TrackInfoCallback {
    TrackInfoListenerImpl(Audio272242 anOwner, AudioItem anItem) {
        owner = anOwner;
        item = anItem;
    }

    final Audio272242 owner;
    final AudioItem item;
        
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        // Clearing the task reference shows that no fetch is in progress anymore.
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            // With no info, artist, album and year are set to empty strings, so the dialog shows
            // blanks instead of values left from an earlier track.
            owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear
                = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields are set before showDialog, so the display reads the new values.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
