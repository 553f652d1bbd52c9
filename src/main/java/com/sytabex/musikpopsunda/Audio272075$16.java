/*
 * Handles an HTML fetch for one audio item. On success the owner displays the parsed metadata. On
 * an error, codes -3 and -1 keep the returned HTML in the owner's lastBadHtml, and other codes are
 * ignored.
 */
package com.sytabex.musikpopsunda;

final class Audio272075$16 implements HtmlFetchTask.LoadCallback {
    final Audio272075 owner;

    Audio272075$16(Audio272075 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    private AudioItem item = null;

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String html, int resultCode) {
        switch (resultCode) {
            case -3:
            case -1: {
                owner.lastBadHtml = html;
                break;
            }

            default: {
                break;
            }
        }
    }
}
