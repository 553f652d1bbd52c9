package com.sytabex.musikpopsunda;

/**
 * Receives the tags read by an AssetTrackInfoTask or a StreamTrackInfoTask, on the main thread.
 */
public interface TrackInfoCallback {
    /** trackInfo is null when the tags could not be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
