/*
 * Fills the activity's track-info fields from the item and the fetched TrackInfo, then swaps
 * dialog 3 for dialog 2.
 */
package com.sytabex.musikpopsunda;

final class Audio272143$17 implements TrackInfoCallback
{
    final Audio272143 activity;
    final AudioItem audiofile;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = audiofile.title;
        // A null TrackInfo blanks artist, album and year, so no values are left over from an
        // earlier item.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audiofile.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // The fields are filled and the views updated before showDialog(2), so the dialog opens
        // showing the current values.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    Audio272143$17(Audio272143 activity, AudioItem item)
    {
        this.activity = activity;
        this.audiofile = item;
    }
}
