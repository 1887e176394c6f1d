/*
 * Turns a TrackInfo into four tag strings: acceptTags overrides the default that would drop the
 * tags and forwards to accept, which unpacks them. TrackInfo.empty() arrives as four nulls,
 * because its tag fields are null.
 */
package com.veldetro.boobamusique;

/**
 * A TrackInfoCallback for screens that want the tags only. Missing tags arrive as null, and so do
 * all four when the task read nothing.
 */
public interface TagReaderListener extends TrackInfoCallback {

    void onTagsRead(String title, String artist, String album, String year);

    @Override
    default void accept(TrackInfo info) {
        if (info != null) {
            onTagsRead(info.title, info.artist, info.album, info.year);
        } else {
            onTagsRead(null, null, null, null);
        }
    }

    @Override
    default void acceptTags(TrackInfo tags) {
        accept(tags);
    }
}
