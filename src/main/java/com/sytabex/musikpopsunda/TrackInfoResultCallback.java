/*
 * Fills the activity's track-info fields from a TrackInfo result plus the item's title and
 * description, then shows dialog 2. A null result leaves artist, album and year empty instead of
 * null.
 */
package com.sytabex.musikpopsunda;

final class TrackInfoResultCallback implements TrackInfoCallback {

	final Audio272209 audio;
	final AudioItem item;
    TrackInfoResultCallback(Audio272209 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo info) {

        audio.removeDialog(3);
        audio.hideTrackInfoLoading();

        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.bindTrackInfoFields();
        audio.showingTrackInfo = true;
        // Unlike ShowTrackInfoRunnable, this refreshes the view after binding the fields, right
        // before the dialog is shown.
        audio.refreshTrackInfoView();
        audio.showDialog(2);
    }
}
