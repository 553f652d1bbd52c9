/*
 * Forwards a track metadata lookup result for one audio item to its owner, or keeps the returned
 * text of certain failed lookups on the owner.
 */
package com.sytabex.musikpopsunda;

/**
 * Receives the result of the track info lookup for an audio item.
 */
final class Audio272177$16 implements HtmlFetchTask.LoadCallback {
    final Audio272177 owner;
    final AudioItem item;

    Audio272177$16(Audio272177 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public void onLoaded(TrackMetadata result) {
        owner.onTrackInfoReceived(item, result);
    }

    @Override
    public void onError(String trackResult, int i) {
        // Only error codes -3 and -1 store the text in lastBadHtml; any other code leaves the
        // owner unchanged.
        switch (i) {
            case -3:
            case -1:
                owner.lastBadHtml = trackResult;
                break;
            default:
                break;
        }
    }
}
