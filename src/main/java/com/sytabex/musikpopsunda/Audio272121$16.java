/*
 * Callback for an HTML metadata fetch for one item: on success it passes the item and metadata to
 * Audio272121.access$3100, and on some failures it keeps the reason on the Audio272121 instance.
 */
package com.sytabex.musikpopsunda;

final class Audio272121$16 implements HtmlFetchTask.LoadCallback {
    final Audio272121 this$0;
    final AudioItem val$item;

    Audio272121$16(Audio272121 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        Audio272121.access$3100(this.this$0, this.val$item, metadata);
    }

    @Override
    public final void onError(String reason, int responseCode) {
        // Only response codes -3 and -1 store the reason in lastBadHtml; any other code is
        // ignored.
        switch (responseCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = reason;
                return;
            default:
                return;
        }
    }
}
