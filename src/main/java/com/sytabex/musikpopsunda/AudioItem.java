/*
 * Describes a playable track by its URI, display text and source type, and decides when two
 * entries are the same track. Identity rests only on uri, so items that match may still differ in
 * title and metadata. The Parcel form writes all seven fields in one fixed order, which CREATOR
 * reads back.
 */
package com.sytabex.musikpopsunda;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Screens keep it in their instance state and AudioService broadcasts it
 * as CURRENT_ITEM, so it is Parcelable.
 */
public class AudioItem implements Parcelable {
    /**
     * Where the track comes from. An asset's uri is a path inside the APK's assets, relative to
     * the playlist folder; the others are network URLs.
     */
    public enum Type {
        ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes REMOTE_FILE, so this constructor never leaves type null.
        this.type = type != null ? type : Type.REMOTE_FILE;
    }

    /**
     * An item with no uri. It matches no track.
     */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", Type.REMOTE_FILE);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Anything not packed in the APK can go to the offline cache. Callers leave out live streams
     * themselves.
     */
    public boolean isCacheable() {
        return type != Type.ASSET;
    }

    /**
     * True when the uri is a network URL, which is then worth showing and sharing.
     */
    public boolean isRemote() {
        // Only these two lowercase schemes count. A null uri, an asset path or any other scheme
        // gives false.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * The same track: the same uri. An item without a uri matches nothing.
     */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * Null-safe matches: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // The identity check comes first, so areSame(x, x) is true even for an item without a uri,
        // which matches alone would reject. Two separate empty() items are not the same.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The null type passed here is replaced at once by the parcelled type. The reads must
            // keep writeToParcel's order: uri, title, description, then artist, album, year and
            // type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
