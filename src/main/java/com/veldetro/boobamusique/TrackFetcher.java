package com.veldetro.boobamusique;

/**
 * Holds the listener of a track fetch. Only the listener is used, by the leftover helper
 * Audio609399TrackListener, which nothing creates.
 */
public class TrackFetcher {

    public interface PlaylistListener {
        /**
         * Codes -1 and -3 mean the page at s is bad and should not be fetched again.
         */
        void onError(String s, int code);

        void onTrackLoaded(Track track);
    }
}
