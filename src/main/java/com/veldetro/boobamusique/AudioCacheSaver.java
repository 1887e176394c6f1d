/*
 * IntentService that saves a registered cache map to disk. Each start first moves the service to
 * the foreground on the main thread. The worker thread then looks up the map by FILENAME through
 * AudioCacheService.findCache, writes it with AudioCacheMap.writeFile, and broadcasts SAVED or
 * ERROR locally. An unregistered filename and a failed write both give ERROR, so the action alone
 * doesn't tell the two apart. foregroundNotification is static so that AudioCacheUpdater can build
 * the same notification.
 */
package com.veldetro.boobamusique;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCache) to that file in the app's
 * files directory. It is started with startForegroundService, so every start goes to the
 * foreground first. Each start gets exactly one reply, SAVED or ERROR, carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    // foreground notification id, apart from AudioCacheService's download notification
    private static final int NOTIFICATION_ID = 0x5a7e;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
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
        // Runs in onStartCommand on the main thread for every start, before the intent is queued
        // for the worker, because a service started with startForegroundService must call
        // startForeground soon after.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    // the notification AudioCacheSaver and AudioCacheUpdater show while in the foreground; the
    // "audio_cache" channel is created by AudioCacheService, which starts both services
    static Notification foregroundNotification(Context context)
    {
        // setOnlyAlertOnce keeps later updates from alerting again while the notification is up,
        // and setShowWhen(false) hides its timestamp.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.veldetro.boobamusique.extra.FILENAME");
        String result = "ERROR";
        // The registry is the only source: a map that isn't registered is neither read nor
        // written, and the reply is ERROR.
        AudioCacheMap map = AudioCacheService.findCache(filename);
        if (map != null)
        {
            try
            {
                // The write runs on the worker thread. toJson holds the map's lock only while the
                // text is built, so edits made during a save wait no longer than that.
                map.writeFile(this, filename);
                result = "SAVED";
            } catch (IOException | JSONException e)
            {
                e.printStackTrace();
            }
        }

        // FILENAME is echoed so that a receiver can match each reply to its file when saves of
        // several files overlap.
        Intent reply = new Intent("com.veldetro.boobamusique.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.veldetro.boobamusique.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(reply);
    }
}
