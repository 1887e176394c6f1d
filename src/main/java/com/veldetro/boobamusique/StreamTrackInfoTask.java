/*
 * Runs on the AsyncTask background thread: doInBackground opens urls[0] with an empty header map,
 * reads the four tags through readTags and always releases the retriever. onPostExecute then hands
 * the result to deliver, which routes it through acceptTags.
 */
package com.veldetro.boobamusique;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote (non-live) file from its URL. A file that can't be read gives
 * TrackInfo.empty().
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {

    public StreamTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            release(retriever);
        }
    }

    @Override
    void deliver(TrackInfoCallback callback, TrackInfo tags) {
        callback.acceptTags(tags);
    }
}
