/*
 * Callback for an HTML fetch: on success it passes the item and its metadata to the owner's
 * showTrackInfo. On error codes -1 and -3 it keeps the raw HTML in owner.lastBadHtml; all other
 * codes are ignored.
 */
package com.sytabex.musikpopsunda;

final class Audio272134$16
implements HtmlFetchTask.LoadCallback
{
    final Audio272134 owner;
    final AudioItem item;

    Audio272134$16(Audio272134 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int result) {
        switch (result) {
            case -1:
            case -3: {
                this.owner.lastBadHtml = html;
                break;
            }
        }
    }
}
