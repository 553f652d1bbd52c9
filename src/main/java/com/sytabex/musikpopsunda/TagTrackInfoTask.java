/*
 * doInBackground opens the first parameter through the subclass, builds a TrackInfo from the
 * retriever and releases the retriever on every path; onPostExecute hands the result, possibly
 * null, to the callback.
 */
package com.sytabex.musikpopsunda;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of one track with MediaMetadataRetriever and hands them to the callback on the
 * main thread: null when the source can't be read. Subclasses say how the source is opened.
 */
abstract class TagTrackInfoTask<Params> extends TrackInfoTask<Params, TrackInfo> {
    private final TrackInfoCallback callback;

    TagTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /** Sets the retriever's data source; a source that can't be read throws. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Params source);

    @Override
    protected TrackInfo doInBackground(Params... params) {
        // One retriever per run; only params[0] is read.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, params[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // An IOException from release is only logged, so a failed release never replaces
                // the result already chosen.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
