/*
 * Runnable that drops the owner's progress dialog (3) and the other dialogs, stops the track-info
 * lookup, and opens dialog 2 showing only the item's title and description, with artist, album,
 * year and shoutcast left blank.
 */
package com.sytabex.musikpopsunda;

final class Audio272123$18 implements Runnable
{
    Audio272123$18(final Audio272123 audio272123, final AudioItem audioItem)
    {
        owner = audio272123;
        playlistAudioItem = audioItem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is the progress dialog, dialog 2 shows the track info.
        owner.removeDialog(3);
        owner.dismissAllDialogs();

        owner.stopTrackInfoLookup();

        owner.trackInfoTitle = playlistAudioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = playlistAudioItem.description;

        // The scroll position is reset so that dialog 2 opens at the top.
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }

    private final Audio272123 owner;
    private final AudioItem playlistAudioItem;
}
