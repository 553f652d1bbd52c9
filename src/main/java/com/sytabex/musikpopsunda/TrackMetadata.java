package com.sytabex.musikpopsunda;

/**
 * What a live stream's status page tells: the current song, whether the stream is up, its
 * listeners and its bitrate.
 */
public class TrackMetadata {
    /**
     * Built with every count and bitrate at 0 and an empty title; the fields are public, so a
     * write to this instance is seen by every caller of empty().
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** 1 while the stream is up, 0 when it is down. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    /**
     * Starts as "" rather than null, so getSongTitle on the shared empty instance also gives "".
     */
    String songTitle = "";

    TrackMetadata() {
    }

    /** The one instance that stands for "no metadata"; screens compare against it with ==. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The current song, "" when the page names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
