/*
 * Adds only the choice of data source to TagTrackInfoTask: the uri string goes on unchanged,
 * either as a remote URL with an empty header map or as a path.
 */
package com.sytabex.musikpopsunda;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path or an http(s) URL.
 */
public class StreamTrackInfoTask extends TagTrackInfoTask<String> {

    public StreamTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // A remote URL needs the form with headers; a path is opened by the app itself.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
