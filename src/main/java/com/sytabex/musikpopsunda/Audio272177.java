/*
 * Drives a playlist screen for a music app. It builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and sends play, pause, stop, next and previous commands to
 * a bound AudioService as Intents. A second bound service, AudioCacheService, keeps per-track
 * download state, and CacheSyncTask brings that state into line with the player after each cache
 * bind. Loading, expanding and saving the playlist go through Audio272177_PlaylistManager, which
 * hands lists back through a static slot and announces them by broadcasts that
 * PlaylistManagerReceiver turns into a swap of the shown list. Binds and receivers are set up in
 * onStart and torn down in onStop; shuffle and repeat modes persist in SharedPreferences, and
 * track-info and spinner state survive recreation through the saved-instance Bundle.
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
 * The Audio272177 Activity shows the current audio playlist and allows the user
 * to choose a file to play.
 */
public class Audio272177
    extends AndromoActivity
    implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * File name given to the playlist manager for loading and saving. startPlaylistLoad,
     * expandPlaylist and savePlaylist all send this same value, so they all act on one stored
     * list.
     */
    private static final String PLAYLIST_FILENAME = "Audio272177_playlist.json";
    /**
     * Requested from the cache service as soon as it binds, before CacheSyncTask starts reading
     * cache entries.
     */
    private static final String CACHE_FILENAME = "Audio272177_cache.dat";
    /**
     * Used as the key of every Playlist built here, both the resource-built list in onCreate and
     * the expander in expandPlaylist.
     */
    private static final String PLAYLIST_PATH = "Audio272177/playlist_755302_544913_272177";

    /**
     * Named preferences file that holds only the shuffle and repeat modes. The list scroll index,
     * playback state and current track go to getPreferences, the activity's own file, so the two
     * groups of keys are stored apart.
     */
    private static final String PREF_FILE_NAME = "com.sytabex.musikpopsunda.AudioActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Context-menu actions travel as the group id of each menu item. Values 1 to 3 are also passed
     * on as permission request codes by setSoundWithPermission, so they must keep matching
     * REQUEST_FOR_RINGTONE, REQUEST_FOR_NOTIFICATION_SOUND and REQUEST_FOR_ALARM_SOUND.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * onContextItemSelected handles the cache and playback actions 11 to 19 alongside the four
     * that onCreateContextMenu adds.
     */
    private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_FOR_OFFLINE = 12;
    private static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_COMPLETE_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY_STREAMING_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_REFRESH_TRACK = 18;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

    /**
     * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills before each
     * showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * onRequestPermissionsResult matches its requestCode against these; a grant for 1, 2 or 3 sets
     * the pending list item as ringtone, notification sound or alarm sound.
     */
    final static int REQUEST_FOR_RINGTONE = 1;
    final static int REQUEST_FOR_NOTIFICATION_SOUND = 2;
    final static int REQUEST_FOR_ALARM_SOUND = 3;

    // Keys used in bundle passed to onSaveInstanceState.
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATUS_TEXT = "StatusText";
    private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // Keys related to text used in track info display.
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static boolean sFirstRun = true;
    /**
     * Static, so one resolver serves every instance of this activity; isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ActivityHelper sParentResolver = new AndromoActivity.ActivityHelper();

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri whose HTML fetch is on record; isHtmlChanged compares against it, and
     * onPrepareDialog skips a new fetch when the uri matches. Being volatile, a read always sees
     * the latest write from any thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, the next player bind or refreshList call starts track 0, and both reset it to
     * false after acting. onCreate always starts it at false.
     */
    private boolean pendingPlaylistReload;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu exists; onCreateOptionsMenu replays
     * it once refreshMenuItem is set. It is saved and restored with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it whenever the
     * playlist turns out to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo opens the info dialog until its OK button or a cancel
     * clears it; onPrepareDialog fills the dialog only while it holds.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheStore;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getDefaultColor the first time.
     */
    int defaultTextColor = -1;
    /**
     * Both pending fields hold -1 when no ringtone, notification or alarm request is waiting. They
     * carry the chosen action and list position across the permission dialog and the
     * write-settings screen.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set by the connection callback, while serviceBindPending is set as soon as
     * bindService is called. Together they stop onStart and playTrack from binding a second time
     * while a connection is still under way; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on that
     * thread's looper. showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, and its serviceReference yields the
            // AudioService that every other method reaches through the audioService field.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A player already paused at bind time makes the current-time text blink at once, the
            // same as a Paused broadcast does in AudioServiceReceiver.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Hand the activity's playlist to the player unless it already
            // holds the same one.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // Three outcomes. A non-empty service list that isSameAs the activity's replaces
                // the activity's copy, so both share one object and the adapter redraws from it. A
                // null or empty service list receives the activity's list. A non-empty but
                // different service list is left alone, and the activity keeps its own.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Covers the case where a reload was waiting and the bind completed after
                // refreshList had run; track 0 starts and the flag is cleared so it fires once.
                if (pendingPlaylistReload) {
                    playTrack(0);
                    pendingPlaylistReload = false;
                }
            }

            // Shuffle and repeat icons are drawn from the saved preferences, not from the
            // service's playlist.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // Called before the sync task is created, so the task starts only after the cache
            // service has been asked for this activity's cache file.
            audioCacheService.requestCacheFile(CACHE_FILENAME);

            // A fresh task runs on every cache bind. Its activity field is set before execute
            // because doInBackground reads it straight away; onStop cancels the task and drops the
            // reference.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio272177.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache reference is dropped with the bind flag, so nothing keeps using state from
            // a disconnected service.
            cacheStore = null;
        }
    };

    // Makes the current time blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it. The first tick after start, with
            // blinkVisible false, hides the text and the next one shows it; stopBlinking and
            // onStop force the text visible again.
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
     * Reschedules itself 1000 ms ahead only while the player reports isPlaying, so the loop ends
     * by itself after a pause or stop. updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 marks a position the player cannot report. The bar is still handed -1,
                    // and the label falls back to 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: title, then an optional bracket of metadata, then the
     * uri for remote items, all wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                nowPlaying = trackTitle;

                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                // With only the album "B" it gives "Song (B)", and with no artist, album or year
                // there are no brackets at all.
                if (hasArtist || hasAlbum || hasYear) {
                    String metadataString = " (";

                    if (hasArtist) {
                        metadataString += artist;

                        if (hasAlbum) {
                            metadataString += ", " + album;
                        }

                        if (hasYear) {
                            metadataString += ", " + year;
                        }

                    } else if (hasAlbum) {
                        metadataString += album;

                        if (hasYear) {
                            metadataString += ", " + year;
                        }

                    } else if (hasYear) {
                        metadataString += year;
                    }

                    metadataString += ")";

                    nowPlaying += metadataString;
                }

                // Remote items also get their uri, so the shared text points at the stream or
                // file. For example "Song (A)" becomes "Song (A) " followed by the uri.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }

            } else {
                // Without a title only the uri is used, and an item with neither leaves nowPlaying
                // empty before it is wrapped.
                String trackUri = item.uri;

                if (trackUri != null && trackUri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The pending fields are set before any dialog is shown, because the later callbacks (dialog
     * button, permission result, settings result) read them to learn which action and item the
     * user picked.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingPermissionItem = position;

        // Writing a sound needs external storage access. Without it the user either sees a
        // rationale dialog first or gets the system request straight away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        // pendingPermissionType doubles as the request code, so
                        // onRequestPermissionsResult can tell ringtone, notification and alarm
                        // apart (values 1, 2, 3).
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio272177.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // A refusal in the rationale dialog clears both pending fields, so a
                            // later settings result or permission result has nothing to act on.
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Permission has already been granted.
            switch (requestCode) {
            // requestCode is one of the CONTEXT_MENU_SET_* values and is mapped to the matching
            // RingtoneManager type. Any other code sets nothing, yet the pending fields are still
            // cleared below.
            case CONTEXT_MENU_SET_RINGTONE:
                setAudioAs(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_SET_ALARM_SOUND:
                setAudioAs(position, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks Audio272177_PlaylistManager to load PLAYLIST_FILENAME, giving maxAgeMillis as the
     * allowed age of the stored copy. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272177.PlaylistManager.action.LOAD", null, this,
                Audio272177_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the trackInfo* fields that onPrepareDialog later writes into the dialog. The result is
     * compared by reference with TrackMetadata.empty(), so either a null result or that object
     * takes the plain branch with no stream block.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata result) {
        if (result != null && result != TrackMetadata.empty()) {
            String nl = System.getProperty("line.separator");

            // With a non-empty song title the two are joined by a blank line. Example: item "Radio
            // One" and song "Tune" give "Radio One", the line separator twice, then "Tune".
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A non-zero online value selects the online status string; zero selects offline.
            String online = result.online != 0
                        ? getString(R.string.metadata_status_online)
                        : getString(R.string.metadata_status_offline);

            // Five lines joined by the system line separator: status, current and unique
            // listeners, peak, maximum and bitrate, each formatted through its own string
            // resource.
            trackInfoShoutcast = online + nl
                + getString(R.string.metadata_current_listeners,
                        result.currentListeners, result.uniqueListeners) + nl
                + getString(R.string.metadata_peak_listeners,
                        result.peakListeners) + nl
                + getString(R.string.metadata_max_listeners,
                        result.maxListeners) + nl
                + getString(R.string.metadata_bitrate,
                        result.bitrate);

        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections;
        // only the title, the stream block and the item's description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Runs when a fetch finishes, possibly off the main thread. The task and pending item are
     * cleared at once, and the dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog instead of hiding it, so the next
                    // showDialog builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(item, result);
                    // A newly fetched track always opens at the top; only a recreated activity
                    // restores a saved scroll offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Callback entry for fetch results; it passes straight through to showTrackInfo.
     */
    void onTrackInfoReceived(AudioItem item, TrackMetadata result) {
        showTrackInfo(item, result);
    }

    // The steps Audio272177$17 and $18 take around filling the fields: the task is done, the
    // dialog opens at the top, and no item is pending any more.
    void disableProgressDialog() {
        trackInfoTask = null;
    }

    void loadAudioItemIcon() {
        trackInfoScrollY = 0;
    }

    void enableProgressDialog() {
        gettingTrackInfoItem = null;
    }

    /**
     * SHUFFLE only recolours with activeColor and keeps whatever drawable is set. SEQUENTIAL and
     * any other value reset the shuffle icon and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (image != null) {
            switch (mode) {
            case SEQUENTIAL:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the player's list, redraws the icon,
     * stores the mode under PREF_PLAYLIST_MODE and, when msg is non-empty, shows it as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;

            // Only switching to SHUFFLE reorders; going back to SEQUENTIAL just changes the mode
            // field on each list.
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null
                                    ? audioService.getPlaylist()
                                    : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;

            // The player's list is shuffled again only when it is not already in the same order as
            // the activity's freshly shuffled list, which keeps the two orders equal when they
            // match.
            if (newMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        // commit writes synchronously, so getSavedShuffleMode sees the new value right after this
        // call.
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, newMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF and any unlisted mode show the plain repeat icon in inactiveColor, ONE_TRACK shows the
     * repeat-one icon, and ALL_TRACKS the plain icon, both of the latter in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);

        if (image != null) {
            switch (mode) {
            case OFF:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Same shape as setShuffleMode: the service and the list receive the mode, the icon is
     * redrawn, the mode is committed under PREF_REPEAT_MODE and any non-empty msg is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). A dismiss by back key or outside touch goes to
     * cancelListener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button appears only if the player is playing and holds this activity's
        // playlist; a player busy with another list leaves the play button showing.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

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

    private boolean isCachedFileAvailable(String uri) {
        // False while the cache service is unbound or the uri is null or empty; otherwise the
        // service maps the uri to a path and the file system is checked for it.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    private boolean isHtmlChanged(String uri) {
        // A null uri yields false, and so does a uri equal to lastBadHtml; any other uri yields
        // true.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Used on API 23 and later when the app may not change system settings. The pending fields are
     * set first because the result arrives much later in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingPermissionItem = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system screen for this package; request code 50 is the
                            // value onActivityResult watches for to resume the sound request.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionItem = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    // Copies the player's current position into the new playlist and hands
    // the new playlist to the audio service.
    private void attachPlaylistToService(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                // Playlist.prepare runs before any comparison whenever the service already holds a
                // list.
                Playlist.prepare();

                // When the service still holds a list equal to the activity's current one, no
                // index is copied. Otherwise the service list must be the same as newList, or the
                // method returns without handing anything to the player.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }

                    int currentIndex = serviceList.getCurrentIndex();

                    // The service list's index is kept only when it points at the item the player
                    // is actually on. Otherwise the player's item is looked up in newList, first
                    // as an item and then by uri. Example: player on uri u, service index 4
                    // pointing elsewhere, u at position 2 in newList gives index 2.
                    if (currentIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(currentIndex),
                                                 audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            currentIndex = newList.indexOf(item);

                            if (currentIndex == -1) {
                                currentIndex = newList.indexOf(item.uri);
                            }

                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one outside newList leaves newList's own current index
                    // untouched.
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }

                // Carrying the playback state over lets the new list report playing or paused like
                // the one it replaces.
                newList.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String msg) {
        // One Toast is reused, so a new message replaces the text of the current toast instead of
        // queueing a second one.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int color) {
        // -1 means no colour was supplied; the active colour then comes from the primary colour of
        // the toolbar theme, when the theme attribute resolves to a non-zero id.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }

        } else {
            activeColor = color;
        }

        // inactiveColor defaults to the active one and is replaced by the theme's secondary colour
        // derived from activeColor when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);

        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);

        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        image = (ImageView) findViewById(R.id.prev);

        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);

        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);

        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);

        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void setAudioAs(int position, int type) {
        // Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and
        // for ringtones a telephony radio. Each failure shows its own long toast and starts
        // nothing.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The work itself is done by SetRingtoneService; the item, the playlist's
                        // folder and the RingtoneManager type travel as extras.
                        Intent svc = new Intent(this, SetRingtoneService.class);
                        svc.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
                        svc.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svc.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(svc);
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

    private void setTotalTimeText(String timeString) {
        // The view is looked up lazily and cached; onStop does not clear it, unlike seekBar and
        // trackTitleView.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Moves the list's cursor to index and asks the player to start it. The Intent goes out only
     * when the adapter has an item at that index and the service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            // The player receives this activity's list before the play Intent, so TRACK_INDEX
            // refers to positions in the same list the user tapped.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                                    this, audioService.getClass());
            intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar look it up again and
            // rewrite the title from the player's now-playing text.
            trackTitleView = null;

            // The play Intent doubles as the bind Intent when no connection exists; the flag stops
            // onStart from binding again before onServiceConnected arrives.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);

            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private static String getAnalyticsEventName() {
        // Always yields "audio_event".
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name = null;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so onSaveInstanceState keeps the
        // last title and onCreate can put it back.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // Launch the playlist manager to expand the playlist from the
        // track resources.
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272177.PlaylistManager.action.EXPAND",
                                null, getApplicationContext(),
                                Audio272177_PlaylistManager.class);

        // The expander is built without resource arrays and handed to the manager as its current
        // playlist before the service starts. The manager fills it from the resource ids below
        // with the saved shuffle and repeat modes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();

        Audio272177_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272177_track_files);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272177_track_titles);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272177_track_descriptions);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272177_track_types);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED branch of
        // the receiver does not call savePlaylist.
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        showRefreshSpinner();
    }

    /**
     * Points the list at the current playlist, creating the adapter the first time, then restores
     * the scroll position and, if a reload is pending, may start track 0.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio272177));

            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            // Restore the saved scroll position of the list.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                // The index is the one savePlaybackState wrote from the first fully visible row,
                // defaulting to 0.
                int savedIndex = prefs.getInt(PREF_LIST_INDEX, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }

            // Because && binds tighter than ||, track 0 starts when the player is stopped, or when
            // it is paused on a different list. A player that is playing, or paused on this same
            // list, is left alone; the flag is cleared either way.
            if (pendingPlaylistReload && playlist != null && audioService != null) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }

                pendingPlaylistReload = false;
            }
        }
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode currentMode = null;

        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);

        if (prefs != null) {
            String modeName = prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException on a stored name that is not a RepeatMode,
            // and it never returns null. The fallback chain below is reached only if
            // getSharedPreferences returns null.
            currentMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.repeatMode;
            } else if (audioService != null) {
                currentMode = audioService.getRepeatMode();
            } else {
                currentMode = Playlist.RepeatMode.OFF;
            }
        }

        return currentMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode currentMode = null;

        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);

        if (prefs != null) {
            String modeName = prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same pattern for shuffle: an unknown stored name throws, and SEQUENTIAL is the
            // default when nothing is stored.
            currentMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.shuffleMode;
            } else if (audioService != null) {
                currentMode = audioService.getShuffleMode();
            } else {
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return currentMode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save the position of the top-most item in the list.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, currentIndex);

                    if (playlist != null) {
                        // Playback state and current track are written only when a playlist
                        // exists; the scroll index is written regardless.
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the player is bound, a list exists here, and the player's list isSameAs
        // it. Most controls use this to decide between commanding the player and just moving the
        // local cursor.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before API 23 there is no write-settings permission to check, so the method always
        // returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void stopBlinking() {
        // Stopping the timer could leave the text in its hidden phase, so it is forced visible
        // here.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPhoneAvailable() {
        // A device with no telephony manager counts as having a phone; only PHONE_TYPE_NONE
        // reports false.
        boolean phoneAvailable = true;

        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telMgr != null) {
            int type = telMgr.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                phoneAvailable = false;
            }
        }

        return phoneAvailable;
    }

    void showRefreshSpinner() {
        // Without a menu item yet, the request is stored in startProgressWhenReady and
        // onCreateOptionsMenu starts the spinner once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;

        } else {
            startProgressWhenReady = true;
        }
    }

    void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared even when there is no menu item, so a recreated menu will not restart a finished
        // spinner.
        startProgressWhenReady = false;
    }

    private void resetSeekBar() {
        // Unlike updateSeekBar this keeps a cached bar; onStop nulls it, so the first call after a
        // restart looks it up again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    protected void updateSeekBar() {
        // Always looked up anew, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is enabled only while the player holds this activity's list; otherwise it is
            // greyed out and the listener and buttons are not touched.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // trackTitleView is null after a restart or after playTrack clears it, and
                    // that is when the title is refreshed from the player.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    // An unknown duration of -1 shows as 0:00.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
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
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        // Only user drags count. The player seeks only if it holds this list, but
                        // the label always follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Run on every refresh so play and pause visibility match the player even when no
                // state broadcast has arrived.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        Intent svc = new Intent("com.sytabex.musikpopsunda.Audio272177.PlaylistManager.action.SAVE",
                                null, this, Audio272177_PlaylistManager.class);
        svc.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the list from this static slot, so it must be set before startService
        // for the save to see the current list.
        Audio272177_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    protected void updateIndicators() {
        // Both icons follow the saved preferences, the same source the toggles in onClick read.
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Every entry puts its action in the group id and the list position in the item
                // id; onContextItemSelected decodes them that way. The track-info entry appears
                // only when the item exists.
                menu.add(CONTEXT_MENU_TRACK_INFO, position,
                        Menu.NONE, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add the ringtone option when possible.
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                // Ringtones need a telephony radio, so the entry is hidden on devices without one;
                // setAudioAs checks the same thing again.
                menu.add(CONTEXT_MENU_SET_RINGTONE, position,
                        Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position,
                        Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position,
                        Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position,
                        Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272177_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // This prefix is used when assembling the event type, so changing it
        // will change the analytics results.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If the permission is
        // now granted and a request is pending, the same flow resumes through
        // setSoundWithPermission; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingPermissionItem);
                }

            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play hands the activity's list to the player and starts from the list's current
                // index (0 when there is no list), with PLAYER_TYPE 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                // When the player holds this list, the service moves to the previous track;
                // otherwise only the local cursor moves and the rows redraw, and without a list an
                // error toast shows.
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

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {
                    // MANUAL marks this as a user step rather than the end of a track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL toggles to SHUFFLE and any other saved mode goes back to SEQUENTIAL;
                // the toast text announces the new state.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();

                // Each tap steps the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (mode) {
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
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // The menu item id carries the list position, and the group id carries the action;
        // onCreateContextMenu builds every entry that way. RecyclerView.NO_POSITION is -1, so an
        // item without a position goes to the superclass untouched.
        int position = item.getItemId();

        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
            // The three sound actions share one path: with settings write access the
            // storage-permission step runs next, and without it the user is sent to the settings
            // screen first. A disabled menu flag ignores the request.
            case CONTEXT_MENU_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, position);
                    }
                }
                break;

            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(CONTEXT_MENU_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, position);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (shareMenuEnabled) {
                    // Share the selected item, not the current one.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);

                            // Falls back to the app name in the listening_to string when the built
                            // text is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, defaultTextColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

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

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // The item is stored before showDialog, because onPrepareDialog reads
                        // gettingTrackInfoItem to start the right fetch. A null item opens
                        // nothing.
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);

                    // Only cacheable, non-live items are downloaded. A bound cache service is
                    // called directly with autoplay true; otherwise a DOWNLOAD Intent starts the
                    // service with the same request.
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri, false, true);
                        } else {
                            Intent cacheIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item2.uri);
                            cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case CONTEXT_MENU_CACHE_FOR_OFFLINE:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);

                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri, false, false);
                            // break leaves the switch early so the Intent below is built only when
                            // the cache service is not bound.
                            break;
                        }

                        Intent cacheIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item2.uri);
                        cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
                break;

            case CONTEXT_MENU_STOP_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(position);

                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;

            case CONTEXT_MENU_PLAY_COMPLETE_TRACK:
                // Complete and streaming play both go through playTrack in the same way; the
                // choice is not passed on.
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_PLAY_STREAMING_TRACK:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_PAUSE_TRACK:
                // Pause and stop act only on the row that is current in the player's own list; any
                // other row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_MENU_STOP_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_MENU_REFRESH_TRACK:
                if (audioService != null && playlist != null) {
                    boolean refreshed;

                    // A current row is rewound in the player and its cache progress cleared.
                    // Another row only has its cache progress cleared, which needs the cache
                    // service. The rows redraw only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        // This is the current item, so rewind it.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        refreshed = true;

                    } else if (audioCacheService != null) {
                        // Not the current item, so just clear its cache progress.
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        refreshed = true;

                    } else {
                        refreshed = false;
                    }

                    if (refreshed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);

                    if (item2 != null) {
                        // Same direct-call-or-Intent split as the cache actions: a bound service
                        // deletes at once, otherwise a DELETE Intent starts it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(item2.uri);
                            break;
                        }

                        Intent deleteIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item2.uri);
                        startService(deleteIntent);
                    }
                }
                break;

            default:
                // Unknown group ids return here straight away and skip the handled = true below.
                return super.onContextItemSelected(item);
            }

            handled = true;

        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio272177_activity_title);

        // The controls are inflated before the buttons are looked up, because play, pause, prev,
        // next and the indicators come from that layout. A null inflate result hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // No null check: the layout must contain R.id.recycler, or the next line throws.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTextColor == -1) {
            defaultTextColor = AppUtils.getDefaultColor(this);
        }

        boolean backFromTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            boolean wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            // Counts as a return from track info when a fetch was in progress or the info dialog
            // was open; the load below then allows no stored copy age.
            backFromTrackInfo = gettingTrackInfoItem != null ? true : wasShowingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);

        } else {
            backFromTrackInfo = false;
        }

        // No reload waits at creation; only paths that set the flag later start track 0.
        pendingPlaylistReload = false;

        // While the manager is already loading, no second load is started; the running one reports
        // back by broadcast.
        if (!Audio272177_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio272177_track_types,
                    R.array.Audio272177_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours. That age is allowed on a normal start, while a return
                // from track info passes zero.
                startPlaylistLoad(!showingTrackInfo && !backFromTrackInfo ? 86400000L : 0L);

            } else {
                // Build the playlist from the resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = PLAYLIST_PATH;

                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio272177_track_files,
                        R.array.Audio272177_track_titles,
                        R.array.Audio272177_track_descriptions,
                        R.array.Audio272177_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.className = getClass().getName();

                // A list that cannot be expanded is built synchronously here and shown at once,
                // with no manager or broadcast involved.
                playlist = resourceBuilder.build();
                refreshList();
            }

        } else {
            if (savedInstanceState == null) {
                // A fresh start recomputes the flags; a recreated activity keeps the ones restored
                // from the Bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio272177_track_types,
                        R.array.Audio272177_track_files);
            }

            if (Audio272177_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume buttons adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create banner ad.
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display's current rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // Rotation is recorded once per creation.
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the theme's own colours; onToolbarSwatchReady may repaint
        // them later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in trackInfoView because onPrepareDialog and
            // onSaveInstanceState read its children. Both OK and cancel clear showingTrackInfo.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setIcon(0).setView(trackInfoView)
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

        case DIALOG_GETTING_TRACK_INFO:
            // Progress dialog shown while the track info is fetched.
            ProgressDialog dlgPage = new ProgressDialog(this);
            dialog = dlgPage;

            dlgPage.setMessage(getString(R.string.getting_track_info));
            dlgPage.setIndeterminate(true);
            // Cancelling cancels the running fetch and removes the dialog so the next request
            // builds a new one. When no task is set, nothing is cleared.
            dlgPage.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            // The share entry is forced into the action bar with its share icon.
            MenuItem i = menu.findItem(R.id.share);

            if (i != null) {
                i.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (i != null) {
                    i.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    i.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry stays only when needRefreshAction is set; refreshMenuItem is kept so
        // the spinner can be driven later, and a request made earlier is replayed now.
        if (needRefreshAction) {
            // Keep a reference to the menu item so the spinner can be
            // started and stopped from anywhere.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshSpinner();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // Always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            status = true;
            break;

        case R.id.refresh:
            // Save playback position and expand the playlist.
            savePlaybackState();

            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            status = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                // Repeat choices from the options menu need a playlist; without one status is
                // false and the item goes to the superclass.
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                status = true;
                break;
            }
            status = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                status = true;
                break;
            }
            status = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                status = true;
                break;
            }
            status = false;
            break;

        case R.id.share:
            String text = "";

            // With a track in the player, the text comes from its now-playing text, skipping the
            // no_track placeholder, and a remote item appends its uri. Otherwise the list's
            // current item is used, and if all of that is empty the app name fills in.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += currentItem.uri;
                }

            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                        AppUtils.getAppName(this, defaultTextColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);

            status = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // status stays false, so the superclass also receives these items after the mode is
            // applied.
            status = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            status = false;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            status = true;
            break;

        default:
            status = false;
            break;
        }

        // Any item not marked handled here is offered to the superclass.
        return status || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll and playback position are stored on every pause, so refreshList can restore them.
        savePlaybackState();

        // Paired with onRetainCustomNonConfigurationInstance, which sets it back to true during a
        // configuration change.
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Every section (artist, album, year, stream block, description) shows its heading,
            // rule and text only when its field is non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (title != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the view has been laid out.
                        final ScrollView scrollView
                            = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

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

                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch starts here, from the dialog's prepare step, so
            // showDialog(DIALOG_GETTING_TRACK_INFO) is what launches it.
            AudioItem item = gettingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // No point in retrying if the last attempt failed for this uri.
                    if (isHtmlChanged(item.uri)) {
                        gettingTrackInfoItem = item;

                        // Live streams go through HtmlFetchTask with an Audio272177$16 callback;
                        // the task is kept in trackInfoTask so a cancel can stop it.
                        HtmlFetchTask.LoadCallback callback = new Audio272177$16(this, item);
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});

                    } else {
                        // Shows the info dialog at once with empty metadata, so only the title and
                        // description appear.
                        showTrackInfo(item, TrackMetadata.empty());
                    }

                } else {
                    gettingTrackInfoItem = item;

                    TrackInfoCallback callback = new Audio272177$17(this, item);

                    // Asset items read metadata from the packaged file, other items from their uri
                    // through StreamTrackInfoTask; both report to the same Audio272177$17
                    // callback.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder, when non-empty, prefixes the asset name.
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

                        } catch (IOException e) {
                            // A missing asset clears the task and pending item and posts
                            // Audio272177$18 to the handler, instead of leaving the progress
                            // dialog waiting.
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio272177$18(this, item));
                            }
                        }

                    } else {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }

            } else if (handler != null) {
                // With no pending item, Audio272177$19 is posted to the handler.
                handler.post(new Audio272177$19(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean status = false;

        // The shuffle and repeat submenus mark the radio item that matches the saved modes each
        // time the menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                int checkedId;

                Playlist.ShuffleMode mode = getSavedShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;

                } else {
                    checkedId = R.id.shuffle_mode_on;
                }

                MenuItem item = subMenu.findItem(checkedId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                int checkedId;

                Playlist.RepeatMode mode = getSavedRepeatMode();

                // OFF and any unlisted value check the repeat_mode_off item.
                switch (mode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;

                case OFF:
                default:
                    checkedId = R.id.repeat_mode_off;
                    break;
                }

                MenuItem item = subMenu.findItem(checkedId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return status || super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the CONTEXT_MENU_SET_* values passed by setSoundWithPermission.
        // Only a first result of PERMISSION_GRANTED sets the sound; an empty grantResults array
        // does nothing.
        switch (requestCode) {
        case REQUEST_FOR_RINGTONE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudioAs(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
            }

            break;
        }

        case REQUEST_FOR_NOTIFICATION_SOUND: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudioAs(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
        }

        case REQUEST_FOR_ALARM_SOUND: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAudioAs(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
            }

            break;
        }

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Cleared after every result, including denials and unrelated codes, so a stale request
        // cannot fire later.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is reloaded on restart: an EXPANDED status runs expansion
        // again, and SAVED loads the stored copy with a 24-hour age limit.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio272177_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the activity as going through a configuration change; onPause clears it again.
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }

        outState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept in the field and not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a preference change made elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START Intent with PLAYER_TYPE 0 binds the player; the pending flag keeps a second
        // onStart from binding again before onServiceConnected runs.
        if (!serviceBound && !serviceBindPending) {
            // Bind the audio player.
            serviceBindPending = true;

            Intent service = new Intent("com.sytabex.musikpopsunda.audio.action.START",
                                        null, this, AudioService.class);
            service.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound on each start; its connection then launches CacheSyncTask.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null, and onStop unregisters it and
        // sets the field back to null, so each one is registered once per start.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.sytabex.musikpopsunda.Audio272177.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272177.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272177.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the bar from the player if it is already bound; otherwise onServiceConnected draws
        // it later.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving.
        if (playlistExpandable && !Audio272177_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound; its loops check
        // isCancelled and its onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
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

        // Cached views are dropped so updateSeekBar and setTrackTitle look them up again after a
        // restart.
        trackTitleView = null;

        seekBar = null;

        stopRefreshSpinner();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no toolbar colour; the controls' background is then left as it is. The text
        // colour is always passed on, and -1 there falls back to the theme colours.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Listens for the SetRingtoneService result broadcasts; both the success and error actions are
     * received without any further action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. The loaded or expanded list is read from the
     * manager's static slot, given the saved modes, shown, and matched up with the player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updatePlayer;

            if ("com.sytabex.musikpopsunda.Audio272177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the player's list with the
                // old list: true when the player has no list or is on the one this screen showed.
                updatePlayer = audioService != null
                                && (audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                Playlist newList = Audio272177_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // attachPlaylistToService copies the player's position into the new list
                    // before the adapter redraws it.
                    attachPlaylistToService(playlist);

                    refreshList();

                    updateIndicators();

                    // A freshly loaded list is saved straight back through the manager.
                    savePlaylist();

                    // When the player was on the old list, it receives the new one again, so it
                    // keeps following this screen.
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.sytabex.musikpopsunda.Audio272177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A list that could not be loaded from storage is rebuilt from resources instead.
                expandPlaylist();

            } else if ("com.sytabex.musikpopsunda.Audio272177.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                updatePlayer = audioService != null
                                && (audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                // Replace the current playlist with the expanded one.
                Playlist newList = Audio272177_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();

                    updateIndicators();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner started by expandPlaylist stops whether or not a new list came back.
                stopRefreshSpinner();

            } else if (!"com.sytabex.musikpopsunda.Audio272177.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.sytabex.musikpopsunda.Audio272177.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach here, and only an ERROR_EXPANDING status acts, by
                // stopping the spinner; PLAYLIST_SAVED takes no action.
                String status = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);

                    switch (statusEnum) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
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
     * Follows the player's broadcasts, but only while the player holds this activity's list;
     * broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                    intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

                    // Preparing and Playing show the pause button and stop blinking; Paused shows
                    // play and starts blinking; Stopped resets the bar and clears the title. Every
                    // state change then redraws the rows.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Show the track title so the user knows what is loading.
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

                        // The title is cleared on stop unless it already shows the no_track
                        // string.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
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
                    String nowPlaying = intent.getStringExtra(
                                            "com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes the no_track string. A non-empty text that arrives
                    // while the player is stopped and the title shows something other than
                    // no_track is replaced by an empty title.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }

                    setTrackTitle(nowPlaying);

                } else if (!"com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)
                        && "com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                    // Only ERROR broadcasts reach here; the service's message, when present,
                    // replaces the title.
                    String errorText = intent.getStringExtra(
                                            "com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");

                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread after each cache bind and brings the cache service's per-uri
     * records into line with the player and the files on disk. It returns true when any record
     * changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio272177 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean updated = false;

            // Does nothing without a playlist and a bound cache service; the result is then false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean deleteUnused = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // isSame says whether the player is on this list. When it is not, each item is
                    // matched against an empty item instead of the player's current one.
                    AudioItem currentItem = isSame
                                             ? activity.audioService.getCurrentItem()
                                             : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);

                                // The downloaded flag is cleared unless both
                                // CacheSettings.isCacheEnabled is true and the cached file exists.
                                // Example: enabled with the file present keeps it; enabled with
                                // the file gone clears it; disabled clears it.
                                if (ci.downloaded && !(deleteUnused && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    updated = true;
                                }

                                CacheItem.CacheState status = ci.state;

                                // With auto-download on, a QUEUED entry is downloaded now if the
                                // item is cacheable and not a live stream.
                                if (downloadQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!isSame || !isCurrentItem)) {
                                    // Only the current item may be marked as playing.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item of the player's list is then marked STREAMING,
                            // PLAYING or PAUSED from the player's live state.
                            if (isSame && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // The audio service is not running. Only check the
                    // downloaded state of the cached files.
                    int size = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(deleteUnused && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                updated = true;
                            }
                        }
                    }
                }
            }

            // The Boolean is unboxed in onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object res) {
            // Rows are redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            if (!isCancelled() && (Boolean) res && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
