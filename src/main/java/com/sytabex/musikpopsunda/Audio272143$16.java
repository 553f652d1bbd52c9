/*
 * Handles the page-fetch result for one audio item: on success it shows that item's track info,
 * and on error codes -1 or -3 it keeps the returned text in the activity.
 */
package com.sytabex.musikpopsunda;

final class Audio272143$16 implements HtmlFetchTask.LoadCallback
{
    final Audio272143 activity;
    final AudioItem audiofile;

    @Override
    public final void onLoaded(TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(audiofile, trackmetadata);
    }

    @Override
    public final void onError(String s, int code)
    {
        // Error codes other than -1 and -3 are ignored.
        switch(code)
        {
        default:
            return;

        case -1:
        case -3: 
            activity.lastBadHtml = s;
            break;
        }
    }

    Audio272143$16(Audio272143 activity, AudioItem item)
    {
        this.activity = activity;
        this.audiofile = item;
    }
}
