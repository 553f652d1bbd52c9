package com.sytabex.musikpopsunda;

// Callback for remote track info.
final class Audio272123$17 implements TrackInfoCallback
{
    Audio272123$17(final Audio272123 audio272123, final AudioItem audioItem)
    {
        owner = audio272123;
        playlistAudioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // Dialog 3 is the progress dialog, dialog 2 shows the track info.
        owner.removeDialog(3);

        owner.dismissAllDialogs();

        // The title and description always come from the playlist item. A null trackInfo clears
        // artist, album and year, so values from an earlier track are not shown.
        owner.trackInfoTitle = playlistAudioItem.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = playlistAudioItem.description;

        // The fields are set and the scroll reset before showDialog(2) is called.
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.stopTrackInfoLookup();

        owner.showDialog(2);
    }

    private final Audio272123 owner;
    private final AudioItem playlistAudioItem;
}
