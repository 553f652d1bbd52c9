package com.sytabex.musikpopsunda;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track in the app's assets. Executed with the asset's descriptor.
 */
public class AssetTrackInfoTask extends TagTrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) {
        retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                descriptor.getLength());
    }
}
