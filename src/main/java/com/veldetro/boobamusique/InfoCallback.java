/*
 * Declares the single callback through which a track's tag information is handed back.
 */
package com.veldetro.boobamusique;

/**
 * Receives a track's tags. Used only by the helpers Audio609399InfoCallback and
 * Audio609500InfoCallback, which nothing creates. A null info still opens the info dialog.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
