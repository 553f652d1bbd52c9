/*
 * Receives the outcome of an HtmlFetchTask for one AudioItem: loaded TrackMetadata goes with the
 * item to audio.showTrackInfo, while an error only records its message in audio.lastBadHtml.
 */
package com.sytabex.musikpopsunda;

@SuppressWarnings("NullableProblems")
final class TrackDownloadListener implements HtmlFetchTask.LoadCallback {

    private final Audio272118 audio;
    private final AudioItem item;

    TrackDownloadListener(Audio272118 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // ---------------------------------- HtmlFetchTask.LoadCallback Methods
    @Override
    public final void onLoaded(TrackMetadata result) {
        // The item is passed along because the metadata result does not identify the track.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int error) {
        // Only these error codes keep the message; all others are ignored
        switch ( error ) {
            case -3:
            case -1:
                audio.lastBadHtml = message;
                break;

            default:
                break;
        }
    }
}
