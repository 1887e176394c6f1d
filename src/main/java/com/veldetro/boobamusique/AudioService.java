/*
 * Plays one playlist's tracks through a single MediaPlayer, driven by start intents and by direct
 * calls from bound screens. onStartCommand turns each action into play, pause, stop or a move
 * through the Playlist. play opens the track's source and prepares it asynchronously, onPrepared
 * starts it, and onCompletion asks the playlist for the next track or stops. Every state change
 * goes through setState, which copies it into the playlist and broadcasts it locally. A playlist
 * the service does not hold is requested through its manager's PendingIntent, and the static
 * manager callbacks reach the running instance through a weak reference and move onto the main
 * thread through the handler.
 */
package com.veldetro.boobamusique;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of one playlist with a MediaPlayer: local assets from the playlist's folder,
 * remote files and live streams by URL. The screens bind to it and start it with the PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS actions; it reports through local broadcasts. When a track ends it moves
 * on as the playlist's repeat and shuffle modes say.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing lasts from prepareAsync until onPrepared or onError. The player's position,
     * duration and seek are used only in Playing and Paused.
     */
    public enum PlaybackState
    {
        Stopped,
        Paused,
        Playing,
        Preparing
    }

    private static final String ACTION_PREFIX = "com.veldetro.boobamusique.audio.action.";
    /**
     * Prefix of every extra key read from start intents and written into broadcasts, such as EXTRA
     * + "TRACK_INDEX".
     */
    private static final String EXTRA = "com.veldetro.boobamusique.extra.";
    /**
     * Broadcast actions are this prefix plus a name; broadcast() builds them.
     */
    private static final String BROADCAST = "com.veldetro.boobamusique.broadcast.";

    /** The running service, for the playlist managers' static calls. */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /** The position to start the next prepared track at, in milliseconds. */
    public int startPosition;

    /**
     * Bound to the main looper, so the manager callbacks, which arrive on a worker thread, change
     * the service's fields only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * Null whenever no track is loaded. play creates a new player for each track, and
     * releasePlayer frees it.
     */
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * The track last handed to the player. It is kept after a stop, so getTrackTitle and
     * isStreaming still report it, and play compares it by identity to resume a pause.
     */
    private AudioItem currentItem;
    /**
     * Changed only through setState, so every change is broadcast.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /** The repeat mode kept while the service holds no playlist. */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Read by onPlaylistLoaded. loadAndPlay always sets it to true before asking for a playlist.
     */
    private boolean playOnReady;
    /** A playlist asked for through its manager, and the track to play once it arrives. */
    private String pendingPlaylistId;
    /**
     * The index passed to play once the pending playlist arrives.
     */
    private int pendingTrackIndex;
    /**
     * Listens for the manager's failure broadcasts while a playlist is pending. Only
     * setPendingPlaylist registers and unregisters it.
     */
    private BroadcastReceiver pendingReceiver;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published so the static manager callbacks can find this instance. The weak reference
        // does not keep a destroyed service alive.
        running = new WeakReference<>(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy()
    {
        // Frees the player and drops any pending request together with its receiver. Clearing the
        // reference afterwards means late manager callbacks find no service.
        releasePlayer();
        setPendingPlaylist(null, null);
        running.clear();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent matches no action, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A missing TRACK_INDEX means 0, the first track; -1 asks play to start the play
            // order.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // The manager is asked only when both the id and the load intent are given and the
            // held playlist is a different one. Otherwise the held playlist plays the index, and
            // with no playlist play reports an error.
            if (playlistId != null && loadIntent != null && !holdsPlaylist(playlistId)) {
                loadAndPlay(playlistId, index, loadIntent, intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"));
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // advance picks the next index under the repeat and shuffle modes. When it returns
            // false nothing changes and the current track goes on.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            // previous is called only on a non-empty playlist, and the index it leaves current is
            // then played.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it, since every action comes from
        // an explicit start.
        return START_NOT_STICKY;
    }

    /**
     * The action strings for start intents; onStartCommand compares against these same values.
     */
    public String getPlayAction()
    {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction()
    {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction()
    {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Replaces the playlist without touching the player, so a playing track goes on until it ends
     * and then advances in the new list.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /**
     * Whether a playlist asked for through its manager is played as soon as it has loaded.
     */
    public void setPlayOnReady(boolean playOnReady)
    {
        this.playOnReady = playOnReady;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    /**
     * True while a track is being prepared.
     */
    public boolean isLoading()
    {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the current track comes over the network rather than from the app's assets.
     */
    public boolean isStreaming()
    {
        return currentItem != null && currentItem.isRemote();
    }

    public boolean hasTrack()
    {
        // A stopped service keeps currentItem, so the state check is what tells whether a track is
        // loaded.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getTrackTitle()
    {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * The playing position in milliseconds, or -1 when no track is prepared.
     */
    public int getPosition()
    {
        // The player is asked only while Playing or Paused. While it prepares, or after a stop, -1
        // is returned instead.
        return (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        // Like getPosition, -1 while preparing or stopped.
        return (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        // A seek in any other state is ignored. The broadcast carries the requested position, not
        // the position read back from the player.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        // The mode is stored in both places, so it lasts while no playlist is held and still
        // applies to a held one.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // While a playlist is held, its own mode wins; after setPlaylist this may differ from the
        // stored one.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by a playlist manager on its worker thread once it has loaded a playlist. A service
     * waiting for that playlist takes it and, if it is to play on ready, plays the asked-for track.
     */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        // With no running service, or with a null playlist, the result is dropped.
        final AudioService service = running.get();
        if (service != null && loaded != null) {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Matches on either id, as holdsPlaylist does. A playlist nobody waits for, or
                    // one that arrives after another request replaced the wait, is ignored.
                    if (service.pendingPlaylistId != null && (service.pendingPlaylistId.equals(loaded.id) || service.pendingPlaylistId.equals(loaded.playlistId))) {
                        // playOnReady and the index are read before setPendingPlaylist clears the
                        // wait and unregisters the failure receiver.
                        boolean play = service.playOnReady;
                        int index = service.pendingTrackIndex;
                        service.setPendingPlaylist(null, null);
                        service.setPlaylist(loaded);
                        // Reset so the new playlist's track starts at the beginning, not at a
                        // position left over for another track.
                        service.startPosition = 0;
                        if (play) {
                            service.play(index);
                        }
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager on its worker thread with the playlist as it was before it was
     * expanded. A stopped service that holds that playlist lets it go, so the next play takes the
     * expanded list that the screen hands over; a playing one keeps its tracks.
     */
    public static void onPlaylistExpanded(final Playlist template)
    {
        final AudioService service = running.get();
        if (service != null && template != null) {
            // Posted to the main thread, where play and onStartCommand also run, so the state and
            // playlist are read in step with them.
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (service.state == PlaybackState.Stopped && template.isSamePlaylist(service.playlist)) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    private boolean holdsPlaylist(String playlistId)
    {
        // playlistId must not be null; onStartCommand checks that before calling.
        return playlist != null && (playlistId.equals(playlist.id) || playlistId.equals(playlist.playlistId));
    }

    /**
     * Asks the playlist's manager for it through the load intent; onPlaylistLoaded plays the track
     * when it arrives, and the manager's NOT_LOADED or ERROR broadcast ends the wait with an error.
     */
    private void loadAndPlay(String playlistId, int index, PendingIntent loadIntent, String managerPrefix)
    {
        // The current track is stopped first, so nothing from the old playlist plays while the new
        // one loads.
        stop();
        pendingTrackIndex = index;
        playOnReady = true;
        // The failure receiver is registered before the intent is sent.
        setPendingPlaylist(playlistId, managerPrefix);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent ends the wait at once and reports the exception's message.
            setPendingPlaylist(null, null);
            broadcastError(e.getMessage());
        }
    }

    private void setPendingPlaylist(String playlistId, String managerPrefix)
    {
        // Any earlier receiver is removed first, so at most one is registered. Calling with null,
        // null only clears the wait.
        pendingPlaylistId = playlistId;
        if (pendingReceiver != null) {
            broadcastManager.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
        // Without a manager prefix the id is still pending, but no failure broadcast can end the
        // wait; only a matching onPlaylistLoaded does.
        if (playlistId != null && managerPrefix != null) {
            // The filter uses the manager's own action names: the prefix "p." gives
            // "p.broadcast.PLAYLIST_NOT_LOADED" and "p.broadcast.ERROR".
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pendingReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Either failure clears the wait, which also unregisters this receiver, and
                    // then reports that there is no playlist.
                    setPendingPlaylist(null, null);
                    broadcastError(getString(R.string.error_no_playlist));
                }
            };
            broadcastManager.registerReceiver(pendingReceiver, filter);
        }
    }

    /**
     * Plays the playlist's track at index; -1, no track selected, starts the play order at its
     * beginning. The paused current track resumes instead of starting again.
     */
    private void play(int index)
    {
        // For -1, advance picks the first track of the play order. If it returns false, -1 is
        // passed on to getItem unchanged.
        if (index == -1 && playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // With no playlist or no item at the index, only an error is broadcast; the current player
        // and state stay as they were.
        if (item == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Resumes only when the same item object is paused. Another index, or a stopped service,
        // starts a new MediaPlayer.
        if (state == PlaybackState.Paused && player != null && item == currentItem) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released before the new one is made, so at most one exists at a time.
        releasePlayer();
        // The index is stored before loading, so advance and previous work from this track even if
        // loading fails.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isLocalAsset()) {
                // An asset path is the folder plus the item's url: folder "songs" and url "a.mp3"
                // give "songs/a.mp3". With no folder, the url is used as it is.
                String path = (playlist.folder != null && !"".equals(playlist.folder)) ? playlist.folder + "/" + item.url : item.url;
                // The offset and length pick the asset's bytes out of the descriptor, which
                // try-with-resources closes once setDataSource has returned.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.url);
            }
            // TRACK_CHANGED and the title go out before preparing, so screens show the new track
            // while it loads.
            broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
            Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
            text.putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title);
            broadcastManager.sendBroadcast(text);
            // Set before prepareAsync, so isLoading is true for the whole wait for onPrepared or
            // onError.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that can't be opened ends in Stopped and reports the message, or the
            // exception's text when it has no message.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void pause()
    {
        // Only a playing track is paused. A call during preparing is ignored, so the track still
        // starts when it is ready.
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        // The player is always released, but Stopped is broadcast only on a change, so repeated
        // stops send nothing.
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // startPosition applies once, to the first track prepared after it is set, and is then
        // cleared.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // AUTOMATIC lets advance follow repeat and shuffle. When it returns false, for example at
        // the end of a list that does not repeat, the service stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        fail("Unable to play the track (" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message)
    {
        // Always broadcasts Stopped, even when already stopped, and then sends the error message.
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(message);
    }

    private void releasePlayer()
    {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        // The state is copied into the held playlist, so a playlist keeps the state of its last
        // playback after it is replaced.
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        // The state goes out as its enum name, such as "Preparing".
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name)
    {
        // broadcast("ERROR") gives the action BROADCAST + "ERROR" with the default category.
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
