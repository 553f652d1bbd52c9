/*
 * Writes an AudioCacheMap, received as a Parcelable extra, to private app storage on a worker
 * thread, then reports the result by broadcast. A missing map skips the file entirely and reports
 * ERROR. The file holds a record count, then key, state name, downloaded flag, path and progress
 * for each entry. AudioCacheLoader reads this same layout, so both must change together.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map to the app's file FILENAME (a screen's AudioNNNNNN_cache.dat) and
 * broadcasts SAVED or ERROR with that FILENAME. AudioCacheLoader reads the same layout back.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        final String fileName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.FILENAME");
        final AudioCacheMap map = intent.<AudioCacheMap>getParcelableExtra("com.sytabex.musikpopsunda.extra.AUDIO_CACHE");

        String result = "com.sytabex.musikpopsunda.AudioCacheSaver.broadcast.SAVED";
        if (map == null)
        {
            result = "com.sytabex.musikpopsunda.AudioCacheSaver.broadcast.ERROR";
        }
        else
        {
            try
            {
                // MODE_PRIVATE replaces any earlier contents of the file rather than appending to
                // them.
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
                try
                {
                    out.writeInt(map.items.size());
                    for (Map.Entry<String, CacheItem> entry : map.items.entrySet())
                    {
                        CacheItem item = entry.getValue();
                        out.writeUTF(entry.getKey());
                        out.writeUTF(item.state.name());
                        out.writeBoolean(item.downloaded);
                        // writeUTF throws UTFDataFormatException, an IOException, for a string
                        // over 65535 encoded bytes, and that ends as ERROR.
                        out.writeUTF(item.path);
                        out.writeInt(item.progress);
                    }
                }
                finally
                {
                    out.close();
                }
            }
            catch (IOException | IllegalArgumentException e)
            {
                result = "com.sytabex.musikpopsunda.AudioCacheSaver.broadcast.ERROR";
            }
        }

        Intent broadcast = new Intent();
        broadcast.setAction(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is sent back on both outcomes, so a receiver can tell which screen's file the
        // result is about.
        broadcast.putExtra("com.sytabex.musikpopsunda.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
