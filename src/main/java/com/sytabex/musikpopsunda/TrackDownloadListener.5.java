/*
 * Receives the outcome of a RemoteTrackInfoTask download for one AudioItem. A loaded result goes
 * to the owning Audio272242 screen, and an error message is kept on it only for two codes.
 */
package com.sytabex.musikpopsunda;

final class TrackDownloadListener implements RemoteTrackInfoTask.DownloadListener {
    TrackDownloadListener(Audio272242 anOwner, AudioItem anItem) {
        owner = anOwner;
        item = anItem;
    }

    final Audio272242 owner;
    final AudioItem item;

    @Override
    public final void onLoaded(TrackResult result) {
        // Passes the item given at construction, so the result is shown for the entry that started
        // the download.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only these two codes keep the message on the owner.
        switch (code) {
        case -3:
        case -1:
            owner.lastBadHtml = message;
            break;
        // Any other code drops the message and leaves lastBadHtml unchanged.
        default:
            break;
        }
    }
}
