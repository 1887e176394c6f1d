/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts named from actionPrefix. Each step commits a
 * PlaylistStatus to private SharedPreferences, so the static readStatus helpers let other
 * components poll progress from any context. LOAD reads a playlist file and, on success, sets the
 * static currentPlaylist. EXPAND builds a new playlist from that one plus four string-array
 * resources and may save it, and SAVE writes currentPlaylist to a file. CANCEL is acted on in
 * onStartCommand on the main thread, where it sets a flag and cancels the loader and expander held
 * in volatile fields.
 */
package com.veldetro.boobamusique;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio609500_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is this prefix plus a suffix. The preferences file name is
     * this prefix with its trailing dot removed.
     */
    private static String actionPrefix = "com.veldetro.boobamusique.Audio609500.PlaylistManager.";

    // Playlist management
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are written by the worker thread in onHandleIntent and read or cancelled from
     * onStartCommand and onDestroy on the main thread, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared, so for the rest of this instance's life LOAD
     * reports CANCELLED_LOADING and EXPAND reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance. EXPAND and SAVE read it, and a successful LOAD
     * or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an explicit intent for this service with the LOAD action and the filename extra.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent startIntent = new Intent(actionPrefix + "action.LOAD", null, ctx, Audio609500_PlaylistManager.class);
        startIntent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILENAME", filename);
        startIntent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return startIntent;
    }

    /**
     * Returns the read playlist only when the file opens and passes the age check, and that is
     * also the only path that sets FRESH and notifies AudioService. Every other path returns null,
     * and the caller tells those cases apart by the status and the cancel flags.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return pl;
        }
        try {
            long startTime = System.currentTimeMillis();
            loader.open(this, filename);
            // A cancelled or failed open returns without touching status, so status is still
            // LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                return pl;
            }
            // Example: with maxAge 86,400,000, a file stamped 90,000,000 ms before startTime gives
            // age 90,000,000 and is STALE. A timestamp later than startTime gives a negative age
            // and is STALE as well.
            long age = startTime - loader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                updateStatus(PlaylistStatus.STALE);
                return pl;
            }
            pl = loader.readPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
            return pl;
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
            return pl;
        }
        AudioService.onPlaylistLoaded(pl);
        return pl;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctxWrapper.getSharedPreferences(Audio609500_PlaylistManager.getActionPrefix().substring(0, Audio609500_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * A null playlist, or a null or empty filename, fails with ERROR_SAVING before any loader is
     * created. Otherwise status moves to SAVING and then either to SAVED with a PLAYLIST_SAVED
     * broadcast, or to ERROR_SAVING with an error broadcast if the write throws.
     */
    private void savePlaylist(Playlist pl, String filenameToSave) {
        if (pl == null || filenameToSave == null || "".equals(filenameToSave)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSave, null);
            return;
        }

        // While status is SAVING, onDestroy leaves the loader's state alone.
        updateStatus(PlaylistStatus.SAVING);

        // Replacing the field means a later CANCEL acts on this save's loader.
        loader = new Playlist.PlaylistLoader(pl);
        if (loader == null) return;
        try {
            loader.write(this, filenameToSave);
            updateStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILENAME", filenameToSave);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSave, null);
        }

    }

    /**
     * commit writes synchronously, so readStatus in another context sees the new value as soon as
     * this returns. The file name must stay the same as the one readStatus derives.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(actionPrefix.substring(0, actionPrefix.length() - 1), Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * Callers set status before calling this, so the status extra tells receivers which error
     * happened. A null filename or id is left out of the intent entirely.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(actionPrefix + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each helper re-reads the persisted status instead of an instance field, so it works from any
     * component, even one with no running service instance.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio609500_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio609500_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent only runs after onCreate, so the broadcast code never sees this as null.
        broadcastManager = LocalBroadcastManager.getInstance(Audio609500_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is running, a loader that is reading or writing is marked cancelled. An
        // expander that is preparing or expanding is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPreparing() || expander.isExpanding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Intents are handled in arrival order, one at a time, so a queued LOAD, EXPAND and SAVE run
     * in sequence.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if ((actionPrefix + "action.LOAD").equals(action)) {
            // LOADING is committed before the filename is checked, so pollers see the request even
            // when it fails at once.
            updateStatus(PlaylistStatus.LOADING);
            String playlistFilename = intent.getStringExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILENAME");
            // The default is 24 hours; createLoadIntent always sends 0, which
            // disables the check.
            final long maxAge = intent.getLongExtra("com.veldetro.boobamusique.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            Playlist pl = null;
            if (playlistFilename == null || "".equals(playlistFilename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
            } else {
                pl = loadPlaylist(playlistFilename, maxAge);
                // Cancellation wins over a result: even a loaded playlist is dropped, and
                // currentPlaylist is left unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else if (pl != null) {
                    if (pl != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before PLAYLIST_LOADED is sent, so receivers can
                        // fetch it with getCurrentPlaylist.
                        currentPlaylist = pl;
                        loadedIntent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILENAME", playlistFilename);
                        loadedIntent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // Reached for a missing, stale or unreadable file, or a failed open. The
                    // status extra is then NOT_FOUND, STALE, ERROR_LOADING or LOADING
                    // respectively.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILENAME", playlistFilename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
        } else if ((actionPrefix + "action.EXPAND").equals(action)) {
            // The four resource-id extras must each name a string-array resource, and the
            // expansion starts from currentPlaylist.
            updateStatus(PlaylistStatus.EXPANDING);
            Playlist pl = currentPlaylist;
            Playlist expPl = null;
            if (pl == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                // Kept apart from pl so that error broadcasts carry the source playlist's id.
                String playlistIdToExpand = pl.id;
                int filesId = intent.getIntExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesId = intent.getIntExtra("com.veldetro.boobamusique.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descsId = intent.getIntExtra("com.veldetro.boobamusique.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesId = intent.getIntExtra("com.veldetro.boobamusique.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFilename = intent.getStringExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILENAME");
                // Saving after expansion needs both the flag and a filename other than the empty
                // string.
                boolean saveAfter = !"".equals(saveFilename) && intent.getBooleanExtra("com.veldetro.boobamusique.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A CANCEL that arrived before this point ends the action before any resources are
                // read.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                } else if (pl != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so that onStartCommand and onDestroy can cancel it
                        // while expand runs on this thread.
                        expander = new Playlist.PlaylistExpander(pl.id, pl.sourceType);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descs = res.getStringArray(descsId);
                            String[] types = res.getStringArray(typesId);
                            expander.title = pl.title;
                            expander.artwork = pl.artwork;
                            expander.description = pl.description;
                            expander.metadata = pl.metadata;
                            expPl = expander.expand(files, titles, descs, types).toPlaylist();
                        }
                    }
                }

                // As in LOAD, a cancel during expand overrides any result.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIdToExpand);
                } else if (expPl != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the source playlist pl, and it is called before
                    // currentPlaylist switches to expPl.
                    AudioService.onPlaylistExpanded(pl);
                    if (expPl != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expPl;
                        expandedIntent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.PLAYLIST_ID", expPl.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save starts only after the expanded broadcast is sent, and it moves
                    // status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(expPl, saveFilename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistIdToExpand);
                }
            }
        } else if ((actionPrefix + "action.SAVE").equals(action)) {
            // Writes whichever playlist the last successful LOAD or EXPAND stored; a null playlist
            // ends in ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            savePlaylist(Audio609500_PlaylistManager.currentPlaylist, intent.getStringExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILENAME"));
        } else if ((actionPrefix + "action.CANCEL").equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so it can reach a
        // loader or expander that is busy in onHandleIntent. The intent is still passed on, and
        // onHandleIntent later does nothing with it.
        if (intent != null && (actionPrefix + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation for the
            // expander and, unless a save is running, for the loader.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
