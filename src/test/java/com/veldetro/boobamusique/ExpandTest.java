/*
 * Checks that a screen whose track list holds a feed entry fetches that feed from a local HTTP
 * server and puts the feed's episodes that have enclosures in its place, between the plain tracks.
 * It also checks that the screen shows them and saves them with a timestamp. Each test runs
 * through both screens in turn; serveFeed starts the server on a free port and puts its URL into
 * FeedArrays before any screen is built, and stopServer clears them. Nothing a screen asks of its
 * playlist manager happens until host.deliver runs the queued intents, so a test can look at the
 * screen before and after. The fields code, feed and onRequest change the server's answer
 * mid-test, and hits counts fetches to tell a load from the saved file from a new expansion.
 */
package com.veldetro.boobamusique;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Expandable playlists on both screens, fed by a podcast feed that a small HTTP server on
 * 127.0.0.1 serves. The shipped arrays hold only asset tracks, so FeedArrays gives each screen's
 * four track arrays a feed between two plain tracks, as a screen built with a feed has them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExpandTest.FeedArrays.class)
public class ExpandTest
{
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000); saved timestamps are moved an hour inside or
     * outside this age to choose between loading the file and expanding again.
     */
    private static final long DAY = 86400000L;
    /**
     * Channel head with three items, left open so tests can append items before closing it. The
     * middle item has no enclosure and is expected to be dropped, which is why EXPANDED holds only
     * Episode 1 and Episode 2; the tests also expect the plain channel title, not itunes:title, as
     * the playlist title.
     */
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Night Radio</title><description>Tones at night</description><itunes:title>Other</itunes:title>"
            + "<image><url>http://127.0.0.1/art.png</url><title>Logo</title></image>"
            + "<item><title>Episode 1</title><description><![CDATA[<p>First</p>]]></description>"
            + "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>News</title><description>No enclosure</description></item>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://127.0.0.1/e2.mp3\" type=\"audio/mpeg\"/></item>";
    /**
     * The complete feed the server answers with unless a test swaps in another.
     */
    private static final String FEED = HEAD + "</channel></rss>";

    /** Hands the screens' track arrays given in {@link #arrays} out instead of the shipped ones. */
    @Implements(Resources.class)
    public static class FeedArrays extends ShadowResources
    {
        /**
         * Static because Robolectric, not the test, creates the shadow; keyed by array resource
         * id, filled in serveFeed and cleared in stopServer and by the shipped-lists test, so ids
         * not in it fall through to the shipped arrays.
         */
        static final Map<Integer, String[]> arrays = new HashMap<>();
        /**
         * The Resources instance being shadowed, needed to reach its own getStringArray.
         */
        @RealObject Resources real;

        @Implementation
        protected String[] getStringArray(int id)
        {
            String[] array = arrays.get(id);
            // A clone keeps a caller that writes into its array from changing what the next call
            // returns. Other ids go through the @Direct reflector, which runs the real Resources
            // method rather than this shadow again, so the call does not recurse.
            return array != null ? array.clone() : reflector(Shipped.class, real).getStringArray(id);
        }

        @ForType(Resources.class)
        interface Shipped
        {
            @Direct
            String[] getStringArray(int id);
        }
    }

    /** One screen with its manager, track arrays and playlist file. */
    private static final class Screen
    {
        final Class<? extends AppCompatActivity> type;
        final Class<? extends IntentService> manager;
        final String name;
        /**
         * Resource ids in the order files, titles, descriptions, types; serveFeed fills them by
         * these positions.
         */
        final int[] arrays;
        /**
         * Reads the manager's static current playlist, which serveFeed resets to null before each
         * test.
         */
        final Supplier<Playlist> current;
        final Function<ContextWrapper, PlaylistStatus> status;

        Screen(Class<? extends AppCompatActivity> type, Class<? extends IntentService> manager, int[] arrays,
               Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status)
        {
            this.type = type;
            this.manager = manager;
            // The simple class name, such as Audio609399, from which the playlist file, the CANCEL
            // action, the manager's preferences name and the expected playlist id are all built.
            this.name = type.getSimpleName();
            this.arrays = arrays;
            this.current = current;
            this.status = status;
        }

        File file(ContextWrapper context)
        {
            // For Audio609399 this is Audio609399_playlist.json in the app's files directory.
            return new File(context.getFilesDir(), name + "_playlist.json");
        }

        Intent cancel(Host host)
        {
            // Explicit intent to the screen's manager; Host.deliver sends an action ending in
            // .CANCEL to onStartCommand instead of onHandleIntent, and the cancel test calls
            // onStartCommand with it directly.
            return new Intent("com.veldetro.boobamusique." + name + ".PlaylistManager.action.CANCEL", null, host.app, manager);
        }
    }

    private static final Screen[] SCREENS = {
        new Screen(Audio609399.class, Audio609399_PlaylistManager.class, new int[] {R.array.Audio609399_track_files,
                R.array.Audio609399_track_titles, R.array.Audio609399_track_descriptions, R.array.Audio609399_track_types},
                Audio609399_PlaylistManager::getCurrentPlaylist, Audio609399_PlaylistManager::readStatus),
        new Screen(Audio609500.class, Audio609500_PlaylistManager.class, new int[] {R.array.Audio609500_track_files,
                R.array.Audio609500_track_titles, R.array.Audio609500_track_descriptions, R.array.Audio609500_track_types},
                Audio609500_PlaylistManager::getCurrentPlaylist, Audio609500_PlaylistManager::readStatus),
    };
    /**
     * The two plain tracks around the feed's two episodes with enclosures; neither the Feed entry
     * itself nor the News item becomes a row.
     */
    private static final List<String> EXPANDED = Arrays.asList("One", "Episode 1", "Episode 2", "Three");

    private HttpServer server;
    /**
     * Atomic because the server's thread increments it while the test thread reads it; each test
     * gets a new instance, so it starts at zero.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Volatile because the test thread sets it and the server thread reads it; the failure test
     * sets 500 and puts 200 back.
     */
    private volatile int code = 200;
    private volatile String feed = FEED;
    /** Runs on the server's thread when the feed is asked for, before it is answered. */
    private volatile Runnable onRequest = () -> { };

    @Before
    public void serveFeed() throws Exception
    {
        // Port 0 lets the system pick a free port, read back below to build the feed URL; backlog
        // 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            hits.incrementAndGet();
            // Runs before any byte is sent, so while it runs the manager is still waiting for the
            // feed: a test can see the progress shown at that moment or send a CANCEL mid-fetch.
            onRequest.run();
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            // The status comes from code, so the same handler serves the 500 case; the length is
            // the UTF-8 byte count, not the string length.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
        for (Screen screen : SCREENS) {
            // The feed URL sits at position 1 between two asset tracks, with the type feed at the
            // same position in the types array; the four arrays keep the same length and order.
            FeedArrays.arrays.put(screen.arrays[0], new String[] {"track1.wav", url, "track3.wav"});
            FeedArrays.arrays.put(screen.arrays[1], new String[] {"One", "Feed", "Three"});
            FeedArrays.arrays.put(screen.arrays[2], new String[] {"First tone", "The feed", "Third tone"});
            FeedArrays.arrays.put(screen.arrays[3], new String[] {"asset", "feed", "asset"});
        }
        // The managers keep their current playlist in static state that outlives a test; clearing
        // it keeps an earlier test's list from being shown in place of a load or expansion.
        Audio609399_PlaylistManager.setCurrentPlaylist(null);
        Audio609500_PlaylistManager.setCurrentPlaylist(null);
        dropBroadcastManager();
    }

    @After
    public void stopServer() throws Exception
    {
        // Stops without delay; the next test's server binds a new free port.
        server.stop(0);
        // Cleared so later tests in this JVM see the shipped arrays.
        FeedArrays.arrays.clear();
        dropBroadcastManager();
    }

    /**
     * The local broadcast manager is a static singleton that outlives a test: the receivers of
     * screens left open by one test would answer the managers of the next.
     */
    private static void dropBroadcastManager() throws Exception
    {
        // mInstance is private and static, so it is reached by reflection and set on a null
        // target.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Opens the screen from its launcher intent; the manager's intents wait for the host. */
    private static ActivityController<? extends AppCompatActivity> launch(Host host, Screen screen)
    {
        // Bound before the screen is built so its bindService calls during setup find
        // AudioService's binder.
        host.bind(AudioService.class);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, screen.type);
        // setup takes the screen through create, start and resume; the intents it starts for its
        // manager stay queued until host.deliver, which start runs and launch does not.
        return Robolectric.buildActivity(screen.type, launcher).setup();
    }

    /**
     * Launches and then delivers, so the screen's list is loaded or expanded before this returns.
     */
    private static ActivityController<? extends AppCompatActivity> start(Host host, Screen screen)
    {
        ActivityController<? extends AppCompatActivity> controller = launch(host, screen);
        host.deliver();
        return controller;
    }

    private static List<String> rows(AppCompatActivity activity)
    {
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        // The RecyclerView binds rows only after layout, which nothing else runs here, so it is
        // measured and laid out at a fixed exact size first.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<String> titles = new ArrayList<>();
        // A screen with no adapter yet gives an empty list, as the cancelled load expects.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            titles.add(ScreensTest.row(activity, i).getText().toString());
        }
        return titles;
    }

    private static MenuItem refreshItem(AppCompatActivity activity)
    {
        // Null when the toolbar has no refresh item, as on the shipped lists.
        return ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /** Taps the refresh item and shows that its progress runs until the manager answers. */
    private static void refresh(Host host, AppCompatActivity activity)
    {
        ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // Right after the tap and before any delivery, the refresh item's action view is expanded
        // and shown as progress; it must collapse once the manager's answer arrives through
        // deliver.
        assertTrue(refreshItem(activity).isActionViewExpanded());
        assertTrue(refreshItem(activity).getActionView().isShown());
        host.deliver();
        assertFalse(refreshItem(activity).isActionViewExpanded());
    }

    private static JSONObject saved(ContextWrapper context, Screen screen) throws Exception
    {
        return new JSONObject(new String(Files.readAllBytes(screen.file(context).toPath()), StandardCharsets.UTF_8));
    }

    private static void save(ContextWrapper context, Screen screen, JSONObject json) throws Exception
    {
        Files.write(screen.file(context).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void firstStartExpandsTheFeedShowsAndSavesIt() throws Exception
    {
        for (Screen screen : SCREENS) {
            // Lower bound for the saved timestamp checked at the end of this screen's loop.
            long before = System.currentTimeMillis();
            Host host = new Host();
            AppCompatActivity activity = launch(host, screen).get();
            List<Boolean> progress = new ArrayList<>();
            // Recorded on the server's thread at the moment of the fetch, so a single true shows
            // the progress was up while the feed was being read and that exactly one fetch was
            // made.
            onRequest = () -> progress.add(refreshItem(activity).isActionViewExpanded());
            host.deliver();
            assertEquals(Arrays.asList(true), progress);
            assertFalse(refreshItem(activity).isActionViewExpanded());
            assertEquals(screen.name, EXPANDED, rows(activity));
            Playlist playlist = screen.current.get();
            assertEquals("Night Radio", playlist.title);
            assertEquals("Tones at night", playlist.description);
            assertEquals("http://127.0.0.1/art.png", playlist.artwork);
            // Screen name, a fixed middle part, then the name without its first five characters:
            // Audio609399 gives Audio609399/playlist_1049400_905754_609399.
            assertEquals(screen.name + "/playlist_1049400_905754_" + screen.name.substring(5), playlist.id);
            // Index 1 of the expanded list, whose order is One, Episode 1, Episode 2, Three.
            AudioItem episode = playlist.getItem(1);
            assertEquals("http://127.0.0.1/e1.mp3", episode.url);
            // The CDATA content arrives as the raw HTML text, tags included.
            assertEquals("<p>First</p>", episode.description);
            assertEquals(AudioItem.Source.REMOTE, episode.source);
            // Index 3 is the plain track Three, still an asset with its file name as URL.
            assertEquals(AudioItem.Source.ASSET, playlist.getItem(3).source);
            assertEquals("track3.wav", playlist.getItem(3).url);

            assertEquals(PlaylistStatus.SAVED, screen.status.apply(activity));
            JSONObject json = saved(activity, screen);
            long timestamp = json.getLong("timestamp");
            // The saved time lies between the start of this screen's loop and now.
            assertTrue(timestamp >= before && timestamp <= System.currentTimeMillis());
            assertEquals("Night Radio", json.getJSONObject("playlist").getString("title"));
            assertEquals(4, json.getJSONObject("playlist").getJSONArray("items").length());
        }
        // One fetch per screen: nothing else in the first start reads the feed.
        assertEquals(2, hits.get());
    }

    @Test
    public void aSavedListUpToADayOldIsLoadedAnOlderOrUnreadableOneIsExpandedAgain() throws Exception
    {
        for (Screen screen : SCREENS) {
            Host host = new Host();
            // A full start and close so the first expansion is saved; its timestamp and the fetch
            // count are the baseline.
            start(host, screen).pause().stop().destroy();
            host.deliver();
            int fetched = hits.get();
            JSONObject json = saved(host.app, screen);
            long timestamp = json.getLong("timestamp");

            // 23 hours old, inside one day; the changed title marks the file, so a row reading
            // Kept episode proves it was loaded, not fetched.
            json.put("timestamp", timestamp - DAY + 3600000L);
            json.getJSONObject("playlist").getJSONArray("items").getJSONObject(1).put("title", "Kept episode");
            save(host.app, screen, json);
            ActivityController<? extends AppCompatActivity> controller = start(host, screen);
            assertEquals(screen.name, Arrays.asList("One", "Kept episode", "Episode 2", "Three"), rows(controller.get()));
            assertEquals("Night Radio", screen.current.get().title);
            // Episode 2 keeps its REMOTE source through the saved JSON.
            assertEquals(AudioItem.Source.REMOTE, screen.current.get().getItem(2).source);
            assertEquals(fetched, hits.get());
            // Closed and delivered so the next start is a new screen reading the file written
            // here.
            controller.pause().stop().destroy();
            host.deliver();

            // 25 hours old, past one day: the list is expanded again with one more fetch, and the
            // file gets a timestamp no older than the first.
            json.put("timestamp", timestamp - DAY - 3600000L);
            save(host.app, screen, json);
            controller = start(host, screen);
            assertEquals(screen.name, EXPANDED, rows(controller.get()));
            assertEquals(fetched + 1, hits.get());
            assertTrue(saved(host.app, screen).getLong("timestamp") >= timestamp);
            controller.pause().stop().destroy();
            host.deliver();

            // Truncated JSON that cannot be parsed also leads to a new expansion, the second extra
            // fetch, and a SAVED status once it is written again.
            Files.write(screen.file(host.app).toPath(), "{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
            controller = start(host, screen);
            assertEquals(screen.name, EXPANDED, rows(controller.get()));
            assertEquals(fetched + 2, hits.get());
            assertEquals(PlaylistStatus.SAVED, screen.status.apply(host.app));
        }
    }

    @Test
    public void refreshExpandsAgainWithItsProgressShownUntilTheManagerAnswers() throws Exception
    {
        for (Screen screen : SCREENS) {
            Host host = new Host();
            AppCompatActivity activity = start(host, screen).get();
            // One more episode, without a type attribute, is appended; after refresh it must show
            // between Episode 2 and Three.
            feed = HEAD + "<item><title>Episode 3</title><enclosure url=\"http://127.0.0.1/e3.mp3\"/></item></channel></rss>";
            refresh(host, activity);
            assertEquals(screen.name, Arrays.asList("One", "Episode 1", "Episode 2", "Episode 3", "Three"), rows(activity));
            // The file is rewritten with five items.
            assertEquals(5, saved(activity, screen).getJSONObject("playlist").getJSONArray("items").length());
            assertEquals(PlaylistStatus.SAVED, screen.status.apply(activity));
            // The stopped service that held the old list now holds the new one.
            assertTrue(host.service(AudioService.class).getPlaylist() == screen.current.get());
            // Restored so the next screen's first start expands the usual feed.
            feed = FEED;
        }
    }

    @Test
    public void aFeedThatCannotBeFetchedEndsInErrorExpandingAndStopsTheProgress() throws Exception
    {
        for (Screen screen : SCREENS) {
            Host host = new Host();
            AppCompatActivity activity = start(host, screen).get();
            long timestamp = saved(activity, screen).getLong("timestamp");
            // Two failures in turn: an HTTP 500, then a 200 whose body is cut-off XML.
            for (String answer : new String[] {"500", "<rss><channel><title>Broken"}) {
                code = answer.equals("500") ? 500 : 200;
                feed = answer;
                refresh(host, activity);
                assertEquals(screen.name + " " + answer, PlaylistStatus.ERROR_EXPANDING, screen.status.apply(activity));
                // A failed refresh keeps the shown rows and leaves the file and its timestamp as
                // they were.
                assertEquals(EXPANDED, rows(activity));
                assertEquals(timestamp, saved(activity, screen).getLong("timestamp"));
            }
            // Restored for the next screen.
            code = 200;
            feed = FEED;
        }
    }

    @Test
    public void leavingSavesTheListAndComingBackLoadsOrExpandsAsTheStatusSays() throws Exception
    {
        for (Screen screen : SCREENS) {
            Host host = new Host();
            ActivityController<? extends AppCompatActivity> controller = start(host, screen);
            // Deleting the file shows that pause and stop write it anew.
            assertTrue(screen.file(host.app).delete());
            // Not destroyed, so restart and resume return to the same screen.
            controller.pause().stop();
            host.deliver();
            assertEquals(PlaylistStatus.SAVED, screen.status.apply(host.app));
            JSONObject json = saved(host.app, screen);
            assertEquals(4, json.getJSONObject("playlist").getJSONArray("items").length());

            int fetched = hits.get();
            json.getJSONObject("playlist").getJSONArray("items").getJSONObject(1).put("title", "Kept episode");
            save(host.app, screen, json);
            // Coming back with status SAVED loads the edited file: Kept episode shows and no fetch
            // is made.
            controller.restart().resume();
            host.deliver();
            assertEquals(screen.name, Arrays.asList("One", "Kept episode", "Episode 2", "Three"), rows(controller.get()));
            assertEquals(fetched, hits.get());

            controller.pause().stop();
            host.deliver();
            // Forcing the manager's stored status to EXPANDED makes coming back fetch again
            // instead of loading; commit writes it synchronously before the restart.
            host.app.getSharedPreferences("com.veldetro.boobamusique." + screen.name + ".PlaylistManager", 0).edit()
                    .putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
            controller.restart().resume();
            host.deliver();
            assertEquals(screen.name, EXPANDED, rows(controller.get()));
            // The expansion makes exactly one more fetch.
            assertEquals(fetched + 1, hits.get());
        }
    }

    @Test
    public void cancelStopsAnExpansionAndALoad() throws Exception
    {
        for (Screen screen : SCREENS) {
            Host host = new Host();
            AppCompatActivity activity = start(host, screen).get();
            long timestamp = saved(activity, screen).getLong("timestamp");
            // The same manager instance that deliver will use, since Host keeps one per class.
            IntentService manager = host.service(screen.manager);
            Intent cancel = screen.cancel(host);
            // The server thread calls the manager's onStartCommand with the CANCEL while
            // onHandleIntent, run by deliver on the test thread, is still waiting for the feed, so
            // the cancel lands mid-expansion.
            onRequest = () -> manager.onStartCommand(cancel, 0, 2);
            // A changed feed: had the expansion gone on, a fifth row would appear.
            feed = HEAD + "<item><title>Episode 3</title><enclosure url=\"http://127.0.0.1/e3.mp3\"/></item></channel></rss>";
            ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
            host.deliver();
            assertEquals(screen.name, PlaylistStatus.CANCELLED_EXPANDING, screen.status.apply(activity));
            // Rows and file are left as they were by the cancelled expansion.
            assertEquals(EXPANDED, rows(activity));
            assertEquals(timestamp, saved(activity, screen).getLong("timestamp"));
            // Reset so the second part and the next screen fetch normally.
            onRequest = () -> { };
            feed = FEED;

            // A CANCEL that reaches a new manager before its queued LOAD: nothing is shown or fetched.
            Host next = new Host();
            int fetched = hits.get();
            // Launched but not delivered, so the screen's first intent to its new manager is still
            // queued.
            AppCompatActivity second = launch(next, screen).get();
            // The CANCEL goes straight to the new manager before deliver hands it the queued
            // intent.
            next.service(screen.manager).onStartCommand(screen.cancel(next), 0, 1);
            next.deliver();
            assertEquals(PlaylistStatus.CANCELLED_LOADING, screen.status.apply(second));
            // No rows are shown and no fetch is made.
            assertEquals(0, rows(second).size());
            assertEquals(fetched, hits.get());
        }
    }

    @Test
    public void theShippedListsAreNotExpandable()
    {
        // Without the feed arrays the screens get their shipped asset-only lists.
        FeedArrays.arrays.clear();
        for (Screen screen : SCREENS) {
            AppCompatActivity activity = ScreensTest.open(new Host(), screen.type);
            assertNull(refreshItem(activity));
            // No refresh item, no status and no file: nothing was expanded or saved.
            assertEquals(PlaylistStatus.UNKNOWN, screen.status.apply(activity));
            assertFalse(screen.file(activity).exists());
        }
        // The server was never asked.
        assertEquals(0, hits.get());
    }
}
