/*
 * Applies a finished track-info lookup to an Audio272118: it removes dialog 3 and refreshes the
 * media buttons. It then copies the item's title and description and the result's artist, album
 * and year into the audio's fields, stops the lookup and shows dialog 2.
 */
package com.sytabex.musikpopsunda;

@SuppressWarnings("NullableProblems")
final class TrackInfoDialogCallback implements TrackInfoCallback {

    private final Audio272118 audio;
    private final AudioItem item;

    TrackInfoDialogCallback(Audio272118 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // ---------------------------------- TrackInfoCallback Methods
    @Override
    public final void onTrackInfo(TrackInfo result) {
        audio.removeDialog(3);
        audio.updateMediaButtons();
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of keeping values from an earlier
        // track.
        if ( result != null ) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // The lookup is forgotten only after every field is set.
        audio.stopTrackInfoLookup();
        audio.showDialog(2);
    }
}
