/*
 * Subclasses do the reading in doInBackground and return a TrackInfo. This base class holds the
 * callback, filters out cancelled runs in onPostExecute and lets deliver choose between accept and
 * acceptTags. readTags and release are shared by the tag tasks that use MediaMetadataRetriever.
 */
package com.veldetro.boobamusique;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info tasks. The result goes to the callback on the main thread. A cancelled
 * task never calls it, because the callback opens a dialog on the activity.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

    private final TrackInfoCallback callback;

    protected TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // A null callback simply drops the result.
        if (!isCancelled() && callback != null) {
            deliver(callback, info);
        }
    }

    /**
     * Hands the result to the callback; the tag tasks hand theirs on as tags.
     */
    void deliver(TrackInfoCallback callback, TrackInfo info) {
        callback.accept(info);
    }

    /**
     * Reads the title, artist, album and year tags from a retriever whose data source is set.
     * A source with none of the four gives TrackInfo.empty().
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Returning the shared instance lets callers test for "nothing read" by identity; a single
        // present tag, such as a title, gives a new object with the other three null.
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return TrackInfo.empty();
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release may declare IOException; catching both kinds keeps a finally block that
            // calls this from throwing.
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
