/*
 * Shows one playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls. It binds to AudioService for playback and to AudioCacheService for download state, and
 * listens to their broadcasts to keep the seek bar, the title line and the list rows current. The
 * playlist is either built directly from resource arrays or loaded and expanded by the
 * Audio272223_PlaylistManager service, which hands results back through a static slot plus
 * broadcasts. Shuffle and repeat modes live in a shared preferences file and are copied onto
 * whichever playlist is current. Ringtone, notification and alarm actions pass through a
 * write-settings check and a storage-permission check before SetRingtoneService is started.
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
 * Acts as the PlaylistAdapter's item-click and context-menu listener as well as the click listener
 * for every control button, so all user input on this screen arrives through onClick, onItemClick
 * and onContextItemSelected.
 */
public class Audio272223 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The list this screen shows and edits; null until onCreate builds it or a PlaylistManager
     * broadcast delivers one. It can be swapped for the service's own instance when both describe
     * the same playlist, so that the current index and playback state are shared instead of
     * copied.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it is not cleared on
     * disconnect, so most methods test it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Bound cache service; while it is null, cache actions fall back to starting the service with
     * an intent carrying the track uri.
     */
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved in
     * the instance state, and compared against the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True while the track information dialog should be visible; it is saved across recreation and
     * cleared by the dialog's OK button or cancel listener.
     */
    boolean showingTrackInfo;
    /**
     * -1 marks "not yet resolved"; onCreate replaces it with AppUtils.getDefaultColor, and it is
     * later passed to AppUtils.getAppName when building share text.
     */
    int fallbackColor = -1;

    /**
     * Dark toolbar color received in onToolbarSwatchReady and used as the background of the music
     * controls bar.
     */
    private int  toolbarColor;

    /**
     * Re-read from PodcastPreferences at every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, which changes its text and shows it again instead of
     * creating a new Toast for each shuffle or repeat message.
     */
    private Toast toast = null;

    /**
     * Gates the Share entry of the per-track context menu and its handler.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Gates the Share action in the toolbar menu; when false the item is removed in
     * onCreateOptionsMenu.
     */
    private boolean shareActionVisible = true;

    /**
     * Receives the AudioService instance once bindService from onStart or playTrack completes,
     * then reconciles the activity's playlist with whatever the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; the service is read through its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            setupSeekBar();
            // When binding to a service that is already paused, the elapsed-time label starts
            // blinking right away, as the Paused broadcast would have done.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Reconciliation rule: a service with no playlist, or an empty one, receives ours
            // without auto-play. A service already holding the same playlist keeps its instance,
            // and both this activity and the adapter switch over to it. A service holding a
            // different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // The service already holds this playlist, so use its instance.
                    playlist = servicePlaylist;
                    // Resetting startIndex and turning auto-play off makes adopting the service's
                    // playlist change nothing about playback.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // pendingAutoPlay is cleared in onCreate, so this call runs only if something sets
                // it again before the service connects; it starts from the first track and then
                // clears the flag so it fires once.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Both indicators are redrawn from the stored preferences, because the service may
            // have been playing with modes set from another screen.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection, asks the cache service for this screen's cache file, then starts a
     * CacheRefreshTask that reconciles every row's cache state in the background; the request is
     * made before the task starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder contract as the player connection: a ServiceBinder whose
            // serviceReference holds the service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestCacheFile(CACHE_FILENAME);
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio272223.this;
            cacheRefreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropping the session on disconnect means nothing here keeps using data from a cache
            // service that is gone.
            cacheSession = null;
        }
    };

    /**
     * Used while playback is paused: each tick of the BlinkTimer flips the elapsed-time label
     * between visible and invisible. blinkOn starts false, so the first tick hides it. Code that
     * stops the blinker also forces the label back to VISIBLE, since a stop can land on the hidden
     * phase.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                // The flag is toggled only when the label exists, so a tick that finds no view
                // does not shift the phase.
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and elapsed-time label, then reposts itself
     * 1000 ms later for as long as the service reports that it is playing. The loop therefore ends
     * by itself on pause or stop, and setupSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; the label then shows "0:00" instead of a
                // formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent( TimeFormatter.format( position ));
                }
                else {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }
                // The next tick is posted on the seek bar, so it runs on the UI thread together
                // with the view updates.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The trackInfo fields hold the text of the track information dialog. They are filled by
     * showTrackInfo and written to and read from the instance state, so the dialog shows the same
     * content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * Vertical scroll offset of the dialog's description; it is captured in onSaveInstanceState
     * and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The running metadata fetch. It is cancelled when the activity is destroyed or the progress
     * dialog is cancelled, and set back to null by showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Restored from and saved to the instance state under the key "LastBad7Html"; isNewHtml skips
     * fetching a live stream's page when the stream's uri equals this value. Being volatile, a
     * write from any thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Content view of the track information dialog. It is inflated once in onCreateDialog and then
     * reused by onPrepareDialog to fill the fields and by onSaveInstanceState to read the scroll
     * offset.
     */
    private View trackInfoView;
    /**
     * Applies playback broadcasts from AudioService to this screen. Every action is ignored unless
     * the service holds the same playlist as this activity, so playback of another list does not
     * disturb these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Comparing on every broadcast, rather than once, matters because the service's
            // playlist can change while the receiver is registered.
            if (isPlayingCurrentPlaylist()) {
                if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra( "com.sytabex.musikpopsunda.extra.STATE" );
                    intent.getIntExtra( "com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0 );
                    // The STATE extra must name a PlaybackState constant; valueOf throws on a null
                    // or unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateString );
                    switch (state) {
                    // Preparing: shows the title the service reports, shows the pause button,
                    // stops any blinking and resets the seek bar and elapsed time to zero for the
                    // new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle( audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // Stopped: the seek bar may have been set to null in onStop, so it is looked
                    // up again before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.sytabex.musikpopsunda.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stop clears a track title but leaves the no_track message alone; the
                        // NOW_PLAYING_TEXT_CHANGED branch below applies the same rule.
                        if (statusText != null && ! statusText.equals(getString(com.sytabex.musikpopsunda.R.string.no_track))) {
                            setTrackTitle( "" );
                        }
                        break;
                    // Playing: setupSeekBar reads the duration and position again and restarts the
                    // one-second progress loop, which ended on the last pause or stop.
                    case Playing:
                        setupSeekBar();
                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: the pause button gives way to play and the elapsed time starts
                    // blinking until the next state change stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                    }
                    // After any state change the rows are redrawn so the playing or paused marker
                    // moves; recyclerView is assumed set, as onCreate does.
                    RecyclerView.Adapter base = recyclerView.getAdapter();
                    if (base != null) {
                        base.notifyDataSetChanged();
                    }
                }
                else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar and the elapsed time both follow the broadcast position; 0 is
                    // used if the extra is absent.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra( "com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent( TimeFormatter.format( seekPosition ));
                    }
                }
                else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text shows the no_track message. When the service is
                    // stopped, any other text is replaced by an empty string unless no_track is
                    // already showing, which keeps a stale title from coming back after a stop.
                    String nowPlayingText = intent.getStringExtra( "com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT" );
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(com.sytabex.musikpopsunda.R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && ! statusText.equals( getString(com.sytabex.musikpopsunda.R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle( nowPlayingText );
                }
                else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                    // Error messages take the place of the title; a broadcast without a message
                    // changes nothing.
                    String message = intent.getStringExtra( "com.sytabex.musikpopsunda.extra.ERROR_MESSAGE" );
                    if (message != null) {
                        setTrackTitle( message );
                    }
                }
            }
        }
    }
    /**
     * serviceBound is true between onServiceConnected and onStop's unbind. serviceStarting is set
     * as soon as bindService is called, so a second onStart before the connection arrives does not
     * bind twice. onStop resets both, but only when the service was bound.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Registered and unregistered alongside the other receivers for SetRingtoneService outcome
     * actions; both branches currently take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * These two fields carry a ringtone request across the write-settings screen and the
     * permission dialog. The type holds a menu group id, one of the ringtone, notification or
     * alarm values, and the position holds a playlist index. -1 in either means no request is
     * waiting, and every outcome path resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemPosition = -1;
    /**
     * Receives results from the playlist manager service. Loaded and expanded playlists replace
     * the activity's playlist. A failed load falls back to expanding from resources, and an expand
     * error hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sytabex.musikpopsunda.Audio272223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It stays true when a service is bound
                // and it either holds no playlist or holds one that isSameAs ours. For example, a
                // service holding a different list, or no bound service at all, gives false, so
                // the loaded list is not pushed to the service below.
                boolean wasPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist)) {
                    wasPlaying = false;
                }
                // The modes come from preferences and are copied onto the incoming playlist, so
                // values stored in the loaded data cannot override the user's current choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager delivers its result through a static slot rather than the broadcast
                // extras; a null slot leaves everything unchanged.
                Playlist result = Audio272223_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service receives the loaded list first, keeping its current track where
                    // possible; then the adapter is pointed at it.
                    setPlaylistAfterLoad( playlist );
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The merged playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();

                    // audioService is non-null whenever wasPlaying is true, because a null service
                    // forces the flag to false above.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // After a reload the seek bar is rebuilt, and a paused service resumes the
                    // blinking it had before the list was replaced.
                    setupSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.sytabex.musikpopsunda.Audio272223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist is usable, the list is rebuilt from the resource arrays
                // instead; its result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.sytabex.musikpopsunda.Audio272223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.sytabex.musikpopsunda.Audio272223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as PLAYLIST_LOADED, except that nothing is saved here, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean wasPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist)) {
                    wasPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist result = Audio272223_PlaylistManager.getCurrentPlaylist();
                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Placed before refreshList, so the service has the new list by the time the
                    // adapter is rebound.
                    setPlaylistAfterLoad( playlist );
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the refresh indicator never stays
                // expanded after an expand finishes.
                hideRefreshAction();
            }
            else if ("com.sytabex.musikpopsunda.Audio272223.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra, when present, must name a PlaylistStatus constant. Only
                // ERROR_EXPANDING leads to any action.
                String statusValue = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Whether the resource arrays describe a playlist that has to be expanded through the manager
     * service. It decides between loading or expanding through the service and building the list
     * directly in onCreate, and onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Whether the toolbar menu keeps its refresh item; it is set whenever the playlist is
     * expandable.
     */
    private boolean refreshAction;
    /**
     * Set when showRefreshAction runs before the menu exists; onCreateOptionsMenu then expands the
     * refresh action once the item is available. It is also saved in the instance state.
     */
    private boolean refreshPending;
    /**
     * Refresh item found in the inflated menu. It is null when there is no menu yet or when
     * refresh is disabled.
     */
    private MenuItem refreshMenuItem;
    private boolean pendingAutoPlay;
    /**
     * Display rotation recorded at creation time.
     */
    private int lastRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfiguration;
    /**
     * Started on each cache-service connection and cancelled in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * The three ringtone-type flags gate both the context-menu entries and their handlers.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;
    private boolean blinkOn = false;
    /**
     * Created with the activity on the UI thread, so work posted here from fetch callbacks touches
     * the dialogs and views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Initial colors that applyThemeColors replaces during onCreate; the shuffle and repeat
     * indicators use these two fields later.
     */
    private int themeColor = -536870913;
    private int inactiveColor = -536870913;

    private static boolean sFirstLaunch = true;
    /**
     * Shared across instances; isParentReachable asks it whether a parent screen is reachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Builds "audio" plus "_event", giving "audio_event".
     */
    private static String getEventName() {
        final String baseName = "Audio".toLowerCase();
        return baseName + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Order matters: the control bar stub is inflated before its buttons are looked up, the
     * RecyclerView and layout manager exist before refreshList can run, and the saved state is
     * restored before the playlist source is chosen, because that choice reads showingTrackInfo
     * and the restored track-info item.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(com.sytabex.musikpopsunda.R.string.Audio272223_activity_title);

        // The stub is replaced with the music_controls layout. With an inflated id of NO_ID the
        // inflated root keeps the id from its own layout file. If inflation yields nothing, the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(com.sytabex.musikpopsunda.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.sytabex.musikpopsunda.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
        // buttons only need onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.sytabex.musikpopsunda.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.sytabex.musikpopsunda.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(com.sytabex.musikpopsunda.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.sytabex.musikpopsunda.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.sytabex.musikpopsunda.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.sytabex.musikpopsunda.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain a RecyclerView with this id, because later code calls getAdapter
        // on it without a null check.
        recyclerView = (RecyclerView) findViewById(com.sytabex.musikpopsunda.R.id.recycler);
        recyclerView.setHasFixedSize(true); // for performance improvement

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance, since -1 is the unset marker.
        if (fallbackColor == -1) {
            fallbackColor = AppUtils.getDefaultColor( this );
        }

        // True when the instance state holds an AudioItem whose information was still being
        // fetched; onSaveInstanceState writes that item only while a fetch is pending.
        boolean restoredGettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means the track information still has to be retrieved.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // When this is non-null, the progress dialog restored by the framework reads
            // trackInfoItem in onPrepareDialog and starts the fetch again.
            restoredGettingInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the title line from the last text shown, before the service is bound again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle( statusText );
            }

            // These keys must match the ones written in onSaveInstanceState.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Nothing starts playing just because the screen opened; playback begins from a click or
        // from an explicit auto-play request.
        pendingAutoPlay = false;
        // If the manager is not already busy, an expandable playlist is requested from the
        // manager's saved file. Otherwise the playlist is built here from the four resource arrays
        // and shown at once.
        if (!Audio272223_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable( this, com.sytabex.musikpopsunda.R.array.Audio272223_track_types,
                    com.sytabex.musikpopsunda.R.array.Audio272223_track_files );
            if (playlistExpandable) {
                refreshAction = true;
                // The maximum age is 0 while a track-info dialog is open or pending, and otherwise
                // 86400000 ms (24 hours); the result arrives later through
                // PlaylistManagerReceiver.
                loadPlaylist( showingTrackInfo || restoredGettingInfo ? 0L : 86400000L);
            }
            else {
                // Builds the playlist synchronously from files, titles, descriptions and types,
                // tagged with this screen's key and class name and with the current shuffle and
                // repeat modes. It does not involve the manager service or its broadcasts.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio272223/playlist_755302_544913_272223";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources( this,
                        com.sytabex.musikpopsunda.R.array.Audio272223_track_files,
                        com.sytabex.musikpopsunda.R.array.Audio272223_track_titles,
                        com.sytabex.musikpopsunda.R.array.Audio272223_track_descriptions,
                        com.sytabex.musikpopsunda.R.array.Audio272223_track_types);

                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();

                // The adapter is created here because this path builds the playlist in place, with
                // no later broadcast to trigger refreshList.
                refreshList();
            }
        }
        else {
            // A restored bundle already carries these flags. Only a fresh start while the manager
            // is already loading needs them recomputed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable( this, com.sytabex.musikpopsunda.R.array.Audio272223_track_types,
                        com.sytabex.musikpopsunda.R.array.Audio272223_track_files );
                refreshAction = playlistExpandable;
            }
            // An expand still running from before recreation shows its indicator, or marks it
            // pending until the menu exists.
            if (Audio272223_PlaylistManager.isExpanding( this )) {
                showRefreshAction();
            }
        }

        // The device volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad layout must exist in audio_main; AdManager is handed the container directly.
        AdManager.attach(this, (LinearLayout) findViewById(com.sytabex.musikpopsunda.R.id.contentAdLayout));

        // getDefaultDisplay can return null, in which case lastRotation keeps its -1 marker.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the color from the toolbar theme; onToolbarSwatchReady
        // may later call it again with a concrete color.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(com.sytabex.musikpopsunda.R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.sytabex.musikpopsunda.R.string.Audio272223_activity_title);
    }

    @Override
    protected void onPause() {
        // The list scroll position, playback state and current index are saved on each pause, so
        // refreshList can restore the scroll position after recreation.
        super.onPause();

        savePosition();
        // Cleared on pause; only onRetainCustomNonConfigurationInstance sets it again.
        retainingConfiguration = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed when the user comes back. An EXPANDED status
        // triggers a fresh expand, a SAVED status loads the saved file if it is under 24 hours
        // old, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272223_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancelling the fetch keeps its callback from showing a dialog on a destroyed activity; the
     * service reference is dropped together with the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this stop is part of a configuration change; it is cleared again in onPause.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is pending, so a restored bundle without the key yields null
        // and no fetch is restarted.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored trackInfoScrollY is kept.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroll = trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.scrollview);
                if (scroll != null) {
                    trackInfoScrollY = scroll.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved under the same keys that onCreate reads back.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
        // Information dialog. Its view is kept in trackInfoView so onPrepareDialog can fill it
        // each time it is shown; OK and cancel both clear showingTrackInfo, so it is not shown
        // again after recreation.
        case TRACK_INFO_DIALOG_ID:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(com.sytabex.musikpopsunda.R.layout.audio_track_info, null);
            dlg = new AlertDialog.Builder(this).setIcon(0)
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

        // Indeterminate progress dialog shown while metadata is fetched. Cancelling it stops the
        // task and removes the dialog, so the next showDialog creates a fresh one and
        // onPrepareDialog starts a new fetch.
        case TRACK_INFO_PROGRESS_DIALOG_ID:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dlg = progressDialog;
            progressDialog.setMessage(getString(com.sytabex.musikpopsunda.R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        // removeDialog rather than dismiss, so the managed dialog is rebuilt next
                        // time instead of reused.
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
            });
            break;

        default:
            dlg = super.onCreateDialog(id);
            break;
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // For the information dialog, each section (artist, album, year, stream status,
        // description) is shown with its heading and divider only when its text is non-empty;
        // otherwise all three are GONE. An empty title shows track_has_no_title instead.
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText( trackInfoTitle );
                        }
                        else {
                            textView.setText( getString(com.sytabex.musikpopsunda.R.string.track_has_no_title) );
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText( trackInfoArtist );
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText( trackInfoAlbum );
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText( trackInfoYear );
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText( trackInfoShoutcast );
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText( trackInfoDescription );
                            textView.setVisibility(View.VISIBLE);
                            // The scroll offset is applied in a posted Runnable so it runs after
                            // the dialog has laid out its text; scrolling before layout would have
                            // no content height to scroll within.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                            if (scrollView != null) {
                                scrollView.post( new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                } );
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            // Preparing the progress dialog is what starts the fetch, using the item that
            // TRACK_INFO_MENU_GROUP or the restored state put into trackInfoItem.
            AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch the page at the item's uri through HtmlFetchTask. If that uri
                // matches lastBadHtml, the dialog shows empty metadata instead of fetching again.
                if (item.type.isLiveStream()) {
                    if (isNewHtml( item.uri )) {
                        trackInfoItem = item;
                        HtmlFetchTask.LoadCallback callback = new Audio272223_DownloadListener(this, item);
                        HtmlFetchTask task = new HtmlFetchTask( callback );
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo( item, TrackMetadata.empty());
                    }
                }
                else {
                    // Other tracks read tag data. Packaged assets are opened as file descriptors,
                    // and anything else is read from the uri by StreamTrackInfoTask. Both report
                    // to the same callback.
                    trackInfoItem = item;
                    TrackInfoCallback callback = new Audio272223_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask( callback );
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            // Assets can live in a playlist folder. With folder "music" and uri
                            // "a.mp3" the asset path is "music/a.mp3"; a null or empty folder
                            // leaves the uri unchanged.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals( folder )) {
                                uri = folder + "/" + uri;
                            }
                            task.execute( new AssetFileDescriptor[]{getAssets().openFd( uri )});
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and
                            // the dialog is still shown, through a Runnable posted to the handler,
                            // instead of leaving the progress dialog spinning.
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post( new Audio272223_ShowTrackInfoTask( this, item ));
                            }
                        }
                    }
                    else {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // A missing item, for example after a restore that carried none, shows an error
                // toast through the handler.
                if (handler != null) {
                    handler.post( new Audio272223_ErrorToast(this) );
                }
            }
        }
    }

    /**
     * True for any non-null value that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals( lastBadHtml );
    }

    /**
     * Meant to be called from fetch callbacks. The task and item references are cleared at once,
     * so a cancel or a save no longer sees a pending fetch, while the dialog work is posted to the
     * handler to run on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post( new Runnable() {
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    // Empty metadata gives a title-only dialog with a blank stream-status section;
                    // otherwise the song title and listener statistics are added.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // The platform line separator joins the parts. A station title S with song
                        // title T gives S, two line breaks, then T.
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Status lines in order: online or offline (nonzero online counts as
                        // online), current and unique listeners, peak listeners, maximum
                        // listeners, bitrate; each line is formatted from a string resource.
                        trackInfoShoutcast = "" + (
                            metadata.online != 0?
                            getString(com.sytabex.musikpopsunda.R.string.metadata_status_online) :
                            getString(com.sytabex.musikpopsunda.R.string.metadata_status_offline) ) + separator
                            + getString(com.sytabex.musikpopsunda.R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + separator
                            + getString(com.sytabex.musikpopsunda.R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                            + getString(com.sytabex.musikpopsunda.R.string.metadata_max_listeners, metadata.maxListeners) + separator
                            + getString(com.sytabex.musikpopsunda.R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are blanked so that values from a previously shown
                    // track do not stay visible.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog, so a save that happens while the dialog
                    // is open records that it should be shown again.
                    showingTrackInfo = true;
                    showDialog( TRACK_INFO_DIALOG_ID );
                    isNewHtml( item.uri );
                }
            } );
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == com.sytabex.musikpopsunda.R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's playlist to the service, switching playback
                    // to it even if the service was playing another list, and starts from the
                    // playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == com.sytabex.musikpopsunda.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == com.sytabex.musikpopsunda.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == com.sytabex.musikpopsunda.R.id.prev) {
                // When the service is playing this playlist, previous and next are sent to it.
                // Otherwise only the local current index moves and the rows redraw, so the
                // selection changes without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Moves the local playlist's current index back; the service is not told.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                        com.sytabex.musikpopsunda.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.sytabex.musikpopsunda.R.id.next) {
                // Same routing as previous: the service handles it while playing this list,
                // otherwise only the local index moves.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // MANUAL tells the playlist that the user asked for the step, as opposed to a
                    // track ending.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                        com.sytabex.musikpopsunda.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.sytabex.musikpopsunda.R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
                // preferences and showing a toast with the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                        getString(com.sytabex.musikpopsunda.R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.sytabex.musikpopsunda.R.string.audio_shuffle_is_off));
                }
            }
            else if (id == com.sytabex.musikpopsunda.R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                        getString(com.sytabex.musikpopsunda.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                        getString(com.sytabex.musikpopsunda.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF,
                        getString(com.sytabex.musikpopsunda.R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1 for a row with no adapter position, are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Context-menu entries use these values as group ids and the row's playlist position as item
     * id, so onContextItemSelected can recover both the action and the track. Groups 1 to 3 are
     * also used as permission request codes.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int DOWNLOAD_AUDIO_AND_PLAY_MENU_GROUP = 11;
    private static final int DOWNLOAD_AUDIO_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_AUDIO_MENU_GROUP = 13;
    private static final int PLAY_TRACK_MENU_GROUP = 14;
    private static final int RESTART_TRACK_MENU_GROUP = 15;
    private static final int PAUSE_TRACK_MENU_GROUP = 16;
    private static final int STOP_TRACK_MENU_GROUP = 17;
    private static final int CLEAR_TRACK_MENU_GROUP = 18;
    private static final int DELETE_CACHE_FILE_MENU_GROUP = 19;

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Builds the menu only for an index that is valid in the current playlist. The header
        // shows the track title, and Track info is offered only when the item exists.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle( item.title );
                // The entry's item id carries the playlist position, because the context menu
                // callback does not otherwise say which row was pressed.
                menu.add(TRACK_INFO_MENU_GROUP, position, Menu.NONE, com.sytabex.musikpopsunda.R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(com.sytabex.musikpopsunda.R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as the enabled flag; notification and
            // alarm entries need only their flags.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_GROUP, position, Menu.NONE, com.sytabex.musikpopsunda.R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP, position, Menu.NONE, com.sytabex.musikpopsunda.R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_MENU_GROUP, position, Menu.NONE, com.sytabex.musikpopsunda.R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_MENU_GROUP, position, Menu.NONE, com.sytabex.musikpopsunda.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id is the playlist position; -1 means the entry did not come from this menu,
        // and the base class handles it.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
            // Delete cache file: calls the bound cache service directly, or, when it is not bound,
            // starts it with a DELETE intent carrying the track uri.
            case DELETE_CACHE_FILE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent( "com.sytabex.musikpopsunda.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra( "com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri );
                            startService( intent );
                        }
                    }
                }
                break;

            // Download and play: only cacheable items that are not live streams qualify. The bound
            // call's third argument and the intent's AUTOPLAY extra are both true here, and both
            // false in the plain download case below.
            case DOWNLOAD_AUDIO_AND_PLAY_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent( "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri );
                            intent.putExtra( "com.sytabex.musikpopsunda.extra.AUTOPLAY", true );
                            startService( intent );
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case DOWNLOAD_AUDIO_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent( "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri );
                            intent.putExtra( "com.sytabex.musikpopsunda.extra.AUTOPLAY", false );
                            startService( intent );
                        }
                    }
                }
                break;

            // Cancel download needs the bound cache service; there is no intent fallback for it.
            case CANCEL_DOWNLOAD_AUDIO_MENU_GROUP:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Play and restart both call playTrack with the row's position, which sets it as the
            // current index and sends a play request.
            case PLAY_TRACK_MENU_GROUP:
                playTrack( position );

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case RESTART_TRACK_MENU_GROUP:
                playTrack( position );

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track; on any other row these entries do nothing.
            case PAUSE_TRACK_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay( false );
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            case STOP_TRACK_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay( false );
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            // Clear resets the stored progress of the row to 0. When the row is the service's
            // current track of this playlist, playback also seeks to 0. The rows redraw only when
            // one of these actions actually ran.
            case CLEAR_TRACK_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    boolean handledClear;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );
                        audioService.seekTo( 0 );
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        handledClear = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        handledClear = true;
                    }
                    else {
                        handledClear = false;
                    }
                    if (handledClear) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Ringtone, notification and alarm share one flow: system write-settings permission
            // first, then storage permission, then setRingtoneOf. Each step that has to ask the
            // user continues in onActivityResult or onRequestPermissionsResult.
            case RINGTONE_MENU_GROUP:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(RINGTONE_MENU_GROUP, position);
                    }
                    else {
                        requestWriteSettings(RINGTONE_MENU_GROUP, position);
                    }
                }
                break;

            case NOTIFICATION_MENU_GROUP:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(NOTIFICATION_MENU_GROUP, position);
                    }
                    else {
                        requestWriteSettings(NOTIFICATION_MENU_GROUP, position);
                    }
                }
                break;

            case ALARM_MENU_GROUP:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(ALARM_MENU_GROUP, position);
                    }
                    else {
                        requestWriteSettings(ALARM_MENU_GROUP, position);
                    }
                }
                break;

            // Share sends the row's description as plain text to any app that handles ACTION_SEND.
            // An empty description falls back to listening_to formatted with the app name.
            case SHARE_MENU_GROUP:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = describeItem( audioItem );
                            if (message.length() == 0) {
                                message = getString(com.sytabex.musikpopsunda.R.string.listening_to, AppUtils.getAppName(this, fallbackColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this,
                                com.sytabex.musikpopsunda.R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                            com.sytabex.musikpopsunda.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Showing the progress dialog makes onPrepareDialog start the fetch for trackInfoItem,
            // so the item must be set first.
            case TRACK_INFO_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog( TRACK_INFO_PROGRESS_DIALOG_ID );
                    }
                }
                break;

            // Unknown groups, and every entry whose item id is -1, go to the base class.
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the options menu, then adjusts it: Share becomes an always-visible action with its
     * icon, or is removed; Refresh is kept and stored in refreshMenuItem only when refreshAction
     * is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.sytabex.musikpopsunda.R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(com.sytabex.musikpopsunda.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.sytabex.musikpopsunda.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.sytabex.musikpopsunda.R.id.share);
        }

        if (refreshAction) {
            refreshMenuItem = menu.findItem(com.sytabex.musikpopsunda.R.id.refresh);
            // An expand that began before the menu existed, such as the one in onCreate, gets its
            // indicator now.
            if (refreshPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.sytabex.musikpopsunda.R.id.refresh);
        }
        // The base class receives the inflater and the menu with its third argument set to false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share builds its text from the service when it has a track; otherwise from the playlist's
     * current item; and, failing both, from the app name. Stop and refresh act directly, while the
     * mode entries update both the service and the preferences.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case com.sytabex.musikpopsunda.R.id.share:
        {
            String message = "";
            // With a now-playing title T and a remote current item with uri U, the message is
            // listening_to formatted with T, then a space, then U. A title equal to no_track is
            // left out, leaving just U.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals( getString(com.sytabex.musikpopsunda.R.string.no_track))) {
                    message = getString(com.sytabex.musikpopsunda.R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Used when the service has no track but this playlist has a current index other
                // than -1.
                message = describeItem( playlist.getCurrentItem());
            }
            if (message.length() == 0) {
                message = getString(com.sytabex.musikpopsunda.R.string.listening_to, AppUtils.getAppName(this, fallbackColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
        }
        break;
        case com.sytabex.musikpopsunda.R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case com.sytabex.musikpopsunda.R.id.goto_current_track:
            Toast.makeText(this, com.sytabex.musikpopsunda.R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case com.sytabex.musikpopsunda.R.id.refresh:
            // Saves the scroll position before expanding, so refreshList can scroll back to it
            // when the expanded list arrives.
            savePosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;

        // The shuffle entries return false even though they took effect, so the base class also
        // receives them.
        case com.sytabex.musikpopsunda.R.id.shuffle_mode_on:
            setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
            handled = false;
            break;

        case com.sytabex.musikpopsunda.R.id.shuffle_mode_off:
            setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
            handled = false;
            break;

        // Repeat entries act only when a playlist exists; otherwise they are left unhandled and
        // passed to the base class.
        case com.sytabex.musikpopsunda.R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
            break;

        case com.sytabex.musikpopsunda.R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
            }
            else {
                handled = false;
            }
            break;

        case com.sytabex.musikpopsunda.R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode( Playlist.RepeatMode.OFF, null );
            }
            else {
                handled = false;
            }
            break;

        default:
            handled = false;
            break;
        }
        // Anything not marked handled goes on to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the modes stored in preferences
     * each time the menu is shown; any unexpected repeat value checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(com.sytabex.musikpopsunda.R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId;
                if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    itemId = com.sytabex.musikpopsunda.R.id.shuffle_mode_off;
                }
                else {
                    itemId = com.sytabex.musikpopsunda.R.id.shuffle_mode_on;
                }
                modeItem = subMenu.findItem( itemId );
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem( com.sytabex.musikpopsunda.R.id.repeat_mode );
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                case ONE_TRACK:
                    itemId = com.sytabex.musikpopsunda.R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = com.sytabex.musikpopsunda.R.id.repeat_mode_all;
                    break;
                case OFF:
                    itemId = com.sytabex.musikpopsunda.R.id.repeat_mode_off;
                    break;
                default:
                    itemId = com.sytabex.musikpopsunda.R.id.repeat_mode_off;
                    break;
                }
                modeItem = subMenu.findItem( itemId );
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Connects to both services and registers the three receivers. Each receiver is created and
     * registered only while its field is null, so onStop must null them after unregistering for
     * the next onStart to register again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on each start so that changes made on another screen take effect.
        streamType = PodcastPreferences.getPlayerType(this);

        // bindService with BIND_AUTO_CREATE creates the service if needed; the START action and
        // player type 0 travel in the bind intent.
        if (! serviceBound && ! serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start when not bound; its connection then starts a
        // fresh CacheRefreshTask.
        if (! cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
            // All three filters carry the default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.Audio272223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272223.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272223.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the service connects as well, which leaves the seek bar disabled until
        // onServiceConnected calls setupSeekBar again.
        setupSeekBar();
    }

    /**
     * Reverses onStart: saves an expandable playlist, cancels the cache refresh, unbinds both
     * services, unregisters the receivers, and resets the view state that depends on live
     * broadcasts.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A save already in progress in the manager is not requested a second time.
        if (playlistExpandable && ! Audio272223_PlaylistManager.isSaving( this )) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel( true );
            cacheRefreshTask = null;
        }
        // Resetting serviceStarting together with serviceBound lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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
        // Dropping the cached title view also signals setupSeekBar to set the title again from the
        // service the next time it runs.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        // After the blinker stops, the elapsed-time label is forced visible, since the blinker may
        // have stopped in its hidden phase.
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the manager service to read this screen's saved playlist file. maxAgeMS is passed
     * through as the MAX_AGE_MILLISECS extra, and the outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272223.PlaylistManager.action.LOAD",
                null, this, Audio272223_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272223_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * The playlist travels to the manager through its static slot, which must be filled before the
     * service is started so the save writes this list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272223.PlaylistManager.action.SAVE",
                null, this, Audio272223_PlaylistManager.class);
        intent.putExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272223_playlist.json" );
        Audio272223_PlaylistManager.setCurrentPlaylist( playlist );
        startService(intent);
    }

    /**
     * Builds a new playlist with this screen's key, modes and class name and places it in the
     * manager's static slot, then passes the resource array ids so the service can fill it. The
     * result comes back as PLAYLIST_EXPANDED, and the manager saves it afterwards because
     * SAVE_AFTER_EXPANDING is set.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272223.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio272223_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio272223/playlist_755302_544913_272223";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // This local variable shadows the field; the activity keeps showing its old list until the
        // expanded one is broadcast.
        Playlist playlist = builder.build();
        Audio272223_PlaylistManager.setCurrentPlaylist( playlist );
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
                com.sytabex.musikpopsunda.R.array.Audio272223_track_files);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
                com.sytabex.musikpopsunda.R.array.Audio272223_track_titles);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.sytabex.musikpopsunda.R.array.Audio272223_track_descriptions);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.sytabex.musikpopsunda.R.array.Audio272223_track_types);
        intent.putExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272223_playlist.json" );
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Expands the refresh action now, or marks it pending until the menu exists.
        showRefreshAction();
    }

    // Hands the freshly loaded playlist to the service, keeping the current track where possible.
    private void setPlaylistAfterLoad(Playlist loaded) {
        // Both callers assign the loaded list to the playlist field before calling, so playlist
        // and loaded are the same object here. With no service or no loaded list, nothing happens.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist simply receives the loaded one; the index matching
            // below runs only when there is an existing service list to compare.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not equal to ours, it must still be the same playlist
                // (isSameAs); otherwise the method returns and the service keeps playing its other
                // list untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // The service's current index is reused only when the item at that index is
                    // the item the service is actually playing. Otherwise the playing item is
                    // looked up in the loaded list, first by item and then by uri; a service with
                    // no current item gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOf(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the loaded list, including -1, leaves the
                    // loaded list's current index unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state so that its rows show
                // playing or paused correctly.
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reads REPEAT_MODE from the shared audio preferences, defaulting to OFF. valueOf either
     * returns a constant or throws, so the fallback chain below is reached only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // A stored name that is no longer a RepeatMode constant makes valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and to the local playlist, redraws the indicator, then
     * stores it with commit, which writes synchronously. A null or empty message shows no toast,
     * which is how the menu entries call it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode( repeatMode );
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator( repeatMode );

        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast( message );
        }
    }

    /**
     * Same lookup as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Turning shuffle on reshuffles the local playlist. The service's playlist gets the same mode
     * and is reshuffled only when hasSameOrder reports that it does not already match ours. The
     * new mode is then drawn, committed to preferences and optionally announced with a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When ours is null, the service's list is reshuffled whenever shuffle is turned on.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator( shuffleMode );

        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast( message );
        }
    }

    /**
     * Records the first fully visible row, using 0 when none is fully visible (-1), in this
     * activity's private preferences, together with the playlist's playback state name and current
     * index. refreshList reads the row index back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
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
     * The seek bar is looked up on every call because onStop sets the field to null. It is enabled
     * only while the service is playing this playlist; any other case leaves it disabled and
     * inert.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(com.sytabex.musikpopsunda.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Only with a loaded track are the maximum, position and labels set. A -1 position
                // or duration shows "0:00".
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view means the title has not been set since onStop or playTrack
                    // cleared it, so it is filled from the service now.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent( TimeFormatter.format( position ));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal( TimeFormatter.format( duration ));
                    }
                    else {
                        setTimeTotal("0:00");
                    }
                    // Starts the one-second progress loop; it stops by itself once the service is
                    // no longer playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call. Only user drags seek, and only while
                // the service still plays this playlist; the elapsed-time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo( position );
                            }
                            setTimeCurrent( TimeFormatter.format( position));
                        }
                    }
                });
                // audioService is non-null here because this branch requires it.
                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * False when either side is missing; otherwise true when the service's playlist isSameAs ours.
     * Most broadcast handling and all transport forwarding depend on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean matches = false;
        if (audioService != null && playlist != null) {
            matches = playlist.isSameAs(audioService.getPlaylist());
        }
        return matches;
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the title can be restored from
        // the instance state later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.sytabex.musikpopsunda.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * These setters look up their view the first time they are called and then reuse it.
     */
    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(com.sytabex.musikpopsunda.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }
    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(com.sytabex.musikpopsunda.R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }
    /**
     * On the first call, creates the adapter with this activity as the click and context-menu
     * listeners and the screen's row layout. Later calls swap the playlist into the existing
     * adapter. Then it scrolls to the saved row index and handles any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                    this, // ContentActivity,
                    this, // ClickListener
                    this, // ContextMenuListener
                    playlist,
                    com.sytabex.musikpopsunda.R.layout.audio_list_row_audio272223 ) );
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist( playlist );
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition( index );
                }
            }
            if (pendingAutoPlay && null != playlist && null != audioService) {
                boolean samePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                // Auto-play starts track 0 only when the service is stopped, or paused on a
                // different playlist, so it never interrupts this list's own paused track; the
                // flag is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay  =  false;
            }
        }
    }

    /**
     * Sets the local current index, then fetches the item from the adapter. Playback is requested
     * only when both the item and the service exist, in which case the service also receives this
     * playlist.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        // recyclerView must be set; a missing adapter or an out-of-range index leaves audioItem
        // null and nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay( false );
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the title view makes setupSeekBar set the new track's title.
            trackTitleView = null;
            // If the service is not bound, the play intent is also used to bind, and setupSeekBar
            // then runs from onServiceConnected.
            if (! serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                setupSeekBar();
            }
        }
    }

    /**
     * Builds share text: the title, then artist, album and year in parentheses when present, then
     * the uri for remote items. For example, title "Song" with artist "A" and album "B" gives
     * "Song (A, B)". An item without a title uses its uri alone, and a null item gives "". The
     * result is then formatted into listening_to.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistPresent = (artist != null && artist.length() > 0);
                boolean albumPresent = (album != null && album.length() > 0);
                boolean yearPresent = (year != null && year.length() > 0);
                message = item.title;
                if (artistPresent || albumPresent || yearPresent) {
                    message = message + " (";
                    if (artistPresent) {
                        message = message + artist;
                        if (albumPresent) {
                            message = message + ", " + album;
                        }
                        if (yearPresent) {
                            message = message + ", " + year;
                        }
                    }
                    else if (albumPresent) {
                        message = message + album;
                        if (yearPresent) {
                            message = message + ", " + year;
                        }
                    }
                    else if (yearPresent) {
                        message = message + year;
                    }
                    message = message + ")";
                }
                // The uri is added only for remote items, since a local path means nothing to the
                // recipient.
                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + item.uri;
                }
            }
            else {
                // An item without a title but with a uri is described by the uri alone.
                if (item.uri != null && item.uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        // Every result, even an empty one, is passed through the listening_to format.
        message = getString(com.sytabex.musikpopsunda.R.string.listening_to, message);
        return message;
    }

    /**
     * The pause button shows only while the service is playing this playlist; in every other case
     * the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean currentPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.sytabex.musikpopsunda.R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylist) {
                playButton.setVisibility( View.GONE );
            }
            else {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.sytabex.musikpopsunda.R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylist) {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * SHUFFLE tints the current icon with themeColor. Any other mode reloads the plain shuffle
     * icon and tints it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton image = (ImageButton) findViewById(com.sytabex.musikpopsunda.R.id.indicator_shuffle);
        if (image != null) {
            switch (shuffleMode) {
            case SHUFFLE:
                image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                image.setImageDrawable(getResources().getDrawable(com.sytabex.musikpopsunda.R.drawable.ic_shuffle_black_24dp));
                image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the repeat icon, both tinted
     * with themeColor; OFF and anything else use the repeat icon tinted with inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(com.sytabex.musikpopsunda.R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
            case ALL_TRACKS:
                image.setImageDrawable(getResources().getDrawable(com.sytabex.musikpopsunda.R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(ThemeUtils.resolveColor(this, com.sytabex.musikpopsunda.R.attr.colorPrimary));
                image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                image.setImageDrawable(getResources().getDrawable(com.sytabex.musikpopsunda.R.drawable.ic_repeat_one_black_24dp));
                image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
            default:
                image.setImageDrawable(getResources().getDrawable(com.sytabex.musikpopsunda.R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets refreshPending
     * so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Always clears refreshPending, so a pending indicator is not shown after the work it stood
     * for has ended.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Empty or null messages are ignored; the one Toast is created on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if (toast != null) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Records the request and checks storage permission. If granted, it applies the ringtone type
     * right away and clears the request. Otherwise it asks, first showing a rationale dialog when
     * the system says one is needed, and the answer arrives in onRequestPermissionsResult with the
     * menu group id as the request code.
     */
    private void ensureStoragePermission(int requestCode, int position) {
        pendingRingtoneType = requestCode;
        pendingItemPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.sytabex.musikpopsunda.R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType is used as the request code, so
                                // onRequestPermissionsResult can tell which of the three actions
                                // was approved.
                                ActivityCompat.requestPermissions( Audio272223.this,
                                    new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRingtoneType );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemPosition = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingItemPosition = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
            }
        }
        else {
            // Each group id is mapped to its RingtoneManager type; any other code does nothing but
            // still clears the request.
            switch (requestCode) {
            case RINGTONE_MENU_GROUP:
                setRingtoneOf(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_MENU_GROUP:
                setRingtoneOf(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_MENU_GROUP:
                setRingtoneOf(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            pendingRingtoneType = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Records the request and, after the user confirms, opens the system screen for granting
     * write-settings access to this package. The flow continues in onActivityResult under
     * WRITE_SETTINGS_REQUEST_CODE; declining or cancelling clears the request.
     */
    private void requestWriteSettings(final int requestCode, int position) {
        pendingRingtoneType = requestCode;
        pendingItemPosition = position;
        showConfirmDialog(getString(com.sytabex.musikpopsunda.R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        intent.setData( Uri.parse("package:com.sytabex.musikpopsunda") );
                        startActivityForResult( intent, WRITE_SETTINGS_REQUEST_CODE );
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingItemPosition = -1;
                }
            });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; a
     * back-press or outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage( message )
                .setPositiveButton( android.R.string.ok, clickListener )
                .setNegativeButton( android.R.string.cancel, clickListener )
                .setOnCancelListener( cancelListener );
        builder.create().show();
    }

    /**
     * Before Android 6.0 (API 23), write-settings access needs no runtime grant, so the check
     * returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A device with no TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasTelephony() {
        boolean telephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
        if ( telephonyManager != null ) {
            if ( telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
                telephony = false;
            }
        }
        return telephony;
    }

    /**
     * After the write-settings screen closes, the stored request continues to the storage check
     * only if access was granted and a request is still recorded; otherwise the request is
     * dropped. The base class sees the result in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemPosition != -1) {
                    ensureStoragePermission( pendingRingtoneType, pendingItemPosition );
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone, notification and alarm groups. A grant applies that
     * type to pendingItemPosition, and the stored request is cleared afterwards whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case RINGTONE_MENU_GROUP:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOf(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case NOTIFICATION_MENU_GROUP:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOf(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case ALARM_MENU_GROUP:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneOf(pendingItemPosition, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRingtoneType = -1;
        pendingItemPosition = -1;
    }

    /**
     * Requires mounted external storage, a playlist, a valid index, a track that is not a live
     * stream, and a phone radio when the type is a ringtone. Each failure shows its own toast.
     * Success starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtoneOf(int position, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText( this,
                                getString( com.sytabex.musikpopsunda.R.string.unable_to_set_live_stream,
                                        getTypeName(ringtoneType)), Toast.LENGTH_LONG ).show();
                    }
                    else {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type is refused.
                        if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText( this,
                                com.sytabex.musikpopsunda.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG ).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                        com.sytabex.musikpopsunda.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                    com.sytabex.musikpopsunda.R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(com.sytabex.musikpopsunda.R.string.unable_to_set_no_external_storage,
                            getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException, and the callers here pass only the three supported types.
     */
    private String getTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(com.sytabex.musikpopsunda.R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(com.sytabex.musikpopsunda.R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            name = getString(com.sytabex.musikpopsunda.R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    // True when the cache service has a file on disk for the given uri.
    private boolean isCached(String uri) {
        // An empty or null uri is never treated as cached, and no lookup is made without a bound
        // cache service.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Asks the shared ActivityHelper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Possible parent screens come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.sytabex.musikpopsunda.R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means the swatch has no dark color, so the control bar keeps its background; the theme
     * color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimaryDark, int themeColor) {
        if (colorPrimaryDark != -1) {
            toolbarColor = colorPrimaryDark;
            LinearLayout view = (LinearLayout) findViewById( com.sytabex.musikpopsunda.R.id.music_controls );
            if (view != null) {
                view.setBackgroundColor( toolbarColor );
            }
        }
        applyThemeColors( themeColor );
    }

    /**
     * Sets themeColor and inactiveColor, then tints the transport buttons, title and time labels
     * with themeColor and the shuffle and repeat indicators with inactiveColor.
     */
    private void applyThemeColors(int themeColor) {
        // With -1, the color is the primary color of the toolbar theme; if that attribute does not
        // resolve, the previous themeColor is kept.
        if (themeColor == -1 ) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, com.sytabex.musikpopsunda.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.themeColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, toolbarTheme ));
            }
        }
        else {
            this.themeColor = themeColor;
        }
        // inactiveColor falls back to themeColor and is replaced by the toolbar theme's secondary
        // color when that theme resolves.
        inactiveColor = this.themeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId( this, com.sytabex.musikpopsunda.R.attr.toolbar_theme );
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, toolbarTheme), this.themeColor );
        }

        ImageView view = (ImageView) findViewById( com.sytabex.musikpopsunda.R.id.play );
        if (view != null) {
            view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById( com.sytabex.musikpopsunda.R.id.pause );
        if (view != null) {
            view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById( com.sytabex.musikpopsunda.R.id.track_title );
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView) findViewById( com.sytabex.musikpopsunda.R.id.time_current );
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        view = (ImageView) findViewById( com.sytabex.musikpopsunda.R.id.prev );
        if (view != null) {
            view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById( com.sytabex.musikpopsunda.R.id.next );
        if (view != null) {
            view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById( com.sytabex.musikpopsunda.R.id.indicator_shuffle );
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById( com.sytabex.musikpopsunda.R.id.indicator_repeat );
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById( com.sytabex.musikpopsunda.R.id.time_total );
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
    }

    // Brings the cache states of the playlist items in line with the player and the files on disk.
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Set by the caller before execute; the task reads and updates the activity's playlist and
         * services through it.
         */
        Audio272223 activity;

        /**
         * Runs off the UI thread and returns whether any cache entry changed; it stops between
         * items once cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a player bound, each row is also matched against what is playing now.
                // Without one, only the downloaded flags are checked (the else branch).
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is playing another list, the empty item is used as
                    // currentItem, so no row should match it.
                    AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            // Rows unknown to the cache service skip the cache checks but can
                            // still receive the player's state below.
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded flag survives only while caching is enabled and the
                                // file exists. For example, a row marked downloaded whose file has
                                // been deleted is reset to not downloaded.
                                if (cacheItem.downloaded && !(cachingEnabled && activity.isCached(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued rows that are cacheable and not
                                // live streams are downloaded.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !isCurrent)) {
                                    // A row still marked playing or streaming that is no longer
                                    // the current track of this playlist is set to STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the player's state: STREAMING or PLAYING while
                            // playing, depending on isStreaming, or PAUSED while paused. A stopped
                            // player leaves its stored state unchanged.
                            if (currentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the downloaded-flag rule applies, the same as in the
                    // branch above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(cachingEnabled && activity.isCached(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            // The result is boxed because the task is declared with raw Object types.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after doInBackground and redraws the rows only when something
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The cancellation check keeps a task cancelled in onStop from touching the list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ids for the two managed dialogs, used with showDialog and removeDialog.
     */
    private final static int TRACK_INFO_DIALOG_ID = 2;
    private final static int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
    /**
     * Preferences key under which savePosition stores the first visible row and refreshList reads
     * it back.
     */
    private final static String LIST_INDEX_KEY = "listIndex";

    /**
     * Name passed to the cache service's requestCacheFile when it connects.
     */
    private final static String CACHE_FILENAME = "Audio272223_cache.dat";
    /**
     * Request code for the write-settings screen; it differs from the permission request codes 1
     * to 3.
     */
    private final static int WRITE_SETTINGS_REQUEST_CODE = 50;

}
