/*
 * A plain mutable record whose fields AudioCacheMap, the saver and the loader set directly. A new
 * item is NONE, not downloaded, with an empty path and 0 progress.
 */
package com.sytabex.musikpopsunda;

/**
 * One entry of the audio cache: where the track's file is, whether it is downloaded, and what the
 * cache is doing with it.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String path = "";
    public int progress;

    // The value returned for a URI the cache does not hold.
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
