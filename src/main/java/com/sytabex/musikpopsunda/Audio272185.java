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
 * Implements the transport-button click listener plus both PlaylistAdapter callbacks, which is why
 * refreshTrackList passes this activity to the adapter constructor more than once.
 */
public class Audio272185 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Key for the first fully visible row, written by savePlaybackState into getPreferences and
     * read back by refreshTrackList to restore the scroll position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Key for the persisted shuffle mode name in the PREFS_AUDIO_ACTIVITY file; getShuffleMode
     * reads it back with ShuffleMode.valueOf, so the stored value must be an exact enum name.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key for the persisted repeat mode name, stored and parsed the same way as the shuffle mode.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Written by savePlaybackState from the playlist's current index; -1 is stored when the
     * playlist has no current track.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Written by savePlaybackState as the playlist's playbackState enum name.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Handed to the cache service through requestCacheFile as soon as the cache connection is
     * made, before the sync task starts.
     */
    private static final String CACHE_FILENAME = "Audio272185_cache.dat";
    /**
     * One file name is used for load, expand and save requests, so all three manager actions read
     * and write the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio272185_playlist.json";
    /**
     * Name of the shared preferences file holding shuffle and repeat modes; unlike getPreferences
     * it is addressed by name, so any context using this name sees the same modes.
     */
    private static final String PREFS_AUDIO_ACTIVITY = "com.sytabex.musikpopsunda.AudioActivity";
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog mechanism; the
     * info dialog (2) is shown only after the progress dialog (3) has gathered the metadata.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Kept apart from the ringtone, notification and alarm codes 1 to 3 so onActivityResult can
     * tell the return from the system write-settings screen from other results.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /* Context menu groups */
    private static final int RINGTONE_MENU_GROUP = 1;
    /**
     * The context menu group id picks the action in onContextItemSelected, while the item id
     * carries the list position; groups 1, 2, 3, 4 and 6 are the ones onCreateContextMenu adds.
     */
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int INFO_MENU_GROUP = 6;
    private static final int CACHE_AND_PLAY_MENU_GROUP = 11;
    private static final int CACHE_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAY_MENU_GROUP = 14;
    private static final int PLAY_FROM_CACHE_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int RESET_MENU_GROUP = 18;
    private static final int DELETE_MENU_GROUP = 19;
    /**
     * Theme name handed to the static parent helper when deciding whether the parent screen can be
     * reached.
     */
    final static String ANDROMO_THEME = "material";
    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this activity shares one helper for isParentReachable.
     */
    private static AndromoActivity.ActivityHelper sParentHelper = new AndromoActivity.ActivityHelper();
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and painted onto the music controls
     * background.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it once from AppUtils, and the share fallbacks
     * pass it to AppUtils.getAppName.
     */
    int defaultColor = -1;

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions; onReceive
     * only compares the action string and changes no activity state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the service's state, position, now-playing text and error broadcasts; each branch
     * runs only while the service is playing this activity's playlist, so broadcasts about another
     * list leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean playingPlaylist = isServicePlayingPlaylist();
            if (playingPlaylist) {
                if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                    int type = intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    // PlaybackState.valueOf needs the extra to be an exact enum name; a missing or
                    // unknown name throws instead of falling to the default branch.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch(state) {
                        // Preparing shows the new title, switches to the pause button, resets the
                        // seek bar and time to the start and starts the blinking time display
                        // while the track loads.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateTransportButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        // Playing re-reads duration and position from the service through
                        // updatePlaybackUi, which also starts the once-a-second progress refresh.
                        case Playing:
                            updatePlaybackUi();
                            updateTransportButtons(true);
                            if (blinkTimer != null  && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused stops the blink timer; the time display keeps whatever visibility
                        // its last blink tick left it in.
                        case Paused:
                            updateTransportButtons(false);
                            if (blinkTimer != null) blinkTimer.stop();
                            break;
                        case Stopped:
                            // onStop clears the cached seek bar, so a Stopped broadcast that
                            // arrives afterwards must look the view up again before resetting it.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updateTransportButtons(false);
                            if (blinkTimer != null  && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            final String noTrack = getString(R.string.no_track);
                            // A stop blanks the title unless it already shows the no-track text,
                            // so the old track's name does not linger; when statusText equals the
                            // no-track string it is left as it is.
                            if (statusText != null && !statusText.equals(noTrack)) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Update track list to show correct current track and play/pause/loading status
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra is in the same units as the seek bar maximum, which
                        // updatePlaybackUi sets from getDuration; a missing extra resets the bar
                        // to 0.
                        int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no-track string; otherwise, if the
                    // service has stopped and the title is not already the no-track text, the
                    // title is blanked, matching the Stopped handling above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        final String noTrack = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrack)) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                    // The error message replaces the track title; a broadcast without a message
                    // changes nothing.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * Installs playlists produced by Audio272185_PlaylistManager; the manager hands the playlist
     * over through its static getLoadedPlaylist slot and the broadcast only says which step
     * finished.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.sytabex.musikpopsunda.Audio272185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Because && binds tighter than ||, shouldPlay stays true only when the service is
                // connected and either holds no playlist or holds one isSameAs the current one;
                // for example, no service gives false, and a service playing a list with other
                // URIs gives false so that list is not replaced.
                boolean shouldPlay = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    shouldPlay = false;
                }
                // Read the saved modes before replacing the playlist
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                // A null result means nothing to install, and the whole block is skipped, so the
                // list, indicators and file stay as they were.
                final Playlist newPlaylist = Audio272185_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Copies the service's current index and playback state into the new list when
                    // their URIs match, then gives the list to the service, so the row marked as
                    // playing stays right after a reload.
                    adjustPlayablePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded list back to the playlist file through the
                    // manager.
                    savePlaylistToFile();
                    if (shouldPlay) {
                        // Send playlist to the AudioService
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Refreshes seek bar, times and transport buttons against the new list, since
                    // isServicePlayingPlaylist now compares the service with a different Playlist
                    // object.
                    updatePlaybackUi();
                    // Don't start timer if service is paused
                    if (audioService != null && isServicePlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.stop();
                    }
                }
            } else if ("com.sytabex.musikpopsunda.Audio272185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager could not load a saved playlist, the list is rebuilt by
                // expanding the resource arrays, which also shows the refresh progress.
                expandPlaylist();
            } else if ("com.sytabex.musikpopsunda.Audio272185.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same install path as PLAYLIST_LOADED, but without saving, since expandPlaylist
                // already asks the manager to save after expanding, and without updatePlaybackUi.
                boolean shouldPlay = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    shouldPlay = false;
                }
                // Read the saved modes before replacing the playlist
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                final Playlist newPlaylist = Audio272185_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    adjustPlayablePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (shouldPlay) {
                        // Send playlist to the AudioService so it will update information
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The progress on the refresh action is collapsed even when no playlist came back,
                // so the spinner never stays on after an expand finishes.
                hideRefreshAction();
            } else if ("com.sytabex.musikpopsunda.Audio272185.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // no-op
            } else if ("com.sytabex.musikpopsunda.Audio272185.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; valueOf throws on an unknown name, and among
                // the statuses only ERROR_EXPANDING collapses the refresh progress.
                final String statusString = intent.getStringExtra(
                        "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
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

    /**
     * The list shown by the adapter; when the service already holds an equivalent list,
     * onServiceConnected replaces this with the service's own instance so index and state changes
     * are shared.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays mark the playlist as expandable; it selects loading through
     * the manager over a direct build, enables the refresh action, and makes onStop and onRestart
     * save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheWatcher;
    /**
     * When true, the next playlist install or service connection starts track 0; onCreate resets
     * it and both consumers clear it after use.
     */
    private boolean waitingForPlaylist;
    /**
     * Set when the framework asks for a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Present only while needRefreshAction is true; its expanded action view is what shows expand
     * progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept or removed from the menu;
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * A pending request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * honours it, and it is saved so a rotation during an expand keeps the spinner.
     */
    private boolean progressOnRefresh;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /* Current state of UI info -- may be saved/restored between orientation changes */
    private String statusText;
    /**
     * Inflated in onCreateDialog for the track-info dialog; onSaveInstanceState reads its scroll
     * view offset from it.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is up; saved so onCreate loads the playlist without the
     * one-day limit and the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; saved as a parcelable so recreation during a fetch is
     * detected in onCreate, and cleared once the result or a failure arrives.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * Set by the HTML fetch error callback; volatile so a write made on another thread is seen on
     * the main thread. isNewBadHtml compares a live-stream URI against it to decide whether to
     * fetch again.
     */
    volatile String lastBadHtml;
    /* Request code and list position kept while a permission is being requested */
    private int pendingRequestCode = -1;
    private int pendingRequestItem = -1;
    /* Player type from the podcast preferences */
    private PlayerType playerType = PlayerType.STREAM;
    /* A single toast object we can repurpose as needed */
    private Toast toast = null;
    /* The color to be used for menu items and other icons */
    private int primaryColor = -536870913;
    /* The color to be used for secondary menu items and other icons */
    private int secondaryColor = -536870913;
    /* Binder to the AudioService */
    private AudioService audioService;
    private ServiceConnection serviceConnection;
    /**
     * serviceBound reflects a live connection; serviceStarting marks a bind already requested, so
     * onStart and playTrackAt do not bind twice. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /* Binder to the AudioCacheService */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    /* Change this to enable/disable adding ringtone to context menu */
    private boolean ringtoneEnabled = true;
    /* Change this to enable/disable adding notification sound to context menu */
    private boolean notificationEnabled = true;
    /* Change this to enable/disable adding alarm sound to context menu */
    private boolean alarmEnabled = true;
    /* Change this to enable/disable adding share to context menu */
    private boolean shareEnabled = true;
    /* Change this to enable/disable the share action as an action button */
    private boolean showShareAction = true;
    /* CurrentTime will disappear/reappear at intervals */
    private BlinkTimer blinkTimer;
    /**
     * Phase of the blink: each tick shows the time when this is true, hides it when false, then
     * flips it.
     */
    private boolean blinkOn = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Created with the activity on the main thread, so tasks and callbacks on other threads post
     * their UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; stays -1 if no display is returned.
     */
    private int lastRotation = -1;

    /**
     * The blink runnable and both service connections are built in the constructor so they exist
     * before onStart first binds, and they capture this activity for every later callback.
     */
    public Audio272185() {
        super();
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // Each tick alternates the time view between visible and invisible; with blinkOn
                // starting false, the first tick hides it.
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder binder) {
                // Assumes the binder is a ServiceBinder; the service comes from its
                // serviceReference and is used for direct calls from here on.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                updatePlaybackUi();
                // Don't start timer if service is paused
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.stop();
                }
                // Reconciles the two playlists: if the service holds a non-empty list with the
                // same URIs, this activity adopts the service's instance so both share index and
                // state; if the service's list differs, it is left playing and this screen treats
                // it as another list.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // Assign newly created playlist to service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // A play requested before the connection existed is carried out now, starting
                    // from track 0.
                    if (waitingForPlaylist) {
                        playTrackAt(0);
                        waitingForPlaylist = false;
                    }
                }
                // Refreshes both indicators, since the modes may be read from the service when no
                // playlist exists yet.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }
            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                // The cache file is requested first, then CacheSyncTask runs against the service's
                // entries; the task reads this activity's fields from its worker thread.
                cacheService.requestCacheFile(CACHE_FILENAME);

                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio272185.this;
                cacheSyncTask.execute();
            }
            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                cacheBound = false;
                // cacheService itself keeps its reference, so code checking only cacheService can
                // still call it after a disconnect.
                cacheWatcher = null;
            }
        };
    }

    /**
     * Builds "title (artist, album, year)" using only the parts present, adds the URI for remote
     * items, and wraps the result in the listening_to string; for example title "Song", artist "A"
     * and year "2001" give "Song (A, 2001)". With no title the URI is used instead, and a null
     * item leaves the value empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item != null && item.title != null && item.title.length() > 0) {
                nowPlaying = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) nowPlaying += ", " + album;
                        if (hasYear) nowPlaying += ", " + year;
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) nowPlaying += ", " + year;
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }  else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The parameter shadows the field; the equality check below uses the field, which the playlist
     * receiver has already set to the same object before calling this.
     */
    private void adjustPlayablePlaylist(Playlist playlist) {
        // Does nothing until the service is connected and a list is given; otherwise the list
        // always ends up in the service, except when the early return below leaves the service
        // with its own differing list.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list isEqualTo the field, the index carry-over is skipped and
                // only the playback state is copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        // Number of items is different or URIs don't match
                        return;
                    }
                    // Number of items is the same and URIs match
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it is valid and its item is the
                    // service's current item; for example index 5 while the service actually plays
                    // the item at 3 triggers a search of the new list, first by item and then by
                    // URI.
                    if (serviceIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(serviceIndex),
                            audioService.getCurrentItem())) {
                        // Indexes are different
                        serviceIndex = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Find the current track in the new playlist
                            int index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                            serviceIndex = index;
                        }
                    }
                    // An index of -1 (current item not found) leaves the new list's own current
                    // index unchanged.
                    if (playlist.isValidIndex(serviceIndex)) {
                        playlist.setCurrentIndex(serviceIndex);
                    }
                }
                // Copies the service's playback state so the adapter can mark the current row as
                // playing, paused or stopped.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * On API 23 and later writing system settings is a separately granted right, checked at
     * runtime; earlier versions grant it with the manifest.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        // Pre API 23 have permission
        return true;
    }

    /**
     * Returns true when no TelephonyManager is available or the device reports any phone type
     * other than PHONE_TYPE_NONE; the ringtone menu entry and setAsSound both depend on this
     * result.
     */
    private boolean isNotPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows progress by expanding the refresh item's action view; before the menu exists the
     * request is remembered in progressOnRefresh and applied in onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressOnRefresh = false;
        } else {
            // Will update view once we have an MenuItem
            progressOnRefresh = true;
        }
    }

    /**
     * Collapses the progress if the item exists and always drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressOnRefresh = false;
    }

    /**
     * Re-finds the seek bar each time because onStop clears it; when the service plays this
     * playlist it enables the bar, sets its maximum to the duration, shows position and total
     * time, and starts the progress refresh; otherwise the bar is disabled.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            final boolean playingPlaylist = audioService != null && isServicePlayingPlaylist();
            if (playingPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is pulled from the service only when the view reference is empty,
                    // which happens after onStop or after playTrackAt clears it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position or duration of -1 is treated as unknown and shown as 0 and
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressRunnable chain only while the service
                        // is actually playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the service; setProgress calls from the code
                        // arrive with fromUser false and are ignored. The seek happens only while
                        // the service plays this playlist, but the time label follows the drag
                        // either way.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // no-op
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // no-op
                    }
                });
                // Chooses between the play and pause buttons from the service's current playing
                // state.
                updateTransportButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Looks the view up once and caches it; layouts without the view are tolerated silently.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is saved before the view lookup so it survives even when no title view exists,
     * and is restored from it after recreation.
     */
    private void setTrackTitle(String title) {
        // Save for later if we need it
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The gate for most playback UI: true only when both service and playlist exist and the
     * service's list isSameAs this one.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /* Updates the seek bar once a second while playing */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Exactly one of play and pause is visible: pause shows only when playing is true and the
     * service is playing this playlist, so a different list in the service always leaves the play
     * button visible.
     */
    private void updateTransportButtons(boolean playing) {
        boolean visible = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the single reusable toast gets the new text
     * and is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A primary value of -1 means no swatch color, and the controls background is left alone; the
     * secondary value goes to applyToolbarColor, where -1 means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(secondary);
    }

    /**
     * With -1 the primary color comes from the theme referenced by the toolbar_theme attribute;
     * the secondary color is then derived from that primary through the same theme, and falls back
     * to the primary itself when the attribute is missing.
     */
    private void applyToolbarColor(int secondaryColor) {
        // -1 means: take the primary color of the toolbar theme
        if (secondaryColor == -1) {
            int widgetTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (widgetTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, widgetTheme));
            }
        } else {
            this.primaryColor = secondaryColor;
        }
        this.secondaryColor = this.primaryColor;
        // Get secondary color for icons, etc
        int widgetTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (widgetTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, widgetTheme),
                    this.primaryColor);
        }
        // Play, pause, prev, next, title and both time texts take the primary color; shuffle and
        // repeat take the secondary one, which their indicator updates later switch to primary
        // while the mode is on.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * True when html is non-null and differs from the last page recorded as bad, so a live stream
     * whose fetch last failed with a recorded reason is not fetched again.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Creates the adapter on first use and later just swaps its playlist, then scrolls to the row
     * saved by savePlaybackState (0 by default).
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio272185));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (waitingForPlaylist && playlist != null && audioService != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: a pending play starts track 0 when the service is
                // stopped, or when it is paused on a different list, and the pending flag is
                // cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
                waitingForPlaylist = false;
            }
        }
    }

    /**
     * Seeds the manager's shared slot with a playlist built from the expander's key, modes and
     * class name before sending EXPAND with the resource array ids, so the manager works from
     * those settings; it saves after expanding and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272185.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio272185_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The key must be the same string used when onCreate builds the playlist from resources.
        expander.key = "Audio272185/playlist_755302_544913_272185";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio272185_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272185_track_files);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272185_track_titles);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272185_track_descriptions);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272185_track_types);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist file with an age limit in milliseconds; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272185.PlaylistManager.action.LOAD", null,
                this, Audio272185_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272185.PlaylistManager.action.SAVE", null,
                this, Audio272185_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist goes into the manager's static slot before the SAVE intent is sent, because
        // the manager reads the slot rather than the intent.
        Audio272185_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Marks the position as current, then plays it through the service with auto-play off; it does
     * nothing when the adapter has no item there or the service is not connected.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio272185.this, audioService.getClass());
                intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next updatePlaybackUi pull the new
                // track's title from the service.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    // If the connection has dropped, binding again with the same play intent lets
                    // onServiceConnected refresh the UI once connected.
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Transport clicks: play resumes at the playlist's current index, while pause and stop only
     * send their actions; prev and next use the service when it plays this list and otherwise just
     * move the local index and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio272185.this, audioService.getClass());
                    intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String event = getEventName();
                    String placeId = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio272185.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio272185.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                boolean isPlaylistPlaying = isServicePlayingPlaylist();
                if (isPlaylistPlaying) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio272185.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                boolean isPlaylistPlaying = isServicePlayingPlaylist();
                if (isPlaylistPlaying) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio272185.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the persisted mode
                // rather than the playlist's own field.
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                String toast = getString(R.string.audio_shuffle_is_off);
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    toast = getString(R.string.audio_shuffle_is_on);
                }
                setShuffleMode(mode, toast);
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for
                // each step.
                Playlist.RepeatMode currentMode = getRepeatMode();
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

    /**
     * SHUFFLE keeps the current icon and tints it primary; SEQUENTIAL and any other value restore
     * the plain shuffle icon in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SHUFFLE:
                    btn.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles the local list, then updates the service's list; that list is reshuffled only if
     * hasSameOrder reports it differs from the local order, which keeps the two in step when they
     * already match.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean useExisting = playlist != null && serviceList.hasSameOrder(playlist);
                if (!useExisting) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO_ACTIVITY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so getShuffleMode calls right after this already
                // see the new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Preferences win whenever they are available, defaulting to SEQUENTIAL; the playlist, service
     * and SEQUENTIAL fallbacks apply only when no preferences object is returned. A stored name
     * that is not an enum constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO_ACTIVITY, MODE_PRIVATE);
        if (prefs != null) {
            String value = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted primary; the
     * primary tint is set last in ALL_TRACKS and is the one in effect. OFF shows the repeat icon
     * in the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode is set on the service through its setter rather than on the
     * service's list, then mirrored into the local playlist and persisted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO_ACTIVITY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup order as getShuffleMode, defaulting to OFF when nothing has been stored yet.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO_ACTIVITY, MODE_PRIVATE);
        if (prefs != null) {
            String value = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a click on a row without an adapter position, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            String event = getEventName();
            String placeId = getActivityTitleForAnalytics();
        }
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272185_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentHelper.isReachable(this, ANDROMO_THEME);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called by the base activity to supply the layout; audio_main must contain the views this
     * class looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called on return from the system write-settings screen: if the right is now granted, the
     * remembered request continues with the storage check; if not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingRequestItem != -1) {
                    ensureStorageThenSet(pendingRequestCode, pendingRequestItem);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        }
        // The superclass still sees every result, including the write-settings one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls stub, wires the buttons and recycler, restores saved UI state, then
     * starts the playlist: through the manager when expandable or already loading, otherwise by
     * building it from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio272185_activity_title);
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep their own layout id instead of taking the
            // stub's.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppUtils.getDefaultColor(this);
        }
        boolean needDelayedLoad = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must stay identical to the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending track after recreation means a fetch was cut short, which makes the
            // playlist load run without the one-day limit below.
            if (pendingTrack != null) {
                needDelayedLoad = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore UI state for activity
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressOnRefresh = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        waitingForPlaylist = false;
        // When the manager is not already working, the resource arrays decide: expandable lists
        // are loaded through the manager, and others become a playlist straight away.
        if (!Audio272185_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio272185_track_types, R.array.Audio272185_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if (showingTrackInfo || needDelayedLoad) {
                    // A showing or pending track-info dialog loads with 0 as the age limit instead
                    // of the one-day limit.
                    startPlaylistLoad(0);
                } else {
                    // Accept a saved playlist up to a day old
                    long delay = 86400000L;
                    startPlaylistLoad(delay);
                }
            } else {
                // The key must match the one in expandPlaylist; the modes come from preferences so
                // a rebuilt list keeps the user's shuffle and repeat choice.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio272185/playlist_755302_544913_272185";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio272185_track_files,
                        R.array.Audio272185_track_titles,
                        R.array.Audio272185_track_descriptions,
                        R.array.Audio272185_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            // After recreation the flags restored from the bundle are kept; only a fresh start
            // recomputes whether the list is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio272185_track_types, R.array.Audio272185_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Loading may be in progress
            if (Audio272185_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme colors are applied until onToolbarSwatchReady supplies swatch colors.
        applyToolbarColor(-1);
    }

    /**
     * For expandable lists the manager status decides: EXPANDED triggers a fresh expand, SAVED
     * reloads the file with the one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272185_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records the retain request, then defers to the superclass for the object itself.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the ones read in onCreate; the track-info scroll offset is taken live from
     * the dialog's scroll view when it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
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
        outState.putBoolean("StartProgressWhenActionReady", progressOnRefresh);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int item = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleSubMenu.findItem(item);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int item = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        item = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        item = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        item = R.id.repeat_mode_all;
                        break;
                    default:
                        // no-op
                }
                MenuItem menuItem = repeatSubMenu.findItem(item);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is forced to an always-visible action with its icon; the refresh item is kept only for
     * expandable lists, and any progress requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Here is where we can set show share button as an action
        if (showShareAction) {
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
            if (progressOnRefresh) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class's three-argument overload with the already inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Refresh stores the scroll position and track first, then expands the list again; the shuffle
     * entries report unhandled after applying so the superclass also sees them, and the repeat
     * entries apply only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Tell the service to retrieve the next set of items.
                savePlaybackState();
                expandPlaylist();
                String event = getEventName();
                String placeId = getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio272185.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                String shareText = "";
                // Attempt to share current playing track, if there is one
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Attempt to share last playing track.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing to share, the text names the app instead.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each entry uses the list position as its item id and its action as the group, so
     * onContextItemSelected can recover both; nothing is added for an invalid position.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the item exists.
                    menu.add(INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry depends on isNotPhone returning true for this device.
                if (ringtoneEnabled && isNotPhone()) {
                    menu.add(RINGTONE_MENU_GROUP, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(NOTIFICATION_MENU_GROUP, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(ALARM_MENU_GROUP, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(SHARE_MENU_GROUP, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Sound entries run a chain: write-settings dialog when needed, then onActivityResult, then
     * the storage check, then onRequestPermissionsResult, and finally setAsSound with the
     * remembered position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id is the list position set in onCreateContextMenu. An id of -1 goes to
        // the superclass.
        int position = item.getItemId();
        if (position != -1) {
            AudioItem audioItem = null;
            int groupId = item.getGroupId();
            switch (groupId) {
                case RINGTONE_MENU_GROUP: {
                    if (ringtoneEnabled) {
                        if (canWriteSystemSettings()) {
                            ensureStorageThenSet(REQUEST_CODE_SET_RINGTONE, position);
                        } else {
                            ensureWriteSettingsThenSet(REQUEST_CODE_SET_RINGTONE, position);
                        }
                    }
                }
                break;
                case NOTIFICATION_MENU_GROUP: {
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            ensureStorageThenSet(REQUEST_CODE_SET_NOTIFICATION, position);
                        } else {
                            ensureWriteSettingsThenSet(REQUEST_CODE_SET_NOTIFICATION, position);
                        }
                    }
                }
                break;
                case ALARM_MENU_GROUP: {
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            ensureStorageThenSet(REQUEST_CODE_SET_ALARM, position);
                        } else {
                            ensureWriteSettingsThenSet(REQUEST_CODE_SET_ALARM, position);
                        }
                    }
                }
                break;
                case SHARE_MENU_GROUP: {
                    if (shareEnabled) {
                        String shareText = "";
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                }
                break;
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // actual metadata fetch.
                case INFO_MENU_GROUP: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            boolean live = audioItem.type.isLiveStream();
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
                // Downloads with auto-play through the bound cache service, or by an intent to
                // AudioCacheService when not bound; live streams and items that are not cacheable
                // are skipped.
                case CACHE_AND_PLAY_MENU_GROUP: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                boolean autoplay = true;
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, autoplay);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", autoplay);
                                    startService(downloadIntent);
                                }
                                String event = getEventName();
                                String placeId = getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;
                case CACHE_MENU_GROUP: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                final boolean autoplay = false;
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", autoplay);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                break;
                case CANCEL_DOWNLOAD_MENU_GROUP: {
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                case PLAY_MENU_GROUP: {
                    playTrackAt(position);
                    String event = getEventName();
                    String placeId = getActivityTitleForAnalytics();
                }
                break;
                case PLAY_FROM_CACHE_MENU_GROUP: {
                    playTrackAt(position);
                    String event = getEventName();
                    String placeId = getActivityTitleForAnalytics();
                }
                break;
                // Pause and stop apply only when the service plays this list and the chosen row is
                // its current track.
                case PAUSE_MENU_GROUP: {
                    boolean playing = audioService != null && playlist != null && playlist.isSameAs(
                            audioService.getPlaylist());
                    if (playing && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent startIntent = new Intent(audioService.getPauseAction(), null,
                                Audio272185.this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
                case STOP_MENU_GROUP: {
                    boolean playing = audioService != null && playlist != null && playlist.isSameAs(
                            audioService.getPlaylist());
                    if (playing && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent startIntent = new Intent(audioService.getStopAction(), null,
                                Audio272185.this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
                // Rewinds the playing track to 0 and resets its cached progress; for any other row
                // only the cached progress is reset, which needs the cache service. Rows are
                // redrawn only after an actual reset.
                case RESET_MENU_GROUP: {
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        if (playing && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            // Notify cache service of new position
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Deletes the cached file through the bound service, or by a DELETE intent to
                // AudioCacheService when not bound.
                case DELETE_MENU_GROUP: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCacheFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                default: {
                    // Unknown groups go to the superclass, as do items with id -1.
                    handled = super.onContextItemSelected(item);
                }
                break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Cancels any running metadata fetch and drops the service reference so late callbacks find
     * nothing to work on; the blink timer is stopped too.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        if (blinkTimer != null) blinkTimer.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position and current track each time the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters all three receivers; cached views are cleared so the
     * next start finds them afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio272185_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Binds the audio service with auto-create unless a bind is already live or pending, binds the
     * cache service, registers the three receivers once each, then refreshes the playback UI,
     * which stays disabled until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            final Intent startIntent = new Intent("com.sytabex.musikpopsunda.audio.action.START",
                    null, Audio272185.this, AudioService.class);
            startIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The filter lists the broadcast actions the audio service sends; AudioServiceReceiver
            // handles state, position, now-playing text and error, and ignores every broadcast
            // while the service plays another list.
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
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.sytabex.musikpopsunda.Audio272185.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.sytabex.musikpopsunda.Audio272185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.sytabex.musikpopsunda.Audio272185.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.sytabex.musikpopsunda.Audio272185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.sytabex.musikpopsunda.Audio272185.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updatePlaybackUi();
    }

    /*
     * Setting a track as ringtone, notification or alarm sound
     */

    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    /**
     * These codes, with 1 for ringtone, double as permission request codes, so
     * onRequestPermissionsResult can tell which sound type to set.
     */
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;

    /**
     * Remembers the request, then explains why write-settings access is needed; OK opens the
     * system screen for this package and its result lands in onActivityResult, while Cancel or
     * back clears the request.
     */
    private void ensureWriteSettingsThenSet(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestItem = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app's own package for the
                                // settings screen to show its switch.
                                intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through
                            default:
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                    }
                }
        );
    }

    /**
     * With storage permission already granted the sound is set at once and the request cleared;
     * otherwise the permission is requested, after an explanation dialog when the system advises
     * one, and the request stays stored until onRequestPermissionsResult.
     */
    private void ensureStorageThenSet(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestItem = position;
        if (ContextCompat.checkSelfPermission(Audio272185.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            // No need to re-verify permissions
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setAsSound(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    setAsSound(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM:
                    setAsSound(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // Nothing
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestItem = -1;
        } else {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio272185.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio272185.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Fall through
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio272185.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which value; the cancel
     * listener covers back presses and touches outside.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    /**
     * An empty grant array means the request was cancelled and nothing is set; the pending request
     * is cleared in every case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String soundName = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundName;
    }

    /**
     * Needs mounted external storage, a valid position with an item, a non-live track, and for
     * ringtones isNotPhone returning true; each failure shows a toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(Audio272185.this, message,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isNotPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio272185.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(Audio272185.this,
                            SetRingtoneService.class);
                    intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(Audio272185.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio272185.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(Audio272185.this, message,
                    Toast.LENGTH_LONG).show();
        }
    }

    /* Brings the cache status of the playlist items in line with the player and the files on disk */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the cache connection before execute; doInBackground reads this activity's
         * playlist and services through it on the worker thread.
         */
        Audio272185 activity;

        @Override
        protected Object doInBackground(Object[] o) {
            boolean needRefresh = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Check all items for a downloaded file that no longer exists
                boolean cleanup = CacheSettings.isCacheEnabled();
                boolean queue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, playingItem is AudioItem.empty() rather
                    // than the service's current item.
                    boolean listOK = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    AudioItem playingItem = listOK ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    final int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize; i++) {
                        // Checked on every item so the cancel issued in onStop ends the walk
                        // early.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isPlayingItem = item.matches(playingItem);
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    // Check if file still exists if cleanup not turned off
                                    boolean isFileThere = cleanup && activity.cacheService != null
                                            && key != null && key.length() > 0
                                            && new File(activity.
                                            cacheService.getFilePath(key)).exists();
                                    if (!isFileThere) {
                                        activity.cacheService.setDownloaded(key, false);
                                        needRefresh = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (queue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!listOK || !isPlayingItem) {
                                        activity.cacheService.setStatus(
                                                key, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The item the service is playing gets STREAMING or PLAYING while
                            // playback runs and PAUSED while paused; any other service state
                            // leaves its cache status as it is.
                            if (listOK && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())  {
                                        activity.cacheService.setStatus(key,
                                                CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    } else {
                                        activity.cacheService.setStatus(key,
                                                CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(
                                            key, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file-existence check runs; queued and
                    // playing states are left untouched.
                    final int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    // Check if file still exists if cleanup not turned off
                                    boolean isFileThere = cleanup && activity.cacheService != null
                                            && key != null && key.length() > 0
                                            && new File(activity.cacheService
                                            .getFilePath(key)).exists();
                                    if (!isFileThere) {
                                        activity.cacheService.setDownloaded(key, false);
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(needRefresh);
        }

        @Override
        protected void onPostExecute(Object o) {
            boolean needRefresh = ((Boolean)o).booleanValue();
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // no-op
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // With no running task, cancelling leaves the progress dialog and pending
                        // track alone.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new
                        AlertDialog.Builder(this);
                dialog = builder.
                        setIcon(0).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface i, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface i) {
                                showingTrackInfo = false;
                            }
                        }).create();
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
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional section shows its heading, line and text only when its value is
                // non-empty, and all three are hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title is always present
                    TextView titleTV = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTV != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTV.setText(trackInfoTitle);
                        } else {
                            titleTV.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist
                    View artistView = trackInfoView.findViewById(R.id.artist_heading);
                    View arLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTV = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistView != null) artistView.setVisibility(View.VISIBLE);
                        if (arLine != null) arLine.setVisibility(View.VISIBLE);
                        if (artistTV != null) {
                            artistTV.setText(trackInfoArtist);
                            artistTV.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistView != null) artistView.setVisibility(View.GONE);
                        if (arLine != null) arLine.setVisibility(View.GONE);
                        if (artistTV != null) artistTV.setVisibility(View.GONE);
                    }
                    // Album
                    View albumView = trackInfoView.findViewById(R.id.album_heading);
                    View alLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTV = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumView != null) albumView.setVisibility(View.VISIBLE);
                        if (alLine != null) alLine.setVisibility(View.VISIBLE);
                        if (albumTV != null) {
                            albumTV.setText(trackInfoAlbum);
                            albumTV.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumView != null) albumView.setVisibility(View.GONE);
                        if (alLine != null) alLine.setVisibility(View.GONE);
                        if (albumTV != null) albumTV.setVisibility(View.GONE);
                    }
                    // Year
                    View yearView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTV = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearView != null) yearView.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTV != null) {
                            yearTV.setText(trackInfoYear);
                            yearTV.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearView != null) yearView.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTV != null) yearTV.setVisibility(View.GONE);
                    }
                    // Shoutcast
                    View shoutView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutTV = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutView != null) shoutView.setVisibility(View.VISIBLE);
                        if (shoutLine != null) shoutLine.setVisibility(View.VISIBLE);
                        if (shoutTV != null) {
                            shoutTV.setText(trackInfoShoutcast);
                            shoutTV.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutView != null) shoutView.setVisibility(View.GONE);
                        if (shoutLine != null) shoutLine.setVisibility(View.GONE);
                        if (shoutTV != null) shoutTV.setVisibility(View.GONE);
                    }
                    // Description
                    View descrView = trackInfoView.findViewById(R.id.description_heading);
                    View descrLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descrTV = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descrView != null) descrView.setVisibility(View.VISIBLE);
                        if (descrLine != null) descrLine.setVisibility(View.VISIBLE);
                        if (descrTV != null) {
                            descrTV.setText(trackInfoDescription);
                            descrTV.setVisibility(View.VISIBLE);
                            // Restore the saved scroll offset
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out its
                                // content; scrolling earlier would act on a view that has no
                                // height yet.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descrView != null) descrView.setVisibility(View.GONE);
                        if (descrLine != null) descrLine.setVisibility(View.GONE);
                        if (descrTV != null) descrTV.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrack;
                if (item != null) {
                    boolean live = item.type.isLiveStream();
                    // Live streams have their page fetched only when the URI differs from
                    // lastBadHtml; a URI that failed before goes straight to the info dialog with
                    // empty metadata.
                    if (live) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrack = item;
                            HtmlFetchTask.LoadCallback callback = new HtmlFetchTask.LoadCallback() {
                                @Override
                                public void onLoaded(TrackMetadata metadata) {
                                    showTrackInfoDialog(item, metadata);
                                }

                                @Override
                                public void onError(String html, int reason) {
                                    // Only reasons -3 and -1 keep the page in lastBadHtml.
                                    switch (reason) {
                                        case -3:
                                        case -1:
                                            lastBadHtml = html;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            };
                            HtmlFetchTask task = new HtmlFetchTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrack = item;
                        // TrackInfoLoadedListener gets this activity and the item and reports the
                        // loaded metadata back to it.
                        TrackInfoCallback callback = new TrackInfoLoadedListener(this, item);
                        // Assets are opened with the playlist folder as prefix when one is set;
                        // for example folder "audio" and URI "a.mp3" open "audio/a.mp3".
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            metadataTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            final StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending track, for instance after recreation, the progress dialog
                    // has nothing to fetch and is removed on the next main-thread turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * May be called from a task's worker thread. All UI work is posted to handler, which was
     * created on the main thread together with the activity.
     */
    // The steps TrackInfoLoadedListener takes around filling the fields: the task is done, the
    // dialog opens at the top, and no track is pending any more.
    void clearTrackInfo() {
        // With the field cleared, the progress dialog's cancel listener finds no task and leaves
        // the dialog alone.
        metadataTask = null;
    }

    /**
     * Resetting the offset makes onPrepareDialog open the next info dialog scrolled to the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Once cleared, onSaveInstanceState stores no pending track, so recreation does not restart
     * the fetch.
     */
    void hideTrackInfoRefresh() {
        pendingTrack = null;
    }

    /**
     * May be called from a fetch callback off the main thread, so it clears the task state at once
     * and posts all dialog work to the handler.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // An empty result is compared by identity with TrackMetadata.empty(); only
                    // that instance or null gives the plain title and a blank listener block.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A song title from the metadata is placed under the item's title after a
                        // blank line; for example "Radio X" and "Tune" give "Radio X", an empty
                        // line, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            String textToShow = item.title + newLine;
                            textToShow += newLine + metadata.getSongTitle();
                            trackInfoTitle = textToShow;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero online value reads as online; the next lines add current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        String statusText = metadata.online != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        String shoutcast = statusText + newLine;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + newLine;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + newLine;
                        shoutcast += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                        trackInfoShoutcast = shoutcast;
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections,
                    // and the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, along with the
     * playlist's state and current index; commit writes synchronously before the activity goes on
     * pausing.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

}
