package com.veldetro.boobamusique;

/**
 * A track handed over by TrackFetcher and TrackLoader. Used only by the helpers
 * Audio609399TrackListener and Audio609500TrackListener, which nothing creates.
 */
public class Track {
}
