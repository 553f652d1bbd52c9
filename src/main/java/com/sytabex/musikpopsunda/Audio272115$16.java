/*
 * Callback for an HTML track-info fetch on Audio272115: a successful result is shown for the
 * captured item, error codes -3 and -1 keep the returned HTML in lastBadHtml, and every other code
 * is ignored.
 */
package com.sytabex.musikpopsunda;

final class Audio272115$16 implements HtmlFetchTask.LoadCallback {
    final Audio272115 outer;
    final AudioItem item;

    Audio272115$16(Audio272115 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata info) {
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int status) {
        switch (status) {
            case -3:
            case -1:
                this.outer.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
