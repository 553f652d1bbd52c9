/*
 * Runnable that drops dialog 3, fills the owner's track-info fields from the AudioItem alone, with
 * artist, album, year and shoutcast blank, and shows dialog 2.
 */
package com.sytabex.musikpopsunda;

final class ShowTrackDialogTask implements Runnable {
    final Audio272250 owner;
    final AudioItem   item;

    ShowTrackDialogTask(Audio272250 _owner, AudioItem _item) {
        owner = _owner;
        item  = _item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3); // Safe to call even if not found
        // Fill dialog box (no metadata available)
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle        = item.title;
        owner.trackInfoArtist       = "";
        owner.trackInfoAlbum        = "";
        owner.trackInfoYear         = "";
        owner.trackInfoShoutcast    = "";
        owner.trackInfoDescription  = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
