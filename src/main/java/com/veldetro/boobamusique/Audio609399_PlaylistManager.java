/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome by local broadcast. The current playlist lives in a static field,
 * so it outlives any one service instance. Progress is kept both in a volatile field and in
 * SharedPreferences, so the static status queries can answer from any context. A CANCEL intent is
 * intercepted in onStartCommand on the main thread; it sets a flag, marks the active loader or
 * expander cancelled and stops the service, and onHandleIntent checks for cancellation after each
 * long step.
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

public class Audio609399_PlaylistManager extends IntentService {
  private static Playlist currentPlaylist = null; // The current playlist; static, so independent from the playlist manager service lifecycle.
  
  /**
   * Mirrors the persisted status. It is volatile because the worker thread writes it and onDestroy
   * reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by onStartCommand; each new service instance starts with false.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Kept in fields, not locals, so main-thread cancellation can reach the operation in flight.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  
  public static String getActionPrefix() {
    return "com.veldetro.boobamusique.Audio609399.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * These queries read the persisted status, so they reflect the last value any instance
   * committed, not just a running one.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  public Audio609399_PlaylistManager() {
    super("Audio609399_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check. Without the extra, onHandleIntent falls back to
   * DateUtils.DAY_IN_MILLIS (one day).
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.veldetro.boobamusique.Audio609399.PlaylistManager.action.LOAD", null, context, Audio609399_PlaylistManager.class);
    intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    
    return intent;
  }
  
  /**
   * Opens the file, which yields its timestamp, and checks staleness before reading the body.
   * Returns null when cancelled, failed, stale, missing or unreadable. Stale, missing and I/O
   * errors set their own status; cancel and failure leave the caller's LOADING status in place.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist loadedPlaylist = null;
    
    loader = new Playlist.PlaylistLoader();
    if (loader == null) return null;
    
    try {
      // Taken before open(), so time spent opening does not add to the age.
      long now = System.currentTimeMillis();
      loader.open(this,  filename);
      
      if (loader.isCancelled() || loader.hasFailed()) return null;
      
      long age = now - loader.timestamp;
      
      // Example: with a one-day limit (86,400,000 ms), a timestamp two days old gives an age of
      // 172,800,000 and counts as stale. A negative age means a future timestamp and is also
      // treated as stale.
      if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) { // Playlist is outdated.
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      
      loadedPlaylist = loader.readPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      
      // AudioService hears about the playlist here, before onHandleIntent publishes it and sends
      // the LOADED broadcast.
      AudioService.onPlaylistLoaded(loadedPlaylist);
      return loadedPlaylist;
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    
    return loadedPlaylist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.veldetro.boobamusique.Audio609399.PlaylistManager", Context.MODE_PRIVATE);
    
    if (prefs != null && prefs.contains("STATUS")) {
      // The stored string is the enum name written by setStatus.
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    
    return status;
  }
  
  static void setCurrentPlaylist(Playlist newPlaylist) {
    currentPlaylist = newPlaylist;
  }
  
  /**
   * Writes the given playlist and sets SAVED plus a PLAYLIST_SAVED broadcast carrying the
   * filename. Invalid input or an I/O error gives ERROR_SAVING and an ERROR broadcast instead.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    
    Intent intent;
    setStatus(PlaylistStatus.SAVING);
    
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) return;
    
    try {
      loader.write(this, filename);
      setStatus(PlaylistStatus.SAVED);
      
      intent = new Intent();
      intent.setAction("com.veldetro.boobamusique.Audio609399.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename,  null);
    }
  }
  
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    
    SharedPreferences prefs = getSharedPreferences("com.veldetro.boobamusique.Audio609399.PlaylistManager", Context.MODE_PRIVATE);
    
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      
      if (prefsEditor != null) {
        prefsEditor.putString("STATUS", newStatus.name());
        // commit() writes synchronously, so once setStatus returns, readStatus on any thread sees
        // the new value.
        prefsEditor.commit();
      }
    }    
  }
  
  /**
   * Carries the current status name, so receivers can tell which operation failed and why.
   * Filename and playlist id are added only when known.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.veldetro.boobamusique.Audio609399.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.STATUS", status.name());
    
    if (filename != null) intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null) intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // onCreate runs before any onHandleIntent call, so the broadcast manager is ready for every
    // branch.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) { // Don't cancel while saving.
      if (loader != null && (loader.isReading() || loader.isWriting())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    
    // Unlike the loader, a running expander is cancelled whatever the status.
    if (expander != null && (expander.isPreparing() || expander.isExpanding())) expander.cancel();
    
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      
      if ("com.veldetro.boobamusique.Audio609399.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILENAME");
        // Without the extra, playlists older than a day count as stale.
        long maxAgeMillis = intent.getLongExtra("com.veldetro.boobamusique.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);

        // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING even when
        // loadPlaylist returned a playlist.
        if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          if (playlist != null) {
            Intent outgoingIntent = new Intent();
            outgoingIntent.setAction("com.veldetro.boobamusique.Audio609399.PlaylistManager.broadcast.PLAYLIST_LOADED");
            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The shared playlist is replaced only on a successful, uncancelled load.
            currentPlaylist = playlist;
            
            outgoingIntent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILENAME", filename);
            outgoingIntent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcastManager.sendBroadcast(outgoingIntent);
          }
        } else { // No playlist could be loaded.
          Intent errIntent = new Intent();
          errIntent.setAction("com.veldetro.boobamusique.Audio609399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          errIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status left by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING)
          // tells receivers why nothing loaded.
          errIntent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.STATUS", status.name());
          errIntent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(errIntent);
        }
      } else if ("com.veldetro.boobamusique.Audio609399.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        Intent outgoingIntent;
        // The playlist is read once into a local, so a concurrent setCurrentPlaylist cannot swap
        // it mid-expansion.
        Playlist currentPlaylistLocal = currentPlaylist;
        
        if (currentPlaylistLocal == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        
        final String playlistIdToExpand = currentPlaylistLocal.id;
        // The four resource ids name string arrays holding the track filenames, titles,
        // descriptions and track types passed to the expander.
        int filesResId = intent.getIntExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.veldetro.boobamusique.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.veldetro.boobamusique.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.veldetro.boobamusique.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        boolean saveAfterExpanding = false;
        String filename = intent.getStringExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILENAME");
        // An empty filename turns off saving after expansion whatever the flag says.
        saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.veldetro.boobamusique.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        Resources resources = null;
        Playlist newPlaylist = null;
        
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylistLocal.id);
          return;
        } else {
          if (currentPlaylistLocal != null && (resources = getResources()) != null) {
            this.expander = new Playlist.PlaylistExpander(currentPlaylistLocal.id, currentPlaylistLocal.sourceType);
            
            if (expander != null) {
              String[] filenames = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);

              this.expander.title = currentPlaylistLocal.title;
              this.expander.artwork = currentPlaylistLocal.artwork;
              this.expander.description = currentPlaylistLocal.description;
              this.expander.metadata = currentPlaylistLocal.metadata;
              
              // The expander takes the current playlist's id, source type and metadata, adds the
              // tracks from the four arrays, and builds a new Playlist.
              newPlaylist = this.expander.expand(filenames, titles, descriptions, trackTypes).toPlaylist();
            }
          }
        }
        
        // As with loading, cancellation takes precedence over a result.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistIdToExpand);
        } else if (newPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(currentPlaylistLocal);
          
          if (newPlaylist != null) {
            outgoingIntent = new Intent();
            outgoingIntent.setAction("com.veldetro.boobamusique.Audio609399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Replaced before the broadcast, so receivers calling getCurrentPlaylist see the
            // expanded playlist.
            currentPlaylist = newPlaylist;
            outgoingIntent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

            broadcastManager.sendBroadcast(outgoingIntent);
          }
          
          if (saveAfterExpanding) {
            // Saving then overwrites EXPANDED with SAVED or ERROR_SAVING and sends its own
            // broadcast.
            savePlaylist(newPlaylist, filename);
          }
        } else { // Didn't get the new playlist back.  Expansion failure.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistIdToExpand);
        }
      } else if ("com.veldetro.boobamusique.Audio609399.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again itself; this earlier call marks the status before the
        // playlist and filename are read.
        setStatus(PlaylistStatus.SAVING);
        
        Playlist currentPlaylistLocal = currentPlaylist;
        String filename = intent.getStringExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILENAME");

        savePlaylist(currentPlaylistLocal, filename);
      } else if ("com.veldetro.boobamusique.Audio609399.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand().
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued. CANCEL is handled here
    // so it acts at once instead of waiting behind the intent being processed.
    if (intent != null && "com.veldetro.boobamusique.Audio609399.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      
      if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null) expander.cancel();
      // Stopping the service leads to onDestroy, which cancels whatever the loader or expander is
      // still doing.
      stopSelf();
    }
    
    // The CANCEL intent is still queued by super; its branch in onHandleIntent does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
