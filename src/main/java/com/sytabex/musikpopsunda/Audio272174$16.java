/*
 * Track metadata callback: on success it passes the item and metadata to owner.showTrackInfo; on
 * error codes -1 and -3 it keeps the returned html in owner.lastBadHtml, and it ignores any other
 * code.
 */
package com.sytabex.musikpopsunda;

final class Audio272174$16 implements HtmlFetchTask.LoadCallback {
    final Audio272174 owner;
    final AudioItem item;

    Audio272174$16(Audio272174 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata trackResult) {
        owner.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -1:
            case -3:
                owner.lastBadHtml = html;
                break;
        }
    }
}
