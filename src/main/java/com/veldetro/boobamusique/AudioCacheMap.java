/*
 * Synchronized store of one cache file's entries keyed by uri, together with the JSON format and
 * file I/O for them. Setters create entries on demand, while getters return "", CacheItem.empty(),
 * null or false for an unknown uri and never add one. Only setStatus notifies statusListener, and
 * mergeFrom takes each map's lock in turn, never both together. readFile and writeFile share one
 * static lock across all maps, and writeFile puts a synced temporary file in place by renaming it.
 */
package com.veldetro.boobamusique;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by uri. All access is synchronized, because the
 * saver, the updater and CacheSyncTask use maps off the main thread. Listeners are called outside
 * the lock.
 *
 * A cache file is the JSON text written by writeFile and read by readFile, in the app's private
 * files directory:
 * {"version":1,"items":{"<uri>":{"pinned":true,"filePath":"/..","status":"DOWNLOADED","progress":0,"position":0}}}
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean success);
    }

    // shared instance without listeners; never give it listeners
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // the directory downloads go to, the same for every map; set by init
    private static volatile String directory = "";
    // one cache file is written at a time
    private static final Object FILE_LOCK = new Object();

    /**
     * LinkedHashMap keeps insertion order, so toJson writes entries in the order they were first
     * added. A key that mergeFrom overwrites keeps its old position.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * Only setStatus calls it, so a change made with setPath, setDownloaded, setProgress or
     * setPosition alone is never reported.
     */
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    // sets the download directory, a folder in the app's private files directory
    static void init(Context context)
    {
        // This is a shared static value that generatePath reads through getDirectory, so init must
        // run before any path is generated.
        directory = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    // the download directory, or "" before init
    static String cacheDirectory()
    {
        return directory;
    }

    public String getDirectory()
    {
        return cacheDirectory();
    }

    // a file in the download directory named by the MD5 of the uri, keeping the uri's extension
    public String generatePath(String uri)
    {
        String name = md5(uri);
        String last = uri;
        int query = last.indexOf('?');
        if (query >= 0)
            last = last.substring(0, query);
        last = last.substring(last.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        if (dot > 0 && last.length() - dot <= 5)
            name += last.substring(dot).toLowerCase(Locale.US);
        // The same uri always yields the same path, so downloading a uri again targets the file it
        // had before.
        return new File(getDirectory(), name).getPath();
    }

    private static String md5(String s)
    {
        try
        {
            // Each digest byte becomes two lowercase hex digits. %02x prints a byte as unsigned
            // and keeps the leading zero, so -1 becomes "ff" and 10 becomes "0a", giving 32 chars
            // in all.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e)
        {
            // If MD5 is unavailable, the name is at most 8 hex digits of String.hashCode, which is
            // still the same for equal uris.
            return Integer.toHexString(s.hashCode());
        }
    }

    // the entry for uri, created if missing; call with the lock held
    private CacheItem itemFor(String uri)
    {
        // Only setters call this, so a lookup through a getter never adds an entry.
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private static boolean isKey(String uri)
    {
        // null and "" are not keys: getters treat them as unknown and setters return without doing
        // anything.
        return uri != null && uri.length() > 0;
    }

    public synchronized boolean hasItem(String uri)
    {
        return isKey(uri) && items.containsKey(uri);
    }

    // a copy of the entry, or CacheItem.empty() for an unknown uri
    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = isKey(uri) ? items.get(uri) : null;
        // Returns item.copy() rather than the stored entry, so changes to the map go through the
        // setters.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri)
    {
        CacheItem item = isKey(uri) ? items.get(uri) : null;
        // Cached means the pinned flag that setDownloaded sets, not the status: an entry whose
        // status is DOWNLOADED but whose pinned flag is false counts as not cached.
        return item != null && item.pinned;
    }

    // the stored path, or "" for an unknown uri
    public synchronized String getFilePath(String uri)
    {
        CacheItem item = isKey(uri) ? items.get(uri) : null;
        return item != null && item.filePath != null ? item.filePath : "";
    }

    // null for an unknown uri
    public synchronized CacheItem.Status getStatus(String uri)
    {
        CacheItem item = isKey(uri) ? items.get(uri) : null;
        return item != null ? item.status : null;
    }

    /**
     * Creates the entry if it is missing. The status listener is told every time, even when the
     * status stays the same, because callers pair setStatus with setDownloaded or setPath and the
     * listener is how AudioCacheService learns that the map changed.
     */
    public void setStatus(String uri, CacheItem.Status status)
    {
        // An invalid key or null status returns before any entry is created or the listener is
        // called.
        if (!isKey(uri) || status == null)
            return;
        synchronized (this)
        {
            itemFor(uri).status = status;
        }
        // The listener is read into a local after the synchronized block, so it runs while this
        // thread holds no lock on the map.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    public synchronized void setPath(String uri, String path)
    {
        if (isKey(uri))
            itemFor(uri).filePath = path != null ? path : "";
    }

    public synchronized void setDownloaded(String uri, boolean downloaded)
    {
        if (isKey(uri))
            itemFor(uri).pinned = downloaded;
    }

    public synchronized void setProgress(String uri, int progress)
    {
        if (isKey(uri))
            itemFor(uri).progress = progress;
    }

    // sets the resume position of an existing entry; returns true if it changed
    public synchronized boolean setPosition(String uri, int position)
    {
        // Unlike the other setters, this never creates an entry: an unknown uri returns false.
        // Setting position 5 twice returns true and then false, so callers can tell whether
        // anything changed.
        CacheItem item = isKey(uri) ? items.get(uri) : null;
        if (item == null || item.position == position)
            return false;
        item.position = position;
        return true;
    }

    // copies other's entries into this map; where both have a uri, other's entry wins
    public void mergeFrom(AudioCacheMap other)
    {
        // A null map, or a merge of a map with itself, returns at once.
        if (other == null || other == this)
            return;
        // Copies are taken under other's lock and added under this map's lock, never with both
        // held at once, so two maps merging into each other at the same time can't deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet())
                copies.put(e.getKey(), e.getValue().copy());
        }
        synchronized (this)
        {
            items.putAll(copies);
        }
    }

    //
    // serialization, shared by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater
    //

    synchronized String toJson() throws JSONException
    {
        // Each entry's own fields come from CacheItem.toJson; this method only adds the version
        // and items wrapper.
        JSONObject entries = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet())
            entries.put(e.getKey(), e.getValue().toJson());
        JSONObject json = new JSONObject();
        json.put("version", 1);
        json.put("items", entries);
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        // Text without an "items" object gives an empty map, while text that is not JSON still
        // throws JSONException. fromJson never reads "version".
        JSONObject entries = new JSONObject(text).optJSONObject("items");
        if (entries != null)
        {
            Iterator<String> keys = entries.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                JSONObject item = entries.optJSONObject(key);
                // Empty keys, which the setters would refuse, and entries that are not JSON
                // objects are dropped.
                if (key.length() > 0 && item != null)
                    map.items.put(key, CacheItem.fromJson(item));
            }
        }
        return map;
    }

    // reads a cache file from the app's files directory; throws FileNotFoundException if it is missing
    static AudioCacheMap readFile(Context context, String filename) throws IOException, JSONException
    {
        String text;
        // While FILE_LOCK is held, a read never overlaps a write of any cache file.
        synchronized (FILE_LOCK)
        {
            // openFileInput throws FileNotFoundException for a missing file, and AudioCacheLoader
            // and AudioCacheUpdater catch that apart from other IOExceptions.
            InputStream in = context.openFileInput(filename);
            try
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
                // The bytes are decoded only once all of them have been read, so a multi-byte
                // UTF-8 character split across two reads is still decoded whole.
                text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally
            {
                in.close();
            }
        }
        return fromJson(text);
    }

    // writes this map to a cache file in the app's files directory, through a temporary file so a
    // failed write leaves the old file in place
    void writeFile(Context context, String filename) throws IOException, JSONException
    {
        // The JSON is built under this map's lock before FILE_LOCK is taken, so neither lock is
        // held while the other is in use.
        byte[] bytes = toJson().getBytes(StandardCharsets.UTF_8);
        synchronized (FILE_LOCK)
        {
            File file = context.getFileStreamPath(filename);
            File temp = context.getFileStreamPath(filename + ".tmp");
            // FileOutputStream truncates, so a .tmp file left by an earlier failed write is
            // overwritten.
            FileOutputStream out = new FileOutputStream(temp);
            try
            {
                out.write(bytes);
                // sync forces the bytes to storage before the rename, so the file that gets
                // renamed already holds the full content.
                out.getFD().sync();
            } finally
            {
                out.close();
            }
            // If the rename fails, the temporary file is deleted and the old file is left as it
            // was; callers see an IOException.
            if (!temp.renameTo(file))
            {
                temp.delete();
                throw new IOException("unable to replace " + file);
            }
        }
    }
}
