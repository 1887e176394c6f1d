/*
 * One method takes stream figures and a second is the entry point for tags; its default replaces
 * the tags with TrackInfo.empty(), so implementers override acceptTags only when they want the
 * tags.
 */
package com.veldetro.boobamusique;

/**
 * Receives a track-info task's result. The info may be null or TrackInfo.empty() when nothing
 * could be read.
 */
public interface TrackInfoCallback {
    void accept(TrackInfo info);

    /**
     * Receives a tag task's result. Tags carry none of a live stream's figures, so a callback that
     * shows those gets TrackInfo.empty(); TagReaderListener takes the tags.
     */
    default void acceptTags(TrackInfo tags) {
        accept(TrackInfo.empty());
    }
}
