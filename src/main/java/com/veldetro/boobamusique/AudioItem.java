/*
 * Parcelable value for one playlist track: url, display text and tags are public mutable fields,
 * and a Source says where the audio comes from. A track's identity is its url alone, compared
 * through matches and sameTrack; the shared EMPTY item matches nothing, not even itself. The
 * parcel form writes the six strings in field order and then the source by enum name, and the
 * Parcel constructor reads them back in the same order.
 */
package com.veldetro.boobamusique;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is an asset name inside the playlist's folder for a local asset
 * and an address otherwise; it is also the track's key in the download cache.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track comes from, named in the track-types array by its token.
     */
    public enum Source
    {
        ASSET("asset"),
        REMOTE("remote"),
        LIVE("live"),
        FEED("feed");

        /**
         * fromToken compares tokens ignoring case, so "Remote" and "REMOTE" both give REMOTE.
         */
        public final String token;

        Source(String token)
        {
            this.token = token;
        }

        public boolean isLive()
        {
            return this == LIVE;
        }

        /**
         * The source named by a track-type token. An unknown token is read from the address: one
         * with a scheme is a remote file, anything else an asset.
         */
        public static Source fromToken(String token, String url)
        {
            for (Source source : values()) {
                if (source.token.equalsIgnoreCase(token)) {
                    return source;
                }
            }
            return (url != null && url.contains("://")) ? REMOTE : ASSET;
        }
    }

    /**
     * matches compares against this instance by reference, so only this exact object counts as the
     * empty item.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String url;
    public String title;
    public String description;
    /**
     * The public constructor leaves artist, album and year null until they are assigned; they
     * still go through the parcel.
     */
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String url, String title, String description, Source source)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    protected AudioItem(Parcel in)
    {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // Reads the enum by name, the reverse of source.name() in writeToParcel; the reads above
        // must keep the same order as the writes.
        source = Source.valueOf(in.readString());
    }

    /**
     * The shared "no item" value; it matches no track.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public static boolean sameTrack(AudioItem a, AudioItem b)
    {
        // A null on either side gives false: a null a is checked here, and matches rejects a null
        // b.
        return a != null && a.matches(b);
    }

    public boolean matches(AudioItem other)
    {
        // Two distinct items match when their urls are equal, whatever their titles or sources.
        // For example, two items with url "a.mp3" but different titles match.
        return other != null && this != EMPTY && other != EMPTY && url != null && url.equals(other.url);
    }

    public boolean isRemote()
    {
        // LIVE counts as remote but not as cacheable, and FEED is neither remote nor a local
        // asset.
        return source == Source.REMOTE || source == Source.LIVE;
    }

    public boolean isLocalAsset()
    {
        return source == Source.ASSET;
    }

    /**
     * Only remote files can be downloaded into the cache; live streams never end.
     */
    public boolean isCacheable()
    {
        return source == Source.REMOTE;
    }

    @Override
    public int describeContents()
    {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // source must not be null here, because name() is called on it.
        out.writeString(source.name());
    }

    /**
     * Android uses this static field to rebuild items from a parcel, for example when an item is
     * passed in an Intent or Bundle.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
