/*
 * Runs each request on the IntentService worker thread: onHandleIntent reads the item, folder and
 * type extras and calls setRingtone. setRingtone picks the shared directory, opens the audio as an
 * asset or an HTTP stream, writes it to external storage and the media store, and points
 * RingtoneManager at the new row. Every failure, whether thrown or returned as false, ends in the
 * same ERROR broadcast, so each handled intent produces one broadcast. copy closes only its
 * output; setRingtone owns the input and the connection and closes them.
 */
package com.veldetro.boobamusique;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track's audio (an
 * asset, or a remote file fetched from its URL) is copied into the shared folder for its kind,
 * added to the media store flagged for that kind and set through RingtoneManager. The outcome is
 * broadcast locally as RINGTONE_SET, or ERROR when any step fails. The caller has already checked
 * storage, permissions and that the item is not live.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.veldetro.boobamusique.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.veldetro.boobamusique.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.veldetro.boobamusique.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.veldetro.boobamusique.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.veldetro.boobamusique.SetRingtoneService.ERROR";

    /**
     * Used for both connect and read, so a stalled server makes the download fail after 30 s
     * instead of holding the worker thread; the resulting exception becomes ERROR.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false for a null intent, a false return or any caught exception, and all three are
        // reported as ERROR.
        boolean set = false;
        if (intent != null) {
            try {
                AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
                // A missing type extra reads as 0, which matches no case in setRingtone and
                // returns false.
                set = setRingtone(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // Receivers must list CATEGORY_DEFAULT in their filter, because an intent only matches a
        // filter that contains every category the intent carries.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Type is a RingtoneManager type: TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
     * False for any other type, a missing item, a URL with no file name or a failed download.
     */
    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        if (item == null || item.url == null) {
            return false;
        }
        // "tracks/a.mp3" and "http://example.com/a.mp3?x=1" are both saved as "a.mp3".
        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            return false;
        }
        // The text after the last dot is the extension, so "a.MP3" gives "mp3" and then
        // audio/mpeg; a name with no dot gives lastIndexOf -1, so the whole name is taken as the
        // extension.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));

        InputStream in;
        HttpURLConnection connection = null;
        if (item.isLocalAsset()) {
            in = getAssets().open((folder != null && !"".equals(folder)) ? folder + "/" + item.url : item.url);
        } else {
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getResponseCode performs the request; any status but 200 returns false before
            // anything has been written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return false;
            }
            // The extension wins; the server's Content-Type is only a fallback and may carry
            // parameters such as a charset.
            if (mimeType == null) {
                mimeType = connection.getContentType();
            }
            in = connection.getInputStream();
        }

        ContentValues values = new ContentValues();
        // A missing or empty title falls back to the file name, for example "a.mp3".
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : name);
        // audio/mpeg is the last resort when neither the extension nor the server gave a type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true, the one matching the chosen type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        // Every return inside this try still runs the finally, so the input and any connection are
        // closed on all paths after they were opened.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store refuses a DATA path and places the file itself,
                // in the same shared folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException | RuntimeException e) {
                    // Removes the half-written row so a failed copy leaves no broken entry behind;
                    // the exception is rethrown and reported as ERROR.
                    resolver.delete(uri, null, null);
                    throw e;
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // A folder that is missing and cannot be created returns false before anything is
                // copied.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    return false;
                }
                File file = new File(dir, name);
                // A file of the same name already in the folder is truncated and overwritten.
                copy(in, new FileOutputStream(file));
                // Before Android 10 the row points at the written file through its DATA path, so
                // the copy has to finish before the insert.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only with a non-null uri, which becomes the system default for the given type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Copies in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // resolver.openOutputStream may return null; turning that into an IOException sends it
        // through the delete-and-rethrow path.
        if (out == null) {
            throw new IOException("No output stream");
        }
        try {
            // Reads up to 8192 bytes at a time until read returns -1; in stays open for the caller
            // to close.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
