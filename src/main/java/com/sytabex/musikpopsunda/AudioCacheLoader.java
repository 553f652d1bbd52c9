/*
 * Restores a screen's audio cache from private app storage on a worker thread and announces the
 * result by broadcast. The intent supplies FILENAME. The loader reads a count, then that many
 * records in the exact field order AudioCacheSaver writes them, and fills a fresh AudioCacheMap.
 * Any read or parse failure switches the broadcast to ERROR and drops the partly filled map.
 */
package com.sytabex.musikpopsunda;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME, as AudioCacheSaver wrote it, into a new AudioCacheMap and
 * broadcasts LOADED with it in AUDIO_CACHE, or ERROR; both carry FILENAME. A file that is not there
 * yet (the screen's first run) loads as an empty map, so that the service saves to it later.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        final String fileName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.FILENAME");
        final AudioCacheMap map = new AudioCacheMap();

        Intent broadcast = new Intent();
        broadcast.setAction("com.sytabex.musikpopsunda.AudioCacheLoader.broadcast.LOADED");
        try
        {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
            try
            {
                // The leading int is the record count, and a count of 0 or less leaves the map
                // empty. A file cut short ends in an EOFException, which the IOException catch
                // below handles.
                for (int count = in.readInt(); count > 0; count--)
                {
                    CacheItem item = new CacheItem();
                    map.items.put(in.readUTF(), item);
                    // valueOf throws IllegalArgumentException on a state name the enum does not
                    // have, and the second catch turns that into ERROR.
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                    item.downloaded = in.readBoolean();
                    item.path = in.readUTF();
                    item.progress = in.readInt();
                }
            }
            finally
            {
                in.close();
            }
        }
        catch (FileNotFoundException e)
        {
            // nothing saved yet: the empty map is the cache
        }
        catch (IOException | IllegalArgumentException e)
        {
            broadcast.setAction("com.sytabex.musikpopsunda.AudioCacheLoader.broadcast.ERROR");
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.sytabex.musikpopsunda.extra.FILENAME", fileName);
        // Only a successful load carries the map, so receivers of ERROR get the file name alone.
        if (broadcast.getAction().endsWith("LOADED"))
        {
            broadcast.putExtra("com.sytabex.musikpopsunda.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(broadcast);
    }
}
