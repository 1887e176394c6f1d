/*
 * Serves download requests queued on an IntentService worker, writing each uri's bytes to disk and
 * reporting each step as a local broadcast. onStartCommand runs on the main thread and records
 * cancel requests in a concurrent map before they queue. onHandleIntent checks that map before
 * starting, and download checks it after every read, so a cancel stops a running download within
 * one buffer. When the worker reaches the queued cancel intent itself, it removes the entry.
 * Replies go through replyIntent, which names the broadcast after the outcome.
 */
package com.veldetro.boobamusique;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one uri per start intent, one at a time on the worker thread, into a ".part" file that
 * is renamed to TO_PATH once complete. Every reply carries all extras of the start intent, so
 * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT come back as sent.
 *
 * CANCEL is handled in onStartCommand: it cancels every download of FROM_URI started no later than
 * its TIMESTAMP, whether it is running or still queued. Either way CANCELLED is sent for it.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.veldetro.boobamusique.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.veldetro.boobamusique.FileDownloader.broadcast.";
    private static final String EXTRA = "com.veldetro.boobamusique.extra.";

    private static final int BUFFER_SIZE = 16384;
    /**
     * The shortest time between PROGRESS broadcasts, so a fast download doesn't flood receivers.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    // uri -> time stamp of the latest cancel request for it
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as the intent arrives, not when the worker reaches it,
        // which is what lets a cancel overtake downloads queued ahead of it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // A later cancel for the same uri replaces the earlier time: cancels at 100 and then
            // 200 leave 200, which covers starts up to 200.
            if (uri != null && uri.length() > 0)
                cancels.put(uri, cancelTime(intent));
        }
        // the cancel intent is queued as well, so the service stops only after the last start
        return super.onStartCommand(intent, flags, startId);
    }

    // a cancel without a time stamp covers every download started before it
    private static long cancelTime(Intent cancelIntent)
    {
        return cancelIntent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE);
    }

    // true if a cancel covers the download of uri started at timestamp
    private boolean isCancelled(String uri, long timestamp)
    {
        Long cancelTime = cancels.get(uri);
        // A cancel at 1000 covers downloads stamped 900 or 1000, but not one stamped 1100, which
        // was requested after it.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // every download queued before this cancel has been handled by now
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null)
                cancels.remove(uri, cancelTime(intent));
            return;
        }

        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A start without TIMESTAMP gets 0, so any pending cancel for its uri covers it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (uri == null || uri.length() == 0 || toPath == null || toPath.length() == 0)
        {
            // Even this reply carries the start intent's extras, so receivers can tell which
            // request failed.
            reply(intent, "ERROR", "missing uri or path");
            return;
        }
        if (isCancelled(uri, timestamp))
        {
            reply(intent, "CANCELLED", null);
            return;
        }

        File target = new File(toPath);
        // without OVERWRITE a complete earlier download is kept; partial ones only exist as .part
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.isFile() && target.length() > 0)
        {
            reply(intent, "DOWNLOADED", null);
            return;
        }

        // Sent before the connection opens, so it comes before any PROGRESS.
        reply(intent, "DOWNLOADING", null);
        // Bytes go to a side file, so TO_PATH only ever holds a complete file, which the
        // existing-file check above relies on.
        File part = new File(toPath + ".part");
        try
        {
            if (download(intent, uri, timestamp, part))
            {
                // The old target is deleted first because File.renameTo is not guaranteed to
                // replace an existing file.
                if (target.exists())
                    target.delete();
                if (!part.renameTo(target))
                    throw new IOException("unable to rename " + part + " to " + target);
                reply(intent, "DOWNLOADED", null);
            } else
            {
                // A cancelled download leaves no .part file behind.
                part.delete();
                reply(intent, "CANCELLED", null);
            }
        } catch (IOException | RuntimeException e)
        {
            // Any failure, including a rename that fails after a complete download, deletes the
            // .part and reports the message, or the exception's text when it has no message.
            part.delete();
            String message = e.getMessage();
            reply(intent, "ERROR", message != null ? message : e.toString());
        }
    }

    // downloads uri into part; returns false if cancelled; throws on a network, HTTP or file error
    private boolean download(Intent intent, String uri, long timestamp, File part) throws IOException
    {
        // Any URL scheme Java can open is accepted; only HTTP connections get the status check
        // below.
        URLConnection connection = new URL(uri).openConnection();
        // 15 s to connect and 30 s for each read; when either is exceeded an exception is thrown
        // and the download ends with ERROR.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        if (accept != null && accept.length() > 0)
            connection.setRequestProperty("Accept", accept);
        try
        {
            if (connection instanceof HttpURLConnection)
            {
                HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode sends the request. Any status outside 200 to 299, a redirect
                // that wasn't followed included, fails the download.
                int code = http.getResponseCode();
                if (code < 200 || code >= 300)
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage());
            }

            // reject unwanted content such as an html error page served with 200
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null)
            {
                int semicolon = type.indexOf(';');
                // Parameters are cut off and case is ignored: "Text/HTML; charset=utf-8" becomes
                // "text/html" and matches a listed "text/html".
                String mime = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim().toLowerCase(Locale.US);
                for (String bad : unacceptable)
                {
                    if (bad != null && mime.equals(bad.trim().toLowerCase(Locale.US)))
                        throw new IOException("unacceptable content type " + mime);
                }
            }

            File dir = part.getParentFile();
            // Creates any missing parent folders. If that fails, opening the output stream throws
            // and the error is reported.
            if (dir != null)
                dir.mkdirs();
            // An unknown length, -1, becomes 0, which receivers get as TOTAL_BYTES while the
            // download runs.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            try
            {
                OutputStream out = new FileOutputStream(part);
                try
                {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int n;
                    while ((n = in.read(buffer)) >= 0)
                    {
                        // Checked after each read and before the write, so a cancel takes effect
                        // within one buffer; the finally blocks still close both streams and
                        // disconnect.
                        if (isCancelled(uri, timestamp))
                            return false;
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        // The first buffer always reports, since lastProgress starts at 0; after
                        // that at most one PROGRESS goes out every half second.
                        if (now - lastProgress >= PROGRESS_INTERVAL_MS)
                        {
                            lastProgress = now;
                            replyProgress(intent, done, total);
                        }
                    }
                } finally
                {
                    out.close();
                }
            } finally
            {
                in.close();
            }
            // A final PROGRESS always goes out. With no known length the total is the byte count,
            // such as 5000 of 5000, so the last report reads complete.
            replyProgress(intent, done, total > 0 ? total : done);
            // A cancel that arrives after the last buffer still wins, and the caller deletes the
            // finished .part.
            return !isCancelled(uri, timestamp);
        } finally
        {
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
    }

    private Intent replyIntent(Intent startIntent, String what)
    {
        Intent reply = new Intent(BROADCAST + what);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = startIntent.getExtras();
        if (extras != null)
            reply.putExtras(extras);
        return reply;
    }

    private void reply(Intent startIntent, String what, String errorMessage)
    {
        Intent reply = replyIntent(startIntent, what);
        // ERROR_MESSAGE is added only for errors; other replies leave it out.
        if (errorMessage != null)
            reply.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(reply);
    }

    private void replyProgress(Intent startIntent, long progressBytes, long totalBytes)
    {
        Intent reply = replyIntent(startIntent, "PROGRESS");
        reply.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
        reply.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(reply);
    }
}
