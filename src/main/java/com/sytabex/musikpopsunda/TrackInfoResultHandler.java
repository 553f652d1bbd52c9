/*
 * Receives a track info result, removes dialog 3, clears the pending task and item on the
 * activity, and fills the track info fields before showing dialog 2.
 */
package com.sytabex.musikpopsunda;

final class TrackInfoResultHandler implements TrackInfoCallback {
    final Audio272233 activity;
    final AudioItem item;

    TrackInfoResultHandler(Audio272233 audio272233, AudioItem audioitem) {
        activity = audio272233;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year next to the
        // item's title and description.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position resets so the new dialog opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}
