package com.veldetro.boobamusique;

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

public class Audio609399 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * When true, track 0 is played once the audio service connects or refreshList runs with a
     * playlist and a service in place. Either path clears it, so it fires at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in every onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the list comes through the playlist manager. It decides if onStop saves the list, if
     * onRestart reloads it and, through needsRefresh, if the refresh action is kept.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Track-info fields are filled by showTrackInfo, written to the dialog by onPrepareDialog for
     * id 2, and carried across recreation under the TrackInfo* keys.
     */
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoTitle;
    /**
     * True while the info dialog (id 2) should be shown. Its OK button and cancel clear it, so the
     * dialog is not filled again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is taken from the view when state
     * is saved and re-applied when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * Root view inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Last text given to setTrackTitleText, kept even when the label view is missing. Comparing it
     * with the no_track string decides whether later updates may overwrite the title.
     */
    private String statusText;
    private SeekBar seekBar;
    /**
     * The current-time label. setCurrentTimeText caches it here, and the blink runnable toggles
     * this same view while playback is paused.
     */
    private TextView blinkView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toolbar swatch color, used as the background of the music control bar.
     */
    private int toolbarColor;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen.
     */
    private Toast toast;
    /**
     * Tint for the controls and labels. secondaryColor tints the shuffle and repeat indicators
     * when their mode is off.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * audioServiceBound is true after onServiceConnected. audioServiceBinding is true from
     * bindService until onStop. Together they keep onStart from binding twice.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType playerType;
    /**
     * Records a refresh animation asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once it finds the item, and the flag is saved
     * across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu. It is set only for expandable
     * playlists.
     */
    private boolean needsRefresh;
    private MenuItem refreshMenuItem;
    /**
     * The playlist this screen shows. It may be swapped for the audio service's own instance when
     * both hold the same list, or for the manager's list when a load or expand finishes.
     */
    private Playlist playlist;
    /**
     * Switches for context-menu and toolbar entries. Ringtone, notification and alarm start on;
     * share in the context menu and as a toolbar action start off.
     */
    private boolean showRingtoneMenu;
    private boolean showNotificationMenu;
    private boolean showAlarmMenu;
    private boolean showShareMenu;
    private boolean showShareAction;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Visibility the blink runnable applies on its next run before flipping the flag, so
     * successive runs alternate between visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the activity.
     * It is used to move dialog and toast work out of the current call.
     */
    private final Handler mainHandler;
    /**
     * URL of the last live item whose page gave no metadata. hasNewHtml compares against it so
     * that URL is not fetched again, and it is saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    private AudioCacheApi pendingRefreshCallback;
    /**
     * Item whose metadata dialog is pending. It is set before showDialog(3), read by
     * onPrepareDialog, and saved as a Parcelable so a recreated activity can resume the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task. It is cancelled from the progress dialog's cancel or from onDestroy,
     * and set to null once its result arrives.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track index kept across the
     * permission dialogs and the settings screen. -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest;
    private int pendingTrackIndex;
    /**
     * Display rotation read in onCreate, or -1 when no default display was returned.
     */
    private int displayRotation;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It is played once both a
     * playlist and the audio service are available, then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * -1 until onCreate fills in the theme default. It is passed to ThemeColors.colorName for the
     * fallback share text.
     */
    int accentColor;
    /**
     * Static, so every instance of this activity shares the same state object for the
     * parent-navigation check.
     */
    private static AndromoActivity.SharedState sharedActivityState = new AndromoActivity.SharedState();
    private final ServiceConnection audioServiceConnection;
    private final ServiceConnection audioCacheServiceConnection;
    private BlinkTask blinkTask;
    private Runnable seekBarUpdater;

    /**
     * Sets field defaults and builds the service connections and runnables. None of them touch
     * views until the lifecycle calls them.
     */
    public Audio609399() {
        this.showingTrackInfo = false;
        this.audioServiceBound = false;
        this.audioServiceBinding = false;
        this.showRingtoneMenu = true;
        this.showNotificationMenu = true;
        this.showAlarmMenu = true;
        this.showShareMenu = false;
        this.showShareAction = false;
        this.blinkVisible = false;
        this.mainHandler = new Handler();
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.primaryColor = 0xDFFFFFFF;
        this.secondaryColor = 0xDFFFFFFF;
        this.accentColor = -1;
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName className, final IBinder iBinder) {
                // The service object is taken from the binder's serviceReference. The later steps
                // check audioService for null before using it.
                Audio609399.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
                Audio609399.this.audioServiceBound = true;
                // Redraws playback controls now that the service can be asked for state.
                Audio609399.this.refreshPlaybackUi();
                // If this playlist is loaded but paused, the time label starts blinking straight
                // away.
                if (Audio609399.this.audioService != null && Audio609399.this.isPlayingThisPlaylist() && Audio609399.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio609399.this.startBlinking();
                }
                // Hands over or adopts the playlist. If the service has none, it receives this one
                // without autoplay. If it holds the same list, this screen switches to the
                // service's instance so the current index and state agree, and the adapter is
                // repointed. A different playlist in the service is left alone.
                if (Audio609399.this.playlist != null && Audio609399.this.audioService != null) {
                    final Playlist playlist = Audio609399.this.audioService.getPlaylist();
                    if (playlist == null || playlist.size() == 0) {
                        Audio609399.this.audioService.setPlaylist(Audio609399.this.playlist);
                        Audio609399.this.audioService.startPosition = 0;
                        Audio609399.this.audioService.setPlayOnReady(false);
                    }
                    else if (Audio609399.this.playlist.isSamePlaylist(playlist)) {
                        Audio609399.this.playlist = playlist;
                        Audio609399.this.audioService.startPosition = 0;
                        Audio609399.this.audioService.setPlayOnReady(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio609399.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // autoPlayTrack takes precedence over autoPlayPending. Both are cleared after
                    // use so an autoplay request runs once per activity instance.
                    if (Audio609399.this.autoPlayTrack >= 0) {
                        Audio609399.this.playTrack(Audio609399.this.autoPlayTrack);
                        Audio609399.this.autoPlayTrack = -1;
                        Audio609399.this.autoPlayPending = false;
                    }
                    else if (Audio609399.this.autoPlayPending) {
                        Audio609399.this.playTrack(0);
                        Audio609399.this.autoPlayPending = false;
                    }
                }
                // Redraws shuffle and repeat icons after the playlist handover.
                Audio609399.this.updateModeIndicators();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio609399.this.audioServiceBound = false;
            }
        };
        this.audioCacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName className, final IBinder iBinder) {
                // selectFile runs before loadAndMerge. The sync task starts only after
                // audioCacheService is set, because its background work does nothing while that
                // field is null.
                Audio609399.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
                Audio609399.this.cacheServiceBound = true;
                Audio609399.this.audioCacheService.selectFile("audio_cache.dat");
                Audio609399.this.audioCacheService.loadAndMerge("Audio609399_cache.dat");
                // A new task is created for each connection, and its activity field is set before
                // execute so doInBackground can reach this instance.
                Audio609399.this.cacheSyncTask = new CacheSyncTask();
                Audio609399.this.cacheSyncTask.activity = Audio609399.this;
                Audio609399.this.cacheSyncTask.execute();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio609399.this.cacheServiceBound = false;
                Audio609399.this.pendingRefreshCallback = null;
            }
        };
        // Each run shows or hides the current-time label according to blinkVisible, then inverts
        // it. Nothing happens before the label has been looked up.
        this.blinkTask = new BlinkTask(new Runnable() {
            @Override
            public final void run() {
                if (Audio609399.this.blinkView != null) {
                    Audio609399.this.blinkView.setVisibility(Audio609399.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio609399.this.blinkVisible ^= true;
                }
            }
        });
        // Reads the service's position into the seek bar and time label, then reposts itself after
        // 1000 ms only while the service is playing. Pausing or stopping ends the loop;
        // refreshPlaybackUi starts it again.
        this.seekBarUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio609399.this.audioService != null && Audio609399.this.seekBar != null) {
                    final int position = Audio609399.this.audioService.getPosition();
                    // A position of -1 means none is available, so the label shows 0:00.
                    if (position != -1) {
                        Audio609399.this.seekBar.setProgress(position);
                        Audio609399.this.setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        Audio609399.this.seekBar.setProgress(position);
                        Audio609399.this.setCurrentTimeText("0:00");
                    }
                    if (Audio609399.this.audioService.isPlaying()) {
                        Audio609399.this.seekBar.postDelayed(Audio609399.this.seekBarUpdater, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        return Audio609399.sharedActivityState.canReachParent(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio609399_activity_title);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Empty override, so the superclass code for leaving the app is not run on this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Needed before onStart registers the three local receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio609399_activity_title);
        // Replaces the music_controls stub with the controls layout. When inflation returns null
        // the stub is hidden.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout instead of
            // taking one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control gets this activity as its click listener, so onClick dispatches by view id.
        // Play and pause are cached because updatePlayPauseButtons toggles them often.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // With fixed size, item changes do not make the RecyclerView resize itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The default accent color is only filled in while the field still holds -1.
        if (this.accentColor == -1) {
            this.accentColor = ThemeColors.defaultAccentColor(this);
        }
        // Set when the restored state shows the info dialog or an unfinished info fetch. It
        // chooses the max age passed to loadPlaylist below.
        boolean pendingRefresh = false;
        // Each key here matches one written by onSaveInstanceState. Missing strings come back as
        // null and missing booleans as false.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            pendingRefresh = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                pendingRefresh = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The restored status text goes back to the title label at once instead of waiting for
            // a service broadcast.
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // Any negative value, including the default -1, leaves autoplay off.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle, this activity starts the work. An expandable list is loaded
        // from its saved file; a fixed list is built from resource arrays and shown at once.
        if (!Audio609399_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio609399_track_types, R.array.Audio609399_track_files);
            // Expandable lists arrive asynchronously from the manager. A saved file up to
            // 24 hours old is accepted, or any file is too old with 0. Only these
            // lists get the refresh action.
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                this.loadPlaylist(((this.showingTrackInfo || pendingRefresh) ? 0L : DateUtils.DAY_IN_MILLIS));
            }
            else {
                // The fixed list uses the same key and settings as the template in expandPlaylist,
                // with the tracks read from four parallel resource arrays. Its playlistId is this
                // class's name.
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio609399/playlist_1049400_905754_609399";
                final Playlist.Builder withTracks = builder.withTracks(this, R.array.Audio609399_track_files, R.array.Audio609399_track_titles, R.array.Audio609399_track_descriptions, R.array.Audio609399_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.playlistId = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshList();
            }
        }
        else {
            // The manager is busy and will broadcast its result. Only a fresh start recomputes the
            // flags; a restored bundle keeps the saved ones. An expansion in progress shows the
            // refresh animation.
            if (bundle == null) {
                this.needsRefresh = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio609399_track_types, R.array.Audio609399_track_files));
            }
            if (Audio609399_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // With AudioManager.STREAM_MUSIC the hardware volume keys change music volume while this
        // screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads a banner into contentAdLayout. onDelayedAdLoad loads it again later.
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The "window" service is the WindowManager. The rotation is stored only when a default
        // display is returned.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColors take the primary color from the toolbar theme.
        this.applyToolbarColors(-1);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(n);
    }
    
    private void applyToolbarColors(final int primaryColor) {
        // The primary color comes from the argument, or from the toolbar theme when the argument
        // is -1. With -1 and no theme, the previous value stays.
        if (primaryColor == -1) {
            final int themeRes = ThemeUtils.themeRes(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.primaryColor = ThemeUtils.primaryFromTheme(ThemeUtils.themeOf(this, themeRes));
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        // The secondary color starts equal to the primary and is replaced by one derived from the
        // theme when a toolbar theme exists.
        this.secondaryColor = this.primaryColor;
        final int themeRes2 = ThemeUtils.themeRes(this, R.attr.toolbar_theme);
        if (themeRes2 != 0) {
            this.secondaryColor = ThemeUtils.secondaryFromTheme(ThemeUtils.themeOf(this, themeRes2), this.primaryColor);
        }
        // SRC_IN keeps each icon's shape and replaces its pixels with the tint. Only the shuffle
        // and repeat indicators get the secondary color, and the update*Indicator methods re-tint
        // them by mode.
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleLabel = (TextView)this.findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(this.primaryColor);
        }
        final TextView currentTimeLabel = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.primaryColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeLabel = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.primaryColor);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With MenuItem.SHOW_AS_ACTION_ALWAYS share sits in the toolbar instead of the overflow.
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Without the share action flag, the share entry is removed entirely.
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. Its reference is stored so the
        // refresh animation can expand it, and a request saved in progressWhenReady starts it now.
        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class gets the inflater and menu with false as its last argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // Shuffle shows "off" only for SEQUENTIAL; any other mode checks "on".
                final MenuItem shuffleChoice = shuffleMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Starts at "off" and switches on the stored repeat mode. For example, REPEAT_MODE
                // "ONE_TRACK" checks repeat_mode_single, and any value other than ONE_TRACK or
                // ALL_TRACKS leaves "off".
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatMenu.findItem(menuId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean b = false;
        switch (itemId) {
            default: {
                b = false;
                break;
            }
            case R.id.share: {
                // Builds the share text. The service's current track is used when it has one,
                // otherwise the playlist's current item. Empty text falls back to the listening_to
                // string with the accent color's name.
                String s = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getTrackTitle();
                    // A title equal to the no_track string is left out. For title "Song A" on a
                    // remote item with URL U, the text is the listening_to string for "Song A",
                    // then a space, then U.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.buildListeningText(this.playlist.getCurrentItem());
                }
                final String listeningText = (s.length() == 0) ? this.getString(R.string.listening_to, ThemeColors.colorName(this, this.accentColor)) : s;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningText);
                this.startActivity(intent);
                b = true;
                break;
            }
            // The shuffle cases leave b false, so the superclass also sees these items after the
            // mode is changed.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            // Repeat choices apply only when a playlist exists; otherwise the superclass gets the
            // item.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.refresh: {
                // Stores the list scroll state before the manager expands the playlist.
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    // Stop is sent as an intent to the service's own class, using the service's
                    // stop action.
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            case R.id.goto_current_track: {
                // Shows only a no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
        }
        if (!b && !super.onOptionsItemSelected(menuItem)) {
            return false;
        }
        return true;
    }
    
    @Override
    protected void onDestroy() {
        if (this.pendingInfoTask != null) {
            this.pendingInfoTask.cancel(true);
            this.pendingInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll position is read only while the info dialog is showing. Otherwise the
        // last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // audioServiceBinding blocks a second bindService while a connection is pending. With
        // Context.BIND_AUTO_CREATE the service is created if it is not running.
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            // Both services are bound under the same guard. The play intent carries player type 0.
            final Intent intent = new Intent("com.veldetro.boobamusique.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.veldetro.boobamusique.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            this.bindService(new Intent("com.veldetro.boobamusique.AudioCache.action.START", null, this, AudioCacheService.class), this.audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so every start registers a fresh one.
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.veldetro.boobamusique.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.veldetro.boobamusique.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.veldetro.boobamusique.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.veldetro.boobamusique.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.veldetro.boobamusique.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.veldetro.boobamusique.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.veldetro.boobamusique.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.veldetro.boobamusique.Audio609399.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.veldetro.boobamusique.Audio609399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.veldetro.boobamusique.Audio609399.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.veldetro.boobamusique.Audio609399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.veldetro.boobamusique.Audio609399.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // The audio service may not be connected yet. In that case this shows the no-track state,
        // and onServiceConnected redraws again once it arrives.
        this.refreshPlaybackUi();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio609399_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // Cancels the sync task with interruption so it stops before its service is unbound.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A completed or still pending connection is unbound. Both flags are reset so the next
        // onStart binds again.
        if (this.audioServiceBound || this.audioServiceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.unbindService(this.audioCacheServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Clearing these makes refreshPlaybackUi and setTrackTitleText look the views up again.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears progressWhenReady.
        this.stopRefreshAnimation();
    }
    
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        Audio609399.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio609399.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Canceling the progress dialog stops a running fetch and removes the dialog, so
                // the next showDialog(3) builds it afresh. Nothing happens when no task is
                // pending.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio609399.this.pendingInfoTask != null) {
                            Audio609399.this.pendingInfoTask.cancel(true);
                            Audio609399.this.pendingInfoTask = null;
                            Audio609399.this.pendingTrackItem = null;
                            Audio609399.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(n);
            }
        }
    }
    
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n != 2) {
            if (n == 3) {
                final AudioItem pendingTrackItem = this.pendingTrackItem;
                if (pendingTrackItem != null) {
                    // A live stream's page is fetched by HtmlTrackInfoTask unless its URL equals
                    // lastBadHtml, in which case empty info is shown at once.
                    if (pendingTrackItem.source.isLive()) {
                        if (this.hasNewHtml(pendingTrackItem.url)) {
                            this.pendingTrackItem = pendingTrackItem;
                            // Every task reports through a callback that hands the item and its
                            // TrackInfo to showTrackInfo.
                            final TrackInfoCallback callback = new TrackInfoCallback() {
                                @Override
                                public final void accept(final TrackInfo trackInfo) {
                                    Audio609399.this.showTrackInfo(pendingTrackItem, trackInfo);
                                }
                            };
                            final HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(callback);
                            this.pendingInfoTask = htmlTask;
                            htmlTask.execute(new String[] { pendingTrackItem.url });
                        }
                        else {
                            this.showTrackInfo(pendingTrackItem, TrackInfo.empty());
                        }
                    }
                    else {
                        this.pendingTrackItem = pendingTrackItem;
                        final TrackInfoCallback callback2 = new TrackInfoCallback() {
                            @Override
                            public final void accept(final TrackInfo trackInfo) {
                                Audio609399.this.showTrackInfo(pendingTrackItem, trackInfo);
                            }
                        };
                        // A local asset is read through a file descriptor. The playlist folder,
                        // when set and non-empty, is prefixed, so folder "music" and URL "a.mp3"
                        // open "music/a.mp3".
                        if (pendingTrackItem.isLocalAsset()) {
                            final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback2);
                            this.pendingInfoTask = assetTask;
                            try {
                                String url = pendingTrackItem.url;
                                final String folder = this.playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(url) });
                            }
                            catch (IOException ex) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and the dialog removal and message are posted. The message
                                // checks pendingInfoTask when it runs, so a fetch started in
                                // between gives "Already getting" instead.
                                ex.printStackTrace();
                                this.pendingInfoTask = null;
                                this.pendingTrackItem = null;
                                if (this.mainHandler != null) {
                                    this.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio609399.this.removeDialog(3);
                                            if (Audio609399.this.pendingInfoTask == null) {
                                                Toast.makeText(Audio609399.this, "Unable to get metadata for " + pendingTrackItem.url, Toast.LENGTH_LONG).show();
                                            }
                                            else {
                                                Toast.makeText(Audio609399.this, "Already getting metadata for " + pendingTrackItem.url, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                                return;
                            }
                        }
                        else {
                            // Items that are neither live nor local assets are read by
                            // StreamTrackInfoTask from their URL.
                            final StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback2);
                            this.pendingInfoTask = streamTask;
                            streamTask.execute(new String[] { pendingTrackItem.url });
                        }
                    }
                }
                else {
                    // With no pending item, no fetch starts. The dialog is removed and an error or
                    // "already getting" toast is posted, chosen by whether a task is still
                    // running.
                    if (this.mainHandler != null) {
                        this.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio609399.this.removeDialog(3);
                                if (Audio609399.this.pendingInfoTask == null) {
                                    Toast.makeText(Audio609399.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                }
                                else {
                                    Toast.makeText(Audio609399.this, R.string.already_getting_track_info, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                    return;
                }
            }
            return;
        }
        // The info view is filled only while showingTrackInfo is set and the view exists.
        if (!this.showingTrackInfo || this.trackInfoView == null) {
            return;
        }
        final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            // A null or empty title shows the track_has_no_title string.
            titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
        }
        final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        // Each section hides its heading, divider and text together (View.GONE) when the value is
        // null or empty, so no empty heading remains.
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(this.trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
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
        final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(this.trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        }
        else {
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
        final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(this.trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        }
        else {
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
        final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(this.trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        }
        else {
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
        final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        // Only the description section restores the saved scroll offset, so the offset is applied
        // only when there is a description.
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(this.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted rather than run now, so the ScrollView has laid out the new text
                    // before scrolling to trackInfoScrollY.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio609399.this.trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else {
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
    
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service, resets the start position, and asks for
                // the current index, or 0 with no playlist. Nothing happens before the service is
                // connected.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.veldetro.boobamusique.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.veldetro.boobamusique.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this playlist, it moves the track. Otherwise only
                // the local cursor moves and the list is redrawn. With no playlist a toast is
                // shown.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator flips between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF, with a toast for each step.
                switch (this.getRepeatMode()) {
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Exactly one of play and pause is visible. Pause shows only when the flag is true and the
     * service holds this playlist; if another playlist is playing, play stays visible even with
     * true.
     */
    private void updatePlayPauseButtons(final boolean b) {
        final boolean b2 = b && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * statusText is stored even when no label is found, so it reaches onSaveInstanceState and
     * later checks.
     */
    private void setTrackTitleText(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * The label found here is cached in blinkView, so it is the same view the blink runnable
     * toggles.
     */
    private void setCurrentTimeText(final String text) {
        if (this.blinkView == null) {
            this.blinkView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.blinkView != null) {
            this.blinkView.setText(text);
        }
    }
    
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * SHUFFLE keeps the current drawable and uses the primary color. SEQUENTIAL resets the
     * drawable and uses the secondary color, so an active mode stands out.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int n = 0;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    n = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    n = this.primaryColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(n, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies the mode to the activity's playlist, which is reshuffled when switching to SHUFFLE,
     * and to the service's playlist. It then redraws the indicator, stores the mode name under
     * PLAYLIST_MODE, and shows the message if one is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when it does not have the same tracks as
            // this screen's playlist, which was just shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameTracks(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value at once. Menu
                // calls pass null and show no toast.
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat drawable,
     * told apart by color: secondary for OFF, primary for ALL_TRACKS.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int n = 0;
            switch (repeatMode) {
                case OFF: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    n = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    n = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.colorOf(this, R.attr.colorPrimary));
                    n = this.primaryColor;
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIcon.setColorFilter(n, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * The service gets the mode first, then the local playlist. The indicator is redrawn and the
     * name is stored under REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    private void updateModeIndicators() {
        // Both indicators are redrawn from the stored modes, not from either playlist.
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }
    
    private void showToast(final String text) {
        // Null or empty text shows nothing. The Toast is created once with empty text and then
        // reused through setText.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * Writes the first fully visible row, plus the playback state name and current index when a
     * playlist exists. Nothing is written before the layout manager exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisible;
            // RecyclerView.NO_POSITION is returned when no row is fully visible, as with an empty
            // list, and is stored as 0.
            if ((firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            // getPreferences is this activity's private preferences file, separate from
            // getAppPreferences. refreshList reads listIndex back from it.
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Points the RecyclerView at the current playlist, restores the saved scroll row, and resolves
     * any pending autoplay.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            // The adapter is created once with this activity as its click and context-menu
            // listener. Later calls only swap its playlist.
            if (adapter == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio609399));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // listIndex defaults to 0 when savePlaylistState has never run.
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                // Autoplay starts only if the service is loading, or is paused on a different
                // playlist. If it is playing another list, autoplay is skipped, yet the request is
                // still cleared.
                if (this.autoPlayTrack >= 0) {
                    final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isLoading() || (this.audioService.isPaused() && !samePlaylist)) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                }
                else if (this.autoPlayPending) {
                    final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isLoading() || (this.audioService.isPaused() && !samePlaylist)) {
                        this.playTrack(0);
                    }
                    this.autoPlayPending = false;
                }
            }
        }
    }
    
    /**
     * REPEAT_MODE holds an enum name and defaults to OFF. Enum.valueOf throws for a stored string
     * that is not a RepeatMode name. The later fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences appPreferences = this.getAppPreferences();
        Playlist.RepeatMode value = null;
        if (appPreferences != null) {
            value = Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (value == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        else {
            return value;
        }
    }
    
    private SharedPreferences getAppPreferences() {
        // Shared file holding both modes. It is separate from the activity-private getPreferences
        // file used for list scroll state.
        return this.getSharedPreferences("com.veldetro.boobamusique.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Same pattern as getRepeatMode, with PLAYLIST_MODE defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences appPreferences = this.getAppPreferences();
        Playlist.ShuffleMode value = null;
        if (appPreferences != null) {
            value = Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (value == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        else {
            return value;
        }
    }
    
    /**
     * Hands the manager a template playlist through its static setter, then sends EXPAND with the
     * four resource array ids and the JSON file name. The expanded list is saved and then
     * announced by a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.veldetro.boobamusique.Audio609399.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio609399_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio609399/playlist_1049400_905754_609399";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.playlistId = this.getClass().getName();
        // The template must be set before startService, since the manager reads it when the intent
        // arrives.
        Audio609399_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609399_track_files);
        intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609399_track_titles);
        intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609399_track_descriptions);
        intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609399_track_types);
        intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILENAME", "Audio609399_playlist.json");
        intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }
    
    /**
     * The argument is the maximum file age in milliseconds. The answer is PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the receiver answers the latter by expanding.
     */
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("com.veldetro.boobamusique.Audio609399.PlaylistManager.action.LOAD", null, this, Audio609399_PlaylistManager.class);
        intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILENAME", "Audio609399_playlist.json");
        intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }
    
    /**
     * Sets the current playlist on the manager before sending SAVE, so the save writes this
     * screen's list to the JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.veldetro.boobamusique.Audio609399.PlaylistManager.action.SAVE", null, this, Audio609399_PlaylistManager.class);
        intent.putExtra("com.veldetro.boobamusique.PlaylistManager.extra.FILENAME", "Audio609399_playlist.json");
        Audio609399_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Sets the index on the local playlist first, so the service receives it already pointing at
     * the track. Playback starts only when the adapter has an item at that index and the service
     * exists.
     */
    private void playTrack(final int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(n) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setPlayOnReady(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.veldetro.boobamusique.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Clearing the cached label lets the next refreshPlaybackUi overwrite the title with
            // the new track's.
            this.trackTitleView = null;
            // If the connection is gone, the play intent is bound again. onServiceConnected then
            // redraws, so the direct refresh is skipped.
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }
    
    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }
    
    /**
     * Stopping also forces the label visible, so it does not stay hidden mid-blink. Nothing
     * happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (this.blinkTask != null && this.blinkView != null) {
            this.blinkTask.stop();
            this.blinkView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Looks up the seek bar on each call. The live branch runs only when the service holds this
     * playlist; otherwise every control is reset to the idle state.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                // The bar's max is the track duration, so progress and position share a unit.
                // Position or duration of -1 shows 0:00.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the label was not cached, no status is set,
                    // or the status is no_track, so text from now-playing broadcasts is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitleText(this.audioService.getTrackTitle());
                    }
                    final int position = this.audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTimeText(currentTime);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");
                    // Starts the once-per-second updater only while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                        // Only user drags seek, and only while this playlist is loaded. The time
                        // label follows the drag either way.
                        if (b && Audio609399.this.audioService != null) {
                            if (Audio609399.this.isPlayingThisPlaylist()) {
                                Audio609399.this.audioService.seekTo(n);
                            }
                            Audio609399.this.setCurrentTimeText(TimeFormat.format(n));
                        }
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitleText(this.getString(R.string.no_track));
                this.stopBlinking();
                // Redraws rows so any playing markers are cleared.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Expands the refresh item's action view when the menu exists. Otherwise progressWhenReady
     * stays true, and onCreateOptionsMenu starts the animation when it finds the item.
     */
    private void startRefreshAnimation() {
        boolean progressWhenReady = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressWhenReady = false;
        }
        this.progressWhenReady = progressWhenReady;
    }
    
    private void stopRefreshAnimation() {
        // Also clears any request waiting in progressWhenReady.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }
    
    private boolean canWriteSettings() {
        // Below API 23 no write-settings grant is needed; from API 23 Settings.System.canWrite
        // decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    /**
     * Stores the request (menu group 1, 2 or 3) and the playlist index, then asks before opening
     * the system write-settings screen. The positive button opens that screen with request code
     * 50. Any other answer drops the pending request.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionRequest, final int pendingTrackIndex) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio609399.this.pendingPermissionRequest = -1;
                        Audio609399.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.veldetro.boobamusique"));
                        Audio609399.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio609399.this.pendingPermissionRequest = -1;
                        Audio609399.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio609399.this.pendingPermissionRequest = -1;
                Audio609399.this.pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * A missing TelephonyManager counts as phone-capable.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * type is RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Any other value
     * throws.
     */
    private String getRingtoneTypeName(final int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE: {
                    resId = R.string.ringtone;
                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    resId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + type);
                }
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }
    
    /**
     * The first argument is the track index and the second a RingtoneManager type. Checks run in
     * order: external storage mounted, playlist present, valid index with an item, not a live
     * stream, and for ringtones a phone-capable device. Only then is SetRingtoneService started
     * with the item, folder and type.
     */
    private void setRingtone(final int n, final int n2) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem current = null;
                if (this.playlist.isValidIndex(n)) {
                    current = this.playlist.getItem(n);
                }
                if (current != null) {
                    if (current.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(n2)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasPhoneService() && n2 == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.veldetro.boobamusique.SetRingtoneService.AUDIO_ITEM", current);
                    intent.putExtra("com.veldetro.boobamusique.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.veldetro.boobamusique.SetRingtoneService.RINGTONE_TYPE", n2);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(n2)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * This is the second step after write-settings access. The request code is the menu group, so
     * onRequestPermissionsResult can map it back: 1 is ringtone, 2 is notification, and 3 is alarm
     * (RingtoneManager.TYPE_ALARM).
     */
    private void requestRingtonePermission(final int pendingPermissionRequest, final int pendingTrackIndex) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingTrackIndex = pendingTrackIndex;
        // Without storage permission, a rationale dialog comes first when the platform asks for
        // one. Its OK button requests the permission with the group as request code; otherwise the
        // request is made directly.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        switch (n) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio609399.this.pendingPermissionRequest = -1;
                                Audio609399.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio609399.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio609399.this.pendingPermissionRequest);
                                return;
                            }
                            default: {
                                Audio609399.this.pendingPermissionRequest = -1;
                                Audio609399.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio609399.this.pendingPermissionRequest = -1;
                        Audio609399.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
            }
        }
        else {
            // With permission already granted, the ringtone is set at once and the pending request
            // is cleared.
            switch (pendingPermissionRequest) {
                case 1: {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }
    
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons, so callers switch on the button value it receives.
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    @Override
    public void onRequestPermissionsResult(final int n, final String[] permissions, final int[] grantResults) {
        switch (n) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }
    
    @Override
    protected void onActivityResult(final int n, final int n2, final Intent data) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    this.requestRingtonePermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(n, n2, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio609399_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    public void onPlaylistItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }
    
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        // Pending state is cleared at once; the fields and dialog are updated in a posted
        // runnable. TrackInfo is compared with TrackInfo.empty() by reference, so only that
        // instance counts as empty.
        this.pendingInfoTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio609399.this.removeDialog(3);
                    String shoutcastText;
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        final String property = System.getProperty("line.separator");
                        if (trackInfo.getDescription().length() > 0) {
                            // With a description, the title becomes item title, two line
                            // separators, then the description. The status block lists online or
                            // offline (streamStatus nonzero means online), current over limit
                            // listeners, peak, max and bitrate, one per line.
                            Audio609399.this.trackInfoTitle = audioItem.title + property + property + trackInfo.getDescription();
                        }
                        else {
                            Audio609399.this.trackInfoTitle = audioItem.title;
                        }
                        shoutcastText = new StringBuilder().append(Audio609399.this.getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property).append(Audio609399.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.listenerLimit)).append(property).append(Audio609399.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(property).append(Audio609399.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(property).append(Audio609399.this.getString(R.string.metadata_bitrate, trackInfo.bitrate)).toString();
                    }
                    else {
                        Audio609399.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    Audio609399.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those sections.
                    Audio609399.this.trackInfoArtist = "";
                    Audio609399.this.trackInfoAlbum = "";
                    Audio609399.this.trackInfoYear = "";
                    Audio609399.this.trackInfoDescription = audioItem.description;
                    Audio609399.this.trackInfoScrollY = 0;
                    Audio609399.this.showingTrackInfo = true;
                    // The dialog is shown after the fields are set, since onPrepareDialog reads
                    // them.
                    Audio609399.this.showDialog(2);
                    // A live page that gave no metadata is not fetched again.
                    if (trackInfo == TrackInfo.empty() && audioItem.source.isLive() && Audio609399.this.hasNewHtml(audioItem.url)) {
                        Audio609399.this.lastBadHtml = audioItem.url;
                    }
                }
            });
        }
    }
    
    // Used by the helpers Audio609399TrackListener, InfoCallback and InfoRunnable, which
    // nothing creates.

    // Shows the item's info; a Track carries no fields of its own.
    void showTrackInfo(final AudioItem item, final Track track) {
        this.showTrackInfo(item, TrackInfo.empty());
    }

    // Ends the pending fetch once the progress dialog is gone.
    void clearPendingTrackInfo() {
        this.pendingInfoTask = null;
        this.pendingTrackItem = null;
    }

    // Drops an info dialog built for earlier fields, so showDialog(2) builds it afresh.
    void removeTrackInfoDialog() {
        this.removeDialog(2);
    }

    void resetTrackInfoScroll() {
        // Resets the info dialog's scroll offset to the top.
        this.trackInfoScrollY = 0;
    }
    
    private boolean hasNewHtml(final String s) {
        // False for a null URL, and for the URL stored in lastBadHtml.
        return s != null && !s.equals(this.lastBadHtml);
    }
    
    // True when the cache entry's file exists on disk.
    private boolean isCachedFileAvailable(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCacheFilePath(path)).exists();
    }
    
    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist playlist) {
        // Transfers the service's current track to the new list before handing it over. The
        // service's index is kept if it still points at the service's current item. Otherwise the
        // item is searched in the new list, first as an item and then by URL. For example, index
        // -1 with current item X found at 5 selects 5.
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                // When both are the same instance, the index is already right and only the
                // playback state is copied.
                if (!servicePlaylist.isIdenticalTo((Object)this.playlist)) {
                    // A different playlist in the service is left untouched.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = this.audioService.getState();
            }
            // Reached when the service had no playlist or holds the same one; either way the new
            // list is handed over with start position 0.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }
    
    @Override
    public void onPlaylistItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, n, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneMenu && this.hasPhoneService()) {
                contextMenu.add(1, n, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                contextMenu.add(2, n, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                contextMenu.add(3, n, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                contextMenu.add(4, n, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // Group 19 deletes the track from the cache, directly when the service is bound and
            // otherwise through a DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFromCache(item.url);
                            return true;
                        }
                        final Intent intent = new Intent("com.veldetro.boobamusique.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.veldetro.boobamusique.extra.FROM_URI", item.url);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Group 18 resets the saved playback position to 0. When this playlist is loaded and
            // the index is playable, the service also seeks to 0. The list is redrawn after any
            // change.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayableIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setPlayOnReady(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPlaybackPosition(this.playlist.urlAt(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setPlaybackPosition(this.playlist.urlAt(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Groups 17 and 16 stop or pause, but only when the track belongs to the playlist the
            // service holds.
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayableIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setPlayOnReady(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayableIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setPlayOnReady(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Group 6 stores the item and shows the progress dialog, whose onPrepareDialog starts
            // the metadata fetch.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null) {
                        item2.source.isLive();
                        this.pendingTrackItem = item2;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Group 13 cancels a download and needs the cache service to be bound.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item3 = this.playlist.getItem(itemId);
                    if (item3 != null) {
                        this.audioCacheService.cancelDownload(item3.url);
                        return true;
                    }
                }
                break;
            }
            // Group 12 downloads cacheable, non-live tracks without autoplay, directly or through
            // a DOWNLOAD intent.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item4 = this.playlist.getItem(itemId);
                    if (item4 != null && item4.isCacheable() && !item4.source.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(item4.url);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.veldetro.boobamusique.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.veldetro.boobamusique.extra.FROM_URI", item4.url);
                        downloadIntent.putExtra("com.veldetro.boobamusique.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            // Group 11 downloads and then plays. The play intent is wrapped in a PendingIntent the
            // cache service fires after the download, with a nested PendingIntent that reloads the
            // saved playlist.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item5 = this.playlist.getItem(itemId);
                    if (item5 != null && item5.isCacheable() && !item5.source.isLive()) {
                        // Separate request codes from RequestCodes.next keep the play and load
                        // PendingIntents from matching each other or older ones.
                        final int requestCode = RequestCodes.next();
                        final Playlist playlist = this.playlist;
                        final String title = item5.title;
                        final Intent playIntent = new Intent("com.veldetro.boobamusique.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.veldetro.boobamusique.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.veldetro.boobamusique.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.veldetro.boobamusique.extra.PLAYLIST_ID", playlist.playlistId);
                        }
                        playIntent.putExtra("com.veldetro.boobamusique.extra.PLAYLIST_MANAGER_PREFIX", Audio609399_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.veldetro.boobamusique.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio609399_PlaylistManager.createLoadIntent(this, "Audio609399_playlist.json");
                        playIntent.putExtra("com.veldetro.boobamusique.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent shows an error, and the selection is still
                        // consumed.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(item5.url, false, true, playPendingIntent);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.veldetro.boobamusique.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.veldetro.boobamusique.extra.FROM_URI", item5.url);
                            downloadIntent.putExtra("com.veldetro.boobamusique.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.veldetro.boobamusique.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            // Group 4 shares the track's listening text, or shows an error toast when there is no
            // playlist or item.
            case 4: {
                if (this.showShareMenu) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item6 = this.playlist.getItem(itemId);
                        if (item6 != null) {
                            final String s = this.buildListeningText(item6);
                            final String listeningText = (s.length() == 0) ? this.getString(R.string.listening_to, ThemeColors.colorName(this, this.accentColor)) : s;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", listeningText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            // Groups 3, 2 and 1 set alarm, notification and ringtone sounds. Without
            // write-settings access the settings step runs first; otherwise the storage permission
            // step runs directly.
            case 3: {
                if (this.showAlarmMenu) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.showNotificationMenu) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 1: {
                if (this.showRingtoneMenu) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
        }
        return true;
    }
    
    /**
     * Builds the share text inside the listening_to string. Title "Song", album "A", no artist and
     * year "1999" give "Song (A, 1999)", and a remote item appends a space and its URL. Without a
     * title only the URL is used, and a null item gives empty text.
     */
    private String buildListeningText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (!hasAlbum && !hasArtist && !hasYear) {
                    text = audioItem.title;
                }
                else {
                    String details = audioItem.title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.url;
                }
            }
            else if (audioItem.url != null && audioItem.url.length() > 0) {
                text = audioItem.url;
            }
        }
        return this.getString(R.string.listening_to, text);
    }
    
    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service's playlist counts as the same list as this
        // one.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Applies manager results to this screen. Loaded and expanded lists replace the playlist and
     * take the stored modes, and the refresh animation stops after an expansion or an expansion
     * error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.veldetro.boobamusique.Audio609399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: the service follows
                // when it has no playlist or holds the same list.
                final boolean serviceFollows = Audio609399.this.audioService != null && (Audio609399.this.audioService.getPlaylist() == null || Audio609399.this.audioService.getPlaylist().isSamePlaylist(Audio609399.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio609399.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio609399.this.getShuffleMode();
                final Playlist currentPlaylist = Audio609399_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio609399.this.playlist = currentPlaylist;
                    // The stored modes override whatever the loaded list carried.
                    Audio609399.this.playlist.repeatMode = repeatMode;
                    Audio609399.this.playlist.shuffleMode = shuffleMode;
                    Audio609399.this.syncServicePlaylist(Audio609399.this.playlist);
                    Audio609399.this.refreshList();
                    Audio609399.this.updateModeIndicators();
                    // The loaded list is written back through the manager right away.
                    Audio609399.this.savePlaylist();
                    if (serviceFollows) {
                        Audio609399.this.audioService.setPlaylist(Audio609399.this.playlist);
                        Audio609399.this.audioService.startPosition = 0;
                    }
                    Audio609399.this.refreshPlaybackUi();
                    if (Audio609399.this.audioService != null && Audio609399.this.isPlayingThisPlaylist() && Audio609399.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio609399.this.startBlinking();
                    }
                }
            }
            else if ("com.veldetro.boobamusique.Audio609399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old file falls back to a fresh expansion.
                Audio609399.this.expandPlaylist();
            }
            else if ("com.veldetro.boobamusique.Audio609399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case but without a save, since EXPAND was sent with
                // SAVE_AFTER_EXPANDING. The animation stops even when the manager returns no
                // playlist.
                final boolean serviceFollows2 = Audio609399.this.audioService != null && (Audio609399.this.audioService.getPlaylist() == null || Audio609399.this.audioService.getPlaylist().isSamePlaylist(Audio609399.this.playlist));
                final Playlist.RepeatMode repeatMode2 = Audio609399.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio609399.this.getShuffleMode();
                final Playlist currentPlaylist2 = Audio609399_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio609399.this.playlist = currentPlaylist2;
                    Audio609399.this.playlist.repeatMode = repeatMode2;
                    Audio609399.this.playlist.shuffleMode = shuffleMode2;
                    Audio609399.this.syncServicePlaylist(Audio609399.this.playlist);
                    Audio609399.this.refreshList();
                    Audio609399.this.updateModeIndicators();
                    if (serviceFollows2) {
                        Audio609399.this.audioService.setPlaylist(Audio609399.this.playlist);
                        Audio609399.this.audioService.startPosition = 0;
                    }
                }
                Audio609399.this.stopRefreshAnimation();
            }
            else if (!"com.veldetro.boobamusique.Audio609399.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.veldetro.boobamusique.Audio609399.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.veldetro.boobamusique.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus, or valueOf throws. Only
                    // ERROR_EXPANDING changes anything here.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio609399.this.stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.veldetro.boobamusique.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.veldetro.boobamusique.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Reconciles cache entries with the playlist and playback state off the main thread and
     * returns whether anything changed. The activity field must be set before execute, and a
     * missing playlist or cache service gives false.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio609399 activity;
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Network checks are read once per run, before the loop.
                final boolean canCache = NetworkChecker.canCache();
                final boolean canDownload = NetworkChecker.canDownload();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item. Since samePlaylist is then false, the current-item step below
                    // never runs.
                    final AudioItem current = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so onStop ends it between items.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean matches = item.matches(current);
                            if (this.activity.audioCacheService.hasItem(url)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // Pinned entries lose their downloaded flag when caching is not
                                // allowed or the file is gone. Unpinned DOWNLOADED entries are
                                // re-marked downloaded when the file exists, or reset to NONE
                                // otherwise.
                                if (cacheItem.pinned) {
                                    if (!(canCache && this.activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (canCache && this.activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED entries start downloading when the network allows and the
                                // track is cacheable and not live. PLAYING or STREAMING entries
                                // that are no longer the current track become STOPPED.
                                final CacheItem.Status status = cacheItem.status;
                                if (canDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        this.activity.audioCacheService.startDownload(item.url);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!samePlaylist || !matches)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry becomes STREAMING, PLAYING or PAUSED from
                            // the service's state. When the service is neither playing nor paused
                            // it is left as is and no change is recorded.
                            if (samePlaylist && matches) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the pinned and downloaded checks run. A
                    // pinned entry whose file is present and allowed is skipped unchanged.
                    final int size2 = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < size2 && !this.isCancelled(); ++j) {
                        final AudioItem item2 = this.activity.playlist.getItem(j);
                        if (item2 != null) {
                            final String url2 = item2.url;
                            if (this.activity.audioCacheService.hasItem(url2)) {
                                final CacheItem cacheItem2 = this.activity.audioCacheService.getItem(url2);
                                if (cacheItem2.pinned) {
                                    if (canCache && this.activity.isCachedFileAvailable(cacheItem2.filePath)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(url2, false);
                                }
                                else {
                                    if (cacheItem2.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canCache && this.activity.isCachedFileAvailable(cacheItem2.filePath)) {
                                        this.activity.audioCacheService.setDownloaded(url2, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(url2, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean)o;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Updates the controls from audio service broadcasts. Every broadcast is ignored unless the
     * service holds this playlist, so another playlist's events never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio609399.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.veldetro.boobamusique.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState; Enum.valueOf throws for a missing or
                // unknown name. The player type extra is read but does not affect the branches
                // below.
                final String state = intent.getStringExtra("com.veldetro.boobamusique.extra.STATE");
                intent.getIntExtra("com.veldetro.boobamusique.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped resets the bar and time and shows play. The title is blanked unless
                    // it already shows no_track.
                    case Stopped: {
                        if (Audio609399.this.seekBar == null) {
                            Audio609399.this.seekBar = (SeekBar)Audio609399.this.findViewById(R.id.seekbar);
                        }
                        if (Audio609399.this.seekBar != null) {
                            Audio609399.this.seekBar.setProgress(0);
                        }
                        Audio609399.this.setCurrentTimeText("0:00");
                        Audio609399.this.updatePlayPauseButtons(false);
                        Audio609399.this.stopBlinking();
                        if (Audio609399.this.statusText != null && !Audio609399.this.statusText.equals(Audio609399.this.getString(R.string.no_track))) {
                            Audio609399.this.setTrackTitleText("");
                            break;
                        }
                        break;
                    }
                    // Paused shows play and starts the blinking label; Playing redraws everything
                    // and stops the blink.
                    case Paused: {
                        Audio609399.this.updatePlayPauseButtons(false);
                        Audio609399.this.startBlinking();
                        break;
                    }
                    case Playing: {
                        Audio609399.this.refreshPlaybackUi();
                        Audio609399.this.updatePlayPauseButtons(true);
                        Audio609399.this.stopBlinking();
                        break;
                    }
                    // Preparing shows the new title and the pause button before audio starts, with
                    // the position reset to 0:00.
                    case Preparing: {
                        if (Audio609399.this.audioService != null) {
                            Audio609399.this.setTrackTitleText(Audio609399.this.audioService.getTrackTitle());
                        }
                        Audio609399.this.updatePlayPauseButtons(true);
                        Audio609399.this.stopBlinking();
                        if (Audio609399.this.seekBar != null) {
                            Audio609399.this.seekBar.setProgress(0);
                        }
                        Audio609399.this.setCurrentTimeText("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change so playing markers follow.
                final RecyclerView.Adapter adapter = Audio609399.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.veldetro.boobamusique.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio609399.this.seekBar != null) {
                    // The position extra defaults to 0 and is in the same unit as the bar's max.
                    final int position = intent.getIntExtra("com.veldetro.boobamusique.extra.SEEK_POSITION", 0);
                    Audio609399.this.seekBar.setProgress(position);
                    Audio609399.this.setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.veldetro.boobamusique.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.veldetro.boobamusique.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows no_track. While stopped, new text is blanked unless
                // the label already shows no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio609399.this.audioService != null && Audio609399.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio609399.this.statusText != null && !Audio609399.this.statusText.equals(Audio609399.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = Audio609399.this.getString(R.string.no_track);
                }
                Audio609399.this.setTrackTitleText(nowPlayingText);
            }
            else if (!"com.veldetro.boobamusique.broadcast.TRACK_CHANGED".equals(action) && "com.veldetro.boobamusique.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.veldetro.boobamusique.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio609399.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }
}
