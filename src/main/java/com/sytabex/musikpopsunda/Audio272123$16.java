package com.sytabex.musikpopsunda;

/**
 * <p>Load callback of RemoteTrackInfoTask for a playlist item.</p>
 */
final class Audio272123$16 implements RemoteTrackInfoTask.LoadCallback
{
    Audio272123$16(
            final Audio272123 audio272123,
            final AudioItem audioItem)
    {
        owner = audio272123;
        playlistAudioItem = audioItem;
    }

    @Override
    public final void onLoadError(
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
    public final void onTrackLoaded(final TrackMetadata metadata)
    {
        // Hands the metadata to a static method of Audio272123, together with the item this
        // callback was created for.
        Audio272123.onTrackLoaded(owner, playlistAudioItem, metadata);
    }

    private final Audio272123 owner;
    private final AudioItem playlistAudioItem;
}
