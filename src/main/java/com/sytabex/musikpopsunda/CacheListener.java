/*
 * Callback for a cache entry, named by its source URI, whose state has changed.
 */
package com.sytabex.musikpopsunda;

/**
 * Told about each status change of a cache entry.
 */
public interface CacheListener
{
    void onStatusChanged(String fromUri, CacheItem.CacheState state);
}
