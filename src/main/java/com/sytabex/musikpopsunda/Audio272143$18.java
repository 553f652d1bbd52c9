package com.sytabex.musikpopsunda;

final class Audio272143$18
    implements Runnable
{
    final Audio272143 activity;
    final AudioItem audiofile;

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description. Unlike the track-info
        // callback, the pending item is cleared before the fields are filled.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = audiofile.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audiofile.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio272143$18(Audio272143 activity, AudioItem item)
    {
        this.activity = activity;
        this.audiofile = item;
    }
}
