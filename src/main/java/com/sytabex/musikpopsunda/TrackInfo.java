/*
 * Fills its three public, non-final fields once, in the constructor, from the retriever's artist,
 * album and year keys; year is kept as the tag's text, not parsed.
 */
package com.sytabex.musikpopsunda;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one track. A tag the file lacks is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /** Reads the tags from a retriever whose data source is set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
