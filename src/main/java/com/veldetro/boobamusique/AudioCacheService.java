package com.veldetro.boobamusique;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service keeps the current AudioCacheMap. It starts downloads, loads, saves and updates
 * through separate services and turns their local broadcasts into AudioCache broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Maps are kept here by cache filename, shared by all instances and created on the first
     * registration. findCache returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    LocalBroadcastManager broadcastManager;

    // broadcast receivers to pick up on messages from other services
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * This holds the file with a save in flight, or is empty. It is used to drop duplicate
     * requests and to match the saver's replies.
     */
    private String savingFile;
    private long lastChangeTime;
    private long lastSaveTime;

    private String currentFileName = "";
    /**
     * This holds the file with a load in flight, or is empty. It is used to drop duplicate
     * requests and to match the loader's replies.
     */
    private String loadingFile;
    private String nextFile = "";

    private Set<String> pendingDownloads;   // for helping filter downloads

    // display progress notifications
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * This counts downloads keeping the foreground notification up, and the receivers clamp it at
     * 0.
     */
    private int activeCount;

    // callback for when a cached file has been deleted
    private AudioCacheMap.DeleteListener deleteListener = (String key, String path, boolean success) -> {
        if (success)
            broadcastDeleted(key, path);
        else
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    };
    /**
     * This map is replaced by switchCache and by merge loads and is set to null in onDestroy,
     * which is why most methods check it for null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    // callback for changing the status of a download
    private AudioCacheApi.StatusListener externalListener; // something else that might want to listen
    /**
     * This listener is attached to whichever map is current. Every status change stamps
     * lastChangeTime, which hasUnsavedChanges compares against lastSaveTime. The change is then
     * rebroadcast locally before externalListener is told.
     */
    private AudioCacheApi.StatusListener statusListener = (String key, CacheItem.Status status) ->
    {
        // mark the time so we know when something has changed, so we don't needlessly re-save the cache
        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
        // inform others
        Intent intent = new Intent();
        intent.setAction("com.veldetro.boobamusique.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldetro.boobamusique.extra.STATUS", status.name());
        intent.putExtra("com.veldetro.boobamusique.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
        if (externalListener != null)
            externalListener.onStatusChanged(key, status);
    };

    // lazily create the pending downloads set
    private void addPending(String uri)
    {
        // The set goes back to null whenever it empties, so every reader checks for null first.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    final boolean isPending(String uri)
    {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    //
    // progress notification utilities
    //

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // The builder is made once and reused, so every progress update edits the same
        // notification. Its channel id must match the channel created in onCreate.
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    // static cache registry
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        // Null or empty filenames are ignored, and a null cache removes the entry. The registry is
        // static, so maps outlive this service instance.
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null)
            {
                if (cache != null)
                    cacheMaps.put(filename, cache);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    // static cache lookup
    public static AudioCacheMap findCache(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        else
            return null;
    }

    // save cache only if there has been a change since the last time we saved
    private void saveCacheIfChanged()
    {
        if (hasUnsavedChanges())
        {
            saveFile(currentFileName, cache);
        }
    }

    // preference-based method for remembering that there was no cache file
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            // loadAndMerge reads the same file and notfound_ key to skip files known to be missing.
            SharedPreferences sp = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    //
    // helper methods, for intent, etc
    //

    // attempt to start saving the file (broadcast will fire later)
    private void saveFile(String filename, AudioCacheMap cache)
    {
        // A second request for the file already being saved is dropped until the saver replies.
        // savingFile is cleared on SAVED, CANCELLED or ERROR, and when the saver receiver is
        // registered or unregistered.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // register the cache being saved
            registerCache(filename, cache);
            intent.putExtra("com.veldetro.boobamusique.extra.FILENAME", filename);
            savingFile = filename;
            // startForegroundService lets the saver start from the background on Android 8 and
            // later, and the saver then has to call startForeground itself.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // attempt to start loading the file (broadcast will fire later)
    void loadFile(String filename)
    {
        // A repeat request for the file already loading is ignored. loadingFile is cleared by the
        // loader's CANCELLED, FILE_NOT_FOUND, ERROR or LOADED.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.veldetro.boobamusique.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // clear the next file if it is the one being loaded
            if (filename.equals(nextFile))
                nextFile = "";
        }
    }

    // helper which broadcasts
    void broadcastDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.veldetro.boobamusique.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldetro.boobamusique.extra.FROM_URI", key);
        intent.putExtra("com.veldetro.boobamusique.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    // broadcasts that a cache file was loaded
    void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.veldetro.boobamusique.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldetro.boobamusique.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.veldetro.boobamusique.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldetro.boobamusique.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    // helper which broadcasts
    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.veldetro.boobamusique.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldetro.boobamusique.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    // same thing, but sends back a message to display to user
    void broadcastErrorMessage(String uri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.veldetro.boobamusique.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldetro.boobamusique.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.veldetro.boobamusique.extra.FILE", uri);

        broadcastManager.sendBroadcast(intent);
    }

    // helper which broadcasts
    void broadcastDeleted(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.veldetro.boobamusique.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldetro.boobamusique.extra.FROM_URI", uri);
        intent.putExtra("com.veldetro.boobamusique.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveCache(String filename)
    {
        saveFile(filename, cache);
    }

    /**
     * Makes filename the current file. A map already in the registry is reused and gets this
     * service's listeners back, since onDestroy detaches them; with merge set, the outgoing map's
     * entries are merged into it. If no map is registered, a new one, holding the outgoing entries
     * when merge is set, is registered and used at once while the loader reads the file.
     */
    private void switchCache(String filename, boolean merge)
    {
        AudioCacheMap registered = findCache(filename);
        if (registered == null)
        {
            AudioCacheMap outgoing = cache;
            cache = new AudioCacheMap(deleteListener);
            if (merge)
                cache.mergeFrom(outgoing);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadFile(filename);
        } else
        {
            registered.deleteListener = deleteListener;
            registered.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself.
            if (merge && cache != null && registered != cache)
                registered.mergeFrom(cache);
            cache = registered;
        }
        currentFileName = filename;
    }


    private boolean hasUnsavedChanges()
    {
        // Both times come from System.currentTimeMillis(). lastSaveTime only moves when the saver
        // reports SAVED for savingFile, and a change stamped in the same millisecond as a save
        // counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    // lifecycle callbacks

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);
        AudioCacheMap.init(this);

        // create the notification manager and notification channel for the progress notification
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android 8. Low importance and no lights, vibration or badge
        // keep the ongoing progress notification quiet, and VISIBILITY_SECRET hides it on the lock
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map from the field initialiser is replaced if it is AudioCacheMap.EMPTY, so this
        // service's listeners are never set on that shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteListener);
        // The listener is attached here, after broadcastManager exists, because the status
        // listener sends through it.
        cache.statusListener = statusListener;

        // The null checks keep each receiver from being registered twice. onDestroy unregisters
        // them and sets them back to null.
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.veldetro.boobamusique.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.veldetro.boobamusique.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.veldetro.boobamusique.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.veldetro.boobamusique.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.veldetro.boobamusique.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.veldetro.boobamusique.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.veldetro.boobamusique.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.veldetro.boobamusique.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // A fresh registration starts with no save in flight.
                savingFile = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.veldetro.boobamusique.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.veldetro.boobamusique.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.veldetro.boobamusique.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.veldetro.boobamusique.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.veldetro.boobamusique.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.veldetro.boobamusique.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.veldetro.boobamusique.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The action is read without a null check, so every start intent must carry one. Because
        // START_NOT_STICKY is returned, the system does not restart the service with a null intent
        // after killing it.
        String action = intent.getAction();
        if (action.equals("com.veldetro.boobamusique.AudioCache.action.START"))
        {
        } else if (action.equals("com.veldetro.boobamusique.AudioCache.action.SAVE_CACHE"))
        {
            // save the cache
            String filename = intent.getStringExtra("com.veldetro.boobamusique.extra.FILENAME");
            // An empty filename falls back to the current file. If both are empty, saveFile
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.veldetro.boobamusique.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED, the file is saved unconditionally.
            if (!onlyIfChanged || hasUnsavedChanges()) // only save if the last change time is greater than the last save time
                saveCache(filename);
        } else if (action.equals("com.veldetro.boobamusique.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.veldetro.boobamusique.extra.FILENAME");
            // if the filename is empty, and the current filename exists, switch to it
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;

            loadFile(filename);
        } else if (action.equals("com.veldetro.boobamusique.AudioCache.action.SET_ITEM"))
        {

        } else if (action.equals("com.veldetro.boobamusique.AudioCache.action.DOWNLOAD"))
        {
            String uri = intent.getStringExtra("com.veldetro.boobamusique.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.veldetro.boobamusique.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.veldetro.boobamusique.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.veldetro.boobamusique.extra.AUTOPLAY_INTENT");
            queueDownload(uri, overwrite, autoPlay, playIntent);
        } else if (action.equals("com.veldetro.boobamusique.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("com.veldetro.boobamusique.extra.FROM_URI");
            deleteFromCache(uri);
        }
        return START_NOT_STICKY;
    }

    // queueDownload is the synonymous method for downloading things through the service, and includes
    // an intent to autoplay
    public boolean queueDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent playIntent)
    {
        // if the uri is pending, then no-op; return true to indicate success
        if (isPending(uri))
            return true;

        if (cache != null && uri != null && uri.length() > 0)
        {
            // check whether the file is already cached
            if (!overwrite && cache.isCached(uri))
            {
                // still need to make sure the file is there
                String path = cache.getFilePath(uri);
                // isCached alone is not relied on. When the file is gone from disk, control falls
                // through and the uri is downloaded again.
                File f = new File(path);
                if (f.exists())
                {
                    cache.setStatus(uri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.veldetro.boobamusique.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.veldetro.boobamusique.extra.FROM_URI", uri);
                    intent.putExtra("com.veldetro.boobamusique.extra.TO_PATH", path);

                    broadcastManager.sendBroadcast(intent);
                    // play the cached file if requested, as the DOWNLOADED receiver does
                    if (autoPlay && playIntent != null)
                    {
                        try
                        {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException ignored)
                        {
                        }
                    }

                    // The already-cached case returns without marking the uri pending, so nothing
                    // waits for a download broadcast for it.
                    return true;
                }

            }
            // An offline request returns false and leaves the item's status unchanged.
            if (NetworkChecker.isOnline())
            {
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The count rises only for a download that is really started. It falls in the
                // receivers, when a current or pending download finishes, is cancelled or fails,
                // and the notification is removed when it reaches zero.
                activeCount++;
                // This uses the same id as the progress updates in FileDownloaderReceiver, so those
                // updates replace this notification instead of adding a second one.
                startForeground(R.id.audio_download_notification, notification);
                cache.setStatus(uri, CacheItem.Status.QUEUED);
                // ensure the directory exists
                new File(cache.getDirectory()).mkdirs();

                // set the file path to where the download source will now save the file, and pass this updated info on to the downloader
                String path = cache.generatePath(uri);
                // The generated path is stored first and TO_PATH is read back from the cache, so
                // the downloader writes where the map expects the file.
                cache.setPath(uri, path);

                // FileDownloaderReceiver reads AUDIO_CACHE_FILENAME from downloader broadcasts and
                // compares it with currentFileName. That tells it whether a result belongs to the
                // selected file or has to be handed to AudioCacheUpdater.
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.veldetro.boobamusique.extra.FROM_URI", uri);
                intent.putExtra("com.veldetro.boobamusique.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.veldetro.boobamusique.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.veldetro.boobamusique.extra.AUTOPLAY", autoPlay);
                // even if we don't autoplay, add the current cache filename
                intent.putExtra("com.veldetro.boobamusique.extra.AUDIO_CACHE_FILENAME", currentFileName);
                // and a timestamp
                intent.putExtra("com.veldetro.boobamusique.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null)
                    intent.putExtra("com.veldetro.boobamusique.extra.AUTOPLAY_INTENT", playIntent);
                intent.putExtra("com.veldetro.boobamusique.extra.OVERWRITE", false);
                // reject html responses
                ArrayList<String> excludes = new ArrayList<>();
                excludes.add("text/html");
                intent.putStringArrayListExtra("com.veldetro.boobamusique.extra.UNACCEPTABLE_MIME_TYPES", excludes);

                startService(intent);

                // The uri is marked pending only after the downloader has been started. Until a
                // DOWNLOADED, CANCELLED or ERROR broadcast clears it, further requests for the
                // same uri return true and do nothing.
                addPending(uri);

                return true;
            }
        }

        // This is reached when there is no cache, the uri is null or empty, or the device is
        // offline.
        return false;
    }

    // start a download without overwrite or autoplay
    public boolean startDownload(String uri)
    {
        return queueDownload(uri, false, false, null);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed before the final save, so this instance does not handle the
        // saver's reply to that save.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // if there are unsaved changes, save(). If there are no changes, no-op.
        saveCacheIfChanged();
        if (cache != null)
        {
            // unregister cache objects so they don't keep [static] references to this service
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // With cache null, the getters return their empty defaults instead of touching a detached
        // map.
        cache = null;
        super.onDestroy();
    }

    public void setStatus(String uri, CacheItem.Status status)
    {
        if (cache != null)
            cache.setStatus(uri, status);
    }

    public void setDownloaded(String uri, boolean downloaded)
    {
        if (cache != null)
            cache.setDownloaded(uri, downloaded);
    }

    public void setProgress(String uri, int progress)
    {
        if (cache != null)
            cache.setProgress(uri, progress);
    }

    public void cancelDownload(String uri)
    {
        if (cache != null && uri != null && uri.length() > 0)
        {
            CacheItem.Status status = cache.getStatus(uri);
            // Only queued or downloading items are cancelled. Their status changes when the
            // downloader's CANCELLED broadcast arrives.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                Intent intent = new Intent("com.veldetro.boobamusique.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.veldetro.boobamusique.extra.FROM_URI", uri);
                intent.putExtra("com.veldetro.boobamusique.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.veldetro.boobamusique.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    // deleteFromCache starts deleting a cached file in the background; the callback runs once the file is deleted
    public boolean deleteFromCache(String uri)
    {
        // returns false if there is no cache, the uri is empty or the uri is not cached; otherwise
        // returns true
        if (cache != null && uri != null && uri.length() > 0)
        {
            // get the path and delete from thread
            if (cache.isCached(uri))
            {
                // try to actually delete the file from the cached directory
                String path = cache.getFilePath(uri);
                if (path != null && path.length() > 0)
                {
                    java.io.File f = new java.io.File(path);
                    if (f.exists())
                    {
                        // The map is kept for the callback, since onDestroy sets cache to null.
                        AudioCacheMap map = cache;
                        FileDeleteTask task = new FileDeleteTask(success ->
                        {
                            if (success)
                            {
                                map.setDownloaded(uri, false);
                                map.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            }
                            else
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        });
                        task.execute(path);
                        return true;
                    } else
                    {
                        // The file is already gone, so the entry is reset at once and no DELETED
                        // broadcast is sent.
                        cache.setDownloaded(uri, false);
                        cache.setStatus(uri, CacheItem.Status.READY);
                    }
                }
                // This returns true even when the stored path is empty and nothing was deleted.
                return true;
            }
        }
        return false;
    }

    public CacheItem getItem(String uri)
    {
        // Without a cache, CacheItem.empty() is returned instead of null.
        if (cache != null)
            return cache.getItem(uri);
        else
            return CacheItem.empty();
    }

    public boolean hasItem(String uri)
    {
        if (cache != null)
            return cache.hasItem(uri);
        else
            return false;
    }

    public boolean isCached(String uri)
    {
        if (cache != null)
            return cache.isCached(uri);
        else
            return false;
    }

    public String getFilePath(String uri)
    {
        if (cache != null)
            return cache.getFilePath(uri);
        else
            return "";
    }

    // turns a stored CacheItem.filePath into a path for java.io.File; a bare name is taken as a
    // file in the cache directory
    public String getCacheFilePath(String storedPath)
    {
        if (storedPath == null || storedPath.length() == 0)
            return "";
        if (new File(storedPath).isAbsolute())
            return storedPath;
        return new File(AudioCacheMap.cacheDirectory(), storedPath).getPath();
    }

    // sets the resume position kept for a cached uri (0 rewinds it); a change counts as unsaved
    public void setPlaybackPosition(String url, int position)
    {
        if (cache != null && cache.setPosition(url, position))
            lastChangeTime = System.currentTimeMillis();
    }

    // selects the cache file to use, saving the current one first
    public void selectFile(String filename)
    {
        // filename must not be null. An empty name is ignored.
        if (filename.length() > 0)
        {
            if (cache != null)
            {
                if (filename.equals(currentFileName)) // do nothing if this file is already selected
                    return;
                // nothing selected yet: switch and merge the current cache into the new one
                if (currentFileName == null || currentFileName.length() <= 0)
                {
                    // The first selection keeps entries gathered before any file was chosen by
                    // merging them into the selected file's cache.
                    switchCache(filename, true);
                    return;
                }
                // if we are currently working on a selected file, save it
                registerCache(currentFileName, cache);
                // The outgoing map is registered and saved under its own name before switchCache
                // replaces cache and currentFileName.
                saveCache(currentFileName);
            }
            // load the cache from the filename specified
            // check if the cache already exists. if it does, map it. otherwise try to load it from file
            switchCache(filename, false);
        }
    }

    // loadAndMerge merges a secondary file into the current cache
    // after load and merge, that file is deleted
    public void loadAndMerge(String filename)
    {
        if (filename.length() > 0)
        {
            if (filename.length() > 0)
            {
                // Files recorded by markNotFound are skipped, so a file found missing once is not
                // requested for merging again.
                SharedPreferences sp = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (sp != null)
                {
                    if (sp.getBoolean("notfound_" + filename, false))
                        return;
                }
            }

            // currentFile is something else: load the cache from the filename specified
            if (!filename.equals(currentFileName))
            {
                // This load does not go through loadFile or loadingFile. AudioCacheLoaderReceiver
                // tells its results apart by MERGE_AND_DELETE.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.veldetro.boobamusique.extra.FILENAME", filename);
                intent.putExtra("com.veldetro.boobamusique.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    //
    // BroadcastReceivers that handle notifications from extension intent services
    //

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A missing cache filename makes isCurrent false. Events for such a download are then
            // handled only if the current map already has the uri.
            String filename = intent.getStringExtra("com.veldetro.boobamusique.extra.AUDIO_CACHE_FILENAME");
            // check if the incoming filename is the same as the current filename
            boolean isCurrent = (filename != null && filename.equals(currentFileName));

            // be sure to check that it matches what the current file is
            if ("com.veldetro.boobamusique.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.veldetro.boobamusique.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (isCurrent || cache.hasItem(uri))
                    {
                        String path = intent.getStringExtra("com.veldetro.boobamusique.extra.TO_PATH");
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        // record the pending state so completion can process it
                        addPending(uri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.veldetro.boobamusique.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.veldetro.boobamusique.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.veldetro.boobamusique.extra.TO_PATH", path);

                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.veldetro.boobamusique.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // when the download completes, record the status for the item and broadcast this fact
                String uri = intent.getStringExtra("com.veldetro.boobamusique.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (isCurrent || cache.hasItem(uri))
                    {
                        String path = intent.getStringExtra("com.veldetro.boobamusique.extra.TO_PATH");
                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        // start autoplay if requested
                        boolean autoPlay = intent.getBooleanExtra("com.veldetro.boobamusique.extra.AUTOPLAY", false);
                        if (autoPlay)
                        {
                            PendingIntent playIntent = intent.getParcelableExtra("com.veldetro.boobamusique.extra.AUTOPLAY_INTENT");
                            if (playIntent != null)
                            {
                                try
                                {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ignored)
                                {
                                }
                            }
                        }

                        // Whether this download counts toward activeCount has to be decided before
                        // its uri leaves the pending set, because isPending returns false once it
                        // is removed.
                        boolean processPendingProgress = false;
                        if (isCurrent || isPending(uri))
                            processPendingProgress = true;
                        // clear the pending state
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Listeners hear DOWNLOADED only after the pending entry is gone, so a new
                        // request for this uri made from a listener is not treated as a duplicate.
                        broadcastDownloaded(uri, path);

                        if (processPendingProgress)
                        {
                            activeCount--;
                            if (activeCount <= 0)
                            {
                                activeCount = 0;
                                saveCacheIfChanged();
                                // all downloads done: remove the notification
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file: have the updater record it there
                    if (!isCurrent)
                    {
                        String path = intent.getStringExtra("com.veldetro.boobamusique.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty())
                        {
                            Intent updateIntent = new Intent("com.veldetro.boobamusique.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            // Copying every extra of the download broadcast carries AUTOPLAY and
                            // AUTOPLAY_INTENT along. The puts below set filename, key and path
                            // explicitly.
                            updateIntent.putExtra("com.veldetro.boobamusique.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.veldetro.boobamusique.extra.KEY", uri);
                            updateIntent.putExtra("com.veldetro.boobamusique.extra.PATH", path);
                            // It is started as a foreground service so it may start while the app
                            // is in the background on Android 8 and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.veldetro.boobamusique.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // update the notification text and progress
                String uri = intent.getStringExtra("com.veldetro.boobamusique.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (isCurrent || cache.hasItem(uri))
                    {
                        long progressBytes = intent.getLongExtra("com.veldetro.boobamusique.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.veldetro.boobamusique.extra.TOTAL_BYTES", 0);
                        // show the file name without its directory
                        String text = "";
                        String destPath = intent.getStringExtra("com.veldetro.boobamusique.extra.TO_PATH");
                        if (destPath != null)
                        {
                            // Example: "/music/a/song.mp3" is shown as "song.mp3". A backslash is
                            // looked for only when the path has no '/'.
                            int pos = destPath.lastIndexOf('/');
                            if (pos < 0)
                                pos = destPath.lastIndexOf('\\');
                            if (pos >= 0)
                                destPath = destPath.substring(pos + 1);
                            text = destPath;
                        }
                        // Byte counts are cast to int, so they stay exact only below 2^31 bytes,
                        // about 2 GiB.
                        Notification notification = getNotificationBuilder().setContentText(text)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.veldetro.boobamusique.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.veldetro.boobamusique.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (isCurrent || cache.hasItem(uri))
                    {
                        cache.setStatus(uri, CacheItem.Status.CANCELLED);
                        if (isCurrent || isPending(uri))
                        {
                            // clear the pending state
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeCount--;
                            if (activeCount <= 0)
                            {
                                activeCount = 0;
                                saveCacheIfChanged();
                                // all downloads done: remove the notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.veldetro.boobamusique.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.veldetro.boobamusique.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (isCurrent || cache.hasItem(uri))
                    {
                        cache.setStatus(uri, CacheItem.Status.ERROR);

                        // broadcast the error message if there is one
                        String errorMessage = intent.getStringExtra("com.veldetro.boobamusique.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            broadcastErrorMessage(uri, errorMessage);
                        else
                            broadcastError();
                        // clear the pending state so we can free the cache
                        if (isCurrent || isPending(uri))
                        {
                            // clear the pending state
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeCount--;
                            if (activeCount <= 0)
                            {
                                activeCount = 0;
                                saveCacheIfChanged();
                                // all downloads done: remove the notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // custom helpful notification broadcasts: AudioCacheSaver finished, etc
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.veldetro.boobamusique.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                // get the file that was saved and compare the value
                String file = intent.getStringExtra("com.veldetro.boobamusique.extra.FILENAME");
                // Replies for any file other than the one being saved are ignored.
                if (file != null && file.equals(savingFile))
                {
                    // The save time is taken when this broadcast arrives, so a change made after
                    // the save started but before this point compares as already saved.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.veldetro.boobamusique.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.veldetro.boobamusique.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(savedIntent);

                    savingFile = "";
                    // load the next file if one is waiting
                    if (nextFile != null && nextFile.length() > 0)
                    {
                        // A waiting next file is loaded only after the previous save has settled,
                        // whichever of SAVED, CANCELLED or ERROR arrives.
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
            if ("com.veldetro.boobamusique.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // get the file that was saved and compare the value
                String file = intent.getStringExtra("com.veldetro.boobamusique.extra.FILENAME");
                if (file != null && file.equals(savingFile))
                {
                    broadcastCancelled(file);
                    savingFile = "";
                    // load the next file if one is waiting
                    if (nextFile != null && nextFile.length() > 0)
                    {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
            if ("com.veldetro.boobamusique.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // get the file that was saved and compare the value
                String file = intent.getStringExtra("com.veldetro.boobamusique.extra.FILENAME");
                if (file != null && file.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    // load the next file if one is waiting
                    if (nextFile != null && nextFile.length() > 0)
                    {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.veldetro.boobamusique.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                // get the file that was loaded and compare the value
                boolean merge = false;
                String file = intent.getStringExtra("com.veldetro.boobamusique.extra.FILENAME");
                if (file != null && file.length() > 0)
                {
                    // if this was a merged file, don't set, merge and delete
                    if (intent.getBooleanExtra("com.veldetro.boobamusique.extra.MERGE_AND_DELETE", false))
                    {
                        if (file != null && file.length() > 0)
                        {
                            // if the filenames don't match, merge the retrieved cache
                            if (!file.equals(currentFileName))
                            {
                                // Only a map found in the registry under this filename is merged.
                                // If none is found, the broadcast changes nothing and no LOADED is
                                // sent.
                                AudioCacheMap other = findCache(file);
                                if (other != null)
                                {
                                    if (other != null)
                                    {
                                        other.deleteListener = deleteListener;
                                        other.statusListener = statusListener;
                                        // The current map's entries are merged into the loaded
                                        // one, which then replaces it under currentFileName. If
                                        // currentFileName is empty, registerCache skips it.
                                        if (other != cache && cache != null)
                                            other.mergeFrom(cache);
                                        cache = other;
                                        registerCache(currentFileName, cache);
                                    }
                                    // delete the merged file in the background
                                    File f = getFileStreamPath(file);
                                    // The merged file lives in the app's private files directory,
                                    // which getFileStreamPath resolves.
                                    String path = f.getAbsolutePath();
                                    if (f.exists())
                                    {
                                        FileDeleteTask task = new FileDeleteTask(success ->
                                        {
                                            // nothing to do once deleted
                                        });
                                        task.execute(path);
                                    }
                                    // set the preference stating that this cache was not found
                                    markNotFound(AudioCacheService.this, file);
                                    // and drop it from the registry
                                    if (file != null && file.length() > 0 && cacheMaps != null)
                                        cacheMaps.remove(file);

                                    merge = true;
                                }
                            }
                        }

                        // if we merged content, then set the last change time as well
                        if (merge)
                        {
                            // Stamping the change time makes the merged result count as unsaved,
                            // so the next conditional save writes it.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentFileName))
                    {
                        // switch to the loaded cache, merging the current one into it
                        switchCache(file, true);
                        // clear the next file if it was this one
                        if (file.equals(nextFile))
                            nextFile = "";

                        // mark the cache as changed so it gets saved later
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);

                        loadingFile = "";
                    } else if (file.equals(loadingFile))
                    {
                        // A file that is no longer current stays registered for a later
                        // selection, and may be loaded again.
                        loadingFile = "";
                    }
                }
            }
            if ("com.veldetro.boobamusique.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // get the file that was loaded and compare the value
                String file = intent.getStringExtra("com.veldetro.boobamusique.extra.FILENAME");
                if (file != null && file.equals(loadingFile))
                {
                    broadcastCancelled(file);

                    loadingFile = "";
                }
            }
            if ("com.veldetro.boobamusique.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // if this was a merged file, remember that it was not found so we don't try to load it again
                String filename = intent.getStringExtra("com.veldetro.boobamusique.extra.FILENAME");
                // For merge loads a missing file is only remembered, and no error is broadcast.
                if (intent.getBooleanExtra("com.veldetro.boobamusique.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, filename);
                else
                {
                    if (filename != null && filename.equals(loadingFile))
                    {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
            if ("com.veldetro.boobamusique.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // get the file that was loaded and compare the value
                String filename = intent.getStringExtra("com.veldetro.boobamusique.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.veldetro.boobamusique.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.equals(loadingFile))
                    {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.veldetro.boobamusique.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String uri = intent.getStringExtra("com.veldetro.boobamusique.extra.KEY");
                if (uri != null && uri.length() > 0)
                {
                    String path = intent.getStringExtra("com.veldetro.boobamusique.extra.PATH");

                    // start autoplay if requested
                    boolean autoPlay = intent.getBooleanExtra("com.veldetro.boobamusique.extra.AUTOPLAY", false);
                    if (autoPlay)
                    {
                        PendingIntent playIntent = intent.getParcelableExtra("com.veldetro.boobamusique.extra.AUTOPLAY_INTENT");
                        if (playIntent != null)
                        {
                            try
                            {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }

                    boolean processPendingProgress = false;
                    // As in FileDownloaderReceiver, the pending state is read before the uri is
                    // removed, so only downloads still being counted decrement activeCount.
                    if (isPending(uri))
                        processPendingProgress = true;
                    // clear the pending state
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(uri, path);

                    if (processPendingProgress)
                    {
                        activeCount--;
                        if (activeCount <= 0)
                        {
                            activeCount = 0;
                            saveCacheIfChanged();
                            // all downloads done: remove the notification
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.veldetro.boobamusique.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.veldetro.boobamusique.extra.KEY");
                if (uri != null && uri.length() > 0)
                {
                    // clear the pending state so we can free the cache
                    if (isPending(uri))
                    {
                        // clear the pending state
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeCount--;
                        if (activeCount <= 0)
                        {
                            activeCount = 0;
                            saveCacheIfChanged();
                            // all downloads done: remove the notification
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.veldetro.boobamusique.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.veldetro.boobamusique.extra.KEY");
                if (uri != null && uri.length() > 0)
                {
                    // clear the pending state so we can free the cache
                    if (isPending(uri))
                    {
                        // clear the pending state
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeCount--;
                        if (activeCount <= 0)
                        {
                            activeCount = 0;
                            saveCacheIfChanged();
                            // all downloads done: remove the notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
