/*
 * A mutable value bag that the track-info tasks fill and the callbacks read. One shared empty
 * instance stands for "nothing known", and two package fields sit behind getters that turn null
 * into an empty string.
 */
package com.veldetro.boobamusique;

/**
 * What is known about a track: the stream server's figures for a live stream, or the title,
 * artist, album and year tags for a file. A task fills only its own part and leaves the rest at 0
 * or null.
 */
public class TrackInfo {

    /**
     * The shared "no information" instance. Callers compare against it by identity, so it is never
     * written.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    /** 0 when the stream is down, 1 when it is up. */
    public int streamStatus;
    public int currentListeners;
    public int listenerLimit;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;

    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * Set only inside the package and read through getDescription and getSongTitle.
     */
    String description;
    String songTitle;

    /**
     * Code that fills fields must start from new TrackInfo(), as readTags does, and never from
     * empty().
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * The stream's description (its title on the status page); empty, never null, when there is
     * none.
     */
    public String getDescription() {
        return (description != null) ? description : "";
    }

    /**
     * The song the stream is playing now; empty, never null, when there is none.
     */
    public String getSongTitle() {
        return (songTitle != null) ? songTitle : "";
    }
}
