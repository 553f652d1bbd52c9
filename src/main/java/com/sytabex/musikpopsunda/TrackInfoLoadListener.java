/*
 * Passes fetched metadata, together with the item captured at construction, to
 * activity.showTrackInfo.
 */
package com.sytabex.musikpopsunda;

final class TrackInfoLoadListener implements HtmlFetchTask.LoadCallback {
    final Audio272233 activity;
    final AudioItem item;

    TrackInfoLoadListener(Audio272233 audio272233, AudioItem audioitem) {
        activity = audio272233;
        item = audioitem;
    }

    @Override
    public final void onLoaded(final TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String html, final int errorReason) {
        // Only error reasons -1 and -3 store the returned html in lastHtml. Any other reason is
        // ignored.
        switch (errorReason) {
            case -1:
            case -3:
                activity.lastHtml = html;
                break;
            default:
                break;
        }
    }
}
