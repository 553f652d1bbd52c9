/*
 * Declares the per-URI cache operations that the screens and AudioCacheService use. They read an
 * entry's state, file path and temp path, and update its progress, status, path and downloaded
 * flag. Status changes are meant to reach the CacheListener given to setListener.
 */
package com.sytabex.musikpopsunda;

/**
 * The cache as the screens and AudioCacheService see it: entries keyed by the track's URI.
 * AudioCacheMap holds them; AudioCacheService forwards to its current map.
 */
public interface CacheSession
{
    CacheItem getItem(String fromUri);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String fromUri, int progressPercent);

    void setProgressAndStatus(String fromUri, int progressPercent, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setPath(String fromUri, String toPath);

    void setDownloaded(String fromUri, boolean isDownloaded);

    boolean contains(String fromUri);

    boolean hasFile(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getTempPath(String fromUri);

    String createTempPath(String fromUri);
}
