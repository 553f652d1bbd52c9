/*
 * Passes fetched TrackMetadata to owner.showTrackInfo together with the item this listener was
 * created for; on error it keeps the raw HTML in owner.lastBadHtml.
 */
package com.sytabex.musikpopsunda;

final class TrackLookupListener implements HtmlFetchTask.LoadCallback {
    final Audio272250 owner;
    final AudioItem   item;

    TrackLookupListener(Audio272250 _owner, AudioItem _item) {
        owner = _owner;
        item  = _item;
    }

    @Override
    public final void onLoaded(TrackMetadata m) {
        owner.showTrackInfo(item, m);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the HTML; any other code changes nothing on the owner.
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = html; // cache it
                break;
            default:
                break;
        }
    }
}
