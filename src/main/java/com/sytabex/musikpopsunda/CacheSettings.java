/*
 * Static cache switches: caching and auto-download are fixed on, and writing depends on the
 * external storage state.
 */
package com.sytabex.musikpopsunda;

import android.os.Environment;

/**
 * The cache switches that the screens' cache tasks and AudioCacheService read.
 */
public class CacheSettings
{
    // A downloaded flag is kept only while its cached file is still there.
    public static boolean isCacheEnabled()
    {
        return true;
    }

    // Entries left QUEUED are downloaded when a screen refreshes its cache states.
    public static boolean isAutoDownloadEnabled()
    {
        return true;
    }

    // The cache directory lives on external storage, which has to be mounted to write there.
    public static boolean isStorageWritable()
    {
        // Checked afresh on each call, so read-only, removed or shared storage gives false, since
        // only MEDIA_MOUNTED counts.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
