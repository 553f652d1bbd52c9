package com.sytabex.musikpopsunda;

/**
 * <p>Load callback of HtmlFetchTask for a playlist item.</p>
 */
final class Audio272123$16 implements HtmlFetchTask.LoadCallback
{
    Audio272123$16(
            final Audio272123 audio272123,
            final AudioItem audioItem)
    {
        owner = audio272123;
        playlistAudioItem = audioItem;
    }

    @Override
    public final void onError(
            final String htmlData,
            final int errorCode)
    {
        // Any other error code is dropped and leaves the owner's previous lastTrackInfoHtml
        // untouched.
        switch (errorCode)
        {
            case -3:
            case -1:
            {
                // Keep the returned data for these error codes.

                owner.lastTrackInfoHtml = htmlData;
                break;
            }
        }
    }

    @Override
    public final void onLoaded(final TrackMetadata metadata)
    {
        // Hands the metadata to Audio272123, together with the item this callback was created for.
        owner.showTrackInfoDialog(playlistAudioItem, metadata);
    }

    private final Audio272123 owner;
    private final AudioItem playlistAudioItem;
}
