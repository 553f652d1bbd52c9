package com.sytabex.musikpopsunda;

/**
 * Implements a {@link HtmlFetchTask.LoadCallback} for an {@link AudioItem}.
 *
 * <p>It calls {@link Audio272183#showTrackInfo(Audio272183, AudioItem, TrackMetadata)}
 * to show the track information dialog using the loaded metadata.</p>
 */
final class Audio272183$16 implements HtmlFetchTask.LoadCallback {

    final Audio272183 owner;
    /**
     * Kept so onLoaded can pass the same item to showTrackInfo together with the metadata.
     */
    final AudioItem item;

    /**
     * @param owner the outer {@link Audio272183} instance
     * @param item  the {@link AudioItem} whose information is loaded
     */
    Audio272183$16(Audio272183 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows the track information for the loaded metadata.
     *
     * @param result the {@link TrackMetadata} instance.
     */
    @Override
    public final void onLoaded(TrackMetadata result) {
        Audio272183.showTrackInfo(owner, item, result);
    }

    /**
     * Keeps the received text for the error codes -3 and -1; other codes
     * are ignored.
     *
     * @param html      the received text
     * @param errorCode the error code
     */
    @Override
    public final void onError(String html, int errorCode) {
        // No message or dialog is shown for any code here. Only lastBadHtml may change, and only
        // for -3 and -1.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;

            default:
                break;
        }
    }

}
