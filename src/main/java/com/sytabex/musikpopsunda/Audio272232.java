/*
 * Shows a playlist of audio tracks in a RecyclerView above a set of player controls: play, pause,
 * previous, next, shuffle, repeat and a seek bar. Playback itself runs in a bound AudioService,
 * which the activity drives by sending it start-service intents. When the track resource arrays
 * need expanding, the playlist is loaded, expanded and saved by Audio272232_PlaylistManager, and
 * PlaylistManagerReceiver takes the results back from its broadcasts. Otherwise the playlist is
 * built directly from the arrays. Services are bound and receivers registered in onStart, and both
 * are released in onStop. AudioServiceReceiver keeps the controls in step only while the service
 * is playing this activity's playlist. Shuffle and repeat modes persist in shared preferences, and
 * row context menus set sounds, share tracks and fetch track info through async tasks.
 */
package com.sytabex.musikpopsunda;

import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * The activity listens for clicks on its own control buttons, and is passed to PlaylistAdapter as
 * both the row click listener and the row context-menu listener.
 */
public class Audio272232 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sInitialized = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be navigated to.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    /**
     * Handed to AppUtils.getAppName when a share text has to fall back to the app name.
     */
    int defaultColor = -1;

    /**
     * Holds the last text given to setTrackTitle, even when no title view exists yet. It is saved
     * under "StatusText" and shown again in onCreate. The receivers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Holds the requested sound kind (1 ringtone, 2 notification, 3 alarm) while a permission step
     * is pending, and -1 otherwise. It is also used as the storage permission request code, so
     * onRequestPermissionsResult can map the answer back to a sound type.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the track index chosen in the context menu. It is set and
     * cleared together with pendingRequestCode, and -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * True from the cache connection callback until onStop unbinds it or the service disconnects.
     * onStart binds again only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * The running reconcile pass started on each cache connection. onStop cancels it and drops the
     * reference.
     */
    private CacheStateTask cacheStateTask;

    /**
     * Root of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is saved with the instance state and reapplied
     * after the dialog lays out, so a rotated dialog reopens where it was.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog. These fields survive recreation through the saved
     * bundle, so the dialog can be rebuilt without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up, and null otherwise. It is
     * parcelled into the saved state, and a non-null value makes onCreate treat the list as
     * freshly needed.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch task behind the progress dialog. It is cancelled when that dialog is cancelled or the
     * activity is destroyed, and is set to null once its result is handed on.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose HTML metadata came back empty, so that stream is not
     * fetched again. It is volatile, so a write made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable says the resource arrays must be expanded. The playlist then
     * goes through the manager service: it is loaded or expanded in onCreate, saved in onStop and
     * reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played as soon as both the playlist and the service are
     * available. The service connection and refreshPlaylistView each clear it after acting.
     */
    private boolean pendingAutoPlay;
    /**
     * Set while the framework asks for a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null before the options menu exists or when the refresh action
     * was removed, which is why refresh animations are deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu item existed. onCreateOptionsMenu
     * starts it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. Only expandable playlists get
     * it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen. The dialog's OK and cancel
     * handlers clear it, and it is saved with the instance state.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. When the service already holds a playlist judged the same by
     * isSameAs, this field is swapped for the service's instance so both share current index and
     * order.
     */
    private Playlist playlist;
    private CacheSession cacheWatcher;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * One Toast is reused, so a new mode message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * accentColor tints active controls and inactiveColor tints shuffle and repeat when they are
     * off. applyThemeColors recomputes both.
     */
    private int accentColor = 0xDfffffff;
    private int inactiveColor = 0xDfffffff;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Stops onStart from issuing a second bindService while a bind is already pending. onStop
     * clears it together with serviceBound, so the next start binds again.
     */
    private boolean serviceStartRequested = false;
    /**
     * Each receiver is non-null exactly while it is registered. onStart registers it and onStop
     * unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These flags gate the context menu actions and the share action bar item. All of them start
     * enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Blinks the current time view while playback is paused.
    private boolean trackInfoBlinkOn = false;

    /**
     * Created with the activity, so it posts to the thread that built the activity. Results from
     * fetch callbacks are posted through it before they touch dialogs.
     */
    private final Handler handler = new Handler();

    // Display rotation at creation, or -1 if unknown.
    private int displayRotation = -1;

    /**
     * Receives the player service once binding completes, then syncs the playlist both ways and
     * refreshes the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service instance out of the binder's serviceReference. It must be stored
            // before updateSeekBar, which reads audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A service that is already paused makes the elapsed time blink, matching the Paused
            // broadcast path.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases follow. If the service holds a non-empty playlist that isSameAs ours, we
            // adopt the service's instance so both share index and state. If the service has no
            // playlist or an empty one, ours is handed to it. If the service holds a different
            // non-empty playlist, both are left alone.
            if (Audio272232.this.playlist != null && Audio272232.this.audioService != null) {
                Playlist servicePlaylist = Audio272232.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio272232.this.playlist.isSameAs(servicePlaylist)) {
                        Audio272232.this.playlist = servicePlaylist;
                        // startIndex 0 and auto-play off are set here as everywhere else a
                        // playlist is handed to the service in this activity.
                        Audio272232.this.audioService.startIndex = 0;
                        Audio272232.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio272232.this.audioService.setPlaylist(Audio272232.this.playlist);
                    Audio272232.this.audioService.startIndex = 0;
                    Audio272232.this.audioService.setAutoPlay(false);
                }

                // Deferred auto-play runs once, from index 0, and the flag is then cleared so a
                // later reconnect does not restart playback.
                if (Audio272232.this.pendingAutoPlay) {
                    playTrackAt(0);
                    Audio272232.this.pendingAutoPlay = false;
                }
            }

            // Shuffle and repeat indicators are redrawn from the stored preferences after the
            // service is known.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, asks it for this activity's cache file and then starts a
     * CacheStateTask to reconcile the cache flags with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.requestCacheFile("Audio272232_cache.dat");

            cacheStateTask = new CacheStateTask();
            // The task reaches the playlist and both services through this reference.
            cacheStateTask.activity = Audio272232.this;
            cacheStateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Drops the cache watcher along with the bound flag.
            cacheWatcher = null;
        }
    };

    /**
     * Each tick flips trackInfoBlinkOn. Consecutive ticks therefore show and hide the current
     * time: a tick with the flag off hides the view, and the next one shows it. The tick interval
     * belongs to BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (trackInfoBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                trackInfoBlinkOn = !trackInfoBlinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing. A stop or pause therefore ends the polling on the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // Position -1 means the service has no position. The text falls back to
                    // "0:00", and SeekBar clamps the negative progress to its minimum.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void onToolbarSwatchReady(int colorFromDrawable, int colorFromTheme) {
        // Colors the music controls from the toolbar swatch
        if (colorFromDrawable != -1) {
            // -1 means the drawable gave no color, and then the background is left as it was. The
            // theme color is still applied on the next line.
            toolbarColor = colorFromDrawable;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(colorFromTheme);
    }

    /**
     * Works out the accent and inactive colors, then tints every control. For example, with accent
     * -1 and a resolvable toolbar_theme, accent becomes that theme's primary color and inactive
     * its secondary color derived from the accent. If toolbar_theme resolves to 0, accent keeps
     * its previous value and inactive equals accent. Play, pause, previous, next and both time
     * texts get the accent color. Shuffle and repeat get the inactive color until their update
     * methods recolor them by mode.
     */
    private void applyThemeColors(int accent) {
        if (accent == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = accent;
        }

        inactiveColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicatorview = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorview != null) {
            shuffleIndicatorview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicatorview = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorview != null) {
            repeatIndicatorview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen is reachable for the "material" style.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272232_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        // Always yields "audio_event". Callers below invoke it and discard the result.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio272232_activity_title);

        // Inflates the music controls into the stub. Setting the inflated id to View.NO_ID lets
        // the inflated root keep the id from its own layout. If inflation yields nothing, the stub
        // is hidden.
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsViewStub.inflate();
            if (musicControls == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often. The
        // other buttons are only wired to this click listener.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler must exist in audio_main, since it is used without a null check here and in
        // many handlers. Fixed size lets the list skip relayout when only row contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unset defaultColor, which is then taken from the theme.
        if (defaultColor == -1) {
            defaultColor = AppUtils.getDefaultColor(this);
        }

        boolean hadTrackInfo = false;

        // Restores what onSaveInstanceState wrote, key for key, so the track info dialog, the
        // title text and the refresh state survive recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // The list is treated as needing fresh data when a track info fetch was running or the
            // info dialog was open.
            if (pendingTrackInfoItem != null || showingTrackInfo) {
                hadTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;

        // If the manager is not already busy, the playlist is obtained now. If it is busy, the
        // playlist arrives later through PlaylistManagerReceiver.
        if (!Audio272232_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272232_track_types, R.array.Audio272232_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 when track info was on screen, otherwise 86400000 ms, which is 24
                // × 60 × 60 × 1000, one day. The age limit goes to the manager with the LOAD
                // request.
                long maxAgeMillis = (showingTrackInfo || hadTrackInfo) ? 0L : 86400000L;
                loadPlaylistFromCache(maxAgeMillis);

            } else {
                // A non-expandable playlist is built synchronously from the four parallel resource
                // arrays and takes the shuffle and repeat modes from preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio272232/playlist_755302_544913_272232";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio272232_track_files,
                        R.array.Audio272232_track_titles,
                        R.array.Audio272232_track_descriptions,
                        R.array.Audio272232_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here. After recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272232_track_types, R.array.Audio272232_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion keeps the refresh indicator spinning across recreation. The
            // EXPANDED or ERROR broadcast stops it.
            if (Audio272232_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            // Rotation is recorded only when a default display is returned.
            displayRotation = d.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme. A toolbar swatch may
        // override them later through onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change. onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Asks the manager service to load the saved playlist file if it is no older than
     * maxAgeMillis. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter triggers expandPlaylist.
     */
    private void loadPlaylistFromCache(long maxAgeMillis) {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272232.PlaylistManager.action.LOAD", null, this,
                Audio272232_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272232_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The application context is used for the intent, unlike load and save.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272232.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio272232_PlaylistManager.class);

        // The manager is seeded with a bare playlist carrying the key, modes and class name. The
        // intent then names the resource arrays to expand into it, and the manager reads the seed
        // through its static setter.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio272232/playlist_755302_544913_272232";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio272232_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272232_track_files);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272232_track_titles);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272232_track_descriptions);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272232_track_types);

        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272232_playlist.json");
        // The manager is asked to save the expanded result to the same file that
        // loadPlaylistFromCache reads.
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272232.PlaylistManager.action.SAVE", null, this,
                Audio272232_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272232_playlist.json");
        // The playlist must be handed to the manager before the SAVE intent is sent, because the
        // intent carries only the file name.
        Audio272232_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into the existing one. It
     * then restores the scroll position saved by saveListState and, if auto-play is pending,
     * starts track 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272232));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The activity-private preferences from getPreferences, not the shared mode
            // preferences file.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play starts only when the service is stopped, or when it is paused on a
                // different playlist, so paused playback of this same list is not restarted.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    // Takes over the player's playlist position when the player still plays this list.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() is called before the comparisons.
                Playlist.prepare();

                // isEqualTo means the service already has this list, so index matching is skipped.
                // A different list that is not even isSameAs makes the method return without
                // handing anything to the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only while its item still matches the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as an item and then by URI, and -1 is used when there is no
                    // current item.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that is not found leaves the new list's cursor where it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list inherits the service's playback state, so rows draw the playing or
                // paused mark correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached also when the service had no playlist at all, in which case the new list is
            // simply handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            // Play always hands this activity's playlist to the service first, then plays from the
            // list's current index, or 0 when there is no list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {
                // Previous and next go to the service only while it plays this list. Otherwise
                // only the local cursor moves and the rows are redrawn, so the selection changes
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes and shows a message for the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();

                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, one step per tap.
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies the mode to our list and to the service's list and updates the indicator. It stores
     * the mode name, then shows the message when one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            // The service's copy is reshuffled only when its order differs from ours. When both
            // fields point to the same adopted instance, hasSameOrder holds and the list is not
            // shuffled twice.
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        // commit() writes synchronously, so getPlaylistMode reads the new value straight away. The
        // preferences file name is shared with getPlaylistMode.
        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service is told first, then our list. The name is stored under REPEAT_MODE, which
     * getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon tinted inactive. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both tinted with the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicatorView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicatorView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and tint it inactive. SHUFFLE only changes the
     * tint and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Redraws both indicators from the stored preferences, not from the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and reused, so a fast run of taps replaces
            // the text instead of stacking toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the which argument.
        // The cancel listener covers back presses and taps outside the dialog.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is reread on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed. The START action rides on
        // the bind intent, and serviceStartRequested keeps this from repeating until onStop resets
        // it.
        if (!serviceBound) {
            if (!serviceStartRequested) {
                serviceStartRequested = true;
                Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is bound again on each start until its connection callback sets the
        // flag.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for player state, now-playing text, position, track change and error broadcasts.
        // AudioServiceReceiver ignores them while another playlist is playing.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listens for the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio272232.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts,
        // which deliver playlists started by load or expand requests.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sytabex.musikpopsunda.Audio272232.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.sytabex.musikpopsunda.Audio272232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.sytabex.musikpopsunda.Audio272232.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.sytabex.musikpopsunda.Audio272232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.sytabex.musikpopsunda.Audio272232.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls with whatever service reference is held now. The connection
        // callback refreshes them again once binding completes.
        updateSeekBar();
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException; callers pass only ringtone, notification or alarm.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new java.lang.IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is still saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio272232_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinding also clears serviceStartRequested so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped so they are looked up fresh later. A null
        // title view also makes updateSeekBar fetch the now-playing text again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // Blinking stops and the time is left visible, so the view is not frozen in its hidden
        // phase.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A fetch still running is cancelled so its callback does not show a dialog for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is always shown as an action with its icon.
        // Otherwise it is removed from the menu.
        if (shareActionEnabled) {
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

        // The refresh item is kept only for expandable playlists. An animation requested before
        // the menu existed starts now that the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base activity's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Returning true consumes the item. Shuffle items leave the result false, so they also
        // reach the base class, and repeat items count as handled only when a playlist exists.
        switch(item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }

                break;

            // This item always shows the no-current-track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;

            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the new list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
            }
            break;

            case R.id.share: {
                String text = "";

                // With a loaded service track, the text is "listening to" plus the now-playing
                // text unless that equals no_track, followed by the URI for remote items. Without
                // one, the label of our list's current item is used, and otherwise the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
            }

            break;

            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Item ids carry the row position and group ids pick the action: 6 track info, 1 ringtone
        // (only on devices with telephony), 2 notification, 3 alarm, 4 share. Positions outside
        // the list add nothing.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position travels as the item id. -1 is passed straight to the base class.
        int trackIndex = item.getItemId();
        boolean result;

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set the track as a sound. Without write-settings access the system
                // settings screen is requested first, and the flow resumes from onActivityResult.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                }
                break;

                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                }
                break;

                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                }
                break;

                // Share builds a plain-text ACTION_SEND from the row's label, falling back to the
                // app name when the label is empty. Missing playlist or item shows an error toast
                // instead.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = buildTrackLabel(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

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
                }
                break;

                // Track info stores the row item and shows the progress dialog. onPrepareDialog
                // then starts the matching fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;

                // Groups 11 and 12 download a cacheable, non-live track, with and without
                // auto-play. When the cache service is not bound, the download goes as a DOWNLOAD
                // intent through the application context.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

                case 14: {
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case 15: {
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                // Pause (16) and stop (17) act only when the row is the current track of the list
                // the service is playing.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                        if (isSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                        if (isSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

                // Restart seeks to 0 when the row is the current playing track and clears its
                // saved cache progress. For any other row it clears only the saved progress, which
                // needs the cache service. Rows are redrawn only if something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                        boolean changed = false;

                        if (isSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Deletes the row's cache file, directly through the bound cache service or
                // through a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.sytabex.musikpopsunda.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                default:
                    // Unknown groups go to the base class, skipping the result assignment below.
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the share text for one item. For example, title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)". With all three it gives "Song (A, B, 1999)", and with only an
     * album "Song (B)". Remote items get a space and their URI appended. With no title the URI
     * alone is used, or an empty string. The result is always wrapped in the listening_to format.
     */
    private String buildTrackLabel(AudioItem item) {
        String label;
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String text = label + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    label = text + ")";
                }

                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }
        return getString(R.string.listening_to, label);
    }

    private boolean canWriteSettings() {
        // From API 23, changing system sounds needs the user-granted write-settings access.
        // Earlier versions always allow it.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only an explicit PHONE_TYPE_NONE
        // reports no phone.
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the pending sound kind and track, then asks for confirmation. OK opens the system
     * write-settings screen for this app with request code 50. Cancel, back and any other button
     * clear the pending values.
     */
    private void requestWriteSettingsPermission(int settingType, int trackIndex) {
        pendingRequestCode = settingType;
        pendingRingtoneType = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialogInterface, int i) {
                switch (i) {
                    case android.content.DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                        startActivityForResult(intent, REQUEST_PERMISSION_SETTINGS);
                        break;

                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(android.content.DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Stores the pending values, then checks storage permission. When permission is missing, a
     * rationale dialog or a direct request follows, using the sound kind (1 to 3) as request code.
     * When permission is granted, the sound is set at once and the pending values are cleared.
     */
    private void setTrackAsWithPermission(int whichSound, int trackIndex) {
        pendingRequestCode = whichSound;
        pendingRingtoneType = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio272232.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio272232.this.pendingRequestCode);
                                break;

                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, whichSound);
            }

        } else {
            switch (whichSound) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * On returning from the settings screen, access is checked again. If granted, the stored
     * request resumes and goes on to the storage check; if not, the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setTrackAsWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 map to ringtone, notification and alarm. The sound is set only when the
     * first result is granted, and the pending values are cleared after every answer, including
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Without a menu item yet, the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapsing also cancels any remembered request, so a later menu creation does not restart
     * the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list, restart refreshes ads and follows the manager's last status.
        // EXPANDED expands again, and SAVED reloads the saved file if it is at most a day old
        // (86400000 ms).
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272232_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so refreshPlaylistView can restore it.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is open. Otherwise it is not
        // written, and onCreate reads it back with a default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playback state name and the current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown. Unknown repeat modes check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem m = menu.findItem(R.id.shuffle_mode);
        if (m != null) {
            SubMenu shuffleModeSubmenu = m.getSubMenu();
            if (shuffleModeSubmenu != null) {
                MenuItem shuffleModeItem = null;
                Playlist.ShuffleMode mode = getPlaylistMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItem = shuffleModeSubmenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleModeItem = shuffleModeSubmenu.findItem(R.id.shuffle_mode_on);
                }

                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        m = menu.findItem(R.id.repeat_mode);
        if (m != null) {
            SubMenu repeatModeSubmenu = m.getSubMenu();
            if (repeatModeSubmenu != null) {
                MenuItem repeatModeItem = null;
                Playlist.RepeatMode mode = getRepeatMode();

                int id = 0;

                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                repeatModeItem = repeatModeSubmenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode value = null;

        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Reads the name written by setRepeatMode, with OFF as default. Enum.valueOf throws
            // IllegalArgumentException for a name that matches no constant, so only names of real
            // modes may be stored under this key.
            value = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (value == null) {
            if (playlist != null) {
                value = playlist.repeatMode;
            } else if (audioService != null) {
                value = audioService.getRepeatMode();
            } else {
                value = Playlist.RepeatMode.OFF;
            }
        }

        return value;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode value = null;

        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // Reads the name written by setPlaylistMode, with SEQUENTIAL as default. The same
            // valueOf rule applies to stored names.
            value = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (value == null) {
            if (playlist != null) {
                value = playlist.shuffleMode;
            } else if (audioService != null) {
                value = audioService.getShuffleMode();
            } else {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return value;
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the write-settings screen. It is distinct from the storage permission codes
     * 1 to 3, so onActivityResult can recognise it.
     */
    protected static final int REQUEST_PERMISSION_SETTINGS = 50;

    /**
     * Managed dialogs are built once per id and refilled in onPrepareDialog each time they are
     * shown. Closing the info dialog by OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setIcon(0)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(android.content.DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the fetch, forgets the item and removes
                // the dialog, so the next request builds and prepares it fresh.
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream status, description) is shown with its heading
        // and divider only when its text is non-empty, and is hidden entirely otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackTitle.setText(trackInfoTitle);
                    } else {
                        trackTitle.setText(getString(R.string.track_has_no_title));
                    }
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

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out its text.
                            // Scrolling before layout would have no content height to scroll in.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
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

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Runs each time the progress dialog is shown and starts one fetch for the stored
            // item. Live streams get HTML metadata, assets get tags from their file descriptor,
            // and other tracks get tags from their stream.
            final AudioItem finalItem = pendingTrackInfoItem;

            if (finalItem != null) {
                if (finalItem.type.isLiveStream()) {
                    // A stream whose last fetch came back empty is not fetched again. Its dialog
                    // opens at once with empty metadata.
                    if (isNewBadHtml(finalItem.uri)) {
                        pendingTrackInfoItem = finalItem;
                        HtmlFetchTask.LoadCallback callback = new HtmlFetchTask.LoadCallback() {
                            @Override
                            public void onLoaded(TrackMetadata metadata) {
                                // Null or empty metadata marks this stream's URI as bad before the
                                // dialog is shown.
                                if (metadata == null || metadata == TrackMetadata.empty()) {
                                    lastBadHtml = finalItem.uri;
                                }
                                showTrackInfoDialog(finalItem, metadata);
                            }

                            @Override
                            public void onError(String html, int code) {
                            }
                        };

                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(callback);
                        trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{finalItem.uri});

                    } else {
                        showTrackInfoDialog(finalItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = finalItem;

                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                // Dialog changes are posted to the activity's handler, so they run
                                // on the thread that created the activity whatever thread
                                // delivered the callback.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // The tags carry no title: the playlist title is shown.
                                        // Album, artist and year are kept as returned, and
                                        // onPrepareDialog hides the empty ones.
                                        trackInfoTitle = finalItem.title;
                                        trackInfoAlbum = trackInfo != null ? trackInfo.album : null;
                                        trackInfoArtist = trackInfo != null ? trackInfo.artist : null;
                                        trackInfoYear = trackInfo != null ? trackInfo.year : null;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = finalItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are opened under the playlist's folder when it has one. For
                    // example, folder "tracks" and URI "a.mp3" open "tracks/a.mp3", while an empty
                    // or null folder opens "a.mp3".
                    if (finalItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = finalItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String trackName = (folder != null && !"".equals(folder)) ? (folder + "/" + url) : url;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackName)});

                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoEmptyRunnable(this, finalItem));
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{finalItem.uri});
                    }
                }

            } else {
                // Without a stored item there is nothing to fetch, so the progress dialog is
                // removed on the next loop pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Enables the seek bar only while the service plays this list. Max becomes the track duration,
     * and a position of -1 shows 0 and "0:00". A duration of -1 shows "0:00" as total. Polling
     * starts while playing, and drags from the user seek the service. Otherwise the bar is
     * disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null title view means the title needs refreshing, as after onStop or
                    // playTrackAt, so the now-playing text is fetched again.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Programmatic progress updates from the poller and
                        // broadcasts also trigger this callback and must not seek.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Zeroes the bar and the elapsed time. The bar is looked up again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Does nothing when the time view was never looked up. Otherwise it stops the timer and
        // leaves the view visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The time views are looked up lazily on first use and kept afterwards.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves our cursor to the row, then plays it only when the adapter yields an item and a
     * service is held. The service gets our list and a play intent with the index. If not bound,
     * the same intent is used to bind; if bound, the controls are refreshed.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar show the new track's now-playing
            // text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Updates the controls from player broadcasts, but ignores them while the service plays some
     * other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

                // The state travels as an enum name. Preparing shows the new title and the pause
                // button at 0:00. Stopped resets the bar and blanks the title unless it already
                // reads no_track. Playing restarts polling, and Paused starts blinking. Every
                // state change redraws the rows.
                switch (AudioService.PlaybackState.valueOf(playerState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(Audio272232.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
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

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text is blanked while the service is
                // stopped, unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(Audio272232.this.getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if (!"com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)
                    && "com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                // Error broadcasts show their message in the title area. Track-change broadcasts
                // cause no action.
                String errorMessage = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The pause button shows only when the caller asks for it and the service plays this list.
     * Exactly one of play and pause is visible after each call.
     */
    private void updatePlayPauseButtons(boolean force) {
        boolean showPauseButton = force && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The single test behind every "is this list playing" branch. It needs a held service and a
     * playlist judged the same by isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * statusText is stored even without a title view, so the text can be saved and shown again
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // keepService is worked out before the playlist field is replaced. It holds when the
            // service has no list or holds one the same as our old list. The loaded list then
            // takes modes from preferences, is merged with the service's position, drawn, saved
            // and, if keepService holds, handed to the service.
            if ("com.sytabex.musikpopsunda.Audio272232.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean keepService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist mergedPlaylist = Audio272232_PlaylistManager.getPlaylist();

                if (mergedPlaylist != null) {
                    playlist = mergedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    savePlaylist();

                    if (keepService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    Audio272232.this.updateSeekBar();

                    // A paused service playing this list resumes blinking after the reload.
                    if (Audio272232.this.audioService != null && Audio272232.this.isPlayingThisPlaylist()
                            && Audio272232.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.sytabex.musikpopsunda.Audio272232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file leads to a full expansion from the resource arrays.
                expandPlaylist();

            } else if ("com.sytabex.musikpopsunda.Audio272232.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, but without saving here, since the EXPAND request already
                // asked for saving. The refresh spinner stops in every case.
                boolean keepService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist mergedPlaylist = Audio272232_PlaylistManager.getPlaylist();

                if (mergedPlaylist != null) {
                    playlist = mergedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (keepService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();

            } else if (!"com.sytabex.musikpopsunda.Audio272232.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.sytabex.musikpopsunda.Audio272232.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status stops the spinner. The status arrives as an enum
                // name.
                String status = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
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

    /**
     * Needs mounted external storage and a valid row. Live streams are refused, and so is a
     * ringtone on a device without telephony. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the sound type, and reports back by broadcast.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }

                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean isNewBadHtml(String url) {
        // True for any non-null URI that differs from the last stream whose metadata came back
        // empty.
        return (url != null && !url.equals(lastBadHtml));
    }

    private boolean isCacheFileAvailable(String uri) {
        // True only with a bound cache service, a non-empty URI and an existing file at the path
        // the service maps it to.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    private void setTrackInfoValues(AudioItem item, TrackMetadata metadata) {
        // Metadata is compared by reference with TrackMetadata.empty(). With real metadata, the
        // title becomes the item title, two line separators and the song title when one exists.
        // The stream block lists online status, current and unique listeners, peak, maximum and
        // bitrate, one per line.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String sep = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast =
                    (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep +
                            getString(R.string.metadata_bitrate, metadata.bitrate);

        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are blanked for live streams, so onPrepareDialog hides those
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfoDialog(AudioItem item, TrackMetadata metadata) {
        final AudioItem finalItem = item;
        final TrackMetadata finalMetadata = metadata;

        // The fetch is over, so the task and stored item are cleared at once. The dialog swap is
        // posted to the handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfoValues(finalItem, finalMetadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(finalItem.uri);
                }
            });
        }
    }

    /**
     * Background pass that brings the cache service's per-track flags in line with the files on
     * disk and the player state. It returns whether anything changed, so onPostExecute redraws the
     * rows only then.
     */
    final class CacheStateTask extends AsyncTask {

        Audio272232 activity;

        @Override
        protected final Object doInBackground(Object[] names) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean downloadInBackground = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as current, so
                    // no row is treated as the playing one.
                    AudioItem currentItem = (isSamePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Update all the items
                    int size = activity.playlist.size();
                    // isCancelled() is checked each iteration, so cancelling the task in onStop
                    // ends the pass early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.uri;
                            boolean itemIsCurrent = item.matches(currentItem);

                            if (activity.audioCacheService.contains(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                // A downloaded flag survives only when caching is enabled and the
                                // file exists. Otherwise it is cleared.
                                if (cacheItem.downloaded && !(autoCache && activity.isCacheFileAvailable(itemUri))) {
                                    activity.audioCacheService.setDownloaded(itemUri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With background downloading on, queued cacheable non-live tracks
                                // are started without auto-play. Playing or streaming marks on
                                // tracks that are not current in this list are reset to STOPPED.
                                if (downloadInBackground && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }

                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !itemIsCurrent)) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track of this list is marked STREAMING or PLAYING while
                            // playing, and PAUSED while paused.
                            if (isSamePlaylist && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the player service only the downloaded flags are checked
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.uri;

                            if (activity.audioCacheService.contains(itemUri)
                                    && activity.audioCacheService.getItem(itemUri).downloaded
                                    && !(autoCache && activity.isCacheFileAvailable(itemUri))) {
                                activity.audioCacheService.setDownloaded(itemUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the raw AsyncTask returns Object. onPostExecute unboxes
            // it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Rows are redrawn only when the pass changed a flag, was not cancelled and the list
            // still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
