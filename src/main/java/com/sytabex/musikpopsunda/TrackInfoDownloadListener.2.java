/*
 * Passes each finished download for its track to the activity's handleDownload. On status updates
 * it stores the message in lastBadHtml only for codes -3 and -1 and ignores all other codes.
 */
package com.sytabex.musikpopsunda;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Audio272230 activity;
    final AudioItem track;
    
    TrackInfoDownloadListener(Audio272230 audio, AudioItem audioItem) {
        super();
        this.activity = audio;
        this.track = audioItem;
    }
    
    @Override
    public final void onDownloaded(DownloadResult result) {
        activity.handleDownload(track, result);
    }
    
    @Override
    public final void onStatus(String message, int code) {
        switch (code) {
        case -3:
        case -1:
            activity.lastBadHtml = message;
            break;
        default:
            break;
        }
    }
}
