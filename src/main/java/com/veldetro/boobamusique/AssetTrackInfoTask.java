/*
 * Background task that reads a local asset's tags. It points MediaMetadataRetriever at the asset's
 * byte range, lets the base class's readTags build the TrackInfo, and passes the result to the
 * callback's acceptTags. The retriever and the descriptor are released in finally, whichever way
 * the read ends.
 */
package com.veldetro.boobamusique;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a local asset. The descriptor is closed when the task is done with it; a file
 * that can't be read gives TrackInfo.empty().
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor passed to the task is read.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit reading to this asset's range within the file that
            // the descriptor points into.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            // finally runs after readTags has produced the return value, so the retriever is
            // released only once it is no longer needed.
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    void deliver(TrackInfoCallback callback, TrackInfo tags) {
        callback.acceptTags(tags);
    }
}
