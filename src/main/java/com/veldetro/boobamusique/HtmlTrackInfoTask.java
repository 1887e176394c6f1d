/*
 * Fetches a stream server's status page on the task's background thread and turns it into a
 * TrackInfo. doInBackground calls fetch, which returns the decoded page or null. It then calls
 * parse, which pairs each label cell with the cell after it and reads the figures from the status
 * text with the regular expressions. Every failure, whether network, HTTP, content type or a
 * missing status cell, ends in TrackInfo.empty(), so doInBackground never throws.
 */
package com.veldetro.boobamusique;

import android.support.v4.text.HtmlCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's figures from its server's Shoutcast-style HTML status page. The page is
 * fetched from the root of the stream's server: for the stream "http://radio.example.com:8000/live"
 * that is "http://radio.example.com:8000/". It is asked for with a browser User-Agent, because a
 * Shoutcast server sends players the stream itself at that address.
 * <p>
 * The page is read as a run of table cells, where a cell whose text ends in a colon labels the cell
 * after it. Tags and entities inside a cell are dropped. These labels are read:
 * <pre>{@code
 * <tr><td>Stream Status: </td><td><b>Stream is up at 128 kbps with <B>5 of 100 listeners (4 unique)</b></b></td></tr>
 * <tr><td>Listener Peak: </td><td><b>42</b></td></tr>
 * <tr><td>Stream Title: </td><td><b>Radio Example</b></td></tr>
 * <tr><td>Current Song: </td><td><b>Artist - Song</b></td></tr>
 * }</pre>
 * <ul>
 * <li>"Stream Status:" is required. The stream counts as up when the text has the word "up";
 * "N kbps" gives the bitrate and "N of M listeners" the current listeners and the limit. The page
 * gives one maximum, so M is also the maximum listeners.</li>
 * <li>"Listener Peak:" gives the peak listeners.</li>
 * <li>"Stream Title:", or "Stream Description:" when there is no title, gives the description.</li>
 * <li>"Current Song:" gives the song title.</li>
 * </ul>
 * A figure that is missing stays 0, a text stays empty. A page that can't be fetched, isn't HTML or
 * has no "Stream Status:" cell gives TrackInfo.empty().
 */
public class HtmlTrackInfoTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MILLIS = 15000;
    // A status page is a few kilobytes; anything longer is cut here.
    private static final int MAX_PAGE_BYTES = 256 * 1024;

    /**
     * Non-greedy, so each match stops at the first closing tag, and DOTALL, so a cell may span
     * lines.
     */
    private static final Pattern CELL = Pattern.compile("<td[^>]*>(.*?)</td>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Reads the charset parameter from the Content-Type header, quoted or not: text/html;
     * charset="UTF-8" gives UTF-8.
     */
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Word boundaries match "Stream is up at" but not "update".
     */
    private static final Pattern UP = Pattern.compile("\\bup\\b", Pattern.CASE_INSENSITIVE);
    /**
     * At most nine digits, so every number these patterns take fits in an int for
     * Integer.parseInt.
     */
    private static final Pattern BITRATE = Pattern.compile("(\\d{1,9})\\s*kbps", Pattern.CASE_INSENSITIVE);
    private static final Pattern LISTENERS = Pattern.compile("(\\d{1,9})\\s+of\\s+(\\d{1,9})\\s+listeners", Pattern.CASE_INSENSITIVE);
    private static final Pattern NUMBER = Pattern.compile("\\d{1,9}");

    public HtmlTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            String page = fetch(urls[0]);
            return (page != null) ? parse(page) : TrackInfo.empty();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        }
    }

    /**
     * Returns the status page of the stream's server, or null when the server answers with
     * anything but an HTML page.
     */
    private static String fetch(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Keeps the scheme, host and port but drops the path and query. A URL without a port gives
        // -1, which the new URL keeps as the protocol's default.
        URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            String contentType = connection.getContentType();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || contentType == null || !contentType.toLowerCase(Locale.US).contains("html")) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The size check comes before each read, so the page can pass the limit by up to
                // one buffer, at most 256 KiB plus 8 KiB.
                while (bytes.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            Matcher charset = CHARSET.matcher(contentType);
            // Without a charset parameter the bytes are decoded as ISO-8859-1, which maps every
            // byte to a character. An unsupported charset name throws an IOException, which
            // doInBackground turns into TrackInfo.empty().
            return bytes.toString(charset.find() ? charset.group(1) : "ISO-8859-1");
        } finally {
            connection.disconnect();
        }
    }

    static TrackInfo parse(String page) {
        // Label (lower case, without the colon) to the text of the cell after it.
        Map<String, String> cells = new HashMap<>();
        String label = null;
        Matcher cell = CELL.matcher(page);
        while (cell.find()) {
            // fromHtml drops tags and decodes entities. Non-breaking spaces become plain spaces so
            // that trim and the colon test work.
            String text = HtmlCompat.fromHtml(cell.group(1), HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
                    .replace('\u00a0', ' ').trim();
            // Only the first cell after a label counts; a repeated label keeps its first value.
            if (label != null && !cells.containsKey(label)) {
                cells.put(label, text);
            }
            // Every cell resets the label, so a value cell that itself ends in a colon also
            // becomes the next label. "Stream Status: " gives the label "stream status".
            label = text.endsWith(":") ? text.substring(0, text.length() - 1).trim().toLowerCase(Locale.US) : null;
        }
        String status = cells.get("stream status");
        if (status == null) {
            return TrackInfo.empty();
        }
        TrackInfo info = new TrackInfo();
        // 1 when the status text says up, 0 otherwise.
        info.streamStatus = UP.matcher(status).find() ? 1 : 0;
        info.bitrate = find(BITRATE, status, 1);
        // "5 of 100 listeners" gives 5 current listeners and a limit of 100.
        info.currentListeners = find(LISTENERS, status, 1);
        info.listenerLimit = find(LISTENERS, status, 2);
        info.maxListeners = info.listenerLimit;
        String peak = cells.get("listener peak");
        // The first run of digits in the peak cell, such as 42; a cell without digits gives 0.
        info.peakListeners = (peak != null) ? find(NUMBER, peak, 0) : 0;
        // A title cell that is present but empty is still used instead of the description.
        info.description = cells.containsKey("stream title") ? cells.get("stream title") : cells.get("stream description");
        info.songTitle = cells.get("current song");
        return info;
    }

    private static int find(Pattern pattern, String text, int group) {
        Matcher matcher = pattern.matcher(text);
        // Gives 0 when the pattern is not in the text.
        return matcher.find() ? Integer.parseInt(matcher.group(group)) : 0;
    }
}
