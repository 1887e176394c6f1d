/*
 * Each test starts AudioCacheService work either through start intents or through a screen's
 * context menu, then calls host.deliver(). It checks the result four ways: the server's request
 * count, the cached file's bytes, the JSON cache files in the app's files and the local broadcasts
 * gathered in heard. setUp clears the static LocalBroadcastManager instance and cacheMaps so that
 * state from earlier tests cannot leak in, runs AsyncTasks inline and starts the loopback server.
 * tearDown releases any held /slow response, stops the server and destroys the cache service.
 */
package com.veldetro.boobamusique;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache: AudioCacheService's jobs through its intents and through a screen's bound
 * connection, with tracks served by a small HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    /**
     * Prefixes for actions and extras: E + "FROM_URI" becomes
     * "com.veldetro.boobamusique.extra.FROM_URI".
     */
    private static final String P = "com.veldetro.boobamusique.", E = P + "extra.";
    /**
     * 40000 bytes, each set to i cast to byte, so the pattern runs 0 to 127, then -128 to -1, and
     * repeats; any truncated or shifted copy fails assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[40000];

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte)i;
        }
    }

    /**
     * Not final, because the restart test replaces it with a new Host to stand for a new process.
     */
    private Host host = new Host();
    private HttpServer server;
    private String base;
    /**
     * Counts every request, pages and 404s included, so it shows whether the service fetched a
     * track again.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * slowStarted opens once /slow has sent its first 1000 bytes, and slowRelease lets the handler
     * send the rest; tearDown opens slowRelease so a waiting handler does not sit out its 10 s.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1), slowRelease = new CountDownLatch(1);
    /**
     * Local broadcasts in order of arrival; tests clear it before checking that something was not
     * sent.
     */
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() throws IOException
    {
        // earlier tests' services stay registered with the shared LocalBroadcastManager and registry
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // AsyncTasks (FileDeleteTask, CacheSyncTask) run on the calling thread, like Host's IntentServices
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port on the loopback address, which is read back into
        // base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // Receives every cache broadcast the tests check; the filter also lists CATEGORY_DEFAULT,
        // because an intent only matches a filter that contains all of its categories.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // Opened first so a /slow handler that is still waiting can finish before the server
        // stops.
        slowRelease.countDown();
        server.stop(0);
        // Destroys the same cache service instance that the test read through acs().
        host.service(AudioCacheService.class).onDestroy();
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        // Counted before routing, so even the 404 for missing.mp3 adds one.
        fetches.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody()) {
            // An HTML page answered with 200: the status passes, but the body is not audio, and
            // the download must still end in ERROR.
            if (path.startsWith("/page")) {
                byte[] page = "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                out.write(page);
            } else if (path.startsWith("/track") || path.startsWith("/slow")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, AUDIO.length);
                // /track sends all 40000 bytes at once; /slow sends 1000, then waits up to 10 s
                // for slowRelease before sending the rest, which leaves the download part-way
                // through the file meanwhile.
                int first = path.startsWith("/slow") ? 1000 : AUDIO.length;
                out.write(AUDIO, 0, first);
                out.flush();
                if (first < AUDIO.length) {
                    slowStarted.countDown();
                    // If the wait times out, the rest is never written and the client receives a
                    // short body.
                    if (slowRelease.await(10, TimeUnit.SECONDS)) {
                        out.write(AUDIO, first, AUDIO.length - first);
                    }
                }
            } else {
                // A length of -1 means the response has no body.
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException | InterruptedException e) {
            // the downloader hung up after a cancel
        }
    }

    private AudioCacheService acs()
    {
        return host.service(AudioCacheService.class);
    }

    private AudioService player()
    {
        return host.service(AudioService.class);
    }

    private static Intent cacheIntent(Context context, String action)
    {
        // An explicit intent with no data URI, aimed at AudioCacheService, with an action such as
        // "com.veldetro.boobamusique.AudioCache.action.DOWNLOAD".
        return new Intent(P + "AudioCache.action." + action, null, context, AudioCacheService.class);
    }

    private void startCache(String action, String extra, String value)
    {
        // The extra name gets the E prefix, so ("DOWNLOAD", "FROM_URI", uri) sets the extra
        // com.veldetro.boobamusique.extra.FROM_URI.
        host.app.startService(cacheIntent(host.app, action).putExtra(E + extra, value));
    }

    /** Opens the screen with both of its services answering its binds, as on a device. */
    private <A extends Activity> A openScreen(Class<A> type)
    {
        Intent bind = cacheIntent(host.app, "START");
        // Robolectric hands the binder from acs().onBind to any bind made with this intent, so the
        // screen's connection reaches the same service instance that the test reads.
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(host.app, AudioCacheService.class), acs().onBind(bind));
        return ScreensTest.open(host, type);
    }

    /** Adds a downloadable track to the screen's playlist, which the connected AudioService shares. */
    private int addRemoteRow(String name)
    {
        Playlist playlist = player().getPlaylist();
        playlist.addItem(new AudioItem(base + name, name, "", AudioItem.Source.REMOTE));
        // Registers a 60000 ms duration and no preparation delay for the URL; the shadow
        // MediaPlayer needs media info for a data source before it can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + name), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The new row's index, which the tests pass as the menu item id.
        return playlist.size() - 1;
    }

    private boolean select(Activity screen, int group, int row)
    {
        // The group chooses the menu action and the item id names the playlist row.
        RoboMenuItem item = new RoboMenuItem(host.app);
        item.setGroupId(group);
        item.setItemId(row);
        return screen.onContextItemSelected(item);
    }

    private Intent heard(String action, String extra, String value)
    {
        for (Intent intent : heard) {
            // Returns the first broadcast with that action and that string extra, or null; the
            // action gets the AudioCache.broadcast prefix and the extra name gets the E prefix.
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action) && value.equals(intent.getStringExtra(E + extra))) {
                return intent;
            }
        }
        return null;
    }

    /** The items of a cache file as written in the app's files. */
    private JSONObject saved(String filename) throws Exception
    {
        File file = host.app.getFileStreamPath(filename);
        // Parses the whole file and returns its "items" object, whose keys are track URIs.
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONObject("items");
    }

    private static void await(BooleanSupplier done) throws InterruptedException
    {
        // Polls for up to 10 s, idling the main looper on each pass so that results posted from
        // other threads are delivered; fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private void assertCached(String uri)
    {
        CacheItem item = acs().getItem(uri);
        assertTrue(item.pinned);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // The file must sit directly in the app's files/audio_cache folder.
        assertEquals(new File(host.app.getFilesDir(), "audio_cache"), new File(item.filePath).getParentFile());
        try {
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.filePath).toPath()));
        } catch (IOException e) {
            // Rethrown as an AssertionError so callers need not declare IOException.
            throw new AssertionError(e);
        }
    }

    @Test
    public void downloadIntentFetchesTheTrackOnceAndDeleteIntentRemovesIt()
    {
        String uri = base + "track1.mp3";
        // Two identical requests are queued before either runs; a single fetch shows that the
        // second did not download the track again.
        startCache("DOWNLOAD", "FROM_URI", uri);
        startCache("DOWNLOAD", "FROM_URI", uri);
        host.deliver();
        assertEquals(1, fetches.get());
        assertCached(uri);
        assertNotNull(heard("DOWNLOADED", "FROM_URI", uri));
        // The service leaves the foreground once its last job ends.
        assertTrue(shadowOf(acs()).isForegroundStopped());

        // a track already in the cache is not fetched again, and is played when asked to
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent(P + "PLAY_CACHED"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(cacheIntent(host.app, "DOWNLOAD").putExtra(E + "FROM_URI", uri)
                .putExtra(E + "AUTOPLAY", true).putExtra(E + "AUTOPLAY_INTENT", play));
        host.deliver();
        assertEquals(1, fetches.get());
        assertNotNull(heard("ALREADY_IN_CACHE", "FROM_URI", uri));
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> (P + "PLAY_CACHED").equals(i.getAction())));

        String path = acs().getItem(uri).filePath;
        // A delete removes the file but keeps the item, unpinned and READY, so it can be fetched
        // again.
        startCache("DELETE", "FROM_URI", uri);
        host.deliver();
        assertFalse(new File(path).exists());
        assertFalse(acs().getItem(uri).pinned);
        assertEquals(CacheItem.Status.READY, acs().getItem(uri).status);
        assertNotNull(heard("DELETED", "FROM_URI", uri));

        // a download queued before any file is selected is kept by the first selection, and its
        // end takes the notification down
        String three = base + "track3.mp3";
        // Called on the service directly, before any cache file has been selected.
        acs().startDownload(three);
        acs().selectFile("audio_cache.dat");
        host.deliver();
        assertCached(three);
        assertTrue(shadowOf(acs()).isForegroundStopped());

        // neither an already-cached nor an offline request leaves the notification up or keeps a
        // later download from saving the file that a connected screen selects
        ConnectivityManager connectivity = (ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network stands for offline; the original network is restored afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        startCache("DOWNLOAD", "FROM_URI", base + "track2.mp3");
        host.deliver();
        assertTrue(shadowOf(acs()).isForegroundStopped());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Cleared so that the SAVED check below can only match the online request.
        heard.clear();
        startCache("DOWNLOAD", "FROM_URI", base + "track2.mp3");
        host.deliver();
        assertTrue(shadowOf(acs()).isForegroundStopped());
        assertNotNull(heard("SAVED", "FILENAME", "audio_cache.dat"));

        // a delete still running when the service is destroyed ends in the file's map
        path = acs().getItem(three).filePath;
        // The true return only starts the delete; idleMainLooper after onDestroy lets its posted
        // result run, and findCache then shows that result in the file's map.
        assertTrue(acs().deleteFromCache(three));
        acs().onDestroy();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(path).exists());
        assertFalse(AudioCacheService.findCache("audio_cache.dat").getItem(three).pinned);
    }

    @Test
    public void htmlAnswerOrFailedFetchEndsInErrorAndMayBeRetried()
    {
        // page.mp3 receives an HTML answer with status 200 and missing.mp3 a 404; both must end
        // the same way.
        for (String uri : new String[] {base + "page.mp3", base + "missing.mp3"}) {
            startCache("DOWNLOAD", "FROM_URI", uri);
            host.deliver();
            CacheItem item = acs().getItem(uri);
            assertEquals(CacheItem.Status.ERROR, item.status);
            assertFalse(item.pinned);
            assertFalse(new File(item.filePath).exists());
            // Neither the finished file nor its ".part" download file may remain.
            assertFalse(new File(item.filePath + ".part").exists());
            Intent error = heard("ERROR", "FILE", uri);
            assertNotNull(error);
            assertNotNull(error.getStringExtra(E + "ERROR_MESSAGE"));
        }
        assertTrue(shadowOf(acs()).isForegroundStopped());
        startCache("DOWNLOAD", "FROM_URI", base + "page.mp3");
        host.deliver();
        // Two fetches from the loop plus one for the retry: an item in ERROR is fetched again
        // rather than treated as cached.
        assertEquals(3, fetches.get());
    }

    @Test
    public void connectingScreenSelectsTheSharedFileAndMergesAndDeletesItsOwn() throws Exception
    {
        // an earlier run saved one track in the shared file and another in the screen's own file
        String one = base + "track1.mp3", two = base + "track2.mp3";
        startCache("DOWNLOAD", "FROM_URI", one);
        // SAVE_CACHE with a file name writes the current items to that file in the app's files.
        startCache("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        host.deliver();
        startCache("DOWNLOAD", "FROM_URI", two);
        startCache("SAVE_CACHE", "FILENAME", "Audio609399_cache.dat");
        host.deliver();
        assertNotNull(heard("SAVED", "FILENAME", "Audio609399_cache.dat"));
        assertTrue(saved("audio_cache.dat").getJSONObject(one).getBoolean("pinned"));
        // track2 was downloaded after the shared file was saved, so only the screen's own file
        // holds it.
        assertFalse(saved("audio_cache.dat").has(two));

        // the process ends and starts again
        acs().onDestroy();
        // Clearing cacheMaps and building a new Host leaves no cache in memory, so everything has
        // to come from the saved files.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        host = new Host();
        Audio609399 screen = openScreen(Audio609399.class);
        assertCached(one);
        assertCached(two);
        // The screen's own file is gone once it has been merged into the shared file.
        assertFalse(host.app.getFileStreamPath("Audio609399_cache.dat").exists());
        assertNotNull(heard("LOADED", "FILENAME", "Audio609399_cache.dat"));

        // the merge is saved into the shared file, and the shared file loads again
        startCache("SAVE_CACHE", "FILENAME", "");
        host.deliver();
        assertTrue(saved("audio_cache.dat").getJSONObject(two).getBoolean("pinned"));
        heard.clear();
        // Nothing has changed since the last save, so ONLY_IF_CHANGED sends no SAVED.
        host.app.startService(cacheIntent(host.app, "SAVE_CACHE").putExtra(E + "ONLY_IF_CHANGED", true));
        host.deliver();
        assertNull(heard("SAVED", "FILENAME", "audio_cache.dat"));
        startCache("LOAD_CACHE", "FILENAME", "");
        host.deliver();
        assertNotNull(heard("LOADED", "FILENAME", "audio_cache.dat"));
        assertCached(one);

        screen.onStop();
        // Stopping the screen unbinds both of its service connections.
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdaterAndAutoplays() throws Exception
    {
        Audio609500 screen = openScreen(Audio609500.class);
        int row = addRemoteRow("track1.mp3");
        String uri = base + "track1.mp3";
        // Group 11 downloads the row's track and plays it once the download is done.
        assertTrue(select(screen, 11, row));
        // the service moves on to another cache file before the download ends
        acs().selectFile("other.dat");
        host.deliver();
        // The finished download is written into audio_cache.dat, the file it was started for, and
        // not into the map that is now selected.
        JSONObject item = saved("audio_cache.dat").getJSONObject(uri);
        assertTrue(item.getBoolean("pinned"));
        assertEquals("DOWNLOADED", item.getString("status"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.getString("filePath")).toPath()));
        // The map for other.dat, now selected, does not contain the track.
        assertFalse(acs().hasItem(uri));
        assertNotNull(heard("DOWNLOADED", "FROM_URI", uri));
        assertEquals(uri, player().getCurrentItem().url);
        assertTrue(shadowOf(acs()).isForegroundStopped());
    }

    /** Groups 11 to 19 of the row context menu, on a bound screen. */
    private void menuGroupsDriveTheCacheAndThePlayer(Class<? extends Activity> type) throws Exception
    {
        Activity screen = openScreen(type);
        int row = addRemoteRow("track1.mp3");
        String uri = base + "track1.mp3";

        // Group 12 downloads without playing: the track is cached and saved, and there is no
        // current item.
        assertTrue(select(screen, 12, row));
        host.deliver();
        assertCached(uri);
        assertTrue(saved("audio_cache.dat").getJSONObject(uri).getBoolean("pinned"));
        assertNull(player().getCurrentItem());

        String path = acs().getItem(uri).filePath;
        // Group 19 deletes the cached file and unpins the item.
        assertTrue(select(screen, 19, row));
        host.deliver();
        assertFalse(new File(path).exists());
        assertFalse(acs().getItem(uri).pinned);

        // Group 11 downloads the track and starts playback.
        assertTrue(select(screen, 11, row));
        host.deliver();
        assertCached(uri);
        assertEquals(uri, player().getCurrentItem().url);
        assertTrue(player().isPlaying());

        // Group 16 pauses, 18 resets the stored position from 5000 back to 0, 17 stops and 14
        // plays again.
        select(screen, 16, row);
        host.deliver();
        assertTrue(player().isPaused());
        acs().setPlaybackPosition(uri, 5000);
        select(screen, 18, row);
        assertEquals(0, acs().getItem(uri).position);
        select(screen, 17, row);
        host.deliver();
        assertTrue(player().isStopped());
        assertTrue(select(screen, 14, row));
        host.deliver();
        assertTrue(player().isPlaying());

        // started again, the screen binds again and its CacheSyncTask checks the file and the player
        assertTrue(new File(acs().getItem(uri).filePath).delete());
        // Calling callActivityOnStop and then callActivityOnStart unbinds and rebinds the screen,
        // which runs its CacheSyncTask; the sync finds the file missing, unpins the item and
        // reports STREAMING.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(screen);
        host.deliver();
        assertFalse(acs().getItem(uri).pinned);
        assertEquals(CacheItem.Status.STREAMING, acs().getItem(uri).status);

        // a download in progress on the downloader's own worker thread is cancelled
        int slowRow = addRemoteRow("slow.mp3");
        String slow = base + "slow.mp3";
        assertTrue(select(screen, 12, slowRow));
        FileDownloader downloader = host.service(FileDownloader.class);
        // Running onStartCommand by hand instead of host.deliver() lets the download block on its
        // worker thread while this thread carries on and cancels it.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // While the download runs, the cache service holds the foreground with the download
        // notification.
        assertEquals(R.id.audio_download_notification, shadowOf(acs()).getLastForegroundNotificationId());
        // Group 13 cancels the download.
        assertTrue(select(screen, 13, slowRow));
        host.deliver();
        // Lets the server finish its write so the handler returns; the cancelled download must
        // still leave no file behind.
        slowRelease.countDown();
        // Polled because the cancel takes effect on the downloader's thread.
        await(() -> acs().getItem(slow).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(acs().getItem(slow).filePath + ".part").exists());
        // Stops the downloader's worker before the test ends.
        downloader.onDestroy();
    }

    @Test
    public void audio609399MenuGroupsDriveTheCacheAndThePlayer() throws Exception
    {
        // Both screens must handle the same menu groups in the same way.
        menuGroupsDriveTheCacheAndThePlayer(Audio609399.class);
    }

    @Test
    public void audio609500MenuGroupsDriveTheCacheAndThePlayer() throws Exception
    {
        menuGroupsDriveTheCacheAndThePlayer(Audio609500.class);
    }
}
