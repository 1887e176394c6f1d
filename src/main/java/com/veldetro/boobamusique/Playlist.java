/*
 * Holds a list of AudioItems, a selected index and a play order, and moves the selection forward
 * or back by the shuffle and repeat modes. Tracks come from resource arrays through Builder and
 * tracksOf, from a saved JSON file through PlaylistLoader, or from PlaylistExpander, which fetches
 * each feed track's RSS and puts the feed's episodes in its place. Only addItem and shuffle touch
 * the order list, so it always holds every item index exactly once. PlaylistLoader and
 * PlaylistExpander each keep a volatile state that another thread may set to cancelled; both check
 * it between steps and stop early.
 */
package com.veldetro.boobamusique;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with the current track, the play order and the shuffle and repeat
 * modes. The id is the playlist's key, which is also its asset folder; playlistId names the
 * screen that built it. A list whose track types name a feed is expandable: the PlaylistManager
 * expands it with a PlaylistExpander and keeps it with a PlaylistLoader.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Read only by advance and previous.
     */
    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ExpandMode
    {
        AUTOMATIC,
        MANUAL
    }

    /**
     * Why the list moves on: MANUAL for the next button, AUTOMATIC when a track has ended.
     */
    public enum AdvanceReason
    {
        MANUAL,
        AUTOMATIC
    }

    public String id;
    public String playlistId;
    public String folder;
    public String title;
    public String description;
    public String artwork;
    public String metadata;
    public String sourceType;
    /**
     * PlaylistLoader.write stores none of these four modes, so a playlist read back from a file
     * has these defaults.
     */
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Items stay in the order they were added; currentIndex, getItem and the values in order all
     * index into this list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** The play order: positions in it are steps, values are item indexes. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no track is selected; every assignment keeps it either -1 or a valid index into
     * items.
     */
    private int currentIndex = -1;

    /**
     * True when any track type of the arrays names a feed.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Stops at the shorter array, so a type without a matching file entry is never examined.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromToken(types[i], files[i]) == AudioItem.Source.FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before playlists are compared. Playlists compare by their fields alone, so there is
     * nothing to prepare.
     */
    public static void initialize()
    {
    }

    void addItem(AudioItem item)
    {
        // The new index is the size before adding, so order stays a permutation of all indexes; in
        // shuffle mode a newly added item therefore plays last.
        order.add(items.size());
        items.add(item);
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /**
     * A row can be played, paused, stopped or rewound when it holds a track with an address.
     */
    public boolean isPlayableIndex(int index)
    {
        AudioItem item = getItem(index);
        return item != null && item.url != null && item.url.length() > 0;
    }

    public boolean isCurrentIndex(int index)
    {
        // The -1 test keeps a request for -1 from matching a playlist with no selection.
        return index != -1 && index == currentIndex;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * An index outside the list clears the selection.
     */
    public void setCurrentIndex(int index)
    {
        // For example, on a three-track list setCurrentIndex(5) or setCurrentIndex(-3) both leave
        // currentIndex at -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public String urlAt(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so duplicate tracks resolve to the lowest index.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url)
    {
        // A null url stops the loop before the first comparison and gives -1.
        for (int i = 0; url != null && i < items.size(); i++) {
            if (url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same logical list: the same key, whatever its tracks and state.
     */
    public boolean isSamePlaylist(Playlist other)
    {
        // A null id never matches anything, not even a playlist with a null id or this same
        // object.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same object, as when the service holds the screen's own list.
     */
    public boolean isIdenticalTo(Object other)
    {
        return this == other;
    }

    /**
     * The same tracks in the same item order.
     */
    public boolean hasSameTracks(Playlist other)
    {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Compares in item order, not play order, so two copies shuffled differently still count
        // as the same tracks.
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A new random play order. The current track goes first, so shuffling does not change what
     * is playing.
     */
    public void shuffle()
    {
        // Shuffling the order list itself keeps it a permutation; the selection is then moved to
        // the front.
        Collections.shuffle(order);
        if (currentIndex != -1) {
            // Boxing the index makes this remove(Object), deleting the value rather than the
            // element at that position; for example order [2, 0, 1] with current track 1 becomes
            // [1, 2, 0].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private List<Integer> playOrder()
    {
        // Sequential mode builds a fresh 0..n-1 list on every call and ignores order, so a
        // shuffled order survives switching modes back and forth.
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            List<Integer> sequence = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                sequence.add(i);
            }
            return sequence;
        }
        return order;
    }

    /**
     * Moves to the next track of the play order. When a track has ended, repeat ONE_TRACK keeps
     * it; at the end of the order ALL_TRACKS wraps to the start and OFF stays. Returns false when
     * nothing follows.
     */
    public boolean advance(AdvanceReason reason)
    {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one applies only when a track ends; the next button still moves on, and with
        // nothing selected the call falls through to pick the first track.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        List<Integer> sequence = playOrder();
        // With no selection indexOf gives -1, so step becomes 0 and the first track of the order
        // is chosen.
        int step = sequence.indexOf(currentIndex) + 1;
        // For example, with three tracks in sequence and track 2 current, step is 3: OFF and
        // ONE_TRACK return false and keep track 2, ALL_TRACKS wraps to track 0.
        if (step >= sequence.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            step = 0;
        }
        currentIndex = sequence.get(step);
        return true;
    }

    /**
     * Moves to the previous track of the play order; from the first one ALL_TRACKS wraps to the
     * last and the other modes stay.
     */
    public void previous()
    {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> sequence = playOrder();
        int step = sequence.indexOf(currentIndex) - 1;
        if (step < 0) {
            // From the first track (step -1) ALL_TRACKS goes to the last one and other modes stay
            // on the first; with nothing selected (step -2) the last track is chosen in every
            // mode.
            step = (repeatMode == RepeatMode.ALL_TRACKS || currentIndex == -1) ? sequence.size() - 1 : 0;
        }
        currentIndex = sequence.get(step);
    }

    /**
     * Builds a playlist from the screen's track arrays, or an empty template for the manager.
     */
    public static class Builder
    {
        private final List<AudioItem> tracks = new ArrayList<>();
        public String key;
        public String playlistId;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * The context is not kept.
         */
        public Builder(Context context)
        {
        }

        /**
         * Adds one track per entry of the four parallel arrays.
         */
        public Builder withTracks(Context context, int filesArr, int titlesArr, int descriptionsArr, int typesArr)
        {
            Resources resources = context.getResources();
            // Repeated calls append, so tracks from several array sets end up in one playlist in
            // call order.
            tracks.addAll(tracksOf(resources.getStringArray(filesArr), resources.getStringArray(titlesArr),
                    resources.getStringArray(descriptionsArr), resources.getStringArray(typesArr)));
            return this;
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist();
            // The key serves as both the identity and the asset folder.
            playlist.id = key;
            playlist.folder = key;
            playlist.playlistId = playlistId;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (AudioItem track : tracks) {
                playlist.addItem(track);
            }
            // Shuffling happens after every track is added and while nothing is selected, so the
            // whole order is random.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    static List<AudioItem> tracksOf(String[] files, String[] titles, String[] descriptions, String[] types)
    {
        List<AudioItem> tracks = new ArrayList<>();
        // The files array sets the track count; a missing title or description becomes "", and a
        // missing type passes null to fromToken. With three files and two titles, the third
        // track's title is "".
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
                    AudioItem.Source.fromToken(i < types.length ? types[i] : null, files[i])));
        }
        return tracks;
    }

    /**
     * Reads and writes a playlist as JSON in the app's files, with the time it was saved. The
     * state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            IDLE,
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile because another thread may set CANCELLED while open is reading.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * Milliseconds since the epoch, set by write or read back by open.
         */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Holds the parsed file between open and readPlaylist.
         */
        private JSONObject json;

        public PlaylistLoader()
        {
            this(null);
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isReading()
        {
            return state == LoaderState.READING;
        }

        public boolean isWriting()
        {
            return state == LoaderState.WRITING;
        }

        /**
         * Reads the file and its save time. A missing file throws FileNotFoundException.
         */
        public void open(Context context, String filename) throws IOException
        {
            state = LoaderState.READING;
            StringBuilder text = new StringBuilder();
            try (FileInputStream in = context.openFileInput(filename);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                char[] buffer = new char[4096];
                // Reads in 4096-character chunks and stops after any chunk once the state has
                // become CANCELLED.
                for (int n; (n = reader.read(buffer)) > 0 && !isCancelled(); ) {
                    text.append(buffer, 0, n);
                }
            } catch (FileNotFoundException e) {
                // The state is set to FAILED before rethrowing, so a missing file is seen both
                // through hasFailed and through the exception.
                state = LoaderState.FAILED;
                throw e;
            }
            // A cancelled read returns without parsing, leaving the state CANCELLED and json as it
            // was.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                // Bad JSON or a missing timestamp is not thrown, so callers must check hasFailed
                // after open.
                state = LoaderState.FAILED;
            }
        }

        public Playlist readPlaylist(Context context) throws IOException
        {
            // open must have parsed a file first.
            if (json == null) {
                throw new IOException("playlist file not open");
            }
            try {
                JSONObject object = json.getJSONObject("playlist");
                Playlist result = new Playlist();
                // The null fallback makes missing keys read back as null, matching write, where
                // org.json drops keys whose value is null.
                result.id = object.optString("id", null);
                result.playlistId = object.optString("playlistId", null);
                result.folder = object.optString("folder", null);
                result.title = object.optString("title", null);
                result.description = object.optString("description", null);
                result.artwork = object.optString("artwork", null);
                result.metadata = object.optString("metadata", null);
                result.sourceType = object.optString("sourceType", null);
                JSONArray tracks = object.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // url and source are required; a source name that is not an AudioItem.Source
                    // constant makes valueOf throw IllegalArgumentException, which becomes an
                    // IOException below; a missing title or description reads as "".
                    AudioItem item = new AudioItem(track.getString("url"), track.optString("title"), track.optString("description"),
                            AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.addItem(item);
                }
                // Checked against the loaded items, so a saved index of 7 on a five-track list
                // gives no selection.
                result.setCurrentIndex(object.optInt("currentIndex", -1));
                state = LoaderState.DONE;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("bad playlist file", e);
            }
        }

        public void write(Context context, String filename) throws IOException
        {
            state = LoaderState.WRITING;
            try {
                JSONArray tracks = new JSONArray();
                // Needs a loader built with a playlist; the no-argument constructor leaves none.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year).put("source", item.source.name()));
                }
                // Only these fields are stored; play order and the modes are not.
                JSONObject object = new JSONObject().put("id", playlist.id).put("playlistId", playlist.playlistId)
                        .put("folder", playlist.folder).put("title", playlist.title).put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("metadata", playlist.metadata).put("sourceType", playlist.sourceType)
                        .put("currentIndex", playlist.currentIndex).put("items", tracks);
                // The timestamp is set before the file is written, so it holds even if the write
                // then throws.
                timestamp = System.currentTimeMillis();
                String text = new JSONObject().put("timestamp", timestamp).put("playlist", object).toString();
                // MODE_PRIVATE replaces any existing file of that name.
                try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                    writer.write(text);
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("playlist not writable", e);
            }
        }
    }

    /**
     * Turns the track arrays into a playlist, fetching each feed over HTTP. A podcast RSS feed
     * gives the playlist its channel title, description and artwork, and each item with an
     * enclosure becomes a remote track. The plain tracks keep their places.
     */
    public static class PlaylistExpander
    {
        private enum State
        {
            PREPARING,
            EXPANDING,
            DONE,
            FAILED,
            CANCELLED
        }

        public String title;
        public String artwork;
        public String description;
        public String metadata;
        private final String id;
        private final String sourceType;
        /**
         * Volatile so that cancel from another thread is seen by the loop in expand and by
         * parseRss.
         */
        private volatile State state = State.PREPARING;
        /**
         * Tracks collected so far, in playlist order.
         */
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String sourceType)
        {
            this.id = id;
            this.sourceType = sourceType;
        }

        public boolean isPreparing()
        {
            return state == State.PREPARING;
        }

        public boolean isExpanding()
        {
            return state == State.EXPANDING;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public void cancel()
        {
            state = State.CANCELLED;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // An expander cancelled before it starts stays CANCELLED and does no work.
            if (isCancelled()) {
                return this;
            }
            state = State.EXPANDING;
            try {
                // Each feed track is replaced in place by its episodes, so types [plain A, feed,
                // plain C] give A, then the episodes, then C. With several feeds, each one
                // overwrites title, description and artwork, so the last feed's values win.
                for (AudioItem track : tracksOf(files, titles, descriptions, types)) {
                    if (isCancelled()) {
                        return this;
                    }
                    if (track.source == AudioItem.Source.FEED) {
                        readFeed(track.url);
                    } else {
                        tracks.add(track);
                    }
                }
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (IOException | XmlPullParserException e) {
                if (!isCancelled()) {
                    state = State.FAILED;
                }
            }
            return this;
        }

        /**
         * The expanded playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist toPlaylist()
        {
            // The result has the default modes and no selection.
            if (state != State.DONE) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = id;
            playlist.sourceType = sourceType;
            playlist.title = title;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.metadata = metadata;
            for (AudioItem track : tracks) {
                playlist.addItem(track);
            }
            return playlist;
        }

        private void readFeed(String address) throws IOException, XmlPullParserException
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(address).openConnection();
            // Both connecting and reading may each wait up to 15 seconds before failing.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status other than 200 fails the expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("feed answered " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take it from the XML declaration or default.
                    parser.setInput(in, null);
                    parseRss(parser);
                }
            } finally {
                // The connection is released in every case, including errors and non-200 answers.
                connection.disconnect();
            }
        }

        private void parseRss(XmlPullParser parser) throws IOException, XmlPullParserException
        {
            // inItem marks the inside of an item element; inImage marks the inside of an image
            // element without an href, whose child tags describe the channel's image.
            boolean inItem = false;
            boolean inImage = false;
            String itemTitle = null;
            String itemDescription = null;
            String enclosure = null;
            // Cancellation is checked at every parser event; episodes finished before it remain in
            // tracks.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        inItem = true;
                        // Reset per item so an item without an enclosure cannot reuse the previous
                        // item's address or text.
                        itemTitle = itemDescription = enclosure = null;
                    } else if ("image".equals(name)) {
                        // An image tag with an href gives the artwork directly, and only outside
                        // items; without an href, its nested url tag gives it.
                        String href = parser.getAttributeValue(null, "href");
                        if (href != null && !inItem) {
                            artwork = href;
                        }
                        inImage = href == null;
                    } else if ("enclosure".equals(name) && inItem) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name) && parser.getPrefix() == null) {
                        String text = parser.nextText();
                        if (inItem) {
                            itemTitle = text;
                        } else if (!inImage) {
                            title = text;
                        }
                    } else if ("description".equals(name)) {
                        String text = parser.nextText();
                        if (inItem) {
                            itemDescription = text;
                        } else {
                            // Any description outside an item overwrites the channel's
                            // description, so the last one read wins.
                            description = text;
                        }
                    } else if ("url".equals(name) && inImage) {
                        // The last url seen inside an image wins and may replace artwork set from
                        // an href.
                        artwork = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        inItem = false;
                        // Items with no enclosure are dropped; for one with several enclosures,
                        // only the last address is kept.
                        if (enclosure != null) {
                            tracks.add(new AudioItem(enclosure, itemTitle != null ? itemTitle : "",
                                    itemDescription != null ? itemDescription : "", AudioItem.Source.REMOTE));
                        }
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                }
            }
        }
    }
}
