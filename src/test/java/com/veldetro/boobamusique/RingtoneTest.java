/*
 * Drives both playlist screens through the row context menu that sets a track as ringtone,
 * notification sound or alarm sound, and checks every outcome against the system state that
 * Robolectric simulates. Each test opens a screen with ScreensTest.open on the shared host and
 * picks a menu entry. It answers the write-settings and storage dialogs with answer and
 * answerStorage, then lets host.deliver run the service that was started. Results are read back
 * from RingtoneManager's default URI, the content resolver's recorded inserts, toasts and the
 * replies list. The receiver that fills replies is registered in setUp, so it exists before any
 * service can broadcast.
 */
package com.veldetro.boobamusique;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a track as ringtone, notification sound or alarm sound from a row's context menu on both
 * screens: write-settings access, the storage permission, SetRingtoneService's copy into the media
 * store and the default sound, and each refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * The only permission answerStorage accepts in a request; any other request array fails its
     * assertion.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Common prefix of the service's broadcast actions; the trailing dot lets the receiver cut it
     * off cleanly.
     */
    private static final String SERVICE = "com.veldetro.boobamusique.SetRingtoneService.";

    private final Host host = new Host();
    /**
     * Action suffixes in arrival order; JUnit builds a new test instance per test, so each test
     * starts with an empty list.
     */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp()
    {
        // Reset to mounted for every test, because the toast test switches storage to removed and
        // back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // For example, an ERROR broadcast keeps only "ERROR" after the prefix is cut, so
                // tests compare short names.
                replies.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    /** The system's switch on the write-settings screen: Settings.System.canWrite follows it. */
    private void canWrite(boolean allowed)
    {
        // MODE_ERRORED instead of the default mode makes Settings.System.canWrite report false
        // without doubt.
        shadowOf((AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void setPhoneType(Activity screen, int type)
    {
        shadowOf((TelephonyManager)screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
    }

    /** Long-presses the row and returns the entries of the context menu it opens. */
    private static ListView menu(Activity screen, int row)
    {
        ((View)ScreensTest.row(screen, row).getParent()).performLongClick();
        // The long-press handler builds the menu dialog asynchronously, so the looper must run
        // before the dialog is read.
        ShadowLooper.idleMainLooper();
        // The context menu is a framework AlertDialog, whereas the confirm dialogs in answer are
        // the support AlertDialog; the two casts differ for that reason.
        return ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getListView();
    }

    /** The entry's place in the menu, or -1. */
    private static int indexOf(ListView menu, String entry)
    {
        // Matches on the adapter item's text, so a hidden entry, such as the ringtone on a device
        // without telephony, gives -1.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (entry.equals(menu.getAdapter().getItem(i).toString())) {
                return i;
            }
        }
        return -1;
    }

    private static void pick(Activity screen, int row, int entryRes)
    {
        ListView menu = menu(screen, row);
        int index = indexOf(menu, screen.getString(entryRes));
        // The entry text is the failure message, so a missing entry names itself.
        assertTrue(screen.getString(entryRes), index >= 0);
        shadowOf(menu).performItemClick(index);
        // Lets the click handler run, so the dialog, toast or service start it causes exists
        // before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    /** Answers the screen's confirm dialog with the button and returns the question it asked. */
    private static String answer(int button)
    {
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        // Fails here if the screen acted without asking, rather than answering a stale dialog.
        assertTrue(dialog.isShowing());
        String message = ((TextView)dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return message;
    }

    /** Answers the system's storage permission request, then lets the host run what was started. */
    private void answerStorage(Activity screen, boolean granted)
    {
        // Precondition: the screen has already asked for storage; a null request fails on the next
        // line.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
        // The host's record of the system's permission screen.
        shadowOf(screen).getNextStartedActivityForResult();
        if (granted) {
            // Granted before the result arrives, so a permission check made by the screen agrees
            // with the result it receives.
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        // Runs the service that the granted result started, so its insert and broadcast exist
        // afterwards.
        host.deliver();
    }

    /** The screen takes a saved playlist from its manager, as the audio service's load intent does. */
    private void load(Activity screen, AudioItem... items) throws IOException
    {
        Playlist saved = new Playlist();
        for (AudioItem item : items) {
            saved.addItem(item);
        }
        // One file per screen class, for example "Audio609399_playlist.json", so the two screens'
        // saves never collide.
        String file = screen.getClass().getSimpleName() + "_playlist.json";
        new Playlist.PlaylistLoader(saved).write(screen, file);
        screen.startService(screen instanceof Audio609399 ? Audio609399_PlaylistManager.createLoadIntent(screen, file)
                : Audio609500_PlaylistManager.createLoadIntent(screen, file));
        host.deliver();
    }

    private static byte[] bytes(InputStream in) throws IOException
    {
        // Closes the stream even when reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /** The default sound of the kind holds these bytes, and only its own kind's flag is set. */
    private ContentValues assertDefault(Activity screen, int kind, String folder, byte[] audio, String title) throws IOException
    {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, kind);
        assertArrayEquals(audio, bytes(screen.getContentResolver().openInputStream(uri)));
        List<ContentValues> inserts = new ArrayList<>();
        shadowOf(screen.getContentResolver()).getInsertStatements().forEach(statement -> inserts.add(statement.getContentValues()));
        // The recorded inserts accumulate across a test's loop, so only the last one belongs to
        // the service run just checked.
        ContentValues values = inserts.get(inserts.size() - 1);
        assertEquals(folder, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(title, values.getAsString(MediaStore.MediaColumns.TITLE));
        // Exactly one of the three kind flags is true, for example only IS_ALARM for TYPE_ALARM,
        // and IS_MUSIC is always false.
        assertEquals(kind == RingtoneManager.TYPE_RINGTONE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(kind == RingtoneManager.TYPE_NOTIFICATION, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(kind == RingtoneManager.TYPE_ALARM, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertFalse(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_MUSIC));
        return values;
    }

    /**
     * Uses row 1, so the expected title is element 1 of the titles array and the asset is the
     * second track.
     */
    private void setsThroughEveryStep(Class<? extends Activity> type, int entryRes, int kind, String folder, String asset, int titlesRes)
            throws IOException
    {
        Activity screen = ScreensTest.open(host, type);
        canWrite(false);
        // With a rationale due, the screen shows its own storage dialog before the system request,
        // which answer then reads.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        pick(screen, 1, entryRes);
        assertEquals(screen.getString(R.string.write_settings_permission_request), answer(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.veldetro.boobamusique", settings.intent.getDataString());
        // Write access comes first: no storage request may be made while the settings screen is
        // open.
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // The user turns the switch on and comes back; the settings screen gives no result code.
        canWrite(true);
        // The settings screen reports RESULT_CANCELED even after access is given, so the screen
        // has to recheck canWrite itself.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(screen.getString(R.string.file_save_permission_request), answer(DialogInterface.BUTTON_POSITIVE));
        answerStorage(screen, true);

        // The stored bytes must equal the bundled track exactly, proving the service copied the
        // track and did not link to it.
        assertDefault(screen, kind, folder, bytes(screen.getAssets().open(asset)), screen.getResources().getStringArray(titlesRes)[1]);
        // A single success broadcast, and no ERROR, for the whole flow.
        assertEquals(Arrays.asList("RINGTONE_SET"), replies);
    }

    @Test
    public void audio609399SetsTheAlarmSoundThroughEveryStep() throws IOException
    {
        setsThroughEveryStep(Audio609399.class, R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM, "Alarms",
                "Audio609399/playlist_1049400_905754_609399/track2.wav", R.array.Audio609399_track_titles);
    }

    @Test
    public void audio609500SetsTheRingtoneThroughEveryStep() throws IOException
    {
        setsThroughEveryStep(Audio609500.class, R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE, "Ringtones",
                "Audio609500/playlist_1049400_905754_609500/track2.wav", R.array.Audio609500_track_titles);
    }

    @Test
    public void withAccessGivenBeforeTheNotificationSoundIsSetAtOnce() throws IOException
    {
        // With storage granted up front, no dialog and no permission request are expected before
        // the service runs.
        shadowOf(host.app).grantPermissions(STORAGE);
        for (Class<? extends Activity> type : Arrays.asList(Audio609399.class, Audio609500.class)) {
            Activity screen = ScreensTest.open(host, type);
            pick(screen, 0, R.string.audio_context_menu_notification_sound);
            // The latest dialog is still the framework context menu, so any support AlertDialog
            // here would be an unwanted confirm dialog.
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertNull(shadowOf(screen).getLastRequestedPermission());
            host.deliver();
            // For example, "Audio609399".substring(5) is "609399", which rebuilds that screen's
            // asset folder for row 0's track.
            String asset = type.getSimpleName() + "/playlist_1049400_905754_" + type.getSimpleName().substring(5) + "/track1.wav";
            assertDefault(screen, RingtoneManager.TYPE_NOTIFICATION, "Notifications", bytes(screen.getAssets().open(asset)),
                    ScreensTest.row(screen, 0).getText().toString());
        }
        // One success per screen, in screen order.
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET"), replies);
    }

    @Test
    public void eachRefusalLeavesTheSoundsAlone()
    {
        for (Class<? extends Activity> type : Arrays.asList(Audio609399.class, Audio609500.class)) {
            Activity screen = ScreensTest.open(host, type);
            canWrite(false);
            pick(screen, 0, R.string.audio_context_menu_alarm_sound);
            answer(DialogInterface.BUTTON_NEGATIVE);
            // Declining the first question must not open the settings screen.
            assertNull(shadowOf(screen).getNextStartedActivityForResult());

            // Back from the settings screen without access: the request is dropped, even if access
            // comes later.
            pick(screen, 0, R.string.audio_context_menu_alarm_sound);
            answer(DialogInterface.BUTTON_POSITIVE);
            Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
            // Returning while access is still off drops the pending request; the second return
            // after access is given must not revive it.
            shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
            canWrite(true);
            shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
            assertNull(shadowOf(screen).getLastRequestedPermission());

            shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            pick(screen, 0, R.string.audio_context_menu_alarm_sound);
            // Declining the screen's storage question must not reach the system request.
            assertEquals(screen.getString(R.string.file_save_permission_request), answer(DialogInterface.BUTTON_NEGATIVE));
            assertNull(shadowOf(screen).getLastRequestedPermission());

            shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
            pick(screen, 0, R.string.audio_context_menu_alarm_sound);
            // A denied system request must start no service and leave the alarm default unset.
            answerStorage(screen, false);
            assertNull(shadowOf(host.app).peekNextStartedService());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        }
        // No refusal on either screen may produce a broadcast, not even ERROR.
        assertTrue(replies.isEmpty());
    }

    @Test
    public void eachRefusedTrackOrDeviceShowsItsToast() throws IOException
    {
        shadowOf(host.app).grantPermissions(STORAGE);
        for (Class<? extends Activity> type : Arrays.asList(Audio609399.class, Audio609500.class)) {
            Activity screen = ScreensTest.open(host, type);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            pick(screen, 0, R.string.audio_context_menu_alarm_sound);
            // With storage removed, the refusal comes before any dialog, at pick time.
            assertEquals("No external storage to save the alarm sound.", ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            // Without telephony no ringtone is offered; a phone that loses it on the way is refused.
            setPhoneType(screen, TelephonyManager.PHONE_TYPE_NONE);
            // Without telephony the ringtone entry is left out of the menu entirely.
            assertEquals(-1, indexOf(menu(screen, 0), screen.getString(R.string.audio_context_menu_ringtone)));
            // Dismissed so that the next menu opened is the latest dialog.
            ShadowDialog.getLatestDialog().dismiss();
            setPhoneType(screen, TelephonyManager.PHONE_TYPE_GSM);
            canWrite(false);
            pick(screen, 0, R.string.audio_context_menu_ringtone);
            answer(DialogInterface.BUTTON_POSITIVE);
            Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
            canWrite(true);
            // Telephony is lost while the settings screen is open, so the screen must check the
            // device again on return.
            setPhoneType(screen, TelephonyManager.PHONE_TYPE_NONE);
            shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
            assertEquals("A ringtone cannot be set on a Wi-Fi-only device.", ShadowToast.getTextOfLatestToast());

            // The live item's address is never fetched: the refusal comes before any service
            // start.
            load(screen, new AudioItem("http://127.0.0.1:9/radio", "Radio", "", AudioItem.Source.LIVE));
            assertEquals("Radio", ScreensTest.row(screen, 0).getText().toString());
            pick(screen, 0, R.string.audio_context_menu_notification_sound);
            assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(host.app).peekNextStartedService());
        }
        // Three toasts per screen, storage, telephony and live stream, for two screens.
        assertEquals(6, ShadowToast.shownToastCount());
        assertTrue(replies.isEmpty());
    }

    @Test
    public void aRemoteTrackIsFetchedFromItsUrlAndAMissingOneFails() throws IOException
    {
        byte[] audio = bytes(host.app.getAssets().open("Audio609399/playlist_1049400_905754_609399/track3.wav"));
        // Port 0 lets the system choose a free port, which the base URL reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getPath excludes the query, so "tone.wav?session=1" is served while "gone.wav" gets
            // 404.
            boolean found = exchange.getRequestURI().getPath().equals("/music/tone.wav");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? audio.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(audio);
                }
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/";
            shadowOf(host.app).grantPermissions(STORAGE);
            Activity screen = ScreensTest.open(host, Audio609399.class);
            load(screen, new AudioItem(base + "tone.wav?session=1", "Remote Tone", "", AudioItem.Source.REMOTE),
                    new AudioItem(base + "gone.wav", "Gone", "", AudioItem.Source.REMOTE));
            pick(screen, 0, R.string.audio_context_menu_alarm_sound);
            host.deliver();
            ContentValues values = assertDefault(screen, RingtoneManager.TYPE_ALARM, "Alarms", audio, "Remote Tone");
            // The display name is the URL's last path segment without its query, "tone.wav".
            assertEquals("tone.wav", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            Uri first = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM);

            pick(screen, 1, R.string.audio_context_menu_alarm_sound);
            host.deliver();
            // The failed fetch leaves the first alarm default in place.
            assertEquals(first, RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
            // The success for row 0 comes first, then one ERROR for the missing file.
            assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), replies);
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }
}
