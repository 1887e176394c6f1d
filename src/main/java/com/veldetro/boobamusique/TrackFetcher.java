/*
 * Declares the fetch callback: onError reports the page URL with a code, and onTrackLoaded hands
 * over a loaded Track.
 */
package com.veldetro.boobamusique;

/**
 * Holds the listener of a track fetch. Only the listener is used, by the helper
 * Audio609399TrackListener, which nothing creates.
 */
public class TrackFetcher {

    public interface PlaylistListener {
        /**
         * Codes -1 and -3 mean the page at url is bad and should not be fetched again.
         */
        void onError(String url, int code);

        void onTrackLoaded(Track track);
    }
}
