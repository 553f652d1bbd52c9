/*
 * Keeps cache entries keyed by track URI and works out file locations under the external cache
 * folder. Setters create entries on demand through entry, while getters never add one and fall
 * back to a fresh default item. Status changes go to an optional listener. The listener is not
 * written to the Parcel, so a map rebuilt by CREATOR starts with none. The Parcel and the saver's
 * file share one field order: key, state name, downloaded, path, progress.
 */
package com.sytabex.musikpopsunda;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The in-memory cache: one CacheItem per track URI. It travels as a Parcelable to AudioCacheSaver
 * and back from AudioCacheLoader. A setter on a URI that has no entry yet creates one.
 */
public class AudioCacheMap implements CacheSession, Parcelable
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    // Read and filled by AudioCacheSaver and AudioCacheLoader too.
    final HashMap<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    public AudioCacheMap()
    {
    }

    /**
     * Every setter and CREATOR find or create through here, so a URI has at most one item.
     */
    private CacheItem entry(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        // The fallback is a new object each time, so writing to it never reaches the map. Changes
        // must go through the setters.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.sytabex.musikpopsunda/cache/audio").getPath();
    }

    @Override
    public void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progressPercent)
    {
        entry(fromUri).progress = progressPercent;
    }

    @Override
    public void setProgressAndStatus(String fromUri, int progressPercent, CacheItem.CacheState status)
    {
        // Progress is stored before the status, so a listener woken by setStatus already sees the
        // new percentage.
        setProgress(fromUri, progressPercent);
        setStatus(fromUri, status);
    }

    // The listener hears only real changes.
    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status)
    {
        CacheItem item = entry(fromUri);
        if (item.state != status)
        {
            item.state = status;
            if (listener != null)
            {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setPath(String fromUri, String toPath)
    {
        entry(fromUri).path = toPath;
    }

    @Override
    public void setDownloaded(String fromUri, boolean isDownloaded)
    {
        entry(fromUri).downloaded = isDownloaded;
    }

    @Override
    public boolean contains(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean hasFile(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri)
    {
        return getItem(fromUri).state;
    }

    @Override
    public String getFilePath(String fromUri)
    {
        return getItem(fromUri).path;
    }

    // The file a URI is cached under: a hash of the URI, keeping the URI's extension.
    @Override
    public String getTempPath(String fromUri)
    {
        return cachePath(fromUri, "");
    }

    // getTempPath, numbered when that file exists, so a new download never lands on a kept file.
    @Override
    public String createTempPath(String fromUri)
    {
        String path = getTempPath(fromUri);
        // Existence is checked on disk, not in the map. When the plain name is taken, the loop
        // tries _1, then _2, and so on until a name is free.
        for (int i = 1; new File(path).exists(); i++)
        {
            path = cachePath(fromUri, "_" + i);
        }
        return path;
    }

    private String cachePath(String fromUri, String suffix)
    {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
        return new File(getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + suffix + extension).getPath();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.state.name());
            // Booleans travel as 1 or 0, and CREATOR reads any non-zero value as true.
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.path);
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--)
            {
                CacheItem item = map.entry(in.readString());
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.path = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
