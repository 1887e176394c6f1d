/*
 * IntentService that loads one cache file on its worker thread, handling intents one at a time in
 * arrival order. The map read by AudioCacheMap.readFile is published in AudioCacheService's
 * registry, and the outcome goes out as a local broadcast whose action ends in that outcome.
 * MERGE_AND_DELETE is only read and echoed back; this service neither merges nor deletes anything.
 */
package com.veldetro.boobamusique;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files directory and registers the map it holds
 * with AudioCacheService.registerCache before broadcasting LOADED. Otherwise FILE_NOT_FOUND or
 * ERROR is broadcast. Every reply carries FILENAME and MERGE_AND_DELETE as sent.
 */
public class AudioCacheLoader extends IntentService
{
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set once in onCreate, before any onHandleIntent call, so every reply goes through the
        // same manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent returns before any reply is broadcast.
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.veldetro.boobamusique.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.veldetro.boobamusique.extra.MERGE_AND_DELETE", false);
        String result;
        // A missing or empty filename is reported as ERROR without touching the disk, and the
        // reply then carries that same null or empty FILENAME.
        if (filename == null || filename.length() == 0)
            result = "ERROR";
        else
        {
            try
            {
                AudioCacheMap map = AudioCacheMap.readFile(this, filename);
                // AudioCacheService finds the loaded map only through the registry
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            } catch (FileNotFoundException e)
            {
                result = "FILE_NOT_FOUND";
            } catch (IOException | JSONException e)
            {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        // The action is the fixed prefix plus LOADED, FILE_NOT_FOUND or ERROR, for example
        // "com.veldetro.boobamusique.AudioCacheLoader.broadcast.LOADED". Because CATEGORY_DEFAULT
        // is added, only receiver filters that list that category match.
        Intent reply = new Intent("com.veldetro.boobamusique.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.veldetro.boobamusique.extra.FILENAME", filename);
        reply.putExtra("com.veldetro.boobamusique.extra.MERGE_AND_DELETE", merge);
        broadcastManager.sendBroadcast(reply);
    }
}
