package com.veldetro.boobamusique;

/**
 * Holds the listener of a track load. Only the listener is used, by the leftover helper
 * Audio609500TrackListener, which nothing creates.
 */
public class TrackLoader {

    public interface PlaylistListener {
        /**
         * Codes -1 and -3 mean the page at s is bad and should not be fetched again.
         */
        void onError(String s, int code);

        void onTrack(Track track);
    }
}
