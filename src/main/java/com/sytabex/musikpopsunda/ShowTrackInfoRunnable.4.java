/*
 * Shows the track-info dialog (id 2) using only the item's title and description, with artist,
 * album, year and the shoutcast field cleared. It first removes dialog 3 and hides the loading
 * indicator.
 */
package com.sytabex.musikpopsunda;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio272209 audio;
	final AudioItem item;

    ShowTrackInfoRunnable(Audio272209 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.hideTrackInfoLoading();
        audio.refreshTrackInfoView();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.bindTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
