/*
 * Holds one cached audio file's download and playback state and converts it to and from JSON for
 * storage. toJson writes every field, with the status as its enum name, and fromJson reads the
 * same member names back, so the two must change together.
 */
package com.veldetro.boobamusique;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of an AudioCacheMap. AudioCacheMap hands out copies, so reading a field tells the
 * state at the time of getItem, not any later change.
 */
public class CacheItem
{
    public enum Status
    {
        /**
         * Statuses are stored by name, so renaming a constant makes saved entries read back as
         * NONE, while adding or reordering constants leaves them readable.
         */
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, STOPPED, PAUSED
    }

    // true while the file at filePath is downloaded and kept in the cache (setDownloaded)
    public boolean pinned;
    // where the downloaded file is, or will be, stored; never null
    public String filePath = "";
    public Status status = Status.NONE;
    // download progress as last set by setProgress
    public int progress;
    // resume position for playback, in milliseconds; 0 plays from the start
    public int position;

    public static CacheItem empty()
    {
        return new CacheItem();
    }

    CacheItem copy()
    {
        // A field-by-field copy. Its only object field, filePath, is an immutable String, so the
        // copy shares nothing that can change.
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.filePath = filePath;
        item.status = status;
        item.progress = progress;
        item.position = position;
        return item;
    }

    JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("pinned", pinned);
        json.put("filePath", filePath);
        json.put("status", status.name());
        json.put("progress", progress);
        json.put("position", position);
        return json;
    }

    // missing members keep their defaults, and an unknown status name reads as NONE
    static CacheItem fromJson(JSONObject json)
    {
        CacheItem item = new CacheItem();
        item.pinned = json.optBoolean("pinned", false);
        // A missing filePath reads as the empty string, which keeps it non-null.
        item.filePath = json.optString("filePath", "");
        try
        {
            item.status = Status.valueOf(json.optString("status", Status.NONE.name()));
        } catch (IllegalArgumentException e)
        {
            item.status = Status.NONE;
        }
        item.progress = json.optInt("progress", 0);
        item.position = json.optInt("position", 0);
        return item;
    }
}
