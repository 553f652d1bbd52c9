/*
 * Shows one audio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * with play, pause, previous, next, seek, shuffle and repeat controls plus per-track context
 * actions. The playlist is built straight from resource arrays or, when it must be expanded, comes
 * from Audio272210_PlaylistManager. That service is started with intents, and
 * PlaylistManagerReceiver turns its broadcasts into the playlist field, the adapter contents and
 * the service's playlist. onStart binds AudioService and AudioCacheService and registers three
 * receivers; onStop saves the playlist, cancels CacheStatusTask, unbinds and unregisters, so
 * service calls in between check for a null service. Shuffle and repeat modes persist in
 * SharedPreferences and are read back on every query. Setting a track as a ringtone, notification
 * or alarm sound runs through a write-settings check, then a storage permission request, then
 * SetRingtoneService.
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
 * Lists the tracks of an audio playlist and controls their playback through AudioService.
 */
public class Audio272210 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The name of the SharedPreferences file that is used to save audio-specific preferences.
     */
    private static final String PREFS_FILE_NAME = "com.sytabex.musikpopsunda.AudioActivity";
    /**
     * The key for the saved shuffle mode playlist value.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

    /**
     * Key for the saved repeat mode, stored as the enum constant's name in PREFS_FILE_NAME;
     * getRepeatMode parses it back with Playlist.RepeatMode.valueOf and uses OFF when nothing has
     * been saved yet.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * Key for the first fully visible list row. Unlike the mode keys it lives in getPreferences,
     * the file private to this activity; saveListPosition writes it and refreshPlaylistAdapter
     * reads it to restore the scroll position.
     */
    private static final String LIST_INDEX_PREF = "listIndex";
    /**
     * The Dialog ID for the Track Info dialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * The Dialog ID for the progress dialog while obtaining track info.
     */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Request codes for file permission requests.
     */
    private static final int RINGTONE_PERMISSION = 1;
    /**
     * The three request codes double as values of pendingPermissionType, so a storage permission
     * request is sent with the type as its code and onRequestPermissionsResult maps that code back
     * to a RingtoneManager sound type.
     */
    private static final int NOTIFICATION_PERMISSION = 2;
    private static final int ALARM_PERMISSION = 3;
    /**
     * Request code for the write settings screen.
     */
    private static final int WRITE_SETTINGS_PERMISSION = 50;

    private static boolean sShowHints = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent can
     * be reached for the "material" setting.
     */
    private static AndromoActivity.ActivityHelper sThemeChecker = new AndromoActivity.ActivityHelper();
    /**
     * The toolbar swatch color, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * The last title passed to setTrackTitle, kept even when no title view exists. It is saved
     * under "StatusText" and compared with the no_track string when playback stops, to decide
     * whether the title should be cleared.
     */
    private String statusText;
    /**
     * Taken from the binder in playlistConnection and set to null only in onDestroy; it stays set
     * after onServiceDisconnected, so serviceBound, not this field, tells whether the binding is
     * live.
     */
    private AudioService audioService;
    /**
     * Receives state change broadcasts from AudioService.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection until onStop unbinds; onStart binds AudioCacheService only
     * while this is false.
     */
    private boolean cacheBound;
    /**
     * Non-null once cacheConnection has connected; context actions call it directly when set and
     * otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * The receivers are non-null only between onStart and onStop; the null checks in onStart keep
     * each one from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The reconcile pass started when the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private CacheStatusTask cacheTask;
    /**
     * The View containing the Track Info dialog.
     */
    private View trackInfoView;
    /**
     * Track info dialog contents. showTrackInfo fills them, onPrepareDialog copies them into the
     * dialog views, and they round-trip through the saved instance state so a recreated activity
     * can show the same text without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, non-null only while a fetch is pending.
     * onSaveInstanceState saves it, and onCreate treats its presence as a fetch to restore, which
     * also loads the saved playlist with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track's URI by isNewHtml; a match makes a live-stream info request skip the
     * fetch and show empty metadata. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list needs expanding by Audio272210_PlaylistManager; it decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next adapter refresh or service connection starts playback at track 0 and
     * clears the flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set when a configuration change is about to occur and cleared in onPause().
     */
    private boolean configChangePending;
    /**
     * The RecyclerView.
     */
    protected RecyclerView recyclerView;
    /**
     * The LayoutManager for the RecyclerView.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * A reference to the Refresh MenuItem, so we can update its state while playlist expanding is in progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * A flag to indicate that playlist expanding is in progress and the progress should be shown when the
     * Refresh MenuItem is ready.
     */
    private boolean actionProgressPending;
    /**
     * Determines whether the Refresh menu item is shown.
     */
    private boolean refreshPending;
    /**
     * True while the Track Info dialog should be visible; its OK and cancel handlers clear it,
     * onPrepareDialog fills the views only while it is set, and onCreate uses it to load the saved
     * playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The current playlist.
     */
    private Playlist playlist;
    private CacheSession metadataLoader;
    /**
     * The seek bar control.
     */
    private SeekBar seekBar;
    /**
     * The current time TextView.
     */
    private TextView currentTimeView;
    /**
     * The total time TextView.
     */
    private TextView totalTimeView;
    /**
     * The track title TextView.
     */
    private TextView trackTitleView;
    /**
     * The play button.
     */
    private ImageButton playButton;
    /**
     * The pause button.
     */
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it with AppUtils.getDefaultColor; it is passed to
     * AppUtils.getAppName when share text falls back to the app name.
     */
    int defaultColor = -1;
    /**
     * The type of file permission that has not been granted.
     */
    private int pendingPermissionType = -1;
    /**
     * The track that needs file permission.
     */
    private int pendingPermissionTrack = -1;
    /**
     * The current player type.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Displays short messages to the user.
     */
    private Toast toast = null;
    /**
     * The color to use when showing track title text and play/pause/next/previous buttons.
     */
    private int accentColor = 0xdfffffff;
    /**
     * The color to use when showing repeat and shuffle indicators.
     */
    private int dimColor = 0xdfffffff;

    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding is raised just before
     * each bindService call, so onStart does not bind again while a connection is still pending;
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Determines whether the ringtone menu item is shown.
     */
    private boolean ringtoneEnabled = true;
    /**
     * Determines whether the notification sound menu item is shown.
     */
    private boolean notificationEnabled = true;
    /**
     * Determines whether the alarm sound menu item is shown.
     */
    private boolean alarmEnabled = true;
    /**
     * Determines whether the share menu item is shown.
     */
    private boolean shareEnabled = true;
    /**
     * Determines whether the share action is shown as an ActionBar button.
     */
    private boolean shareAsAction = true;
    /**
     * The visibility state of the current time TextView.
     */
    private boolean blinkVisible = false;
    /**
     * Built with the default constructor, so it posts to the looper of the thread that created the
     * activity, the main thread; showTrackInfo and onPrepareDialog send dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * The current display rotation.
     */
    private int displayRotation = -1;
    /**
     * Defines callbacks for binding to AudioService, passed to bindService().
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Both connections cast the binder to ServiceBinder and take the service from its
            // reference, so each service must hand out a ServiceBinder from onBind.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Called right after audioService is assigned, because updateSeekBar keeps the seek
            // bar disabled while the service is null or plays another playlist.
            updateSeekBar();
            // When the service is already paused, the blink timer is stopped so the current-time
            // label stops toggling.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.stop();
                }
            }
            // Reconciles the two playlists. An empty service receives this activity's playlist. A
            // service holding the same tracks (by isSameAs) keeps its own object, which the
            // activity and adapter adopt so both share one current index and playback state. A
            // service with different tracks is left alone. In the first two cases startIndex is
            // reset to 0 and auto play is turned off.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh that was waiting for the service starts track 0 now that playTrackAt
                // can reach it.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Indicators are drawn from the saved preferences, not from the service's own modes.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps pointing at the old service object.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for binding to AudioCacheService, passed to bindService().
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // requestCacheFile names the cache data file for this activity before the status pass
            // reads the cache.
            cacheService.requestCacheFile("Audio272210_cache.dat");
            cacheTask = new CacheStatusTask();
            // The activity reference is set before execute because doInBackground reads the
            // playlist and both services through it.
            cacheTask.activity = Audio272210.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The cacheService reference stays set after a disconnect; only the flag and
            // metadataLoader are reset.
            cacheBound = false;
            metadataLoader = null;
        }
    };
    /**
     * Each run applies the current blinkVisible value and then flips it, so the label alternates:
     * starting from false, the first run hides it, the second shows it, and so on. The timer is
     * started on Playing, Stopped and Preparing broadcasts and stopped on pause and in onDestroy.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);

                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar from AudioService. Start this once a seek bar is found.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Needs both the service and a seek bar; when either is null the runnable ends without
            // rescheduling itself.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the label then reads 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Repeat every second.
                    if (audioService.isPlaying()) {
                        // Reschedules itself one second later only while playing, so the loop ends
                        // by itself after a pause or stop and updateSeekBar has to post it again.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for a track from its title, album, artist, year and URL.
     *
     * @return The text to share.
     */
    private String buildTrackLabel(AudioItem track) {
        // Starts empty, so a null track still yields the listening_to text, with an empty
        // argument.
        String title = "";
        if (track != null) {
            title = track.title;
            // With a title, the non-empty album, artist and year are appended in that order inside
            // parentheses, joined by ", ". Example: title "Song", empty album, artist "Band", year
            // "1999" gives "Song (Band, 1999)"; when all three are empty no parentheses are added.
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title = title + artist;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }
                // Remote tracks get their URI after a space, so the example becomes "Song (Band,
                // 1999) " followed by the URI.
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + track.uri;
                }
            } else {
                // Without a title the URI alone is used, or an empty string when the URI is empty
                // as well.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    title = track.uri;
                } else {
                    title = "";
                }
            }
        }
        // Every path ends in the listening_to format string, which receives the built text as its
        // argument.
        return getString(R.string.listening_to, title);
    }

    /**
     * Handles setting the default sound after making sure the user has granted permission to write to
     * external storage.
     *
     * @param type  The permission request type.
     * @param track The index of the track in the playlist to use.
     */
    private void setSoundWithPermission(int type, int track) {
        // The type and track are stored first because the flow can finish in callbacks, the dialog
        // buttons or onRequestPermissionsResult, that only see these fields.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the request is made only after the user presses OK
            // in the explanation dialog; Cancel, any other button, or dismissing the dialog clear
            // the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingPermissionType, one of
                                        // RINGTONE_PERMISSION, NOTIFICATION_PERMISSION or
                                        // ALARM_PERMISSION, which onRequestPermissionsResult
                                        // switches on.
                                        ActivityCompat.requestPermissions(Audio272210.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already granted: the request type maps straight to a RingtoneManager
            // sound type, and an unknown type does nothing. The pending values are cleared
            // afterwards because no callback follows this path.
            switch (type) {
                case RINGTONE_PERMISSION:
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION:
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSION:
                    setRingtoneFromTrack(track, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Starts the PlaylistManager to load the playlist.
     *
     * @param age The maximum age in milliseconds of the saved playlist file.
     */
    private void loadPlaylist(long age) {
        // Nothing is returned here; PlaylistManagerReceiver reacts to the PLAYLIST_LOADED and
        // PLAYLIST_NOT_LOADED broadcasts, expanding the playlist from resources on the latter.
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272210.PlaylistManager.action.LOAD", null, this,
                Audio272210_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272210_playlist.json");
        // The age caps how old the saved file may be: onCreate passes 0 while track info is shown
        // or a fetch is being restored and 86400000 ms, that is 24 hours, otherwise.
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * Shows the Track Info dialog.
     *
     * @param item        The item that needs metadata.
     * @param trackResult The shoutcast metadata.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackResult) {
        // The fetch is over, so task and item are cleared before posting; otherwise
        // onSaveInstanceState would still save the item and a recreated activity would start the
        // fetch again.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to handler, so it runs on the main thread whatever thread
            // delivered the result.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it builds a new instance.
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    // Metadata counts only when it is non-null and not the TrackMetadata.empty()
                    // instance, compared by identity. A non-empty song title goes under the item
                    // title after a blank line, for example "Radio", two line separators, then
                    // "Now Song".
                    if (trackResult != null && trackResult != TrackMetadata.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (trackResult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + trackResult.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online value selects the online status string; the listener
                        // counts, peak, maximum and bitrate follow, one per line.
                        trackInfoShoutcast = (trackResult.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + nl + getString(R.string
                                .metadata_current_listeners, Integer.valueOf(trackResult.currentListeners),
                                Integer.valueOf(trackResult.uniqueListeners)) + nl
                                + getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(trackResult.peakListeners)) + nl
                                + getString(R.string.metadata_max_listeners,
                                Integer.valueOf(trackResult.maxListeners)) + nl
                                + getString(R.string.metadata_bitrate, Integer.valueOf(trackResult.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so onPrepareDialog hides those rows, and
                    // the scroll offset goes back to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog, because onPrepareDialog copies
                    // these fields into the views only while that flag is true.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Update the shuffle icon.
     *
     * @param shuffleMode Determines whether the mode is sequential or shuffle.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SEQUENTIAL and any other value reset the shuffle icon and dim it; SHUFFLE keeps the
            // current drawable and only tints it with accentColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode in the service, model, UI, and preferences and optionally displays a Toast.
     *
     * @param mode    Determines whether the playlist is played in order or shuffled.
     * @param message The Toast message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The activity's playlist is reshuffled each time SHUFFLE is chosen, even when it was
        // already in shuffle mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service playlist takes the same mode. With no activity playlist to compare against,
        // SHUFFLE always reshuffles the service's list.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Only reshuffle the service playlist when its order differs from the activity's playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Saved as the enum name with commit, which writes synchronously, so the next
        // getPlaylistMode call already reads the new value.
        SharedPreferences preferences = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String shuffleMode = mode.name();
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode);
                editor.commit();
            }
        }
        // Menu selections pass null and so change the mode without a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the repeat icon.
     *
     * @param mode Determines whether the playlist will repeat a specific track or the entire playlist.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF dims the plain repeat icon; ONE_TRACK swaps in the repeat-one icon and
            // ALL_TRACKS the plain icon, both tinted with accentColor; any other value is drawn
            // like OFF.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode in the service, model, UI, and preferences. Also sets the repeat indicator icon and
     * optionally displays a Toast.
     *
     * @param mode    Determines whether the playlist will repeat a track, all tracks, or nothing.
     * @param message The Toast message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Unlike the shuffle mode, the service receives the repeat mode through its own setter
        // rather than through a field on its playlist.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Persisted as the enum name and committed synchronously, so getRepeatMode and the repeat
        // cycle in onClick read the new value at once.
        SharedPreferences preferences = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String repeatMode = mode.name();
                editor.putString(REPEAT_MODE_PREF, repeatMode);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows an explanation dialog.
     *
     * @param message         The message for why the permission is needed.
     * @param clickListener   The button click listener.
     * @param cancelListener  The dialog cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                              DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // OK and Cancel share one click listener, which tells them apart by its which argument;
        // the cancel listener covers back presses and taps outside the dialog.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * @param isPlaying Determines whether to hide the play button and show the pause button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the caller reports playing and the service plays this activity's
        // playlist; otherwise play shows, so exactly one of the two is visible when both exist.
        // The buttons are looked up lazily and cached.
        boolean playing = isPlaying && isPlaybackActive();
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

    /**
     * @param html The URL to check.
     * @return true if the URL is not null and differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        // Example: a null URI gives false, and so does a URI equal to lastBadHtml; any other URI
        // gives true, including when lastBadHtml is null.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Displays a prompt asking the user to enable writing to Android system settings.
     *
     * @param type  The permission request type.
     * @param track The track number.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        // As in setSoundWithPermission, the pending type and track are stored first. OK opens the
        // system screen that lets this package modify system settings, and the answer returns
        // through onActivityResult with WRITE_SETTINGS_PERMISSION; Cancel or dismissal clears the
        // pending values.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Shows a Toast with the given message, if it is not empty.
     *
     * @param message The message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, with its text replaced before each show, so
            // quick toggles update a single toast.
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
     * Applies the accent color to the button icons and text, and a toolbar theme tint to the indicators.
     */
    private void applyThemeColors(int backgroundColor) {
        // -1 means no toolbar text color was supplied, so accentColor comes from the toolbar
        // theme's primary color; when that theme attribute does not resolve, accentColor keeps its
        // previous value.
        if (backgroundColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            accentColor = backgroundColor;
        }
        // dimColor starts equal to the accent and, when the toolbar theme resolves, is replaced by
        // the theme's secondary color derived from the accent. The shuffle and repeat indicators
        // use it; buttons and texts use accentColor.
        dimColor = accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    /**
     * Starts SetRingtoneService to set a playlist track as the device's ringtone, notification or alarm sound.
     *
     * @param index The playlist index.
     * @param type  The type of sound to set (ringtone, notification, or alarm).
     */
    private void setRingtoneFromTrack(int index, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index with an
        // item, not a live stream, and for ringtones a phone radio. Each failure shows a long
        // toast naming the problem and stops there.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService gets the item, the playlist folder and the
                            // RingtoneManager type; SetRingtoneReceiver listens for its
                            // RINGTONE_SET and ERROR broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @param text The text for the TotalTime view.
     */
    private void setTotalTime(String text) {
        // The view is cached after its first lookup and stays null when the layout has no
        // total-time view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of the audio track at the specified index.
     *
     * @param trackIndex The track index.
     */
    private void playTrackAt(int trackIndex) {
        // The playlist's current index is set first so the adapter and the service see the chosen
        // track. The item is fetched through the adapter at the same index, so adapter positions
        // must match playlist indices.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            // Nothing is played while the service is not bound yet.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // The play request goes through startService with TRACK_INDEX, so the service is
                // started rather than only bound and does not stop when the activity unbinds.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                // Clearing the cached title view makes updateSeekBar reload the title from the
                // service, because it sets the title only while this field is null.
                trackTitleView = null;
                // serviceBinding is raised before bindService so onStart does not bind a second
                // time while this connection is pending.
                if (!serviceBound) {
                    // Bind to Audio Service
                    serviceBinding = true;
                    bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * @param text The text for the CurrentTime view.
     */
    private void setCurrentTime(String text) {
        // Cached after its first lookup; blinkController toggles the visibility of this same view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns the event name for this activity type.
     */
    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * @param type The ringtone type.
     * @return The label for the type.
     */
    private String getTypeLabel(int type) {
        String typeLabel = "";
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * @param title The text for the Track Title view.
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the title survives in the saved
        // state; the view stays cached until playTrackAt or onStop clears it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts the PlaylistManager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // The playlist description (key, source, current modes, this class's name) is handed to
        // Audio272210_PlaylistManager through setCurrentPlaylist before the service is started,
        // while the intent carries the resource array ids.
        final Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272210.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio272210_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio272210/playlist_755302_544913_272210";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio272210_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272210_track_files);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272210_track_titles);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272210_track_descriptions);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272210_track_types);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272210_playlist.json");
        // The same file name as loadPlaylist and savePlaylist is passed, together with
        // SAVE_AFTER_EXPANDING set to true.
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh progress now, or defers it until the menu exists; the
        // PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with ERROR_EXPANDING status, hides it
        // again.
        showRefreshAction();
    }

    /**
     * Re-populates the playlist.
     */
    private void refreshPlaylistAdapter() {
        // The adapter is created once, with this activity as context, click listener and
        // context-menu listener; later calls keep it and only swap in the new playlist.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView
                        .setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout
                                .audio_list_row_audio272210));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the row saved by saveListPosition, defaulting to the top when nothing was
            // saved.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt(LIST_INDEX_PREF, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 only when the service is stopped, or paused on
            // different tracks; a service paused on the same tracks stays paused. The flag is
            // cleared either way, but only when playlist and service are both present.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Hands a newly loaded playlist to AudioService, keeping the service's current track selected.
     *
     * @param newPlaylist The loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service holds no playlist,
        // the new one is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The index is only synced when the service holds a different playlist object than
                // newPlaylist.
                if (servicePlaylist != newPlaylist) {
                    // A service playing different tracks keeps its own playlist: the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item the service
                    // reports as current; example: index 3 holding that item makes 3 the new
                    // playlist's index. Otherwise the current item is searched in the new
                    // playlist, first as an item and then by URI, and a missing current item gives
                    // -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state whenever the service held a
                // playlist, even when it is the same object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0 after each handover, as at the other setPlaylist calls.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * @return the repeat mode based on preferences, playlist, or service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Preferences win: the stored name, defaulting to OFF, is parsed with valueOf, which
        // throws IllegalArgumentException for a name that is not a constant. The playlist, then
        // the service, then OFF are consulted only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_PREF, Playlist.RepeatMode
                    .OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * @return the playlist mode based on preferences, playlist, or service.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Same order as getRepeatMode, with SEQUENTIAL as the default name and the final fallback.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode
                    .SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the list index to the SharedPreferences so the scroll information can be restored later.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list; 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, listIndex);
                    // Besides the row, the playlist's playback state name and current index are
                    // stored under "playerState" and "currentTrack".
                    if (playlist != null) {
                        AudioService.PlaybackState playerState = playlist.playbackState;
                        editor.putString("playerState", playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * @return true if AudioService is using this activity's playlist, false otherwise.
     */
    private boolean isPlaybackActive() {
        // The comparison uses isSameAs on the track lists; a missing service or activity playlist
        // gives false.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Helper method to determine if the current device can write system settings.
     *
     * @return true if the device can write system settings, false otherwise.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API level M (23) writing system settings needs no runtime grant, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Helper method that checks if a device is a phone or tablet.
     *
     * @return Returns true if the device is a cellular phone, false for WiFi-only models.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasService = false;
        if (manager != null) {
            // A device reporting PHONE_TYPE_NONE counts as having no phone, which hides the
            // ringtone context entry and blocks setting a ringtone.
            if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasService = true;
            }
        } else {
            hasService = true; // Assume it's a cellular phone.
        }
        return hasService;
    }

    /**
     * Expanding the refresh item's action view shows the in-progress state. Before
     * onCreateOptionsMenu has stored the item, actionProgressPending defers this until the menu is
     * created.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            actionProgressPending = false;
        } else {
            actionProgressPending = true;
        }
    }

    /**
     * Clearing the flag also cancels a deferred show that has not happened yet.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        actionProgressPending = false;
    }

    /**
     * The track info lookup is over: its task and item are dropped, as showTrackInfo does.
     */
    void updateMenuState() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * A newly filled Track Info dialog opens scrolled to the top.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Sets up the SeekBar from the AudioService state and adds a seek change listener.
     */
    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop drops the reference. While the
        // service is null or plays another playlist it is disabled and nothing else happens.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaybackActive()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            // The maximum is the track duration, so progress, position and seek values share the
            // service's units.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is filled only when no title view is cached, which playTrackAt and
                // onStop arrange by clearing that field.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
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
                // Update the progress bar.
                if (audioService.isPlaying()) {
                    // Starts the once-a-second progress loop only while the service is playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the previous one on every call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Seek only if the user requested it, not programmatically.
                    if (fromUser && audioService != null) {
                        if (isPlaybackActive()) {
                            // With another playlist active, dragging only moves the time label;
                            // the service seeks only for this activity's playlist.
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Required by interface but unused.
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Required by interface but unused.
                }
            });
            // The play and pause buttons follow the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Starts the PlaylistManager to save the playlist to a file.
     */
    private void savePlaylist() {
        // The current playlist is published through setCurrentPlaylist before startService, as in
        // expandPlaylist; PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED broadcast.
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272210.PlaylistManager.action.SAVE", null, this,
                Audio272210_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272210_playlist.json");
        Audio272210_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // The group id encodes the action and the item id carries the track index, which
        // onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3
        // alarm sound, 4 share. Track info needs a real item, and ringtone also needs a phone
        // radio.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272210_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean result;
        result = false;
        return result;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        boolean isDetail;
        isDetail = false;
        return isDetail;
    }

    @Override
    protected boolean isParentReachable() {
        return sThemeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean result;
        result = true;
        return result;
    }

    /**
     * Handles a result from another activity.
     *
     * @param requestCode The request code. WRITE_SETTINGS_PERMISSION is handled here.
     * @param resultCode  The result code.
     * @param data        The intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen, the grant is read with canWriteSettings rather than
        // from resultCode. If granted with a request pending, the flow continues into the storage
        // permission step; if not granted, the pending values are cleared.
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION:
                final boolean isGranted = canWriteSettings();
                if (isGranted) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands this activity's playlist to the service and starts it at the
                // playlist's current index, or at 0 without a playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", playlist != null
                                ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                // Pause and stop are sent as intents through startService rather than as direct
                // calls.
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                // With the service on this playlist, previous is a service action; otherwise only
                // the local current index moves and the list is redrawn, with no playback.
                case R.id.prev:
                    if (isPlaybackActive()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Same pattern as previous, advancing the local playlist with a MANUAL reason when
                // it is not the one playing.
                case R.id.next:
                    if (isPlaybackActive()) {
                        startService(new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // The shuffle button toggles between the two modes and shows a toast naming the
                // new state.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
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
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Handles selection from a context menu.
     *
     * @param item The menu item that was selected.
     * @return Return false to allow normal context menu processing to proceed. Return true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // The item id is the track index stored by onCreateContextMenu; -1 goes straight to the
        // superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Sound actions check the write-settings grant first and then, in
                // setSoundWithPermission, the storage permission; either step can pause in a
                // dialog or system screen and resume from pendingPermissionType and
                // pendingPermissionTrack.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(RINGTONE_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFICATION_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION, position);
                        }
                    }
                    break;

                // Share sends the track label as plain text through ACTION_SEND; an empty label is
                // replaced by the app name.
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                String nowPlaying = buildTrackLabel(item1);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName
                                            (this, defaultColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Track info only records the item and shows the progress dialog; onPrepareDialog
                // starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            trackInfoItem = item1;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;

                // Groups 11 and 12 download a cacheable, non-live track, 11 with auto play and 12
                // without. A bound cache service is called directly; otherwise AudioCacheService
                // is started with a DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop apply only when the track is the current one in the playlist the
                // service is playing.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService
                            .getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService
                                .getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService
                            .getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService
                                .getClass()));
                    }
                    break;

                // Restart from the beginning: the current track is rewound with seekTo(0) and its
                // cached progress reset to 0; any other track only has its cached progress reset,
                // which needs the cache service. The list is redrawn after either change.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean same;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            same = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            same = true;
                        } else {
                            same = false;
                        }
                        if (same) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCacheFile(item1.uri);
                            } else {
                                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result at once, skipping the true set
                    // below.
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Initializes the activity.
     *
     * @param savedInstanceState The saved state, or null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio272210_activity_title);
        // The music controls stub is inflated with the music_controls layout; NO_ID keeps the
        // inflated view's own id from its layout. When inflation returns null the stub is hidden.
        ViewStub contentView = (ViewStub) findViewById(R.id.music_controls);
        if (contentView != null) {
            contentView.setLayoutResource(R.layout.music_controls);
            contentView.setInflatedId(View.NO_ID);
            View inflatedView = contentView.inflate();
            if (inflatedView == null) {
                contentView.setVisibility(View.GONE);
            }
        }
        // Every control button found in the layout sends its clicks to onClick; missing ones are
        // skipped.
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // setHasFixedSize tells the RecyclerView that its own size does not change with the
        // adapter contents.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppUtils.getDefaultColor(this);
        }
        boolean restoreState = false;
        // restoreState is true when a track info fetch was pending at save time; the other saved
        // fields bring back the dialog text, flags and title.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoreState = trackInfoItem != null;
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
            actionProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // While PlaylistManager is idle, an expandable playlist is loaded from its saved file,
        // with maximum age 0 while track info is shown or a fetch is being restored and 86400000
        // ms (24 hours) otherwise. A non-expandable playlist is built directly from the resource
        // arrays with the saved modes and shown at once.
        if (!Audio272210_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272210_track_types,
                    R.array.Audio272210_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                loadPlaylist(showingTrackInfo || restoreState ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio272210/playlist_755302_544913_272210";
                Playlist.PlaylistExpander builder = playlistExpander.fromResources(this,
                        R.array.Audio272210_track_files, R.array.Audio272210_track_titles,
                        R.array.Audio272210_track_descriptions, R.array.Audio272210_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While PlaylistManager is busy, the playlist is left to PlaylistManagerReceiver; the
            // flags are recomputed only on a fresh start, since saved state already restored them,
            // and progress is shown if it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = refreshPending = Playlist.isExpandable(this,
                        R.array.Audio272210_track_types, R.array.Audio272210_track_files);
            }
            if (Audio272210_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Theme colors are applied now; onToolbarSwatchReady can later replace them with toolbar
        // colors.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView, which onPrepareDialog fills and
            // onSaveInstanceState reads the scroll position from. OK and cancel both clear
            // showingTrackInfo.
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setIcon(0).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            // Cancelling the indeterminate progress dialog stops the running fetch and removes the
            // dialog; with no task running it only closes.
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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

    /**
     * Creates the options menu and keeps a reference to the Refresh item when it is needed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is always shown in the action bar with the share icon; otherwise it
        // is removed from the menu.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only while refreshPending; a deferred progress request is
        // applied now that the item exists.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (actionProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The fetch is cancelled and the service reference dropped, and the blink timer stops so
        // it no longer touches the label.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * Handles selection from the options menu.
     *
     * @param item The item that was clicked.
     * @return True to indicate that the click was handled by this method or false to indicate that it was not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // goto_current_track only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Shuffle choices change the mode silently and leave result false, so the superclass
            // also sees the item.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat choices apply only with a playlist loaded; without one the item falls through
            // to the superclass.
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

            // Share text prefers the service: its now-playing text, unless empty or equal to
            // no_track, wrapped in listening_to, plus the URI for remote tracks. Without a service
            // track it uses the playlist's current item, and as a last resort the app name.
            case R.id.share:
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildTrackLabel(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;

            // Refresh stores the scroll position first so refreshPlaylistAdapter can restore it
            // once the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            default:
                break;
        }
        // Handled items return true without calling the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the result of a permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the type set in setSoundWithPermission; a granted result sets the
        // sound for the stored track. Pending values are cleared for every code, including denials
        // and codes passed to the superclass.
        switch (requestCode) {
            case RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on each pause, and configChangePending is cleared.
        saveListPosition();
        configChangePending = false;
    }

    /**
     * Fills in the Track Info dialog or starts loading the track info.
     *
     * @param id     The dialog ID.
     * @param dialog The dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Filled only while showingTrackInfo is set. The title falls back to
            // track_has_no_title; artist, album, year, listener status and description each show
            // heading, divider and text only when non-empty, otherwise all three are hidden.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when a description is shown,
                        // posted so it runs after the new text has been set.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // Live streams query their URI with HtmlFetchTask unless isNewHtml rejects it, in
            // which case the dialog opens at once with empty metadata.
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        Audio272210$16 listener = new Audio272210$16(this, item);
                        // Asynchronously query the metadata.
                        final HtmlFetchTask asyncTask = new HtmlFetchTask(listener);
                        // The task is stored before execute so the progress dialog's cancel
                        // listener can stop it.
                        trackInfoTask = asyncTask;
                        asyncTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Other tracks are fetched from an asset file descriptor or, for non-assets,
                    // by URI through StreamTrackInfoTask.
                    trackInfoItem = item;
                    Audio272210$17 listener = new Audio272210$17(this, item);
                    // Asynchronously query the metadata.
                    if (item.isAsset()) {
                        AssetTrackInfoTask asyncTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = asyncTask;
                        AssetFileDescriptor descriptor;
                        try {
                            String fileName = item.uri;
                            // The playlist folder is prefixed when set: folder "music" and URI
                            // "a.mp3" give "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            descriptor = getAssets().openFd(fileName);
                            asyncTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // runnable with the item is posted instead.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // Showing the dialog is posted so it runs after the dialog that
                                // is being prepared has been shown.
                                handler.post(new Audio272210$18(this, item));
                            }
                        }
                    } else {
                        StreamTrackInfoTask asyncTask = new StreamTrackInfoTask(listener);
                        trackInfoTask = asyncTask;
                        asyncTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, a runnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio272210$19(this));
                }
            }
        }
    }

    /**
     * Prepares the options menu before it's displayed. This is called after onCreateOptionsMenu().
     *
     * @param menu The menu.
     * @return Whether to display the menu.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the saved shuffle mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem shuffleModeItem = shuffleSubmenu.findItem(getPlaylistMode() == Playlist.ShuffleMode
                        .SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                // Any repeat value outside the three known ones checks the off entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int position;
                switch (repeatMode) {
                    case OFF:
                        position = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        position = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        position = R.id.repeat_mode_all;
                        break;

                    default:
                        position = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatSubmenu.findItem(position);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an EXPANDED status starts a new expansion,
        // SAVED reloads the file if it is at most 86400000 ms old, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272210_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Signals that a configuration change is about to occur.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs when the activity is recreated for a configuration change; the flag is cleared
        // again in onPause.
        configChangePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match those read in onCreate. The item is saved only while a fetch is
        // pending.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view only while track info is showing; otherwise no
        // offset is saved and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", actionProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds AudioService unless already bound or binding; BIND_AUTO_CREATE creates the service
        // when needed, and the START intent carries PLAYER_TYPE 0.
        if (!serviceBound && !serviceBinding) {
            Intent serviceIntent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            // Bind to Audio Service
            serviceBinding = true;
            bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding is made again after each onStop unbind.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receive state notifications from AudioService to update the UI.
        if (audioServiceReceiver == null) {
            // Filtered actions cover state, now-playing text, position, track and error
            // broadcasts; AudioServiceReceiver acts on all but the track change.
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
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Update the playlist when it has loaded or expanded.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.sytabex.musikpopsunda.Audio272210.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272210.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272210.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Update the seek bar with the current playback position.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved unless PlaylistManager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio272210_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Cached views are dropped so updateSeekBar and the title setter look them up again after
        // a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Applies the toolbar swatch colors to the music controls.
     *
     * @param toolbarColor     The toolbar color, or -1 if there is none.
     * @param toolbarTextColor The toolbar text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        // -1 means no swatch, so the controls keep their background; the text color still goes to
        // applyThemeColors, where -1 selects the theme color.
        boolean hasSwatch = toolbarColor != -1;
        if (hasSwatch) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives ringtone set and error notifications from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist loaded, expanded, saved and error notifications from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // attachToService is false without a service, or when the service holds a playlist
            // with different tracks; it is computed before the field changes, so it compares
            // against the old playlist.
            boolean attachToService = true;
            String action = intent.getAction();
            if ("com.sytabex.musikpopsunda.Audio272210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }
                // The saved modes override those stored with the loaded playlist. Then the service
                // is synced, the adapter refreshed, the indicators redrawn and the playlist saved
                // at once; when attached, the service takes the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio272210_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaybackActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.stop();
                        }
                    }
                }
            } else if ("com.sytabex.musikpopsunda.Audio272210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // NOT_LOADED falls back to expanding the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.sytabex.musikpopsunda.Audio272210.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Expanded handling mirrors the loaded case without saving, and always hides the
                // refresh progress, even when no playlist is available.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio272210_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.sytabex.musikpopsunda.Audio272210.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.sytabex.musikpopsunda.Audio272210.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf; only ERROR_EXPANDING hides the refresh
                // progress.
                String statusName = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * Receives broadcasts from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives state change notifications from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String s;
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist.
            boolean active = isPlaybackActive();
            if (active) {
                if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
                    s = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                    intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    // The state extra holds the PlaybackState name; valueOf throws for a null or
                    // unknown name.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(s);
                    switch (playerState) {
                        // Playing sets up the seek bar, shows pause, starts the blink timer and
                        // makes the time label visible.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.stop();
                            }
                            break;

                        // Stopped resets progress and label, shows play, and clears the title
                        // unless it is the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Preparing takes the title from the service, shows pause and resets
                        // progress to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws the list so per-row states follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position defaults to 0 when the extra is missing.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    s = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                    if (s != null && s.length() != 0) {
                        // Keep the cleared title while the service is stopped.
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            s = "";
                        }
                    } else {
                        // An empty or missing now-playing text shows the no_track string.
                        s = getString(R.string.no_track);
                    }
                    setTrackTitle(s);
                } else if (!"com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)
                        && "com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title when present.
                    s = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                    if (s != null) {
                        setTrackTitle(s);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache status of the playlist items with the files on the device and the playback state.
     */
    final class CacheStatusTask extends AsyncTask {

        /**
         * Set before execute; doInBackground reads the activity's playlist and services from its
         * background thread.
         */
        Audio272210 activity;

        /**
         * @param params Unused.
         * @return A Boolean that indicates whether any status has changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Cache settings are read once per pass and applied to every item.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaybackActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaybackActive ? activity.audioService.getCurrentItem() : AudioItem
                            .empty();
                    // With a service, each item is checked: a downloaded flag is cleared when
                    // caching is off or its file is gone, queued items download when auto download
                    // is on, and PLAYING or STREAMING on any item other than the one being played
                    // becomes STOPPED.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Example: an item marked downloaded with caching enabled whose
                                // file at getFilePath was deleted has its flag cleared and sets
                                // changed, which later redraws the list.
                                if (cacheItem.downloaded) {
                                    if (!(keepCached &&
                                            (activity.cacheService != null && url != null && url.length() > 0 && new
                                                    File(activity.cacheService.getFilePath(url)).exists()))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaybackActive || !isCurrentItem) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Update the playing status.
                            if (isPlaybackActive && isCurrentItem) {
                                // The item the service is playing from this playlist gets
                                // STREAMING, PLAYING or PAUSED from the service state; a stopped
                                // service leaves its state unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(keepCached &&
                                            (activity.cacheService != null && url != null && url.length() > 0 && new
                                                    File(activity.cacheService.getFilePath(url)).exists()))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
            }
            return new Boolean(changed);
        }

        /**
         * Refreshes the list if any status has changed.
         *
         * @param result Whether to refresh the list.
         */
        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when something changed and the task was not cancelled.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
