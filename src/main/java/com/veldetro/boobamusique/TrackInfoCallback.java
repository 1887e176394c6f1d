package com.veldetro.boobamusique;

/**
 * Receives a track-info task's result. The info may be null or TrackInfo.empty() when nothing
 * could be read.
 */
public interface TrackInfoCallback {
    void accept(TrackInfo info);
}
