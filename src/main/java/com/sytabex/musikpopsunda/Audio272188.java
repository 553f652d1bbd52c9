/*
 * Builds a music playlist screen that shows tracks in a RecyclerView and drives playback by
 * binding to AudioService and sending it play, pause, stop, next and previous intents. The
 * playlist is built directly from resource arrays, or, when those arrays are expandable, requested
 * from Audio272188_PlaylistManager as a background load or expansion. In that case the result
 * comes back as a broadcast to PlaylistManagerReceiver. Receivers registered in onStart and
 * removed in onStop carry player state, position and now-playing text back to the seek bar,
 * buttons, blinking time and title. A bound AudioCacheService and CacheStatusTask bring each
 * track's cache state in line with the files on disk and with the player. Shuffle and repeat modes
 * are kept in a named preferences file and reread whenever needed, and context menu actions set
 * sounds through a two-step permission flow, share text or open a track info dialog filled by
 * background tasks.
 */
package com.sytabex.musikpopsunda;

import android.Manifest;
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
 * The activity is the click, row-click and row-context-menu listener for its own controls and
 * PlaylistAdapter, so every user action arrives through onClick, onItemClick, onCreateContextMenu
 * and onContextItemSelected.
 */
public class Audio272188
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
/*
 * Constants
 */
    
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    
    /**
     * Request codes 1 to 3 double as the value stored in pendingPermissionRequest and as runtime
     * permission request codes; onRequestPermissionsResult turns 1 into a ringtone, 2 into a
     * notification sound and 3 into an alarm sound.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    
    private static final int ALARM_PERMISSION_REQUEST = 3;
    
    /**
     * Dialog ids for showDialog and onCreateDialog; they are a separate id space from the
     * permission request codes, so sharing the value 2 with NOTIFICATION_PERMISSION_REQUEST does
     * not mix the two.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    
    /**
     * The progress dialog shown while track info is fetched; preparing it in onPrepareDialog is
     * what starts the fetch for pendingTrackItem.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, sent as the MAX_AGE_MILLISECS extra when loading the
     * saved playlist; onCreate sends 0 instead while track info is being shown or fetched.
     */
    private static final int DAY_MILLISECS = 24*60*60*1000;

    // Context menu groups
    private static final int ITEM_MENU_GROUP_RINGTONE = 1;
    /**
     * The group id picks the action in onContextItemSelected, while each menu item's own id
     * carries the playlist position of the row, so one group id serves every row.
     */
    private static final int ITEM_MENU_GROUP_NOTIFICATION = 2;
    private static final int ITEM_MENU_GROUP_ALARM = 3;
    private static final int ITEM_MENU_GROUP_SHARE = 4;
    private static final int ITEM_MENU_GROUP_INFORMATION = 6;
    private static final int ITEM_MENU_GROUP_CACHE_PLAY = 11;
    private static final int ITEM_MENU_GROUP_CACHE_QUEUE = 12;
    private static final int ITEM_MENU_GROUP_CACHE_CANCEL = 13;
    private static final int ITEM_MENU_GROUP_PLAY = 14;
    private static final int ITEM_MENU_GROUP_RESUME = 15;
    private static final int ITEM_MENU_GROUP_PAUSE = 16;
    private static final int ITEM_MENU_GROUP_STOP = 17;
    private static final int ITEM_MENU_GROUP_RESTART = 18;
    private static final int ITEM_MENU_GROUP_CACHE_DELETE = 19;

    /**
     * The same file name goes with every LOAD, SAVE and EXPAND intent, so all three manager
     * operations work on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio272188_playlist.json";

    /**
     * Key given to every PlaylistExpander built here, both in onCreate's direct build and in
     * expandPlaylist.
     */
    private static final String PLAYLIST_BASE_PATH = "Audio272188/playlist_755302_544913_272188";

    /**
     * Named preferences file for the shuffle and repeat modes; it is a different store from
     * getPreferences(MODE_PRIVATE), which savePreferences and refreshTrackList use for the list
     * position and player state.
     */
    private static final String PREFERENCE_NAME = "com.sytabex.musikpopsunda.AudioActivity";

    /**
     * Written by savePreferences and read back by refreshTrackList to scroll the list to the same
     * row.
     */
    private static final String KEY_LIST_INDEX = "listIndex";

    /**
     * setPlaylistMode writes the literal "PLAYLIST_MODE", which equals this key, so
     * getPlaylistMode reads back exactly what was written.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * setRepeatMode writes the literal "REPEAT_MODE", which equals this key, so getRepeatMode
     * reads back exactly what was written.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Starting value of tintColor and activeColor, kept only until applyToolbarColors replaces
     * them at the end of onCreate.
     */
    private static final int DEFAULT_THEME_COLOR = 0xDFFFFFFF;
    
/*
 * Fields
 */

    // The default color, used for the share text
    int defaultColor = -1;
    
    // Data used when requesting permissions
    private int pendingPermissionRequest = -1, pendingPermissionType = -1;
    
    // Audio stream mode
    private PlayerType streamMode = PlayerType.STREAM;
    
    // Color used to tint the player controls
    private int tintColor = DEFAULT_THEME_COLOR;
    
    // Color used for inactive indicators (shuffle, repeat)
    private int activeColor = DEFAULT_THEME_COLOR;
    
    // Toolbar color
    private int toolbarColor;
    
    // Current status text
    private String statusText;
    
    // Connection to audio service
    private boolean serviceBound = false, serviceBinding = false;
    
    // Ringtone controls
    private boolean ringtoneAllowed = true;
    /**
     * Each of these flags is checked twice: once when onCreateContextMenu decides whether to add
     * the entry, and again in onContextItemSelected before acting on it.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is forced to always show or
     * removed from the menu.
     */
    private boolean shareMenuVisible = true;
    
    // Player reference
    private AudioService audioService;
    
    // Cache service reference
    private AudioCacheService audioCacheService;
    /**
     * Set in cacheConnection.onServiceConnected and cleared in onStop and onServiceDisconnected;
     * onStart binds the cache service only while it is false.
     */
    private boolean cacheServiceBound;
    
    // Broadcast receiver
    private AudioServiceReceiver audioServiceReceiver;
    
    // Ringtone receiver
    private SetRingtoneReceiver setRingtoneReceiver;
    
    // Playlist manager receiver
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    // Current playlist
    private Playlist currentPlaylist;
    
    // Cache
    private CacheSession playbackInfo;
    
    // Playback controls
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTitleText, setCurrentTime and setTotalTime. onStop nulls titleView so
     * the next lookup finds the current view, and playTrack nulls it so the next updateSeekBar
     * refills the title from the service.
     */
    private TextView titleView, currentTimeView, totalTimeView;
    /**
     * Found in onCreate, or later in updatePlayPauseButtons; that method keeps exactly one of the
     * two visible.
     */
    private ImageButton playButton, pauseButton;
    
    // Toasts
    private Toast playbackToast = null;
    
    // Display metrics
    private int displayRotation = -1;
    
    // Cache status task
    private CacheStatusTask cacheStatusTask;

    // Track info
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is saved with the instance state,
     * reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 whenever fresh info
     * arrives.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog; onPrepareDialog hides the heading, line and body of every
     * section whose string is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched. It is parcelled across recreation so onPrepareDialog
     * can start the fetch again, and it is cleared when the task finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can stop
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URI compared in hasNewHtml: a live stream whose URI equals it is shown with empty metadata
     * instead of being fetched. Being volatile, a write from any thread is visible to the UI
     * thread.
     */
    volatile String lastBadHtml;
    
    // State
    private boolean playlistExpandable, autoplayPending,
            retainingInstance, refreshPending, needsRefresh;
    /**
     * True from showTrackInfo until the dialog's OK or cancel. It is saved with the instance
     * state, and onCreate loads the playlist with max age 0 while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Set in onCreateOptionsMenu only when needsRefresh is true. showRefreshAction expands its
     * action view, or sets refreshPending when the menu does not exist yet so onCreateOptionsMenu
     * can start the spinner later.
     */
    private MenuItem refreshMenuItem;
    
    // Recyclerview stuff
    protected RecyclerView recyclerView;
    /**
     * Used in both directions for the list position: savePreferences reads the first completely
     * visible row and refreshTrackList scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;

    // The blink state
    private boolean blinkVisible = false;

    // Handler that controls the blinking of the current time
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        // Each run flips the current-time view between visible and invisible; it is started when
        // playback pauses, and stopped with the view forced visible on play, prepare, stop and
        // onStop.
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkVisible is the state to show on this run and is flipped afterwards; it
                // starts false, so the first run hides the time.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    // Handler used to post UI updates
    private final Handler handler = new Handler();
    
    // ActivityHelper
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

/*
 * Lifecycle methods
 */

    @Override
    protected void setContentView() {
        // Supplies the screen layout; the controls are added into it later by inflating the
        // ViewStub in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs in this order: inflate the controls, wire the clicks, set up the list, restore saved
     * state, then choose how to get the playlist. Colors come last, once the control views exist.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio272188_activity_title);
        
        // Initialize music controls
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub may be absent from the layout. With NO_ID as the inflated id, the inflated root
        // keeps the id from its own layout file.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            // inflate returns the new view, so the empty branch is the success case and only a
            // null result hides the stub.
            if (musicControlsStub.inflate() != null) {
                // Nothing to do
            } else {
                // Hide the view on failure
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        
        // Get views
        if (playButton == null) {
            // The null checks skip lookups for buttons already cached; every control registers
            // this activity, and onClick dispatches by view id.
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
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // The adapter is not attached here; refreshTrackList creates it once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the default color
        if (defaultColor == -1) {
            // -1 marks the default color as not yet known; it goes with the app name in the share
            // text fallback.
            defaultColor = AppUtils.getDefaultColor(this);
        }

        // Restore state
        if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState, including the
            // "LastBad7Html" spelling, or the values come back null.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back in the title at once, before the audio service
            // reconnects and refreshes it.
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            
            // The flags restored here are kept when the manager is still loading, because the else
            // branch below recomputes them only for a fresh start.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            
        }

        // Reset on every create; refreshTrackList and onServiceConnected play track 0 only while
        // this is true.
        autoplayPending = false;

        // When the manager is idle, expandable arrays make needsRefresh true and request a load
        // from the manager, with max age 0 while info is shown or pending and one day otherwise.
        // Non-expandable arrays are built into a playlist right here. When the manager is busy,
        // only the flags are settled and the refresh spinner started if it is expanding.
        if (!Audio272188_PlaylistManager.isLoading(this)) {
            // Check whether the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio272188_track_types,
                    R.array.Audio272188_track_files);
    
            // Does the playlist need to be expanded?
            if (playlistExpandable) {
                // Yes - load it
                needsRefresh = true;
                // Load the playlist if older than one day
                loadPlaylist((showingTrackInfo || pendingTrackItem != null) ? 0 : DAY_MILLISECS);
            
            } else {
                // Create the current playlist instance from the templates
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The direct build combines the four parallel resource arrays with the stored
                // shuffle and repeat modes; className records this activity's class on the
                // playlist.
                expander.key = PLAYLIST_BASE_PATH;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio272188_track_files,
                        R.array.Audio272188_track_titles,
                        R.array.Audio272188_track_descriptions,
                        R.array.Audio272188_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = this.getClass().getName();
                // With the playlist ready at once, refreshTrackList attaches the adapter on this
                // first call.
                currentPlaylist = resourceExpander.build();
                
                // Refresh the adapters and views
                refreshTrackList();
            }
        } else {
            // Only on a fresh start; after recreation the flags restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio272188_track_types,
                        R.array.Audio272188_track_files);
                needsRefresh = playlistExpandable;
            }

            // Is the playlist manager expanding the playlist?
            if (Audio272188_PlaylistManager.isExpanding(this)) {
                // Yes - spin the Refresh action
                showRefreshAction();
            }
        }
        
        // Send audio music controls to the device's music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // Get the display rotation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The rotation is stored in displayRotation.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the toolbar colors
        applyToolbarColors(-1);
    }

    /**
     * Mirrors the keys read in onCreate. The scroll offset is read from the live ScrollView only
     * while the dialog shows; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save what we're currently doing
        if (pendingTrackItem != null) {
            // Written only when an item is pending; on restore, getParcelable returns null for the
            // missing key.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);

        // Save playlist data
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration-change instance is being retained; the flag stays true until the
     * next onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * After returning from the stopped state, the manager's status decides the refresh: EXPANDED
     * runs a full expansion with the spinner, SAVED reloads with a one-day max age, and any other
     * status leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.refresh();
            // Are there external changes to the playlist?
            PlaylistStatus status = Audio272188_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Re-expand the playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the playlist if older than one day
                loadPlaylist(DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Runs before onStop, so the list position, track index and player state are stored before
     * onStop hands the playlist to the manager for saving.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save preferences
        savePreferences();
        
        retainingInstance = false;
    }

    /**
     * Rebinds both services and re-registers the three receivers. Each step is guarded so a
     * repeated start does not bind or register twice, and onStop undoes each of them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get stream mode
        streamMode = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service if it isn't
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before the connection arrives does not
            // start another bind.
            serviceBinding = true;
            Intent audioIntent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to the cache service if it isn't
        if (!cacheServiceBound) {
            // The cache connection runs CacheStatusTask each time it connects.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Attach a receiver to get notified of status changes
        if (audioServiceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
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

        // Listen for broadcasts from SetRingtoneService
        if (setRingtoneReceiver == null) {
            // Outcome of SetRingtoneService started from setRingtoneOrSound.
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        // Listen for broadcasts from PlaylistManager
        if (playlistManagerReceiver == null) {
            // Results of the LOAD, SAVE and EXPAND requests sent to the playlist manager.
            IntentFilter filter = new IntentFilter(
                    "com.sytabex.musikpopsunda.Audio272188.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272188.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272188.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // Update the seekbar
        updateSeekBar();
    }

    /**
     * Order matters: the playlist is handed to the manager while currentPlaylist is intact, then
     * the cache task is cancelled, both services unbound and all receivers removed, so no callback
     * reaches the activity while it is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save current playlist
        if (playlistExpandable && !Audio272188_PlaylistManager.isSaving(this)) {
            // A save already running in the manager is not doubled.
            savePlaylist();
        }
        
        // Stop the cache status task
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        
        // Disconnect from the audio service
        if (serviceBound) {
            // The binding flags are cleared together so the next onStart binds afresh.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Disconnect from the cache service
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        
        // Unregister the audio service receiver
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone receiver
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the playlist manager receiver
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Clear views
        titleView = null;

        // Cleared so the next updateSeekBar or state broadcast looks the views up again.
        seekBar = null;
        
        // Hide the refresh action
        hideRefreshAction();
        // Blinking is stopped and the time forced visible, so the time is not left hidden while
        // the activity is stopped.
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) is AsyncTask's cancel and may interrupt the task's worker thread; the
        // fields are cleared so no pending fetch survives the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint()  {
    }
    
    /**
     * Only the write-settings screen is handled here. Coming back from the system settings screen
     * brings no grant result, so canWriteSettings checks the permission again. If it is granted,
     * the flow continues to the storage step with the stored request code and position.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check what request we're responding to
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            // Did the user grant permission?
            if (canWriteSettings()) {
                // Both fields at -1 mean the flow was declined or already finished, so nothing is
                // resumed.
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                // A refused write-settings permission ends the flow by resetting both fields.
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

/*
 * Activity configuration
 */

    @Override
    protected String getActivityTitleForAnalytics() {
        // Reuses the screen title as the analytics title.
        return getString(R.string.Audio272188_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource array rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing "material".
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

/*
 * Callbacks
 */
    
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantDarkColor) {
        // -1 means the swatch had no vibrant color. Otherwise the toolbar color is stored and
        // painted behind the music controls, and the dark color is passed on; applyToolbarColors
        // treats -1 as "use the theme".
        if (vibrantColor != -1) {
            // Save the toolbar color
            toolbarColor = vibrantColor;
            // Apply the color to the player
            LinearLayout c = (LinearLayout) findViewById(R.id.music_controls);
            if (c != null) {
                c.setBackgroundColor(toolbarColor);
            }
        }
        
        // Apply the colors
        applyToolbarColors(vibrantDarkColor);
    }
    
    /**
     * Runs each time a managed dialog is shown. The info dialog is refilled from the trackInfo
     * fields. For the progress dialog, a fetch is started that matches the pending item: live
     * streams fetch HTML unless the URI equals lastBadHtml, assets are opened from the playlist
     * folder, and any other item is read through its URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == SHOW_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A missing or empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section below follows the same pattern: heading, divider line and body are
                // shown together when their string is non-empty and hidden together otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView body = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null && trackInfoArtist.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (body != null) {
                        body.setText(trackInfoArtist);
                        body.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (body != null) body.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                body = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null && trackInfoAlbum.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (body != null) {
                        body.setText(trackInfoAlbum);
                        body.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (body != null) body.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                body = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null && trackInfoYear.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (body != null) {
                        body.setText(trackInfoYear);
                        body.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (body != null) body.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                body = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (body != null) {
                        body.setText(trackInfoShoutcast);
                        body.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (body != null) body.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                body = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null && trackInfoDescription.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (body != null) {
                        body.setText(trackInfoDescription);
                        body.setVisibility(View.VISIBLE);
                        // The saved offset is reapplied only when a description is shown. The
                        // scroll is posted to a later message, so it runs after the new text has
                        // been set.
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (body != null) body.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams are fetched as HTML by their URI; every other type is read as a
                // file or asset.
                if (item.type.isLiveStream()) {
                    // hasNewHtml is false for a null URI or one equal to lastBadHtml; in that case
                    // the dialog falls straight to showTrackInfo with empty metadata.
                    if (hasNewHtml(item.uri)) {
                        // Load from the network
                        pendingTrackItem = item;
                        HtmlFetchTask.LoadCallback callback = new Audio272188$16(this, item);
                        HtmlFetchTask remoteTask = new HtmlFetchTask(callback);
                        // Stored so the progress dialog's cancel listener and onDestroy can stop
                        // it.
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    } else {
                        // TrackMetadata.empty() is the one value showTrackInfo treats as no
                        // result, so only the title and description are filled.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    // Create the callback
                    TrackInfoCallback callback = new Audio272188$17(this, item);
                    if (item.isAsset()) {
                        // Create the task
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            // Build the full asset path
                            String path = item.uri;
                            // currentPlaylist is null while a restored dialog waits for it. A
                            // non-empty folder is put in front, e.g. folder "songs" and uri
                            // "a.mp3" open "songs/a.mp3".
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException when the path cannot be opened as an
                            // asset; the catch clears the task and pending item so nothing looks
                            // in progress, then reports through a posted runnable.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // Show an error
                            if (handler != null) {
                                handler.post(new Audio272188$18(this, item));
                            }
                        }
                    } else {
                        // Any non-asset, non-live item is read through its URI string.
                        StreamTrackInfoTask fileTask = new StreamTrackInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                if (handler != null) {
                    // With no pending item, for example after recreation without a saved one, a
                    // runnable is posted to the handler.
                    handler.post(new Audio272188$19(this));
                }
            }
        }
    }
    
    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position >= 0) {
            // Play the selected item
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid index; every entry uses its group for the action and
        // the row position as its item id.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            // Get the item from the playlist and set the header text
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                // The info entry needs a real item, so a null item gets only the generic header.
                menu.setHeaderTitle(item.title);
                menu.add(ITEM_MENU_GROUP_INFORMATION, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Add options
            if (ringtoneAllowed && isTelephonyAvailable()) {
                menu.add(ITEM_MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(ITEM_MENU_GROUP_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ITEM_MENU_GROUP_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(ITEM_MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position comes from the item id; -1 and unknown groups go to the base class, and
        // every handled group returns true.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        
        switch (item.getGroupId()) {
            case ITEM_MENU_GROUP_RINGTONE:
                // For the three sound groups, canWriteSettings picks the step: straight to the
                // storage permission, or first the write-settings explanation. Both store the
                // request code and position so the flow can resume.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        // Request storage permission and/or set the ringtone
                        requestStoragePermissionAndSet(RINGTONE_PERMISSION_REQUEST, position);
                    } else {
                        // Request WRITE_SETTINGS permission
                        requestWriteSettingsAndSet(RINGTONE_PERMISSION_REQUEST, position);
                    }
                }
                break;
            case ITEM_MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        // Request storage permission and/or set the notification sound
                        requestStoragePermissionAndSet(NOTIFICATION_PERMISSION_REQUEST, position);
                    } else {
                        // Request WRITE_SETTINGS permission
                        requestWriteSettingsAndSet(NOTIFICATION_PERMISSION_REQUEST, position);
                    }
                }
                break;
            case ITEM_MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        // Request storage permission and/or set the alarm sound
                        requestStoragePermissionAndSet(ALARM_PERMISSION_REQUEST, position);
                    } else {
                        // Request WRITE_SETTINGS permission
                        requestWriteSettingsAndSet(ALARM_PERMISSION_REQUEST, position);
                    }
                }
                break;
            case ITEM_MENU_GROUP_SHARE:
                if (shareAllowed) {
                    // The share text comes from buildListeningText; an empty result falls back to
                    // the listening_to string built with the app name.
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            String status = buildListeningText(audioItem);
                            if (status.length() == 0) {
                                status = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case ITEM_MENU_GROUP_PLAY:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case ITEM_MENU_GROUP_RESUME:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case ITEM_MENU_GROUP_INFORMATION:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        boolean live = audioItem.type.isLiveStream();
                        // The item is stored before showDialog because onPrepareDialog reads
                        // pendingTrackItem to start the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case ITEM_MENU_GROUP_PAUSE:
                // Pause is sent only when the service holds this playlist and this row is its
                // current index; before that, startIndex and the autoplay flag are reset.
                if (audioService != null) {
                    boolean paused = false;
                    
                    // Only pause if this track is playing from our playlist
                    if (currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        // Reset the autoplay flag
                        audioService.setAutoPlay(false);
                        // Pause it
                        paused = true;
                    }
                    
                    if (paused) {
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            case ITEM_MENU_GROUP_STOP:
                // Stop follows the same rule as pause: only the current row of this playlist, sent
                // through the service's stop action.
                if (audioService != null) {
                    boolean stopped = false;
                    
                    // Only stop if this track is playing from our playlist
                    if (currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        // Reset the autoplay flag
                        audioService.setAutoPlay(false);
                        // Stop the track
                        stopped = true;
                    }
                    
                    if (stopped) {
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            case ITEM_MENU_GROUP_RESTART:
                // For the current row of this playlist, the player seeks to 0 and the cached
                // progress is reset. For any other row, only the cache service's stored progress
                // is reset, and only while it is bound. The list is redrawn when either branch
                // acts.
                if (audioService != null && currentPlaylist != null) {
                    boolean restarted = false;
                    if (currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(position)) {
                        // Reset the current track position without stopping
                        audioService.startIndex = 0;
                        // Reset the autoplay flag
                        audioService.setAutoPlay(false);
                        // Seek back to the start
                        audioService.seekTo(0);
                        // Also reset the cache service position
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                        }
                        restarted = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                            restarted = true;
                        }
                    }
                    if (restarted) {
                        // Update the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case ITEM_MENU_GROUP_CACHE_CANCEL:
                // Cancelling goes by URI and needs the bound cache service; nothing happens when
                // it is not bound.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case ITEM_MENU_GROUP_CACHE_PLAY:
                // Only cacheable, non-live items are downloaded. When bound, the service is called
                // directly with autoplay true; when not bound, a DOWNLOAD intent with the URI and
                // AUTOPLAY true starts the service instead.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Download and autoplay the item
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                // Start the cache service
                                Intent downloadIntent = new Intent(
                                        "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case ITEM_MENU_GROUP_CACHE_QUEUE:
                // Same as the play entry, but with autoplay false in both the direct call and the
                // intent, so the file is only queued.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Download the item
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                // Start the cache service
                                Intent downloadIntent = new Intent(
                                        "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case ITEM_MENU_GROUP_CACHE_DELETE:
                // Deletion does not check cacheable or live; any item's URI is passed, directly or
                // through a DELETE intent when the service is not bound.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Delete the item
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        } else {
                            // Start the cache service
                            Intent deleteIntent = new Intent(
                                    "com.sytabex.musikpopsunda.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is either forced to show with its icon or removed. The refresh action
        // is kept only when needsRefresh, and a spin requested before the menu existed
        // (refreshPending) is started here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuVisible) {
            // Configure the share menu item
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the menu item
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            // Get the refresh action menu item
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // Ends with the base class's three-argument overload, passing false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The goto-current-track entry shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            case R.id.refresh:
                // Saves the list position first, then re-expands the playlist with the spinner
                // started.
                savePreferences();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                b = true;
                break;
            case R.id.share:
                // The text is chosen in order: the service's now-playing text (unless it equals
                // the no_track string) plus the item's URI for remote items, else the browsing
                // playlist's current item, else the app-name fallback. For example, now playing
                // "Song A" from a remote item gives listening_to("Song A"), a space, then its URI.
                String status = "";
                if (audioService != null && audioService.hasTrack()) {
                    String playingText = audioService.getNowPlayingText();
                    if (playingText != null && playingText.length() > 0 &&
                            !playingText.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, playingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        // Append the URL
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += audioItem.uri;
                    }
                } else if (currentPlaylist != null) {
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if (trackIndex != -1) {
                        status = buildListeningText(currentPlaylist.getCurrentItem());
                    }
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to,
                            AppUtils.getAppName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);
                b = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only with a playlist loaded, and only then report the
                // item as handled.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                b = true;
                break;
        }
        return b || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked radio items are set from the stored modes each time the menu is prepared;
        // for example, a stored REPEAT_MODE of ONE_TRACK checks repeat_mode_single.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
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
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Only one permission is ever requested, so grantResults[0] decides. pendingPermissionType
        // holds the row position and becomes the first argument. Both fields are reset afterwards
        // for every request code, granted or not.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
            case NOTIFICATION_PERMISSION_REQUEST:
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted - set the ringtone/notification sound/alarm
                    setRingtoneOrSound(pendingPermissionType,
                            requestCode == RINGTONE_PERMISSION_REQUEST ?
                                    RingtoneManager.TYPE_RINGTONE :
                                    requestCode == NOTIFICATION_PERMISSION_REQUEST ?
                                            RingtoneManager.TYPE_NOTIFICATION :
                                            requestCode == ALARM_PERMISSION_REQUEST ?
                                                    RingtoneManager.TYPE_ALARM : -1);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            // Check which view is the source of the click
            int id = v.getId();
            // Play hands currentPlaylist to the service and starts at its current index, or at 0
            // when there is no playlist.
            if (id == R.id.play) {
                // Play the current track
                if (audioService != null) {
                    // Change our playlist
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    // Start the audio service
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause any playback
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                // Stop any playback
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the browsing index moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    // Previous track
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        // Move the browsing position back
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    // Next track
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        // Move the browsing position forward
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast naming the
                // new state.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Switch to shuffle mode
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    // Switch to sequential mode
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
                // ALL_TRACKS back to OFF, with a toast for each.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

/*
 * Dialogs
 */

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is created once per id until removeDialog. The info view is kept in
        // trackInfoView so onPrepareDialog and onSaveInstanceState can reach it. OK and cancel
        // both clear showingTrackInfo so recreation does not reopen the dialog.
        Dialog dialog = null;
        
        switch(id) {
            case SHOW_TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setIcon(0)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                // Create the dialog
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog so the next showDialog builds a
                // new one. When no task is running, the listener does nothing.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }

/*
 * Broadcast receivers
 */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both ringtone service outcomes are received but cause no change on screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }
    
    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                    int playerTypeInt = intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE",
                            0);
        
                    // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
                    // a null or unknown name.
                    AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(state);
                    switch (s) {
                        case Playing:
                            // Playing refreshes the seek bar (which restarts the one-second
                            // updater), shows the pause button and stops blinking.
                            updateSeekBar();
                            // Update playback controls
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null) {
                                if (currentTimeView != null) {
                                    blinkHandler.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                // Preparing shows the new now-playing text and resets the bar and
                                // time to 0 before the track starts.
                                setTitleText(audioService.getNowPlayingText());
                            }
                            // Update playback controls
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null) {
                                if (currentTimeView != null) {
                                    blinkHandler.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Paused:
                            // Update playback controls
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null) {
                                // Paused makes the current time blink until the next state change.
                                blinkHandler.start();
                            }
                            break;
                        case Stopped:
                            // The seek bar is looked up again because onStop may have nulled it.
                            if (seekBar == null) {
                                seekBar = (SeekBar) Audio272188.this
                                        .findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            // Update playback controls
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null) {
                                if (currentTimeView != null) {
                                    blinkHandler.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // The title is cleared on stop unless it already shows the no_track
                            // text.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                    }
                    // Notify the adapter of data changes
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // Every state change redraws the rows so they show the new playback state.
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra uses the same units as the seek bar's maximum, which
                        // updateSeekBar sets from the service duration.
                        int newPosition =
                                intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                        
                        // Update the seekbar
                        seekBar.setProgress(newPosition);
    
                        // Update the time
                        setCurrentTime(TimeFormatter.format(newPosition));
                    }
                } else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying =
                            intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                    // A null or empty text becomes the no_track string. A real text is blanked
                    // while the service is stopped and the title is not already no_track; for
                    // example, "Song B" arriving after stop gives an empty title.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTitleText(nowPlaying);
                    
                } else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                    // A null message leaves the title unchanged.
                    if (message != null) {
                        // Show the error in the status line
                        setTitleText(message);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED both swap in the manager's playlist, keep the stored modes, sync it
         * with the service and refresh the list. LOADED also saves it and resumes blinking when
         * paused; EXPANDED hides the spinner. NOT_LOADED starts an expansion, and ERROR with
         * ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sytabex.musikpopsunda.Audio272188.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Are we playing from our playlist?
                boolean isPlayingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(currentPlaylist));
                
                // Save and restore playlist-specific properties
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the swap so the new playlist object keeps the user's
                // choices.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                
                // Use the loaded item
                Playlist playlist = Audio272188_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The check of whether the service is on this playlist was made against the
                    // old playlist, before this replacement; it is also true when the service has
                    // no playlist yet.
                    currentPlaylist = playlist;
                    
                    // Restore settings
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = playlistMode;
                    
                    // Synchronize the playlist with the service
                    syncPlaylistWithService(currentPlaylist);
                    
                    // Refresh the tracklist
                    refreshTrackList();
                    
                    // Update indicators
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    // Save the loaded playlist
                    savePlaylist();
                    
                    if (isPlayingCurrentPlaylist) {
                        // Update the playlist in the service
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
    
                    // Update the seek bar
                    updateSeekBar();
                    // isPlayingCurrentPlaylist now compares against the new playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        // Update playback controls on resume
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
                
            } else if ("com.sytabex.musikpopsunda.Audio272188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The saved playlist is not available - expand it again
                expandPlaylist();
                
            } else if ("com.sytabex.musikpopsunda.Audio272188.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Are we playing from our playlist?
                boolean isPlayingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(currentPlaylist));
                
                // Save and restore playlist-specific properties
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                
                // Use the loaded item
                Playlist playlist = Audio272188_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;

                    // Restore settings
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = playlistMode;

                    // Synchronize the playlist with the service
                    syncPlaylistWithService(currentPlaylist);

                    // Refresh the tracklist
                    refreshTrackList();
                    
                    // Update indicators
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    // Same handover as for a loaded playlist; the expanded one is saved by the
                    // manager because of the SAVE_AFTER_EXPANDING extra sent by expandPlaylist.
                    if (isPlayingCurrentPlaylist) {
                        // Update the playlist in the service
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // Hide the refresh action
                hideRefreshAction();
                
            } else if ("com.sytabex.musikpopsunda.Audio272188.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do

            } else if ("com.sytabex.musikpopsunda.Audio272188.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Get the playlist status
                String statusString =
                        intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws for any
                    // other value.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Hide the refresh action
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs once per cache-service connection and reads the activity's fields from its background
     * thread. Each track's cache record is brought in line with what exists on disk and what the
     * player is doing. It reports whether anything changed, so onPostExecute redraws the list only
     * when needed.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio272188 activity;
        
        @Override
        protected Object doInBackground(Object[] uris) {
            boolean updated = false;

            // Nothing is checked until both a playlist and the cache service exist, and then the
            // result is false.
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist =
                            activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in.
                    // isPlayingItem is only used together with playingCurrentPlaylist, so its
                    // value then changes no outcome.
                    AudioItem playingItem = playingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.currentPlaylist.size();

                    for (int i = 0; i < trackCount; i++) {
                        // Cancellation is checked between tracks, so onStop's cancel(true) ends
                        // the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            
                            boolean isPlayingItem = item.matches(playingItem);
                            
                            // Check the status of the file in the cache
                            if (activity.audioCacheService.contains(uri)) {
                                // A record marked downloaded is reset when caching is off or the
                                // file is gone. For example, downloaded true with caching on and
                                // no file on disk clears the flag, and so does caching off even
                                // when the file exists.
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Marked as downloaded without a usable cache file?
                                if (cacheItem.downloaded
                                        && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                                // Get the cache state
                                CacheItem.CacheState state = cacheItem.state;
                                // Is this track queued for caching?
                                if (queue && state == CacheItem.CacheState.QUEUED) {
                                    // Live tracks are not cached
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        // Queued records start downloading only when auto-download
                                        // is on, and never for live or non-cacheable items.
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !isPlayingItem)) {
                                    // No longer playing - mark it as stopped
                                    activity.audioCacheService.setStatus(
                                            uri, CacheItem.CacheState.STOPPED);
                                    // A PLAYING or STREAMING record that is not the player's
                                    // current item of this playlist is marked STOPPED.
                                    updated = true;
                                }
                            }
                            
                            // Is the current track playing?
                            if (playingCurrentPlaylist && isPlayingItem) {
                                // Is audio playing?
                                if (activity.audioService.isPlaying()) {
                                    // The current item gets STREAMING or PLAYING from the service,
                                    // or PAUSED. In any other service state, such as preparing,
                                    // its record is left as it is.
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // The audio service is not connected - only check the downloaded flags
                    int trackCount = activity.currentPlaylist.size();

                    // Without the audio service only the downloaded flags can be checked, using
                    // the same rule as above.
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Check the status of the file in the cache
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                updated = true;
                            }
                        }
                    }
                }
            }
            
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled () {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && updated) {
                // Notify the adapter of data changes
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

/*
 * Private API
 */

    private static String getAnalyticsEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The request code and position are stored first so every later callback can finish the flow.
     * When storage permission is missing, a rationale dialog or a direct request follows, and
     * onRequestPermissionsResult completes it. When it is already granted, the sound is set at
     * once and both fields are reset.
     */
    private void requestStoragePermissionAndSet(int requestCode, final int position) {
        // Save the request code
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;
        // Do we still need permission to set the ringtone?
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation why we need this?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permission
                                    ActivityCompat.requestPermissions(Audio272188.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Request declined
                                    pendingPermissionRequest = -1;
                                    pendingPermissionType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Request declined
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                    });
            } else {
                // Request permission directly
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Set the ringtone/notification sound immediately
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            
            // Reset the request identifiers
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }
    
    /**
     * After the explanation, OK opens the system screen for managing write-settings permission for
     * this package. Its return lands in onActivityResult under code 50, with the stored code and
     * position still set so the storage step can resume.
     */
    private void requestWriteSettingsAndSet(int requestCode, final int position) {
        // Save the request code
        pendingPermissionRequest = requestCode;
        pendingPermissionType = position;
        // Show an explanation of why WRITE_SETTINGS permission is needed
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request the permission
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Request declined
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Request declined
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
            });
    }
    
    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which reach
     * PlaylistManagerReceiver only between onStart and onStop.
     */
    private void loadPlaylist(long maxCacheAgeMs) {
        // Load the playlist
        Intent loadIntent = new Intent("com.sytabex.musikpopsunda.Audio272188.PlaylistManager.action.LOAD",
                null, this, Audio272188_PlaylistManager.class);
        loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxCacheAgeMs);
        startService(loadIntent);
    }

    /**
     * Static entry point that passes a callback's result into the private showTrackInfo.
     */
    static void access$3100(Audio272188 activity, AudioItem item, TrackMetadata result) {
        activity.showTrackInfo(item, result);
    }

    // The steps Audio272188$17 and $18 take around filling the fields: the task is done, the
    // dialog starts at the top, and no item is pending any more.
    static void access$5100(Audio272188 activity) {
        activity.trackInfoTask = null;
    }

    static void access$4900(Audio272188 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void access$5300(Audio272188 activity) {
        activity.pendingTrackItem = null;
    }

    /**
     * The task and pending item are cleared at once. The dialog work is posted to the handler, so
     * it runs on the thread that created the handler. That work removes the progress dialog, fills
     * the trackInfo fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the getting info dialog, if any
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // Build the track information
                    String lineSeparator = System.getProperty("line.separator");
                    // TrackMetadata.empty() is compared by reference, so only that exact instance
                    // counts as no result. Any other object fills the server lines.
                    if (result != null && result != TrackMetadata.empty()) {
                        // With a non-empty server song title, the title becomes the item title,
                        // two line separators, then the song title; for example "Radio One" and
                        // "Track X" give those two lines with a blank line between them.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                    result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // An online of 0 reads as offline; any other value reads as online.
                        int onlineStatus = result.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        // Five lines built from the metadata: online status, current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(onlineStatus) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new result opens at the top of the dialog.
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    // Show the dialog again
                    showDialog(SHOW_TRACK_INFO_DIALOG);
    
                    hasNewHtml(item.uri);
                }
            });
        }
    }
    
    private boolean hasNewHtml(final String uri) {
        // Example: with lastBadHtml null, any non-null URI gives true; a URI equal to lastBadHtml,
        // or a null URI, gives false.
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Whether the cache service has a file for this uri
    private boolean isCachedFileAvailable(String uri) {
        // Needs a bound cache service and a non-empty URI; the service supplies the file path, and
        // File.exists checks it.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    // Points the service at the given playlist, keeping the current track when both hold the same data
    private void syncPlaylistWithService(Playlist playlist) {
        // With a service playlist that is the same as ours but not equal in content, the playing
        // track's position is carried into the new playlist, while a playlist that is not the same
        // is left untouched by returning. Otherwise the player's state is copied and the new
        // playlist handed to the service. With no service playlist, the new one is simply handed
        // over.
        if (audioService != null && playlist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.prepare();
                // Only reset the state if this isn't the current playlist
                if (!playingPlaylist.isEqualTo(currentPlaylist)) {
                    // Sync only if the two playlists point to the same data
                    if (!playingPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Find the position in the new playlist of the currently playing track
                    int currentPosition = playingPlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the service's
                    // current item. For example, index 3 holding the playing song is kept;
                    // otherwise the item is searched by value, then by URI.
                    if (currentPosition == -1 || !AudioItem.areSame(
                            playingPlaylist.getItem(currentPosition),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Find the track in the new playlist
                            currentPosition = playlist.indexOf(item);
                            if (currentPosition == -1) {
                                currentPosition = playlist.indexOf(item.uri);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index.
                    if (playlist.isValidIndex(currentPosition)) {
                        playlist.setCurrentIndex(currentPosition);
                    }
                }
                // The player's state is copied so savePreferences stores the real playback state.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }
    
    /**
     * The seek bar is found again on every call. It is enabled only while the service plays this
     * playlist, gets the duration as maximum and the position as progress, and installs a listener
     * that seeks on user drags. The play/pause buttons are updated too; otherwise the seek bar is
     * disabled.
     */
    private void updateSeekBar() {
        // Get the seekbar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // Update the seekbar
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Set the max value
                    seekBar.setMax(audioService.getDuration());
                    // Update the status text
                    if (titleView == null) {
                        // A null titleView (after onStop or playTrack) means the title needs
                        // refilling from the service.
                        setTitleText(audioService.getNowPlayingText());
                    }
                    // Update the progress
                    int seekPosition = audioService.getPosition();
                    // -1 means the position is unknown; it shows as 0 and "0:00", and an unknown
                    // duration of -1 shows "0:00" as the total.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int durationInMs = audioService.getDuration();
                    if (durationInMs != -1) {
                        setTotalTime(TimeFormatter.format(durationInMs));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Update the seekbar every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Assign the callback
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist; the time text follows the drag even if it does not.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progressValue);
                                }
                                setCurrentTime(TimeFormatter.format(progressValue));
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
                
                // Update play/pause state
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable the seekbar
                seekBar.setEnabled(false);
            }
        }
    }
    
    // Handler that updates the seekbar
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run shows the service position and reposts itself after 1000 ms only while the
            // service is playing, so the chain ends on pause, stop or when onStop nulls the seek
            // bar.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    
                    // Update the progress bar
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    
                    // Repeat at one second intervals
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    private String buildListeningText(AudioItem item) {
        String status = "";
        // Title first, then the non-empty parts of artist, album and year in brackets, then the
        // URI for remote items. For example, title "Song", no artist, album "LP", year "1999"
        // gives "Song (LP, 1999)". With no title the URI is used, or nothing, and the result
        // always goes through the listening_to string.
        if (item != null) {
            status = item.title;
            if (status != null && status.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                if (showArtist || showAlbum || showYear) {
                    // Append the song information to the title
                    status += " (";
                    if (showArtist) {
                        status += artist;
                        if (showAlbum)
                            status += ", " + album;
                        if (showYear)
                            status += ", " + year;
                    } else if (showAlbum) {
                        status += album;
                        if (showYear)
                            status += ", " + year;
                    } else if (showYear) {
                        status += year;
                    }
                    status += ")";
                }
                
                if (item.isRemote()) {
                    // Include the web link
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += item.uri;
                }
            } else {
                status = item.uri != null && item.uri.length() > 0 ?
                        item.uri : "";
            }
        }
        return getString(R.string.listening_to, status);
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Update the model
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        
        // Update the audio service
        Playlist playingPlaylist = null;
        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        }
        if (playingPlaylist != null) {
            // Sync the service
            playingPlaylist.shuffleMode = mode;
            
            // Should the playlist be shuffled?
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Only shuffle if the playlists contain different data 
                boolean shuffle = currentPlaylist != null ?
                        !playingPlaylist.hasSameOrder(currentPlaylist) :
                        true;
                if (shuffle) {
                    // Shuffle the playlist
                    playingPlaylist.shuffle();
                }
            }
        }
        
        // Update the indicator
        updateShuffleIndicator(mode);
        
        // Save the new value
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getPlaylistMode call reads the new
                // value.
                editor.commit();
            }
        }
        
        // Show a toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton b = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (b != null) {
            // SEQUENTIAL and any other value show the shuffle icon in activeColor. SHUFFLE keeps
            // the current icon and only tints it with tintColor.
            switch (mode) {
                case SEQUENTIAL:
                    b.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    b.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    b.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Update the audio service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        // Update the model
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        
        // Update the indicator
        updateRepeatIndicator(mode);
        // Save the new value
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        // Show a toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView v = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (v != null) {
            // OFF shows the repeat icon in activeColor, ONE_TRACK the repeat-one icon in
            // tintColor, and ALL_TRACKS the repeat icon ending with tintColor, since the last
            // setColorFilter call is the one that applies.
            switch (mode) {
                case OFF:
                    v.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    private void setCurrentTime(String timeString) {
        // The view is looked up lazily and cached; a missing view makes the call do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }
    
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setTitleText(String text) {
        // The text is stored even without a view, so it is saved with the instance state and
        // reapplied after recreation.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            // The browsing index moves even when nothing can play, for example when the service is
            // not connected.
            currentPlaylist.setCurrentIndex(position);
        }
        
        // The item comes from the adapter at the same position; a null adapter or item stops here
        // without playing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)
                adapter.getItem(position) : null;
        if (audioItem != null) {
            // Hand our playlist to the service and play the track
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                // Reset the autoplay flag
                audioService.setAutoPlay(false);
                // Start the audio service
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // The service gets our playlist, autoplay is reset, and PLAY carries the row as
                // TRACK_INDEX.
                playIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Reset the title view and update the seekbar
                titleView = null;
                // When not bound, the play intent is also used to bind, and onServiceConnected
                // refreshes the seek bar; when bound, it is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update the seekbar
                    updateSeekBar();
                }
            }
        }
    }
    
    private void updatePlayPauseButtons(boolean playing) {
        // Example: playing true while the service plays another screen's playlist still shows the
        // play button, because of the check here.
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // The core test used across the class to decide whether the service's playback belongs to
        // this screen.
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSameAs(audioService.getPlaylist());
    }
    
    private void applyToolbarColors(int vibrantDarkColor) {
        // The tint comes from the swatch's dark color, or when that is -1 from the toolbar theme's
        // primary color; with no toolbar theme the previous tint stays. activeColor is the theme's
        // secondary color with the tint as fallback. Both are then painted on every control.
        if (vibrantDarkColor == -1) {
            // No swatch color - use the toolbar theme's color as the tint
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            // Use the swatch color as the tint
            tintColor = vibrantDarkColor;
        }
        
        // Inactive indicator color is the tint color unless the toolbar theme provides one
        activeColor = tintColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
        }
        
        // Apply the tint color
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // No TelephonyManager counts as available, so only a phone type of NONE hides ringtone
        // options.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private void showRefreshAction() {
        // When the menu is not created yet, the spin is deferred through refreshPending and
        // started in onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag also cancels a spin still waiting for the menu.
        refreshPending = false;
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.sytabex.musikpopsunda.Audio272188.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio272188_PlaylistManager.class);
        // Set the playlist templates
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The template holds only the key, source and modes; the tracks come from the resource ids
        // in the intent. The manager reports back with PLAYLIST_EXPANDED or an ERROR broadcast.
        expander.key = PLAYLIST_BASE_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        // The template is handed over through the manager's static field before the intent is
        // sent.
        Audio272188_PlaylistManager.setCurrentPlaylist(
                expander.build());
        // Set the template resources
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272188_track_files);
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272188_track_titles);
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272188_track_descriptions);
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272188_track_types);
        // Set the cache filename
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // Save the playlist after updating it
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // Start the operation
        startService(expandIntent);

        // Spin the Refresh action
        showRefreshAction();
    }

/*
 * Misc private methods
 */
    
    private void refreshTrackList() {
        if (recyclerView != null) {
            // The adapter is created on the first call and only updated afterwards; the list then
            // scrolls to the stored row, 0 by default.
            if (recyclerView.getAdapter() == null) {
                // Create the adapter and assign it
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, currentPlaylist,
                        R.layout.audio_list_row_audio272188));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            
            // Restore the list position
            int listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                listIndex = preferences.getInt(KEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            
            // See if we should autoplay the first track
            if (autoplayPending && currentPlaylist != null &&
                    audioService != null) {
                boolean playingAnother =
                        currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingAnother)) {
                    // Play the track at the top
                    playTrack(0);
                }
                
                autoplayPending = false;
            }
        }
    }
    
    private Playlist.ShuffleMode getPlaylistMode() {
        // The stored name is read with SEQUENTIAL as default, so nothing stored gives SEQUENTIAL.
        // valueOf throws for an unknown stored name, and the fallback chain below runs only when
        // the preferences object is null.
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (currentPlaylist != null) {
                // Inherit from the current playlist
                playlistMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                // Inherit from the audio service
                playlistMode = audioService.getShuffleMode();
            } else {
                // Fallback default
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }
    
    private Playlist.RepeatMode getRepeatMode() {
        // Same as getPlaylistMode: the stored name with OFF as default, and the fallbacks only
        // when the preferences object is null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                // Inherit from the current playlist
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                // Inherit from the audio service
                repeatMode = audioService.getRepeatMode();
            } else {
                // Fallback default
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons and tells them apart by its which argument; back or
        // touching outside goes to cancelListener.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private boolean canWriteSettings() {
        // Do we still need permission to write settings?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the write-settings grant is checked at runtime; earlier versions need no
            // check.
            return Settings.System.canWrite(this);
        } else {
            // No runtime check before API 23
            return true;
        }
    }

    private void showToast(String message) {
        // Empty messages are skipped; one Toast is reused, with its text replaced on each call.
        if (message != null && message.length() > 0) {
            if (playbackToast == null) {
                playbackToast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (playbackToast != null) {
                playbackToast.setText(message);
                playbackToast.show();
            }
        }
    }


    /**
     * Checks in order: external storage is mounted, the playlist and index are valid, the item is
     * not a live stream, and telephony exists for ringtones. Each failure shows its own toast.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the type, and answers
     * with broadcasts to SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(final int position, final int ringtoneType) {
        // Make sure we have access to external storage to save the audio file
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Get a reference to the selected item
            AudioItem audioItem = null;
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(position)) {
                    audioItem = currentPlaylist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Can't use a live stream for a ringtone
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyAvailable() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Can't set ringtones on devices without telephony
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Start the set ringtone service
                        final Intent ringtoneIntent =
                                new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        ringtoneIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        ringtoneIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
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
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    private String getTypeName(int ringtoneType) {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }
    
    private void savePreferences() {
        // Save the list position
        if (layoutManager != null) {
            // -1 (NO_POSITION), for example an empty list, is stored as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    
                    // Save the playlist instance state
                    if (currentPlaylist != null) {
                        // currentPlaylist.playbackState must be non-null here, since name() is
                        // called on it.
                        editor.putString("playerState",
                                currentPlaylist.playbackState.name());
                        // The playlist's player state and current index are stored next to the
                        // row.
                        editor.putInt("currentTrack",
                                currentPlaylist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.sytabex.musikpopsunda.Audio272188.PlaylistManager.action.SAVE",
                null, this, Audio272188_PlaylistManager.class);
        saveIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // The manager reads the playlist from its static field, so it is set before the SAVE
        // intent is sent.
        Audio272188_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }
    
    // Listens for service changes
    private ServiceConnection audioConnection = new ServiceConnection() {   
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose reference still holds the service.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.serviceReference.get();
            serviceBound = true;
            
            // Update the seekbar
            updateSeekBar();
            
            // Update playback controls on resume
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            
            // Do we have a current playlist?
            if (currentPlaylist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same as ours replaces currentPlaylist,
                // so the screen and the player share one object. A different non-empty playlist is
                // left playing. An empty or missing one is replaced by ours.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // Yes - is it from us?
                    if (currentPlaylist.isSameAs(audioPlaylist)) {
                        // Yes - point at it
                        currentPlaylist = audioPlaylist;
                        // Update the player
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Notify the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // Update the player
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending autoplay is started now that the service exists.
                if (autoplayPending) {
                    // Play the track at the top
                    playTrack(0);
                    autoplayPending = false;
                }
            }
            
            // Update indicators
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; onStop resets serviceBinding.
            serviceBound = false;
        }
    };

    // Listens for audio cache service changes
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            // Each connection loads this playlist's cache file and runs CacheStatusTask again, so
            // cache states are checked on every bind.
            audioCacheService = (AudioCacheService) sb.serviceReference.get();
            cacheServiceBound = true;
            
            // Load the cache file
            audioCacheService.requestCacheFile("Audio272188_cache.dat");

            // Bring the cache states in line with the files and the player
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio272188.this;
            cacheStatusTask.execute();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cached session info is dropped together with the connection.
            cacheServiceBound = false;
            
            // Release the cache
            playbackInfo = null;
        }
    };
    
}
