/*
 * Drives the Track info dialog end to end: each test opens a screen, writes a four-item playlist,
 * picks a row's context-menu entry, then drains the queued AsyncTasks and the main looper before
 * reading the dialog. Background work waits in a PausedExecutorService until finish() runs it,
 * which is what lets a test cancel the progress dialog before any fetch starts. A local HttpServer
 * answers every path with the page and status code held in mutable fields and records the last
 * path asked for, so a test sets those fields before opening a screen and reads requested
 * afterwards. Tags come from ShadowMediaMetadataRetriever, keyed by URL or by the one name every
 * asset descriptor is mapped to.
 */
package com.veldetro.boobamusique;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The row context menu's "Track info" on both screens: a live stream's status page from a server on
 * 127.0.0.1, the tags of an asset and of a remote file, and the error paths. The screens get their
 * playlist as the app does: a saved playlist file that the screen's manager loads and broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * The tests expect this page back as online, 5 of 100 listeners, a peak of 42, a maximum of
     * 100 and 128 kbps; the &amp; in the title must come out as a plain ampersand, as "Radio &
     * Co".
     */
    private static final String SHOUTCAST = "<html><body><table>"
            + "<tr><td>Stream Status: </td><td><b>Stream is up at 128 kbps with <B>5 of 100 listeners (4 unique)</b></b></td></tr>"
            + "<tr><td>Listener Peak: </td><td><b>42</b></td></tr>"
            + "<tr><td>Stream Title: </td><td><b>Radio &amp; Co</b></td></tr>"
            + "<tr><td>Current Song: </td><td><b>Artist - Song</b></td></tr></table></body></html>";
    /**
     * Sixty extra lines make the description tall enough that the info dialog's ScrollView can
     * really reach a scroll of 300, since ScrollView clamps scrollTo to its content height.
     */
    private static final String DESCRIPTION = "Live radio" + String.join("", Collections.nCopies(60, "\nmore about the station"));
    /**
     * Row positions, in the order open() writes the four playlist items.
     */
    private static final int LIVE = 0, REMOTE = 1, ASSET = 2, MISSING = 3;

    /**
     * JUnit makes a new instance for each test method, so every test gets its own Host and its own
     * task queue.
     */
    private final Host host = new Host();
    /**
     * Installed as the AsyncTask executor in setUp, so a fetch stays queued until finish() calls
     * runAll.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    private HttpServer server;
    /**
     * Written on the test thread and read on the server's handler thread, hence volatile; a test
     * must set page and code before the fetch that reads them runs. requested goes the other way:
     * the handler writes the last path and null means no request arrived.
     */
    private volatile String page = SHOUTCAST;
    private volatile int code = 200;
    private volatile String requested;

    @Before
    public void setUp() throws IOException
    {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Port 0 lets the system pick a free port, which url() reads back from the bound address;
        // a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same reply; sending the exact body length before writing gives the
        // response a fixed length.
        server.createContext("/", exchange -> {
            requested = exchange.getRequestURI().getPath();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The asset's descriptor differs on every open; its tags are registered under one name.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    }

    @After
    public void tearDown()
    {
        // Stops the server at once, drops any queued tasks and clears the descriptor transform, so
        // the next test starts without them.
        server.stop(0);
        tasks.shutdownNow();
        DataSource.reset();
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Opens the screen from its launcher and has its manager load a saved playlist of a live stream,
     * a remote file, a shipped asset and an asset that isn't there.
     */
    private <A extends Activity> ActivityController<A> open(Class<A> type) throws IOException
    {
        host.bind(AudioService.class);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, type);
        // Unlike ScreensTest.open, the controller is kept so a test can recreate the activity.
        ActivityController<A> controller = Robolectric.buildActivity(type, launcher).setup();
        host.deliver();
        String name = type.getSimpleName();
        // For Audio609399, substring(5) is "609399", so the folder is
        // "Audio609399/playlist_1049400_905754_609399". The description's newlines are escaped
        // because item() pastes its strings into the JSON as they are, and a raw newline cannot
        // stand in a JSON string.
        String json = "{\"timestamp\":1,\"playlist\":{\"id\":\"test\",\"folder\":\"" + name + "/playlist_1049400_905754_" + name.substring(5)
                + "\",\"items\":[" + item(url("/stream"), "Radio", DESCRIPTION.replace("\n", "\\n"), "LIVE") + ","
                + item(url("/song.mp3"), "Song", "A remote song", "REMOTE") + "," + item("track1.wav", "Tone", "A shipped tone", "ASSET") + ","
                + item("missing.wav", "Gone", "Not shipped", "ASSET") + "]}}";
        // Mode 0 is MODE_PRIVATE; the file name is the one the load intent names, so the manager
        // reads exactly what was written here.
        try (OutputStream out = host.app.openFileOutput(name + "_playlist.json", 0)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Each screen has its own playlist manager; the list is counted only after deliver() has
        // run, and it must then hold all four items.
        host.app.startService(type == Audio609399.class ? Audio609399_PlaylistManager.createLoadIntent(host.app, name + "_playlist.json")
                : Audio609500_PlaylistManager.createLoadIntent(host.app, name + "_playlist.json"));
        host.deliver();
        assertEquals(4, ((RecyclerView)controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        return controller;
    }

    private static String item(String url, String title, String description, String source)
    {
        // Values go in without escaping, so none may contain a quote or a backslash.
        return "{\"url\":\"" + url + "\",\"title\":\"" + title + "\",\"description\":\"" + description + "\",\"source\":\"" + source + "\"}";
    }

    /** Scrolls to the row, long-presses it and picks "Track info" from its context menu. */
    private static void pickTrackInfo(Activity screen, int position)
    {
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        // A row must be laid out before findViewByPosition can return it, hence the scroll and an
        // idle of the main looper.
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        // A long press that nothing handles returns false and fails here, before any menu is
        // looked for.
        assertTrue(list.getLayoutManager().findViewByPosition(position).performLongClick());
        // The context menu is shown as an AlertDialog whose entries are matched by text, so the
        // order of the menu does not matter; every matching entry gets clicked.
        ListView menu = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (screen.getString(R.string.audio_context_menu_track_info).equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(null, i, i);
            }
        }
        // Lets the click take effect on the screen, while the fetch itself stays queued in tasks.
        ShadowLooper.idleMainLooper();
    }

    /** Lets the fetch run and the results reach the screen; returns the info dialog, if any. */
    private Dialog finish(Activity screen)
    {
        // runAll executes the queued fetch on this thread; the idle then runs its result on the
        // main looper, where the screen changes dialogs.
        tasks.runAll();
        ShadowLooper.idleMainLooper();
        // Id 2 is the info dialog; id 3 is the one shown while waiting, and after a finished or
        // dropped fetch the screen must no longer hold it, whichever way it ended.
        Dialog info = shadowOf(screen).getDialogById(2);
        assertNull(shadowOf(screen).getDialogById(3));
        return info;
    }

    private <A extends Activity> Dialog info(Class<A> type, int position) throws IOException
    {
        // Each call opens a new screen with its own controller and playlist file, so one test can
        // query both screens and several rows.
        A screen = open(type).get();
        pickTrackInfo(screen, position);
        Dialog info = finish(screen);
        assertTrue(info.isShowing());
        return info;
    }

    /** A section's text, or null when the section (heading, divider and text) is hidden. */
    private static String section(Dialog info, int heading, int line, int text)
    {
        // The text's visibility decides; heading and divider must agree with it, so a section
        // shown in part fails here.
        int visibility = info.findViewById(text).getVisibility();
        assertEquals(visibility, info.findViewById(heading).getVisibility());
        assertEquals(visibility, info.findViewById(line).getVisibility());
        return visibility == View.VISIBLE ? ((TextView)info.findViewById(text)).getText().toString() : null;
    }

    private static void assertInfo(Dialog info, String title, String artist, String album, String year, String shoutcast, String description)
    {
        assertEquals(title, ((TextView)info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(artist, section(info, R.id.artist_heading, R.id.artist_line, R.id.artist_text));
        assertEquals(album, section(info, R.id.album_heading, R.id.album_line, R.id.album_text));
        assertEquals(year, section(info, R.id.year_heading, R.id.year_line, R.id.year_text));
        assertEquals(shoutcast, section(info, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text));
        assertEquals(description, section(info, R.id.description_heading, R.id.description_line, R.id.description_text));
    }

    private static String stream(String status, int current, int limit, int peak, int max, int bitrate)
    {
        // stream("online", 5, 100, 42, 100, 128) gives "Status: online\nListeners: 5 of 100\nPeak
        // listeners: 42\nMax listeners: 100\nBitrate: 128 kbps".
        return "Status: " + status + "\nListeners: " + current + " of " + limit + "\nPeak listeners: " + peak
                + "\nMax listeners: " + max + "\nBitrate: " + bitrate + " kbps";
    }

    @Test
    public void liveStreamShowsTheServersStatusPage() throws IOException
    {
        // Audio609399 titles the stream with its description, Audio609500 with the current song;
        // both count against the listener limit.
        assertInfo(info(Audio609399.class, LIVE), "Radio\n\nRadio & Co", null, null, null, stream("online", 5, 100, 42, 100, 128), DESCRIPTION);
        // The item's URL ends in /stream, yet the server saw "/": the status page is asked for at
        // the server's root.
        assertEquals("/", requested);
        assertInfo(info(Audio609500.class, LIVE), "Radio\n\nArtist - Song", null, null, null, stream("online", 5, 100, 42, 100, 128), DESCRIPTION);
    }

    @Test
    public void statusPageFiguresThatAreMissingStayZero() throws IOException
    {
        // A stream that isn't up, with only a description: offline, every figure 0.
        page = "<table><tr><td>Stream Status:</td><td>Stream is currently down.</td></tr>"
                + "<tr><td>Stream Description:</td><td>Backup feed</td></tr></table>";
        assertInfo(info(Audio609399.class, LIVE), "Radio\n\nBackup feed", null, null, null, stream("offline", 0, 0, 0, 0, 0), DESCRIPTION);
    }

    @Test
    public void unreadableStatusPageShowsTheItemAlone() throws IOException
    {
        // The body is still the full SHOUTCAST page, so only the 404 code makes it unreadable
        // here.
        code = 404;
        assertInfo(info(Audio609399.class, LIVE), "Radio", null, null, null, null, DESCRIPTION);
        // A page without a stream status is no status page.
        code = 200;
        // Status 200 and a table, but no Stream Status row, so the title stays the item's alone.
        page = "<html><body><table><tr><td>Welcome:</td><td>nothing here</td></tr></table></body></html>";
        assertInfo(info(Audio609500.class, LIVE), "Radio", null, null, null, null, DESCRIPTION);
    }

    @Test
    public void taggedAssetAndRemoteFileShowTheirTagsAsEachScreenDoes() throws IOException
    {
        // Asset tags go under "asset", the name setUp maps every descriptor to; the remote file's
        // tags go under its URL.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone tag");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addMetadata(url("/song.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(url("/song.mp3"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        // Audio609500 shows the tags, the title falling back to the item's.
        assertInfo(info(Audio609500.class, ASSET), "Tone tag", "Sox", null, "2024", null, "A shipped tone");
        // "Song" comes from the item because no title tag was registered for the remote file, and
        // the year section stays hidden.
        assertInfo(info(Audio609500.class, REMOTE), "Song", "Singer", "Album", null, null, "A remote song");
        // Audio609399 shows the item's title and description only, and no stream figures.
        assertInfo(info(Audio609399.class, ASSET), "Tone", null, null, null, null, "A shipped tone");
        assertInfo(info(Audio609399.class, REMOTE), "Song", null, null, null, null, "A remote song");
        // No row here is live, so neither screen asked the server for a status page, and the tags
        // came from the shadow, not over HTTP.
        assertNull(requested);
    }

    @Test
    public void assetThatCantBeOpened() throws IOException
    {
        // Audio609399 closes the progress dialog with a toast.
        Audio609399 screen = open(Audio609399.class).get();
        pickTrackInfo(screen, MISSING);
        // null means the info dialog was never created for this screen.
        assertNull(finish(screen));
        assertEquals("Unable to get metadata for missing.wav", ShadowToast.getTextOfLatestToast());
        // Audio609500 shows the item's own title and description.
        assertInfo(info(Audio609500.class, MISSING), "Gone", null, null, null, null, "Not shipped");
    }

    @Test
    public void progressDialogWithNoItemCloses() throws IOException
    {
        Audio609399 screen = open(Audio609399.class).get();
        // showDialog(3) without picking a row, so the screen has no item to fetch for.
        screen.showDialog(3);
        assertNull(finish(screen));
        assertEquals(screen.getString(R.string.error_getting_track_info), ShadowToast.getTextOfLatestToast());

        // Clears the toasts so the count checked below is the second screen's alone.
        ShadowToast.reset();
        Audio609500 other = open(Audio609500.class).get();
        other.showDialog(3);
        assertNull(finish(other));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void cancellingTheProgressDialogDropsTheResult() throws IOException
    {
        cancel(Audio609399.class);
        cancel(Audio609500.class);
    }

    private void cancel(Class<? extends Activity> type) throws IOException
    {
        Activity screen = open(type).get();
        pickTrackInfo(screen, LIVE);
        // Right after the pick the fetch is still queued, so the latest dialog is the progress
        // dialog, and it is cancelled before runAll.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        ShadowLooper.idleMainLooper();
        // Draining the queue after the cancel must bring no info dialog, and requested staying
        // null shows the fetch never reached the server.
        assertNull(finish(screen));
        assertNull(requested);
    }

    @Test
    public void infoDialogKeepsItsScrollAcrossRecreationAndClosesWithOkOrBack() throws IOException
    {
        assertFalse(recreateAndClose(Audio609399.class, "Radio & Co", true).showingTrackInfo);
        assertFalse(recreateAndClose(Audio609500.class, "Artist - Song", false).showingTrackInfo);
    }

    private <A extends Activity> A recreateAndClose(Class<A> type, String subtitle, boolean ok) throws IOException
    {
        ActivityController<A> controller = open(type);
        pickTrackInfo(controller.get(), LIVE);
        ScrollView scroll = (ScrollView)finish(controller.get()).findViewById(R.id.scrollview);
        // 300 fits only because DESCRIPTION makes the content taller than the view.
        scroll.scrollTo(0, 300);
        assertEquals(300, scroll.getScrollY());

        // recreate destroys the activity and builds a new one from its saved state; deliver runs
        // again for the new instance.
        controller.recreate();
        host.deliver();
        A again = controller.get();
        // On a device the framework brings the managed dialog back through onCreateDialog and
        // onPrepareDialog; Robolectric keeps managed dialogs outside the activity, so the test asks.
        again.showDialog(2);
        ShadowLooper.idleMainLooper();
        Dialog info = shadowOf(again).getDialogById(2);
        assertInfo(info, "Radio\n\n" + subtitle, null, null, null, stream("online", 5, 100, 42, 100, 128), DESCRIPTION);
        // The scroll position must come back after recreation.
        assertEquals(300, info.findViewById(R.id.scrollview).getScrollY());

        // The two screens close in different ways so both paths are covered: the positive button
        // of the support AlertDialog, or Back sent as a down and up pair.
        if (ok) {
            ((android.support.v7.app.AlertDialog)info).getButton(Dialog.BUTTON_POSITIVE).performClick();
        } else {
            info.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            info.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        ShadowLooper.idleMainLooper();
        assertFalse(info.isShowing());
        // Returned so the caller can check that the rebuilt screen's showingTrackInfo is false
        // once the dialog is closed.
        return again;
    }
}
