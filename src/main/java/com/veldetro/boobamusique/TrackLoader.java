/*
 * Declares the load callback: onError reports the page URL with a code, and onTrack hands over a
 * Track that was loaded.
 */
package com.veldetro.boobamusique;

/**
 * Holds the listener of a track load. Only the listener is used, by the helper
 * Audio609500TrackListener, which nothing creates.
 */
public class TrackLoader {

    public interface PlaylistListener {
        /**
         * Codes -1 and -3 mean the page at url is bad and should not be fetched again.
         */
        void onError(String url, int code);

        void onTrack(Track track);
    }
}
