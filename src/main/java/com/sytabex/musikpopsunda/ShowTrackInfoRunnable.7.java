/*
 * Shows the track info dialog for an item using only its own title and description, after removing
 * dialog 3, hiding the refresh icon and refreshing the adapter.
 */
package com.sytabex.musikpopsunda;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio272233 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio272233 audio272233, AudioItem audioitem) {
        activity = audio272233;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideRefreshIcon();
        activity.refreshAdapter();
        activity.trackInfoTitle = item.title;
        // The other fields are cleared so values from a previous track do not appear, and they are
        // all set before showDialog(2) displays them.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
