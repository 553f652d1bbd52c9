/*
 * Hands the metadata from a status-page fetch to owner.showTrackInfo along with the item it was
 * made for, and on some failures stores the page in owner.lastHtml.
 */
package com.sytabex.musikpopsunda;

/**
 * Audio272073's callback for a live stream's status page, bound to the item that asked for it.
 */
final class HtmlCallback implements HtmlFetchTask.LoadCallback {
    final Audio272073 owner;

    private final AudioItem item;

    HtmlCallback(Audio272073 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public void onLoaded(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public void onError(String html, int resultCode) {
        // Only result codes -3 and -1 keep the html in lastHtml.
        switch (resultCode) {
            // Code -2 comes with no page, so it leaves lastHtml as it was.
            case -3:
            case -1:
                owner.lastHtml = html;
                break;

            default:
                break;
        }
    }
}
