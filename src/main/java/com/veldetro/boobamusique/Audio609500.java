/*
 * Shows a playlist of audio tracks with a bar of playback controls, and leaves playback to a bound
 * AudioService and download and cache bookkeeping to a bound AudioCacheService. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves an expandable playlist,
 * cancels the cache sync task, unbinds and unregisters. A fixed playlist is built from resource
 * arrays in onCreate; an expandable one is loaded or expanded by the playlist manager service,
 * whose replies arrive through PlaylistManagerReceiver and are handed to the player through
 * syncServicePlaylist and shown through refreshAdapter. Shuffle and repeat modes are kept in
 * shared preferences and copied onto both this activity's playlist and the service's. Long-press
 * menu groups drive setting a sound (through a settings step and a storage permission step),
 * sharing, track info dialogs and cache actions.
 */
package com.veldetro.boobamusique;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio609500 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    // Permission request codes; they double as the context menu group of the sound type.
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int SET_ALARM_SOUND_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending sound request. It differs from the values
     * 1 to 3, which onRequestPermissionsResult reads as sound types.
     */
    private static final int SET_WRITE_SETTINGS_FOR_RINGTONE_REQUEST_CODE = 50;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this class uses the same object; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.SharedState sharedActivityState = new AndromoActivity.SharedState();
    /**
     * Changed only in onToolbarSwatchReady, and only when a color other than -1 arrives.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, which can be a title, an empty string, an error message
     * or the no-track placeholder. It is saved across recreation and compared with the placeholder
     * to decide whether a new title may replace it.
     */
    private String statusText;
    /**
     * Connected player, or null until playerConnection connects; it is cleared only in onDestroy,
     * so it can outlive an unbind done in onStop.
     */
    private AudioService audioService;
    /**
     * The three receivers are registered on the local broadcast manager in onStart and
     * unregistered and set to null in onStop; null means not registered, which is what lets
     * onStart register each one only once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service, or null until cacheConnection connects. Several long-press actions call
     * it directly when it is set and otherwise start the service with an intent that carries the
     * same request.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects, and cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved on recreation, reset to 0 for
     * each new info result, and applied again once the description text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info sections; each of these fields survives recreation through the
     * saved instance state and is read by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 is up. A non-null value restored in onCreate
     * means a fetch was under way, which changes the age limit passed to the playlist load.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info fetch, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose fetch gave no metadata; isNewBadHtml compares against it
     * so the same URL is not fetched again. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list has to be expanded by the playlist manager; such a list is
     * then loaded through the manager, saved in onStop and reloaded or expanded again in
     * onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, track 0 is played as soon as both the service and the playlist are available, in
     * playerConnection or refreshAdapter; each of those clears it once it has acted.
     */
    private boolean startPlaybackPending;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu, or null when the menu lacks it; its expanded action view
     * serves as the progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is asked for before the menu item exists, so
     * onCreateOptionsMenu can start it once the item is there.
     */
    private boolean startProgressWhenRefreshActionReady;
    /**
     * Whether the options menu keeps the refresh item; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is up; its OK and cancel listeners clear it, and onSaveInstanceState
     * stores it so a recreated screen can show the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. When the service already holds the same list, this field is
     * pointed at the service's object, so the current index and modes then live in one object
     * shared by both.
     */
    private Playlist playlist;
    private AudioCacheApi cacheListener;
    /**
     * Looked up again by each updateUi and set to null in onStop, which also ends the progress
     * polling loop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate asks ThemeInfo for the index; it feeds the app name used in share text.
     */
    int themeIndex = -1;
    /**
     * Sound type (1 to 3) and track index of a request waiting on a permission step; both are put
     * back to -1 when the step ends, whether access was granted or refused.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for the controls. applyControlColors replaces both from the toolbar theme or the
     * toolbar swatch; colorActive marks enabled modes and the main buttons, colorNormal the idle
     * mode indicators.
     */
    private int colorActive = 0xDFFFFFFF;
    private int colorNormal = 0xDFFFFFFF;
    /**
     * serviceBinding marks a bind request sent but not yet connected, so onStart does not bind a
     * second time; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which long-press entries appear and whether their handlers act;
     * shareEnabled separately decides whether the toolbar share action is kept.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareEnabled = false;
    /**
     * Visibility that progressBlinker applies on its next run; each run flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity; the info callbacks post their dialog work through it.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * playerConnection and refreshAdapter first has both a service and a list plays it and sets it
     * back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, refreshes the controls, restarts blinking for a paused track of this list,
     * settles which playlist object both sides use, then starts any pending auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateUi();
            // audioService may still be null after the cast, so each step below checks it before
            // use.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused track of this list shows its time blinking, as the Paused broadcast
                // does.
                startBlinking();
            }

            // Hand this activity's playlist to the service, or adopt the service's copy if it is the same list.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty list keeps it, and this screen adopts it only when
                // it is the same list; a service whose list is null or empty receives this
                // screen's list instead.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // Adopting the service's object makes this screen and the player share one
                    // playlist, and the adapter is switched to that object so rows read the
                    // service's current index.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPlayOnReady(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnReady(false);
                }
                // The launch intent's track takes priority over a pending start of track 0; both
                // flags are cleared here so refreshAdapter does not play a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }
            // Redraws the shuffle and repeat buttons from the modes getShuffleMode and
            // getRepeatMode report, now that a service is connected.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at one cache file, merges this screen's own cache file
     * into it, and starts a CacheSyncTask to reconcile the playlist items with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // selectFile and loadAndMerge are called before the sync task is started, so the task
            // runs after both calls have returned.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio609500_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so it has to be
            // set before execute.
            cacheSyncTask.activity = Audio609500.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the listener together with the bound flag.
            cacheListener = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible. startBlinking starts it
     * for a paused track, and stopBlinking stops it and forces the view visible so it is not left
     * hidden mid-blink.
     */
    private BlinkTask progressBlinker = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second: it writes the position to the seek bar and time text, then
     * reposts itself through the seek bar only while the service is playing, so the loop ends by
     * itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar is given -1, which SeekBar
                    // clamps to its minimum of 0, and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Reposting through the seek bar ties the next run to that view; once
                        // onStop sets the field to null, the next run does nothing and the loop
                        // ends.
                        seekBar.postDelayed(Audio609500.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * A negative index is ignored; any other index is made current and sent to the player by
     * playTrackAt.
     */
    @Override
    public void onPlaylistItemClick(int track) {
        if (track < 0) {
            return;
        }
        playTrackAt(track);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for track i. Every entry's item id is the track index and its
     * group id names the action that onContextItemSelected switches on; groups 1 to 3 equal the
     * permission request codes, so the same number later names the sound type.
     */
    @Override
    public void onPlaylistItemContextMenu(ContextMenu contextMenu, int i) {
        if (playlist == null || !playlist.isValidIndex(i)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(i);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            // Track info is offered only for an existing item; without one the header falls back
            // to a generic title.
            contextMenu.add(6, i, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        // Setting a ringtone needs telephony; isPhoneCapable also answers true when no
        // TelephonyManager is available.
        if (ringtoneAllowed && isPhoneCapable()) {
            contextMenu.add(1, i, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            contextMenu.add(2, i, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextMenu.add(3, i, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            contextMenu.add(4, i, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches a long-press entry: the item id is the track index and the group id selects the
     * action. Each handled group returns true, even when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 goes to the base class untouched.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Groups 1 to 4 and 6 match the entries added in onPlaylistItemContextMenu; groups 11 to
        // 19 handle cache and playback actions on the same index.
        int groupId = menuItem.getGroupId();
        Intent intent;
        AudioItem audioItem;
        switch (groupId) {
            // With write-settings access already held the request goes straight to the storage
            // permission step; otherwise write-settings access is asked for first, and
            // onActivityResult resumes the chain.
            case 1:     // Set ringtone.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThen(SET_RINGTONE_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, index);
                    }
                }
                return true;
            // Same two-step chain as the ringtone, with the notification type.
            case 2:     // Set notification sound.
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThen(SET_NOTIFICATION_SOUND_REQUEST_CODE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, index);
                    }
                }
                return true;
            // Same two-step chain as the ringtone, with the alarm type.
            case 3:     // Set alarm sound.
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThen(SET_ALARM_SOUND_REQUEST_CODE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST_CODE, index);
                    }
                }
                return true;
            // Shares the item's details as plain text; the app-name text is used if the built text
            // is empty, and a missing playlist or item only shows a toast.
            case 4:     // Share.
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                                 ThemeInfo.getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6:     // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // The item is stored before showDialog because onPrepareDialog for dialog
                        // 3 reads it to start the fetch.
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Requests a download of a cacheable, non-live item together with a PendingIntent that
            // starts AudioService on this track of this playlist; the cache service receives it as
            // the download's autoplay intent, directly when bound or through a DOWNLOAD intent
            // otherwise.
            case 11:    // Download
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Both PendingIntents get their own code from RequestCodes, so the play
                        // and load intents are distinct and do not replace each other or earlier
                        // ones.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.veldetro.boobamusique.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);
                        playIntent.putExtra("com.veldetro.boobamusique.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.veldetro.boobamusique.extra.PLAYER_TYPE", 0);
                        // Along with the track index and player type, the play intent carries the
                        // playlist id, the manager's action prefix, the title when non-empty, and
                        // a PendingIntent that loads the saved playlist file.
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.veldetro.boobamusique.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.veldetro.boobamusique.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio609500_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.veldetro.boobamusique.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio609500_PlaylistManager.createLoadIntent(this, "Audio609500_playlist.json");
                        playIntent.putExtra("com.veldetro.boobamusique.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this,
                                                                                requestCode,
                                                                                playIntent,
                                                                                0);
                        // If no PendingIntent comes back, nothing is queued and a toast says the
                        // audio service cannot be started.
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null)
                        {
                            // The cache service is bound, so call it directly.
                            cacheService.queueDownload(audioItem.url, false, true, autoplayIntent);
                        }
                        else
                        {
                            // The cache service is not bound, so start it.
                            intent =
                                    new Intent("com.veldetro.boobamusique.AudioCache.action.DOWNLOAD",
                                               null,
                                               this.getApplicationContext(),
                                               AudioCacheService.class);
                            intent.putExtra("com.veldetro.boobamusique.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.veldetro.boobamusique.extra.AUTOPLAY", true);
                            intent.putExtra("com.veldetro.boobamusique.extra.AUTOPLAY_INTENT", autoplayIntent);
                            this.startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Same checks as the download action but without an autoplay intent: a bound service
            // starts the download at once, otherwise the service is started with AUTOPLAY false.
            case 12:    // Queue
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (cacheService != null)
                        {
                            // The cache service is bound, so call it directly.
                            cacheService.startDownload(audioItem.url);
                            return true;
                        }
                        // The cache service is not bound, so start it.
                        intent =
                                new Intent("com.veldetro.boobamusique.AudioCache.action.DOWNLOAD",
                                           null,
                                           this.getApplicationContext(),
                                           AudioCacheService.class);
                        intent.putExtra("com.veldetro.boobamusique.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.veldetro.boobamusique.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
                return true;
            // Cancelling needs a bound cache service; with none bound this action does nothing.
            case 13:    // Cancel
                if ((playlist != null) && (cacheService != null)) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.url);
                }
                return true;

            // Both groups play the track at the index through playTrackAt.
            case 14:    // Play
            case 15:    // Pause
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service plays this playlist and the index is its
            // current track, so the menu of another row does not pause or stop the playing one.
            case 16:    // Pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setPlayOnReady(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case 17:    // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setPlayOnReady(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            // For the playing track of this list the service seeks to 0 and any cached position is
            // cleared; for any other track only the cached position is cleared, which needs a
            // bound cache service. The rows redraw only when one of these happened.
            case 18:    // Reset
                if ((audioService != null) && (playlist != null)) {
                    boolean done = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Rewind the current track of the service.
                        audioService.startPosition = 0;
                        audioService.setPlayOnReady(false);
                        audioService.seekTo(0);

                        // Reset the cached position too.
                        if (cacheService != null)
                            cacheService.setPlaybackPosition(playlist.urlAt(index), 0);
                        done = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.urlAt(index), 0);
                        done = true;
                    }

                    if (done)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Removes the item's file from the cache, directly when the cache service is bound,
            // otherwise by starting it with a DELETE intent.
            case 19:    // Delete audio file
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null)
                        {
                            // The cache service is bound, so call it directly.
                            cacheService.deleteFromCache(audioItem.url);
                            return true;
                        }
                        // The cache service is not bound, so start it.
                        intent =
                                new Intent("com.veldetro.boobamusique.AudioCache.action.DELETE",
                                           null,
                                           this.getApplicationContext(),
                                           AudioCacheService.class);
                        intent.putExtra("com.veldetro.boobamusique.extra.FROM_URI", audioItem.url);
                        this.startService(intent);
                    }
                }
                return true;
        }
        // Groups not listed above go to the base class.
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the share text for one item. With a title, the non-empty details follow in
     * parentheses in the order artist, album, year, then the URL for remote items: title "Song",
     * artist "A", year "1999" and remote URL u give "Song (A, 1999) u". Without a title only the
     * URL is used, and the result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum)
                            title += ", " + album;
                        if (haveYear)
                            title += ", " + year;
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear)
                            title += ", " + year;
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
                nowPlaying = title;
            } else {
                String uri = audioItem.url;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets up the controls and the list, restores saved state, then obtains a playlist: a fixed
     * one is built at once, while an expandable one is requested from the playlist manager and
     * arrives through PlaylistManagerReceiver. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio609500_activity_title);

        // Inflates the controls layout into the stub; setInflatedId(NO_ID) leaves the inflated
        // root with the id from its own layout, which onToolbarSwatchReady later looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other buttons only need the click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton modeButton = (ImageButton) findViewById(R.id.prev);
        if (modeButton != null)
            modeButton.setOnClickListener(this);
        modeButton = (ImageButton) findViewById(R.id.next);
        if (modeButton != null)
            modeButton.setOnClickListener(this);
        modeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (modeButton != null)
            modeButton.setOnClickListener(this);
        modeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (modeButton != null)
            modeButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Theme
        if (themeIndex == -1)
            themeIndex = ThemeInfo.getThemeIndex(this);

        // Record whether a track info dialog was showing or being fetched before recreation;
        // either one changes the age limit passed to the playlist load below.
        boolean showingInfo = false;
        boolean hasGettingTrackInfo = false;
        // Check whether we're recreating a previously destroyed instance
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // Each key read here must match the one written in onSaveInstanceState, including
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                hasGettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title view gets the restored text at once; a null value leaves the view as
            // inflated.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so that onCreateOptionsMenu can restart the refresh animation for an
            // expansion still running.
            startProgressWhenRefreshActionReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra, if present, is played by whichever of playerConnection and
            // refreshAdapter first has both a list and a service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // While the manager is not already loading or expanding, an expandable playlist is loaded
        // through the manager, and a fixed one is built here from the resource arrays.
        if (!Audio609500_PlaylistManager.isLoadingOrExpanding(this))
        {
            // No load under way: load an expandable one through the manager,
            // or build a static one from the resources.
            playlistIsExpandable = Playlist.isExpandable(this,
                                                         R.array.Audio609500_track_types,
                                                         R.array.Audio609500_track_files);
            // Only an expandable list shows the refresh action.
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A saved list up to 24 hours old is accepted. While the track
                // info dialog is being restored, 0 is passed instead.
                boolean needExpand = (!showingInfo && !hasGettingTrackInfo);
                long retentionPeriod = (needExpand ? DateUtils.DAY_IN_MILLIS : 0L);
                startPlaylistLoad(retentionPeriod);
            }
            else
            {
                Playlist.Builder builder =
                    new Playlist.Builder(this);
                // This builder and the one in expandPlaylist share the same key, expand mode,
                // modes and playlist id.
                builder.key = "Audio609500/playlist_1049400_905754_609500";
                // withTracks returns the builder whose fields are set next; the modes come from
                // getShuffleMode and getRepeatMode, so a rebuilt list keeps the user's choices.
                Playlist.Builder tracksBuilder = builder.withTracks(
                        this,
                        R.array.Audio609500_track_files,
                        R.array.Audio609500_track_titles,
                        R.array.Audio609500_track_descriptions,
                        R.array.Audio609500_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.playlistId = this.getClass().getName();
                // A fixed list is ready at once, so the adapter is set now; the service is not yet
                // bound here, so refreshAdapter skips its auto-play step and playerConnection
                // handles it later.
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // While the manager is busy and no state was saved, expandability is worked out again
            // from the resources; after recreation the restored flags are kept.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this,
                                                             R.array.Audio609500_track_types,
                                                             R.array.Audio609500_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // An expansion still under way keeps showing the refresh progress.
            if (Audio609500_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wMgr = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display d = wMgr.getDefaultDisplay();
        if (d != null)
            this.lastRotation = d.getRotation();

        // -1 makes applyControlColors take the tint from the toolbar theme.
        applyControlColors(-1);
    }

    /**
     * Keeps the share action as an always-shown action only when shareEnabled, else removes it;
     * keeps the refresh item only for expandable lists, and starts its animation now if a refresh
     * began before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenRefreshActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the banner again when the base class reports a delayed ad load.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the info item and the player reference before the
     * base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        // Stop the track information task, if any.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items never set handled, so after the mode changes they also reach the base class;
     * repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Stores the list position first, then asks the manager to rebuild the playlist; the
            // new list arrives with PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                // The text comes from the service's title plus the URL of a remote current item,
                // or else from the current item of this playlist, or else a text naming the app.
                String nowPlayingText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText =
                            getString(R.string.listening_to, ThemeInfo.getAppName(this, themeIndex));
                }
                Intent playingIntent = new Intent(Intent.ACTION_SEND);
                playingIntent.setType("text/plain");
                playingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(playingIntent);
                handled = true;
                break;

            // Stop goes to the service as an intent; without a service the item still counts as
            // handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int id = ((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                             R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(repeatItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Routes control-bar clicks. Play hands this playlist to the service and plays its current
     * index, or 0 without a list; previous and next drive the service only when it plays this
     * list, and otherwise just move this list's selection and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.veldetro.boobamusique.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.veldetro.boobamusique.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this playlist let it go back; otherwise just move the selection.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // When the service plays this playlist let it skip; otherwise just move the selection.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Change it to "Shuffle".
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                // Change it to "Sequential".
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    // Change it to "ONE_TRACK".
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Change it to "ALL_TRACKS".
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // Change it to "OFF".
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configRetained = false;
    }

    /**
     * Coming back to an expandable list: a list that was already expanded is rebuilt, and a saved
     * one is reloaded with a 24 hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio609500_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // An expansion is requested instead of a load here, and its result replaces the
                // list.
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll offset is stored only
     * while the dialog shows; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenRefreshActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds both services once and registers the three receivers, each step skipped if already
     * done; onStop undoes all of them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.veldetro.boobamusique.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.veldetro.boobamusique.extra.PLAYER_TYPE", 0);
            // The two connections may arrive in either order; CacheSyncTask, started by the cache
            // connection, handles a player that is not yet bound by updating only download states.
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.veldetro.boobamusique.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // These actions come from the player service; AudioServiceReceiver ignores them unless
            // the service plays this playlist.
            IntentFilter filter = new IntentFilter("com.veldetro.boobamusique.broadcast.STATE_CHANGED");
            filter.addAction("com.veldetro.boobamusique.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.veldetro.boobamusique.broadcast.POSITION_CHANGED");
            filter.addAction("com.veldetro.boobamusique.broadcast.TRACK_CHANGED");
            filter.addAction("com.veldetro.boobamusique.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.veldetro.boobamusique.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.veldetro.boobamusique.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            // Results from this screen's playlist manager; every action name carries this screen's
            // own prefix.
            IntentFilter filter = new IntentFilter("com.veldetro.boobamusique.Audio609500.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.veldetro.boobamusique.Audio609500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.veldetro.boobamusique.Audio609500.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.veldetro.boobamusique.Audio609500.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.veldetro.boobamusique.Audio609500.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Draws the controls from whatever is known now; the service may not be connected yet, in
        // which case they show the idle state.
        updateUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds both services, unregisters the receivers and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistIsExpandable) {
            if (!Audio609500_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Stop the cache-synchronization async task, if any.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both services were bound together in onStart, so both are unbound together here.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = serviceBinding = false;
            cacheBound = false;
        }

        // Unregister all receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing seekBar ends the progress loop; trackTitleView is looked up again by the next
        // setTrackTitle.
        trackTitleView = null;
        seekBar = null;

        this.stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls' background as it is; the control color is applied in
     * every case, and -1 there makes applyControlColors use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyControlColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Asks the shared state whether the parent screen can be reached, passing the string
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return sharedActivityState.canReachParent(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio609500_activity_title);
    }

    /**
     * Gives "audio_event", built from the lowercased activity type.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Back from the write-settings screen: with access now held, the stored request continues to
     * the storage permission step; without it the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SET_WRITE_SETTINGS_FOR_RINGTONE_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermissionThen(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Permission results handler.

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the sound types, so a granted storage permission leads to
        // setRingtone for that type on pendingTrackIndex. An empty result array means the request
        // was cancelled and nothing is set; the pending fields are cleared afterwards in every
        // case.
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_CODE:

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_SOUND_REQUEST_CODE:

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_SOUND_REQUEST_CODE:

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    // Used by the helpers Audio609500TrackListener, InfoCallback and InfoRunnable, which
    // nothing creates.

    // Shows the item's info; a Track carries no fields of its own.
    void showTrackInfo(AudioItem item, Track track) {
        // Delegates to the TrackInfo overload with the empty marker, so the dialog shows only the
        // item's own title and description.
        showTrackInfo(item, TrackInfo.empty());
    }

    // Ends the pending fetch once the progress dialog is gone.
    void clearPendingTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    // Drops an info dialog built for earlier fields, so showDialog(2) builds it afresh.
    void removeTrackInfoDialog() {
        removeDialog(2);
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * True for a non-null URL that differs from the last URL recorded as giving no metadata; a
     * null URL counts as not new, so no fetch starts for it.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * TrackInfo.empty() is compared by reference and counts as no metadata. For a title
     * "Radio" and a song "X" the dialog title is "Radio", two line separators, then "X". A status
     * of 0 reads as offline. Artist, album and year are reset to empty so values from an earlier
     * dialog don't show.
     */
    private void setTrackInfo(AudioItem item, TrackInfo metadata) {
        if ((metadata != null) && (metadata != TrackInfo.empty())) {
            String sep = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;
            // The status block has five lines: online or offline, current listeners out of the
            // limit, peak, maximum and bitrate, each taken from the metadata's int fields.
            trackInfoShoutcast =
                    getString(metadata.streamStatus != 0 ?
                                      R.string.metadata_status_online :
                                      R.string.metadata_status_offline) +
                    sep + getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(metadata.currentListeners),
                                    Integer.valueOf(metadata.listenerLimit)) +
                    sep + getString(R.string.metadata_peak_listeners,
                                    Integer.valueOf(metadata.peakListeners)) +
                    sep + getString(R.string.metadata_max_listeners,
                                    Integer.valueOf(metadata.maxListeners)) +
                    sep + getString(R.string.metadata_bitrate,
                                    Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description may be null; onPrepareDialog hides that section for null or empty text.
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then, through uiHandler, swaps the progress dialog for the
     * info dialog on the handler's thread, whichever thread the callback arrives on.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Replace the progress dialog with the track info dialog.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is created once and refilled by onPrepareDialog on each show, so
                    // the fields have to be set before this call.
                    showDialog(2);
                    // A live page that gave no metadata is not fetched again.
                    if (metadata == TrackInfo.empty() && item.source.isLive() && isNewBadHtml(item.url))
                        lastBadHtml = item.url;
                }
            });
        }
    }

    /**
     * Shows the playlist in the list, creating the adapter the first time, and scrolls to the
     * position saved by savePlaybackState. With both list and service present it plays the
     * auto-play track or a pending track 0, but only if the service is stopped, or paused on
     * another list, so ongoing playback of this list is not interrupted.
     */
    private void refreshAdapter() {
        // The recycler view may not be set up yet.
        if (this.recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                        this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio609500));
        }
        else {
            PlaylistAdapter listAdapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null)
                listAdapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row stored by savePlaybackState, or 0 when none
            // was stored.
            int trackIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(trackIndex);
        }

        if ((playlist == null) || (audioService == null))
            return;

        if (this.autoPlayTrack >= 0)
        {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
        else {
            if (!startPlaybackPending) {
                return;
            }
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(0);
            }
        }
        startPlaybackPending = false;
    }

    /**
     * The shuffle and repeat modes live in this named file, while the list position uses the
     * activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.veldetro.boobamusique.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name with OFF as the default; a stored name has to be a RepeatMode
     * constant, as valueOf throws otherwise.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // Prefer the stored mode, then the playlist's, then the service's.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                return Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads the stored name with SEQUENTIAL as the default; a stored name has to be a ShuffleMode
     * constant, as valueOf throws otherwise.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // Prefer the stored mode, then the playlist's, then the service's.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex, or 0 when no row is fully visible, plus the
     * playlist's playback state name and current index; commit writes synchronously before
     * returning.
     */
    private void savePlaybackState() {
        if (this.layoutManager == null) {
            return;
        }

        int trackIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (trackIndex == RecyclerView.NO_POSITION) {
            trackIndex = 0;
        }
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", trackIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whatever its playback state;
     * it gates the player broadcasts, previous and next, and the pause button.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 changing system settings needs no separate grant, so this answers true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device without a TelephonyManager is treated as phone-capable; otherwise any phone type
     * other than none counts.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only with a bound cache service and a non-empty name whose cache path names an existing
     * file; it is called from the sync task's worker thread.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    // Moves the service onto the newly loaded playlist, keeping its current track when possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers set playlist to the new list just before calling, so playlist and
        // newPlaylist are the same object here.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // initialize runs before isIdenticalTo; keep the two calls in this order.
                Playlist.initialize();
                // A service list that is not identical to this one and not the same list returns
                // early, leaving the service alone; the same list gets its current track carried
                // over to the new object.
                if (!serviceList.isIdenticalTo((Object) playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if that slot holds the service's
                    // current item; otherwise the item is looked up in the new list by object,
                    // then by URL. Example: the service says index 3 but is playing a track now at
                    // index 5, so 5 is used.
                    int trackIndex = serviceList.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.sameTrack(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no list or the lists match; the new list becomes the
            // service's list, starting from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void startBlinking() {
        if (progressBlinker != null)
            progressBlinker.start();
    }

    /**
     * Redraws both mode buttons from the modes currently reported by getShuffleMode and
     * getRepeatMode.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Mirrors player broadcasts in the controls, but only for the playlist this screen shows;
     * broadcasts about another list are dropped before any extra is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.veldetro.boobamusique.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("com.veldetro.boobamusique.extra.STATE");
                intent.getIntExtra("com.veldetro.boobamusique.extra.PLAYER_TYPE", 0);
                // A STATE extra is required, because AudioService.PlaybackState.valueOf rejects a null or
                // unknown name with an exception.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerStateString);
                // Preparing shows the pause button and resets the time; Stopped resets the time,
                // shows play and clears a leftover status title; Playing redraws all controls;
                // Paused shows play and blinks the time.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it is not the no-track placeholder, so a
                        // placeholder set by updateUi stays.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows redraw after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.veldetro.boobamusique.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.veldetro.boobamusique.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.veldetro.boobamusique.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.veldetro.boobamusique.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no-track placeholder.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else {
                    // Keep the title empty while the player is stopped and a status text is shown.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                }
                setTrackTitle(text);
            } else if ("com.veldetro.boobamusique.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.veldetro.boobamusique.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title as it is.
                String message = intent.getStringExtra("com.veldetro.boobamusique.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /* SetRingtoneService Receiver */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.veldetro.boobamusique.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.veldetro.boobamusique.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's current list
     * with the stored modes and hand it to the service; LOADED also saves it and redraws the
     * controls, while EXPANDED stops the refresh animation. NOT_LOADED falls back to a fresh
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.veldetro.boobamusique.Audio609500.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced: true when the service has no list or holds
                // the old list, meaning the service should follow the new one.
                boolean playlistPlaying = (audioService != null) &&
                                   ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the list is swapped and written onto the new list, so
                // the stored choices override whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio609500_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();

                    // Covers the case where syncServicePlaylist returned early, for example when
                    // the service held the old list and the new one is not the same list.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if ("com.veldetro.boobamusique.Audio609500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so build it again.
                expandPlaylist();
            } else if ("com.veldetro.boobamusique.Audio609500.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for LOADED, taken before the expanded list replaces the old one.
                boolean playlistPlaying = (audioService != null) &&
                                   ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio609500_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIndicators();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Ends the refresh progress whether or not the manager had a list.
                stopRefreshAnimation();
            } else if ("com.veldetro.boobamusique.Audio609500.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.veldetro.boobamusique.Audio609500.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.veldetro.boobamusique.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only an expansion error stops the refresh animation; saving and loading
                    // errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting a file no older than
     * retentionPeriod milliseconds; the reply comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long retentionPeriod) {
        Intent intent = new Intent("com.veldetro.boobamusique.Audio609500.PlaylistManager.action.LOAD",
                null, this, Audio609500_PlaylistManager.class);
        intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILENAME", "Audio609500_playlist.json");
        intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.MAX_AGE_MILLISECS", retentionPeriod);
        this.startService(intent);
    }

    /**
     * The manager saves the list it holds as current, so this screen's list is set there before
     * the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.veldetro.boobamusique.Audio609500.PlaylistManager.action.SAVE",
                null, this, Audio609500_PlaylistManager.class);

        intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILENAME", "Audio609500_playlist.json");
        Audio609500_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Places a list built without tracks, carrying this screen's key, modes and id, in the
     * manager, then passes the resource array ids so the manager can fill it and save it to the
     * playlist file afterwards. The result comes back as PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.veldetro.boobamusique.Audio609500.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio609500_PlaylistManager.class);

        Playlist.Builder builder =
                new Playlist.Builder(this);
        builder.key = "Audio609500/playlist_1049400_905754_609500";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = this.getClass().getName();
        Audio609500_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609500_track_files);
        intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609500_track_titles);
        intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609500_track_descriptions);
        intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609500_track_types);
        intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILENAME", "Audio609500_playlist.json");
        intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        startRefreshAnimation();
    }

    /**
     * Stops the blinker and forces the time visible, so a stop mid-blink does not leave the time
     * hidden.
     */
    private void stopBlinking() {
        if ((progressBlinker != null) && (currentTimeView != null)) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the pending request and asks the user; OK opens the system write-settings screen for
     * this package, and onActivityResult continues from there, while Cancel or a cancelled dialog
     * drops the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int index) {

        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int button) {
                                  switch (button) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.veldetro.boobamusique"));
                                          startActivityForResult(intent, SET_WRITE_SETTINGS_FOR_RINGTONE_REQUEST_CODE);
                                          break;

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          pendingRingtoneType = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                  }
                              }

                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingRingtoneType = -1;
                                  pendingTrackIndex = -1;
                              }

                          });
    }

    /**
     * Last step before setting a sound. Without storage permission it asks for it, after an
     * explanation dialog when the system advises one, using the sound type as the request code so
     * onRequestPermissionsResult knows which type to set. With permission already held, the sound
     * is set at once.
     */
    private void requestStoragePermissionThen(final int ringtoneType, final int index) {

        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio609500.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }

                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else
        {
            // Permission has already been granted.
            switch (ringtoneType) {
                case SET_RINGTONE_REQUEST_CODE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION_SOUND_REQUEST_CODE:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM_SOUND_REQUEST_CODE:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Requires external storage in the mounted state, a playlist, a valid item that is not a live
     * stream, and telephony for a ringtone; then SetRingtoneService receives the item, the
     * playlist folder and the type. Each failed check shows a toast instead.
     */
    private void setRingtone(int index, int ringtoneType) {

        if ("mounted".equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.veldetro.boobamusique.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.veldetro.boobamusique.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.veldetro.boobamusique.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws, so callers pass one of
     * them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen; null or empty text is
     * ignored.
     */
    private void showToast(String nowPlayingText) {
        if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(nowPlayingText);
                toast.show();
            }
        }
    }

    /**
     * Sequential uses the normal tint and shuffle the active tint; the icon is reset only for
     * modes other than shuffle.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton itemImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (itemImage != null) {
            switch (mode) {
                case SEQUENTIAL:
                    itemImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    itemImage.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    itemImage.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    itemImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    itemImage.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this list and the service's list, then stores it. On switching to
     * shuffle this list is shuffled, and the service's list is shuffled as well unless
     * hasSameTracks reports it matches this one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist owned = null;
        if (this.audioService != null) {
            owned = this.audioService.getPlaylist();
        }
        if (owned != null) {
            owned.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                ((playlist == null) || !owned.hasSameTracks(playlist))) {
                owned.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            // Show the message in toast.
            showToast(statusMessage);
        }
    }

    /**
     * One track shows the one-track icon in the active tint; off and all tracks share the plain
     * icon, told apart by tint, normal for off and active for all tracks.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView itemImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (itemImage != null) {
            switch (mode) {
                case OFF:
                    itemImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    itemImage.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    itemImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    itemImage.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    itemImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    itemImage.setColorFilter(ThemeUtils.colorOf(this, R.attr.colorPrimary));
                    itemImage.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    itemImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    itemImage.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service gets the repeat mode through its own setter rather than through
     * its list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            // Show the message in toast.
            showToast(statusMessage);
        }
    }

    /**
     * OK and Cancel share one listener that switches on the button; the cancel listener covers a
     * dialog cancelled without either button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Sets colorActive from the argument, or, when it is -1 and a toolbar theme exists, from that
     * theme's primary color; otherwise the previous value stays. colorNormal comes from the
     * theme's secondary color with colorActive as fallback, then the buttons and times are tinted.
     * Shuffle and repeat get colorNormal here, and their indicator methods switch to colorActive
     * when a mode is on.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.themeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.primaryFromTheme(ThemeUtils.themeOf(this, toolbarTheme));
                this.colorActive = color;
            }
        } else {
            this.colorActive = color;
        }
        colorNormal = this.colorActive;
        int toolbarTheme = ThemeUtils.themeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            colorNormal = ThemeUtils.secondaryFromTheme(ThemeUtils.themeOf(this, toolbarTheme), this.colorActive);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.colorActive, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.colorActive, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.colorActive);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.colorActive);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.colorActive, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.colorActive, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.colorActive);
        }
    }

    /**
     * Pause shows only when playing and the service holds this playlist; otherwise play shows, so
     * exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the refresh action view as the progress indicator when the item exists; otherwise
     * sets the flag so onCreateOptionsMenu starts it later.
     */
    void startRefreshAnimation() {
        boolean waitForRefreshItem = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitForRefreshItem = false;
        }
        startProgressWhenRefreshActionReady = waitForRefreshItem;
    }

    /**
     * Collapses the refresh action view if present and clears the waiting flag, so a later menu
     * creation does not start it again.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenRefreshActionReady = false;
    }

    /**
     * Redraws the controls from the service. When the service plays this list, the bar is enabled,
     * sized to the duration and positioned, a playing service starts the once-a-second progress
     * loop, and a seek listener forwards drags. Otherwise the controls reset to zero and the
     * no-track title. Nothing happens when the layout has no seek bar.
     */
    private void updateUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if ((this.audioService != null) && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when no title view is cached yet,
                    // no status text exists, or the text is the no-track placeholder, so an error
                    // or status message already shown is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getTrackTitle());
                    }

                    String timeString;
                    int p = this.audioService.getPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        timeString = TimeFormat.format(p);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    p = this.audioService.getDuration();
                    // A duration of -1 means none is known yet, shown as 0:00.
                    if (p == -1) {
                        timeString = "0:00";
                    }
                    else {
                        timeString = TimeFormat.format(p);
                    }
                    setTotalTimeText(timeString);

                    if (this.audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call; it seeks only when the service plays
                // this list, but updates the time text for any user drag.
                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && (audioService != null)) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                this.updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Looks the view up on first use and caches it; a layout without it makes this do nothing.
     */
    private void setCurrentTimeText(String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(s);
        }
    }

    /**
     * statusText is updated even when no view exists, so later checks and the saved state see the
     * text.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Makes the track current in this list, then, when the adapter has that item and a service is
     * known, hands this list to the service and sends a play intent for the index. If the service
     * is not bound, the same intent is used to bind again and the redraw waits for
     * playerConnection.
     */
    private void playTrackAt(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackNumber);
        }

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayOnReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.veldetro.boobamusique.extra.TRACK_INDEX", trackNumber);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateUi();
        }
    }

    /**
     * Dialog 2 shows track info from a layout kept in trackInfoView; both its OK and cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog1) {
                        // Retrieving the track info has been cancelled.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(i);
        }
    }

    /**
     * Runs before each show. For dialog 2 it fills every section from the track info fields,
     * hiding heading, line and text of any empty section. For dialog 3 it starts the fetch: live
     * streams go through HtmlTrackInfoTask unless the URL failed before, local assets read tags
     * from the asset file, and other items read tags from their URL.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the no-title text.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the text is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Description is the last section, so returning after scheduling the
                        // scroll skips nothing.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Held in a final local so the callbacks below use this item even after the field is
            // cleared.
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // Live streams: read the stream's metadata unless this address failed before.
                    if (isNewBadHtml(item.url)) {
                        this.gettingTrackInfoItem = item;
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(new TrackInfoCallback() {
                            @Override
                            public void accept(TrackInfo metadata) {
                                showTrackInfo(item, metadata);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    // A URL that failed before goes straight to an info dialog without metadata.
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                this.gettingTrackInfoItem = item;
                // Shared by both tag readers: clears the fetch state, then on the handler's thread
                // swaps dialog 3 for dialog 2, using the item title when no tag title came back.
                TagReaderListener listener = new TagReaderListener() {
                    @Override
                    public void onTagsRead(final String title, final String artist, final String album, final String year) {
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isLocalAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.url;
                        String folder = playlist.folder;
                        // With a folder, the asset path is folder/url: folder "music" and url
                        // "a.mp3" open "music/a.mp3"; without one, the url alone is used.
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                        // openFd throws for an asset it cannot open, and that case shows an info
                        // dialog built from the item alone.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Not a local asset: the tags are read from the item's URL by StreamTrackInfoTask.
                StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            // With no item to fetch, dialog 3 is removed through a post, after the current show
            // has gone through.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute; doInBackground reads the activity's playlist and services from a
         * worker thread.
         */
        Audio609500 activity;

        /**
         * Returns whether any cache entry changed. With the player bound, each item's download
         * state is checked against its file and Wi-Fi, queued items start downloading when
         * cellular is enabled, playing states of other tracks become STOPPED, and the current
         * track takes the player's state. Without the player only downloaded states are checked. A
         * cancel stops the loop between items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean wifiEnabled = NetworkChecker.isWifiEnabled();
                boolean cellularEnabled = NetworkChecker.isCellularEnabled();
                if (activity.audioService != null) {

                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, samePlaylist is false, so every playing
                    // or streaming entry is stopped and no entry takes the player's state.
                    AudioItem currentAudioItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String url = item.url;
                            boolean sameTrack = item.matches(currentAudioItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(url);

                                // A pinned entry is left as it is while Wi-Fi is on and its file
                                // exists; otherwise it is marked not downloaded.
                                if (cacheItem.pinned)
                                {
                                    if (!(wifiEnabled && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (wifiEnabled && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                // QUEUED entries start downloading when cellular is enabled, if
                                // the item is cacheable and not live; PLAYING or STREAMING entries
                                // that are not the service's current track of this list become
                                // STOPPED.
                                CacheItem.Status mode = cacheItem.status;
                                if (cellularEnabled && (mode == CacheItem.Status.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.startDownload(item.url);
                                    }
                                }
                                else if ((mode == CacheItem.Status.PLAYING) || (mode == CacheItem.Status.STREAMING)) {
                                    if (!samePlaylist || !sameTrack) {
                                        activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // Mirror the player's state on the current track.
                            if (samePlaylist && sameTrack) {
                                CacheItem.Status playerState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playerState = CacheItem.Status.STREAMING;
                                    } else {
                                        playerState = CacheItem.Status.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    playerState = CacheItem.Status.PAUSED;
                                }
                                else {
                                    // A stopped player leaves the entry unchanged and moves on to
                                    // the next item.
                                    continue;
                                }
                                activity.cacheService.setStatus(url, playerState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {

                    // Only update the downloaded states.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(url);

                                // Same downloaded-state rules as above; continue skips entries
                                // that need no change, so cacheChanged is set only when an entry
                                // was written.
                                if (cacheItem.pinned) {
                                    if (wifiEnabled && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    if (wifiEnabled && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows once when anything changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
