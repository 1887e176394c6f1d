/*
 * IntentService that marks one uri as downloaded in a named cache file and writes the file back,
 * one intent at a time on its worker thread. The map comes from AudioCacheService's registry when
 * it is registered there; otherwise it is read from disk, and only a missing file starts a fresh
 * map. Every successful update ends in writeFile, even for a registered map. Like AudioCacheSaver,
 * it goes to the foreground on each start with the same notification under its own id.
 */
package com.veldetro.boobamusique;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (action SET_DOWNLOADED):
 * KEY gets PATH and is marked downloaded in the map of AUDIO_CACHE_FILENAME, which is then saved.
 * The registered map is used when there is one, so a later save of it keeps the update; otherwise
 * the file is read, or a new map is started if it is missing. It is started with
 * startForegroundService, so every start goes to the foreground first. Every start gets one
 * reply, SAVED or ERROR, carrying all extras of the start intent (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends IntentService
{
    // foreground notification id, apart from AudioCacheService's and AudioCacheSaver's
    private static final int NOTIFICATION_ID = 0x5a7f;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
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
        // Reuses AudioCacheSaver's notification. The different ids keep the two services'
        // notifications from replacing each other when both run.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String result = "ERROR";
        // Any other action is answered with ERROR, with its extras echoed and no file touched.
        if ("com.veldetro.boobamusique.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            String filename = intent.getStringExtra("com.veldetro.boobamusique.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.veldetro.boobamusique.extra.KEY");
            String path = intent.getStringExtra("com.veldetro.boobamusique.extra.PATH");
            // All three extras must be non-empty; if any one is missing or empty, the reply is
            // ERROR and no file is accessed.
            if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                    && path != null && path.length() > 0)
            {
                try
                {
                    AudioCacheMap map = AudioCacheService.findCache(filename);
                    // When the map is not registered, the file is read into a map that nothing
                    // else holds, so this update ends up only in the file.
                    if (map == null)
                    {
                        try
                        {
                            map = AudioCacheMap.readFile(this, filename);
                        } catch (FileNotFoundException e)
                        {
                            // A missing file starts a new map holding just this entry. Other read
                            // or parse errors skip the update and the write, and the reply is
                            // ERROR.
                            map = new AudioCacheMap(null);
                        }
                    }
                    // The path and pinned flag are set before setStatus, so a status listener on a
                    // registered map sees an entry that is already complete.
                    map.setPath(key, path);
                    map.setDownloaded(key, true);
                    map.setStatus(key, CacheItem.Status.DOWNLOADED);
                    // The map is written even when it is the registered one, so the file holds the
                    // update without waiting for AudioCacheSaver.
                    map.writeFile(this, filename);
                    result = "SAVED";
                } catch (IOException | JSONException e)
                {
                    // an unreadable file is left as it is
                    e.printStackTrace();
                }
            }
        }

        Intent reply = new Intent("com.veldetro.boobamusique.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All start extras are copied, AUDIO_CACHE_FILENAME included, so the receiver gets back
        // everything it sent without keeping state of its own.
        Bundle extras = intent.getExtras();
        if (extras != null)
            reply.putExtras(extras);
        broadcastManager.sendBroadcast(reply);
    }
}
