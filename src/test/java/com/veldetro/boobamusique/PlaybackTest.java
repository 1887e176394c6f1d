/*
 * Drives playback from each screen's controls, options menu and rows, and checks that AudioService
 * and the screen agree on track, state, position and modes. ParameterizedRobolectricTestRunner
 * runs every test twice, with name as the screen under test and otherName as the other list.
 * Before each test the LocalBroadcastManager singleton is dropped and every asset track of both
 * screens is registered with ShadowMediaPlayer as 65 s long. open binds AudioService through Host,
 * builds the screen and delivers its intents; every tap, row click and menu choice delivers again
 * so the service has acted before the checks. Clock time moves only through advance.
 */
package com.veldetro.boobamusique;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback on each screen: the controls, the options menu and the rows drive AudioService, which
 * plays the screen's asset tracks (registered with ShadowMediaPlayer, 65 s each) and reports back
 * to the screen. The other screen stands for "another playlist".
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * Length of every registered track in milliseconds; 65000 shows as 1:05.
     */
    private static final int DURATION = 65000;
    /**
     * Indicator tints the tests expect: ACTIVE for a mode that is on, INACTIVE for off.
     */
    private static final int ACTIVE = 0xFFFFFFFF;
    private static final int INACTIVE = 0xFFAAAAAA;

    /**
     * The name {0} puts the screen under test in each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        // Each row gives the screen under test and the other screen, both ways round.
        return Arrays.asList(new Object[][] { { "Audio609399", "Audio609500" }, { "Audio609500", "Audio609399" } });
    }

    private final String name;
    private final String otherName;
    private final Host host = new Host();
    /**
     * Set by open; stays the same object across opens because Host keeps one AudioService.
     */
    private AudioService service;
    private Activity screen;

    public PlaybackTest(String name, String otherName)
    {
        this.name = name;
        this.otherName = otherName;
    }

    /**
     * Starts as a new process would: without the receivers that earlier tests' screens left in
     * the support library's LocalBroadcastManager.
     */
    @Before
    public void forgetEarlierReceivers() throws ReflectiveOperationException
    {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Registers the screens' tracks: Robolectric names an asset's descriptor by its offset in the resource package. */
    @Before
    public void registerMedia() throws IOException
    {
        // Names a descriptor by its start offset, the same asset@offset text that asset builds, so
        // the player's lookup for an opened asset finds its registered info.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String list : new String[] { name, otherName }) {
            // Both screens' tracks are registered, since a test may open the other screen or play
            // its list.
            for (String file : host.app.getResources().getStringArray(array(list, "files"))) {
                // MediaInfo takes the duration and a preparation delay of 0.
                ShadowMediaPlayer.addMediaInfo(asset(list, file), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
            }
        }
    }

    /** The playlist key of a screen, which is also its asset folder. */
    private static String key(String screen)
    {
        // For example Audio609500 gives Audio609500/playlist_1049400_905754_609500.
        return screen + "/playlist_1049400_905754_" + screen.substring(5);
    }

    private DataSource asset(String screen, String file) throws IOException
    {
        // openFd gives the asset's offset within the package; the descriptor is closed once that
        // is read.
        try (AssetFileDescriptor fd = host.app.getAssets().openFd(key(screen) + "/" + file)) {
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    private static Class<? extends Activity> type(String name)
    {
        try {
            return Class.forName("com.veldetro.boobamusique." + name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Activity open(String name, int autoPlayTrack)
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, type(name));
        // A negative track means no AutoPlayTrack extra at all.
        if (autoPlayTrack >= 0) {
            launcher.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        // Bound before the screen is built, so the bind it makes during setup reaches this
        // service.
        service = host.bind(AudioService.class);
        Activity activity = Robolectric.buildActivity(type(name), launcher).setup().get();
        host.deliver();
        return activity;
    }

    private void open()
    {
        screen = open(name, -1);
    }

    private String title(int track)
    {
        return host.app.getResources().getStringArray(array(name, "titles"))[track];
    }

    private int array(String screen, String kind)
    {
        // Looks arrays up by name, such as Audio609399_track_titles, so the same code serves
        // either screen; an unknown name gives 0.
        return host.app.getResources().getIdentifier(screen + "_track_" + kind, "array", host.app.getPackageName());
    }

    private void tapRow(int position)
    {
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        // The row must be laid out to be found; a position with no view gives null here.
        list.getLayoutManager().findViewByPosition(position).performClick();
        host.deliver();
    }

    private void tap(int id)
    {
        screen.findViewById(id).performClick();
        host.deliver();
    }

    private void menu(int id)
    {
        shadowOf(screen).clickMenuItem(id);
        host.deliver();
    }

    private static void advance(long millis)
    {
        // Runs the main looper's tasks due within the given time, moving the clock forward;
        // playback progress, blinking and track ends happen only here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id)
    {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Which row is marked as current, or -1. */
    private int markedRow()
    {
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        int marked = -1;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A row marks the current track with its activated state; at most one row may carry
            // it.
            if (list.getLayoutManager().findViewByPosition(i).isActivated()) {
                assertEquals("one marked row", -1, marked);
                marked = i;
            }
        }
        return marked;
    }

    /** The screen and the service both show track as playing. */
    private void assertPlaying(int track)
    {
        // Checks the service and the screen together: state, index, title, marked row and which of
        // play and pause is shown.
        assertTrue(service.isPlaying());
        assertEquals(track, service.getPlaylist().getCurrentIndex());
        assertEquals(title(track), service.getTrackTitle());
        assertEquals(title(track), text(R.id.track_title));
        assertEquals(track, markedRow());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void theTappedRowAndThePlayButtonPlayTheirTrack()
    {
        open();
        // Before anything plays, the title shows the no_track text.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        // Play with nothing chosen starts track 0.
        tap(R.id.play);
        assertPlaying(0);
        tapRow(2);
        assertPlaying(2);
        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(DURATION, seekBar.getMax());
        assertEquals("1:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        // 2.5 s in shows 0:02, so seconds are cut, not rounded; the bar may differ from the
        // service by up to a second.
        advance(2500);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(service.getPosition(), seekBar.getProgress(), 1000);
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes()
    {
        open();
        tapRow(1);
        // 3 s in, so the paused time reads 0:03.
        advance(3000);
        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // While paused the time blinks every 500 ms: hidden at 500, shown at 1000, hidden at 1500,
        // its text unchanged.
        advance(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        advance(500);
        assertTrue(shown(R.id.time_current));
        advance(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals("0:03", text(R.id.time_current));
        tap(R.id.play);
        assertPlaying(1);
        // Resuming shows the time at once and keeps it shown; 1.5 s more reaches 4.5 s, read as
        // 0:04.
        assertTrue(shown(R.id.time_current));
        advance(1500);
        assertTrue(shown(R.id.time_current));
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void optionsMenuStopsAndTellsOfTheCurrentTrack()
    {
        open();
        tapRow(1);
        advance(2000);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // After stop the title is empty, unlike the no_track text before any play.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        menu(R.id.goto_current_track);
        // With nothing current, going to the current track only shows a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextAndPreviousGoThroughTheServiceOrMoveTheSelection()
    {
        open();
        tapRow(0);
        // Previous on the first track and next on the last both stay put.
        tap(R.id.prev);
        assertPlaying(0);
        tap(R.id.next);
        assertPlaying(1);
        tap(R.id.next);
        assertPlaying(2);
        tap(R.id.next);
        assertPlaying(2);
        tap(R.id.prev);
        assertPlaying(1);
        Activity playing = screen;
        // The other screen shares the one service but is not playing its list, so next and
        // previous only move its selection: from no row to row 0, then row 1, then back to row 0.
        screen = open(otherName, -1);
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        tap(R.id.next);
        tap(R.id.next);
        assertEquals(1, markedRow());
        tap(R.id.prev);
        assertEquals(0, markedRow());
        // The service still plays track 1 of the first list, and that screen still shows it.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        screen = playing;
        assertPlaying(1);
    }

    @Test
    public void theSeekBarSeeks()
    {
        open();
        tapRow(0);
        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getWidth() > 0);
        // The middle of the track area, between the paddings.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point and time make a tap at that spot.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f, 0));
        host.deliver();
        int target = seekBar.getProgress();
        // Within 10% of the middle: for 65000 ms, within 6500 ms of 32500.
        assertTrue(Math.abs(target - DURATION / 2) < DURATION / 10);
        assertEquals(target, service.getPosition());
        // The shown time follows the seek and moves on a second later.
        assertEquals(TimeFormat.format(target), text(R.id.time_current));
        advance(1000);
        assertEquals(TimeFormat.format(target + 1000), text(R.id.time_current));
    }

    @Test
    public void aTrackEndMovesOnAsRepeatAndShuffleSay()
    {
        open();
        tapRow(1);
        // Each track ends after DURATION: track 1 leads to 2, and the end of the last stops
        // playback with repeat off.
        advance(DURATION);
        assertPlaying(2);
        advance(DURATION);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play));

        menu(R.id.repeat_mode_single);
        tapRow(0);
        // With single repeat the end of track 0 starts it again, so 1.5 s past the end reads 0:01;
        // next still moves on to track 1.
        advance(DURATION + 1500);
        assertPlaying(0);
        assertEquals("0:01", text(R.id.time_current));
        tap(R.id.next);
        assertPlaying(1);

        // Repeat all wraps from the last track to track 0.
        menu(R.id.repeat_mode_all);
        tapRow(2);
        advance(DURATION);
        assertPlaying(0);

        menu(R.id.repeat_mode_off);
        tapRow(2);
        menu(R.id.shuffle_mode_on);
        Set<Integer> played = new HashSet<>();
        // With shuffle on and repeat off each track plays once: add fails on a repeat, and after
        // three tracks the state is Stopped.
        while (service.isPlaying()) {
            assertTrue(played.add(service.getPlaylist().getCurrentIndex()));
            advance(DURATION);
        }
        assertEquals(3, played.size());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    private String pref(String key)
    {
        // Both screens' modes are expected in this one shared preferences file.
        SharedPreferences prefs = host.app.getSharedPreferences("com.veldetro.boobamusique.AudioActivity", 0);
        return prefs.getString(key, null);
    }

    private void assertTint(int id, int color)
    {
        // The indicator's tint is checked as a SRC_IN colour filter of the given colour.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), ((ImageView)screen.findViewById(id)).getColorFilter());
    }

    @Test
    public void shuffleAndRepeatComeFromButtonsAndMenu()
    {
        open();
        assertTint(R.id.indicator_shuffle, INACTIVE);
        // Tapping the shuffle indicator stores SHUFFLE, sets the service's mode, tints the
        // indicator and shows a toast.
        tap(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertTint(R.id.indicator_shuffle, ACTIVE);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertTint(R.id.indicator_shuffle, INACTIVE);

        // Starting from off, each repeat tap steps to ONE_TRACK, ALL_TRACKS, then OFF again, with
        // the expected toast at the same index.
        int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        for (int i = 0; i < modes.length; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(modes[i].name(), pref("REPEAT_MODE"));
            assertEquals(modes[i], service.getRepeatMode());
            assertTint(R.id.indicator_repeat, modes[i] == Playlist.RepeatMode.OFF ? INACTIVE : ACTIVE);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // The menu sets a repeat mode directly rather than stepping through them.
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertTint(R.id.indicator_repeat, ACTIVE);
    }

    @Test
    public void anAutoPlayTrackPlaysOnceTheServiceIsBound()
    {
        // Track 2 plays right after open, once deliver has run the screen's intents.
        screen = open(name, 2);
        assertPlaying(2);
    }

    /** Sends a PLAY for track 2 of the other screen's list, as the download-with-autoplay path does. */
    private void playTheOtherList(Class<?> manager, String prefix) throws Exception
    {
        // The other manager is found by name, so its createLoadIntent is called by reflection; it
        // names otherName_playlist.json.
        Intent load = (Intent)manager.getDeclaredMethod("createLoadIntent", Context.class, String.class).invoke(null, host.app, otherName + "_playlist.json");
        // PLAY for track 2 of the other list, naming that list's manager and carrying its load
        // intent as a PendingIntent.
        Intent play = new Intent("com.veldetro.boobamusique.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.veldetro.boobamusique.extra.TRACK_INDEX", 2)
                .putExtra("com.veldetro.boobamusique.extra.PLAYLIST_ID", "com.veldetro.boobamusique." + otherName)
                .putExtra("com.veldetro.boobamusique.extra.PLAYLIST_MANAGER_PREFIX", prefix)
                .putExtra("com.veldetro.boobamusique.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, RequestCodes.next(), load, 0));
        PendingIntent.getService(host.app, RequestCodes.next(), play, 0).send();
        host.deliver();
    }

    @Test
    public void aPlayIntentForAnotherPlaylistLoadsItThroughItsManager() throws Exception
    {
        open();
        tapRow(0);
        Class<?> manager = Class.forName("com.veldetro.boobamusique." + otherName + "_PlaylistManager");
        String prefix = (String)manager.getMethod("getActionPrefix").invoke(null);
        playTheOtherList(manager, prefix);
        // The other list has no saved file yet, so the screen shows error_no_playlist and playback
        // stops.
        assertEquals(screen.getString(R.string.error_no_playlist), text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // Builds the other list from its resource arrays with its key and id, then has its manager
        // save it to the file the load intent names.
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.key = key(otherName);
        builder.playlistId = "com.veldetro.boobamusique." + otherName;
        Playlist other = builder.withTracks(host.app, array(otherName, "files"), array(otherName, "titles"), array(otherName, "descriptions"), array(otherName, "types")).build();
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, other);
        host.app.startService(new Intent(prefix + "action.SAVE", null, host.app, manager)
                .putExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILENAME", otherName + "_playlist.json"));
        host.deliver();
        // Now the load succeeds: track 2 of the other list plays, and its title differs from this
        // screen's track 2.
        playTheOtherList(manager, prefix);
        assertTrue(service.isPlaying());
        assertEquals(other.id, service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(other.getItem(2).title, service.getTrackTitle());
        assertNotEquals(title(2), service.getTrackTitle());
    }

    @Test
    public void anUnplayableTrackShowsTheServicesErrorAsTitle() throws IOException
    {
        // Preparing track2.wav fails with this message; the test expects the second row to use
        // that file.
        ShadowMediaPlayer.addException(asset(name, "track2.wav"), new IOException("Unsupported audio format"));
        open();
        tapRow(1);
        // The failure's message is shown as the title, and playback stays stopped.
        assertEquals("Unsupported audio format", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play));
    }
}
