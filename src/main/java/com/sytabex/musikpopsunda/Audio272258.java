/*
 * Runs an audio track-list screen. It shows a playlist in a RecyclerView with play, pause,
 * previous, next, shuffle and repeat controls, and drives playback through a bound AudioService
 * that it commands with started intents and watches through broadcasts. The playlist either comes
 * straight from resource arrays in onCreate or, when it is expandable, from
 * Audio272258_PlaylistManager, whose LOAD, EXPAND and SAVE results come back as broadcasts that
 * replace the playlist field and pass it to the player through syncPlayerPlaylist. onStart binds
 * the player and cache services and registers the receivers, while onStop saves, cancels the cache
 * task, unbinds and unregisters, so service calls are guarded by null checks. Long-press actions
 * such as setting a ringtone, sharing, caching or fetching track info pass through write-settings
 * and storage-permission prompts, with requestType and requestIndex holding the pending action
 * between them.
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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, which is why refreshTrackList passes this several times when it builds
 * the PlaylistAdapter.
 */
public class Audio272258
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // Dialogs
    private static final int TRACK_INFO_DLG = 2;
    /**
     * Both dialog ids go through showDialog. REMOTE_TRACK_INFO_DLG is the progress dialog whose
     * onPrepareDialog step starts the info fetch, and showTrackInfo later removes it and opens
     * TRACK_INFO_DLG with the results.
     */
    private static final int REMOTE_TRACK_INFO_DLG = 3;

    // Permission and settings request codes
    private static final int RINGTONE_REQUEST = 1;
    /**
     * These values are passed as the request code to requestPermissions, and
     * onRequestPermissionsResult switches on them to pick the ringtone type, so the three must
     * stay distinct.
     */
    private static final int NOTIFICATION_SOUND_REQUEST = 2;
    private static final int ALARM_SOUND_REQUEST = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen, and kept apart
     * from 1 to 3 so onActivityResult can tell that result from others passed to super.
     */
    private static final int WRITE_RINGTONE_SETTINGS_REQUEST = 50;

    // Context menu groups
    private static final int RINGTONE_MENU_GROUP = 1;
    /**
     * The group id picks the action in onContextItemSelected, while the item id of every entry
     * carries the track position, so no two groups may share a value.
     */
    private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
    private static final int ALARM_SOUND_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int REMOTE_TRACK_INFO_MENU_GROUP = 6;
    private static final int CACHE_TRACK_MENU_GROUP = 11;
    private static final int QUEUE_TRACK_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAY_AUDIO_MENU_GROUP = 14;
    private static final int RESUME_AUDIO_MENU_GROUP = 15;
    private static final int PAUSE_AUDIO_MENU_GROUP = 16;
    private static final int STOP_AUDIO_MENU_GROUP = 17;
    private static final int GOTO_POSITION_MENU_GROUP = 18;
    private static final int DELETE_TRACK_MENU_GROUP = 19;

    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day; loadPlaylistIfStale is given this as the age
     * limit unless a track-info dialog is being shown or restored, in which case 0 is passed.
     */
    private static final long FRESHNESS_MILLISECS = 86400000L;

    private static boolean initialized = true;

    /**
     * Static, so a single helper serves every instance of the activity; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Holds the last title color from onToolbarSwatchReady, which paints it as the background of
     * the music controls.
     */
    private int toolbarColor;
    /**
     * Set by every setTitleText call even when the view is missing, saved under StatusText, and
     * compared against the no_track string by the service receiver before it blanks the title.
     */
    private String statusText;
    /**
     * Null until playerConnection connects and set back to null in onDestroy; each method that
     * uses it checks it first or relies on isPlayingCurrentPlaylist, which checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Guards onStart against binding the cache service a second time and onStop against unbinding
     * a connection that was never made.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A new task is created on each cache-service connection and cancelled in onStop; its loop
     * checks isCancelled, so cancelling stops it between tracks.
     */
    private Audio272258.CacheStateTask cacheTask;
    /**
     * Inflated once when TRACK_INFO_DLG is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    // Track info dialog state
    int trackInfoScrollY;
    /**
     * Written by setTrackInfo and read by onPrepareDialog. setTrackInfo sets artist, album and
     * year to empty strings, so those rows stay hidden; all six strings round-trip through the
     * saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null from the moment a track-info request starts until showTrackInfo or a cancel clears
     * it. Saved as a parcelable, so after recreation the progress dialog's onPrepareDialog can
     * start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Cancelled with interruption when the progress dialog is cancelled or the activity is
     * destroyed; showTrackInfo sets it to null once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * hasNewStatus returns false when a stream url equals this value, and onPrepareDialog then
     * shows empty info instead of fetching; it is kept across recreation under the LastBad7Html
     * key.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist is managed by Audio272258_PlaylistManager rather than built in place;
     * it decides whether onRestart reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first service connection or list refresh starts track 0 and then clears the
     * flag, so the automatic start happens at most once.
     */
    private boolean needsInitialSync;
    private boolean retainingConfig;

    /**
     * Many paths call trackList.getAdapter() without a null check, so onCreate must set this
     * before any click, broadcast or connection callback can run.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;

    private MenuItem refreshMenuItem;
    /**
     * True means the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu sees it and replays showRefreshItem. It is saved as
     * StartProgressWhenActionReady.
     */
    private boolean progressShowing;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it; saved across
     * recreation so onPrepareDialog refills the restored dialog.
     */
    boolean showingTrackInfo;
    /**
     * The activity's copy of the track list; onServiceConnected may replace it with the player's
     * own instance when the two are isSameAs, and the playlist-manager broadcasts replace it with
     * the manager's cached list.
     */
    private Playlist playlist;
    private CacheSession cacheObserver;

    // UI
    private SeekBar seekBar;
    /**
     * Each view field is looked up lazily by the method that writes it. titleView is reset to null
     * in playTrackAt and onStop, which makes the next updateSeekBar write the service's
     * now-playing text again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils, and the share paths pass it to
     * getAppName for their fallback text.
     */
    int defaultColor = -1;
    /**
     * -1 in both fields means no action is waiting. They are set before a permission or settings
     * prompt and reset to -1 after every outcome, so a late result cannot act on a stale track
     * index.
     */
    private int requestType = -1;
    private int requestIndex = -1;
    /**
     * Re-read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is made on first use and reused, so each new shuffle or repeat message
     * replaces the text of the same toast.
     */
    private Toast toast = null;

    // Configuration
    private int accentColor = 0xdfffffff;
    /**
     * Both colors are overwritten by applyToolbarColors. The accent color tints the transport
     * controls and active mode icons, and the dim color tints the shuffle and repeat icons when
     * they are off.
     */
    private int dimColor = 0xdfffffff;
    private boolean serviceBound = false;
    /**
     * bindingPending stops onStart and playTrackAt from calling bindService again while a bind is
     * in flight; onStop clears both flags when it unbinds.
     */
    private boolean bindingPending = false;
    /**
     * These switches gate both the context-menu entries and their handlers; the ringtone entry
     * also needs hasPhoneCapability.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink tick, so it alternates the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; the track-info
     * callbacks use it to run dialog changes there after the current call returns.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Connects the activity to the player, then reconciles which playlist instance both sides use.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the player service's onBind returns a ServiceBinder; any other
            // binder type would throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist is reconciled, so the controls first reflect whatever the
            // player already holds, then updateModeIcons refreshes the mode icons at the end.
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the player holds a non-empty list that isSameAs ours, the activity adopts the
            // player's instance so both share one current index and state; if the player has none
            // or an empty one, it is given ours. A different non-empty player list is left alone.
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    if (playlist.isSameAs(playerPlaylist)) {
                        playlist = playerPlaylist;
                        // Setting startIndex to 0 and turning autoplay off keeps the handover
                        // itself from starting playback; only an explicit play intent starts it.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Only reached when a playlist exists, so the one-time start waits until both the
                // list and the player are present.
                if (needsInitialSync) {
                    playTrackAt(0);
                    needsInitialSync = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The same ServiceBinder cast as the player connection; the cache service must also
            // return that binder type.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Names the file the cache service uses for this screen's cache state before any task
            // queries it.
            cacheService.requestCacheFile("Audio272258_cache.dat");

            // A fresh task on every connection; the activity reference is set as a field before
            // execute, because doInBackground reads the playlist and both services through it.
            cacheTask = new CacheStateTask();
            cacheTask.activity = Audio272258.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService itself is not cleared, so code that checks it for null can still reach
            // the old instance after a disconnect.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // Toggles the current time text on and off while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Sets the visibility from the flag and then flips it. The flag starts false, so the
            // first tick hides the label and the next shows it again.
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
     * Ticks the seek bar and current-time label from the player's position.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the player has none; the label then reads 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // Reposts itself every 1000 ms only while the player reports playing, so the
                    // ticking stops by itself on pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a track. With a title, any of artist, year and album are appended in
     * that order inside parentheses; a remote track also gets its uri; without a title only the
     * uri is used. The result is always formatted into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        String text;
        if (trackItem != null) {
            text = trackItem.title;
            if (text != null && text.length() > 0) {
                String vocalArtist = trackItem.artist;
                String accompanying = trackItem.year;
                String album = trackItem.album;
                boolean hasVocalArtist = (vocalArtist != null && vocalArtist.length() > 0);
                boolean hasAccompanying = (accompanying != null && accompanying.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                // Example: title "Song", artist "A", empty year, album "B" gives "Song (A, B)";
                // with only a year "1999" it gives "Song (1999)"; with none of the three the title
                // stays bare.
                if (hasVocalArtist || hasAccompanying || hasAlbum) {
                    String artists = text + " (";
                    if (hasVocalArtist) {
                        artists += vocalArtist;
                        if (hasAccompanying) {
                            artists += ", " + accompanying;
                        }
                        if (hasAlbum) {
                            artists += ", " + album;
                        }
                    } else if (hasAccompanying) {
                        artists += accompanying;
                        if (hasAlbum) {
                            artists += ", " + album;
                        }
                    } else if (hasAlbum) {
                        artists += album;
                    }
                    text = artists + ")";
                }
                if (trackItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += trackItem.uri;
                }
            } else {
                // A track with no title falls back to its uri, and to an empty string when that is
                // missing too.
                String url = trackItem.uri;
                if (url != null && url.length() > 0) {
                    text = trackItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * First records the pending action, then either asks for storage permission or runs the action
     * at once; a granted request result is handled in onRequestPermissionsResult, which reads
     * requestIndex.
     */
    private void handleStorageAction(int requestType, int requestIndex) {
        this.requestType = requestType;
        this.requestIndex = requestIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When the user denied once before, a rationale dialog is shown first, and only its OK
        // button triggers the system request.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Reads the field rather than the parameter because the anonymous
                                // listener runs later; the field still holds the request type
                                // unless a cancel has reset it.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio272258.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio272258.this.requestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel and any other button clear the pending request so
                                        // a later result finds nothing to act on.
                                        Audio272258.this.requestType = -1;
                                        Audio272258.this.requestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio272258.this.requestType = -1;
                                Audio272258.this.requestIndex = -1;
                            }
                        });
            } else {
                // The request type doubles as the permission request code, so the result comes
                // back keyed by ringtone type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission has already been granted
            switch (requestType) {
                case RINGTONE_REQUEST:
                    setRingtoneOrSound(requestIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_REQUEST:
                    setRingtoneOrSound(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_REQUEST:
                    setRingtoneOrSound(requestIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // After running directly the request is cleared, keeping the -1 rule that no action is
            // pending.
            this.requestType = -1;
            this.requestIndex = -1;
        }
    }

    /**
     * Sends LOAD with the playlist file name and an age limit to Audio272258_PlaylistManager; the
     * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and
     * the latter makes it expand the playlist instead.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272258.PlaylistManager.action.LOAD", null,
                this, Audio272258_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272258_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Turns a fetch result into the strings onPrepareDialog shows, storing them in the track-info
     * fields so they survive recreation.
     */
    private void setTrackInfo(AudioItem trackItem, TrackMetadata result) {
        // This is an identity comparison. Only null or the shared TrackMetadata.empty() instance
        // take the short branch. Any other result, even one with no data, gets the listener block.
        if (result != null && result != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A live song title is placed under the item title after a blank line, e.g. "Radio"
            // followed by two separators and "Now Song".
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = trackItem.title;
            }
            // Five lines joined by the line separator with none after the last: online or offline
            // (online when the flag is non-zero), current with unique listeners, peak listeners,
            // max listeners and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(result.online != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners),
                            Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on every call, and the description always comes from
        // the playlist item, not from the fetch.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Called from the fetch callbacks. It clears the task and pending item first, so a recreation
     * after results arrive does not start the fetch again.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackMetadata result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters: the progress dialog is removed, the fields are filled and the
                    // scroll reset before showDialog, because onPrepareDialog reads those fields
                    // while it shows the dialog.
                    removeDialog(REMOTE_TRACK_INFO_DLG);
                    setTrackInfo(trackItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DLG);
                    hasNewStatus(trackItem.uri);
                }
            });
        }
    }

    // Steps of ShowTrackRunnable: the finished fetch is forgotten (task, then item) so a later
    // rotation won't restart it, and the new info opens scrolled to the top.
    void cleanupTrackInfo() {
        trackInfoTask = null;
    }

    void setupTrackInfoImages() {
        pendingTrackItem = null;
    }

    void updateTextTrackInfoFile() {
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL and any other mode show the shuffle drawable in the dim color; SHUFFLE keeps the
     * current drawable and only tints it with the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the player's list, updates the icon, stores
     * the choice under PLAYLIST_MODE and shows the toast text when there is some.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The player's list is reshuffled only when hasSameOrder reports its order differs from
        // the activity's freshly shuffled list, or when the activity has no list.
        Playlist controllerPlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (controllerPlaylist != null) {
            controllerPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!controllerPlaylist.hasSameOrder(playlist)) {
                        controllerPlaylist.shuffle();
                    }
                } else {
                    controllerPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Stored in the shared AudioActivity preferences that getPlaylistMode reads back, which
        // makes this the value that later icon and menu updates use.
        SharedPreferences prefs =
                getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        // The options menu passes null to change mode silently; the shuffle button passes a
        // message.
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * OFF and any other mode show the plain repeat drawable dimmed; ONE_TRACK switches to the
     * repeat-one drawable, and ONE_TRACK and ALL_TRACKS are both tinted with the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the player first, then the activity's list, the icon and the REPEAT_MODE preference
     * that getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs =
                getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers dismissals that press no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Keeps exactly one of play and pause visible: pause shows only when enableAction is true and
     * the player holds this screen's playlist, e.g. a Preparing broadcast passes true and pause
     * appears.
     */
    private void updatePlayPauseVisibility(boolean enableAction) {
        boolean isPlaying = enableAction && isPlayingCurrentPlaylist();

        // Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the url is non-empty and the cache service's file
     * for it exists on disk.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * False for null and for the url last recorded as bad, which makes onPrepareDialog skip the
     * network fetch.
     */
    private boolean hasNewStatus(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Step one of a two-step flow: it opens the system write-settings screen for this package, and
     * onActivityResult continues into handleStorageAction with the stored request when writing is
     * now allowed.
     */
    private void requestWriteSettings(int requestType, int index) {
        this.requestType = requestType;
        this.requestIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the settings page for this app rather
                                // than the general list.
                                intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                                startActivityForResult(intent,
                                        WRITE_RINGTONE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio272258.this.requestType = -1;
                                Audio272258.this.requestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio272258.this.requestType = -1;
                        Audio272258.this.requestIndex = -1;
                    }
                });
    }

    // Hands the new playlist to the player, keeping the player's current track selected
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        // Without a bound player or a new list there is nothing to hand over; when the player has
        // no list yet the new one is passed straight through.
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.prepare();
                // When the player's list differs from the activity's current one and is not
                // isSameAs the new list either, the method returns and the player keeps its own
                // list.
                if (!playerPlaylist.isEqualTo(playlist)) {
                    if (!playerPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the player's index when it still points at the track being played;
                    // otherwise it looks the current track up in the new list by item, then by
                    // uri, with -1 when nothing matches or no track is current.
                    int currentTrackIndex = playerPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(playerPlaylist.getItem(currentTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(trackItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOf(trackItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or one past the end is skipped, leaving the new list's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copies the player's playback state so the list rows show the same playing or
                // paused state after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0 with every handover, as on the other paths that call
            // setPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text shows nothing, and a toast already on screen has its text replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch color: the accent is taken from the toolbar theme's primary color. Any
     * other value becomes the accent directly. The dim color is the theme's secondary color for
     * that accent, or the accent itself when no toolbar theme is set.
     */
    private void applyToolbarColors(int highlightColor) {
        if (highlightColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = highlightColor;
        }
        dimColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        // Every transport control and time label gets the accent color; the shuffle and repeat
        // icons get the dim color here and are tinted by mode again in updateModeIcons.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream, and that a ringtone has a phone to ring; each failure shows a
     * long toast, and success hands the work to SetRingtoneService.
     */
    private void setRingtoneOrSound(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams have no fixed file to copy, so all three sound types refuse
                    // them.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneCapability() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist's asset folder and the
                        // RingtoneManager type; it reports back with RINGTONE_SET or ERROR
                        // broadcasts, which SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the label on first use and ignores the call when the layout has no such view.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track by index. It sets the index on the activity's list first, so the list handed
     * to the player already points at the chosen track.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The index is set even when no player is bound, so the row stays selected for a later
            // play tap.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        // Needs both an adapter item at that position and a connected player; otherwise nothing is
        // sent.
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", position);
            startService(intent);

            // Forces the next updateSeekBar to fetch the player's now-playing text for the new
            // track.
            titleView = null;
            // If the connection dropped, the same play intent is reused to bind again; otherwise
            // the seek bar is refreshed at once.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any type other than ringtone, notification or
     * alarm throws IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Records the text before touching the view, so onSaveInstanceState keeps it even when the
     * title view is not laid out.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Asks the playlist manager to expand the playlist; the result arrives as a broadcast
    private void expandPlaylist() {
        // The manager is addressed with the application context and the EXPAND action.
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272258.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio272258_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio272258/playlist_755302_544913_272258";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The seed playlist has to be placed in the manager's static cache before the intent is
        // sent, since the intent itself carries only resource ids and flags.
        Audio272258_PlaylistManager.setCachedPlaylist(expander.build());
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272258_track_files);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272258_track_titles);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272258_track_descriptions);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272258_track_types);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272258_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner started here is hidden again when PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status arrives.
        showRefreshItem();
    }

    /**
     * The first call creates the adapter; later calls hand it the current playlist. Afterwards the
     * list scrolls to the row saved by saveListState and may run the one-time start.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio272258));
            } else {
                PlaylistAdapter audioAdapter = ((PlaylistAdapter) trackList.getAdapter());
                if (audioAdapter != null) {
                    audioAdapter.setPlaylist(playlist);
                }
            }
            // Uses the activity's own preferences, not the shared AudioActivity file, so the
            // listIndex value written in onPause and on refresh is read back here.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (listLayoutManager != null) {
                    listLayoutManager.scrollToPosition(listIndex);
                }
            }

            // Starts track 0 when the player is stopped, or when it is paused on a different list;
            // && binds tighter, so a player paused on this same list is left paused.
            if (needsInitialSync && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                needsInitialSync = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default, so a stored value wins over the playlist and the
     * player.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException when the stored name matches no RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        // This fallback is reached only when getSharedPreferences returns null.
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
     * Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default; an unknown
     * stored name also makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, using 0 when there is none, for refreshTrackList to
     * scroll back to.
     */
    private void saveListState() {
        if (listLayoutManager != null) {
            int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    // Playback state and current index are added only when a playlist exists; the
                    // list index is written either way.
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Compares with isSameAs, so the player may hold a different instance of the same list and
     * still count as playing this screen's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings check, so such devices are always treated
     * as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Forces the label visible after stopping, so a stop during the hidden half of a blink does
     * not leave the time hidden.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE, as on devices with no
     * phone radio, hides the ringtone option.
     */
    private boolean hasPhoneCapability() {
        TelephonyManager telephony = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the menu item does not exist yet, the request is kept in progressShowing for
     * onCreateOptionsMenu to replay; once shown, the flag is cleared.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressShowing = false;
        } else {
            progressShowing = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a later menu creation does not show a
     * finished spinner.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressShowing = false;
    }

    /**
     * Resets the bar to zero and the label to 0:00; used when the player stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on every call, since onStop sets the field to null. The bar is
     * enabled only while the player holds this screen's playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // The maximum is the track duration, so the progress values and seekTo positions
                // are in the same units the player reports.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text is fetched only after titleView was reset by
                    // playTrackAt or onStop, so later calls keep the title the receivers set.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    // -1 for position or duration shows 0:00, e.g. while a stream has no length
                    // yet.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second ticker only while playing; seekUpdater keeps reposting
                    // itself from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed each call; only user drags reach it, not the
                // ticker's setProgress calls.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser) {
                        // The time label follows the drag even when the player holds another list,
                        // but seekTo is sent only for this screen's list.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Passes isPlaying, so pause shows only while the player is playing this screen's
                // list.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Places the list in the manager's static cache before sending SAVE with the file name; a
     * PLAYLIST_SAVED reply makes no change in this activity.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272258.PlaylistManager.action.SAVE", null, this,
                Audio272258_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272258_playlist.json");
        Audio272258_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every entry uses the row position as its item id, which onContextItemSelected reads back to
     * find the track.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                // Track info is offered only when the row has an item; the sound and share entries
                // depend on the feature switches instead.
                menu.add(REMOTE_TRACK_INFO_MENU_GROUP, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs a phone; notification and alarm sounds do not.
            if (ringtoneEnabled && hasPhoneCapability()) {
                menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_SOUND_MENU_GROUP, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_SOUND_MENU_GROUP, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272258_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings result is handled here; if writing is now allowed and an action is
     * still pending, it moves on to the storage-permission step, otherwise the pending action is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_RINGTONE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Both fields must be set; a prompt that was cancelled has already reset them to
                // -1.
                if (requestType != -1 && requestIndex != -1) {
                    handleStorageAction(requestType, requestIndex);
                }
            } else {
                requestType = -1;
                requestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the whole list to the player and resumes at the list's current index,
                // or at 0 without a list, so the player starts where the rows show the selection.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // A missing playlist falls back to index 0, and a null list is handed to the
                    // player in that case.
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the player is on this list the step is delegated to it; otherwise only the
                // list's cursor moves and the rows are redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes based on the stored preference, not on the
                // playlist field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id is the track position; anything unhandled
     * falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isHandled = true;
        int itemId = item.getItemId();
        // An item id of -1 carries no position, so the whole menu item is passed on unhandled.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case RINGTONE_MENU_GROUP:
                    if (ringtoneEnabled) {
                        // When settings cannot be written yet, the action waits for the system
                        // screen; otherwise it goes straight to the storage-permission step.
                        if (canWriteSettings()) {
                            handleStorageAction(RINGTONE_REQUEST, itemId);
                        } else {
                            requestWriteSettings(RINGTONE_REQUEST, itemId);
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_MENU_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStorageAction(NOTIFICATION_SOUND_REQUEST, itemId);
                        } else {
                            requestWriteSettings(NOTIFICATION_SOUND_REQUEST, itemId);
                        }
                    }
                    break;
                case ALARM_SOUND_MENU_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStorageAction(ALARM_SOUND_REQUEST, itemId);
                        } else {
                            requestWriteSettings(ALARM_SOUND_REQUEST, itemId);
                        }
                    }
                    break;
                case SHARE_MENU_GROUP:
                    if (shareEnabled) {
                        // The share text is built from the long-pressed track, with the app name
                        // as fallback when it comes out empty.
                        String text;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(itemId);
                            if (trackItem != null) {
                                text = buildNowPlayingText(trackItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case REMOTE_TRACK_INFO_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // The item is stored before showDialog, because the progress dialog's
                            // onPrepareDialog reads pendingTrackItem to start the fetch.
                            pendingTrackItem = trackItem;
                            showDialog(REMOTE_TRACK_INFO_DLG);
                        }
                    }
                    break;
                case CACHE_TRACK_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        // Only cacheable, non-live items are downloaded; the bound service is used
                        // when present, otherwise a DOWNLOAD intent with AUTOPLAY true starts the
                        // cache service.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI",
                                        trackItem.uri);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same checks as the cache action, but the fallback intent sets AUTOPLAY to false
                // and the bound call passes false as its last argument.
                case QUEUE_TRACK_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI",
                                        trackItem.uri);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the menu action does
                // nothing.
                case CANCEL_DOWNLOAD_MENU_GROUP:
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case PLAY_AUDIO_MENU_GROUP:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case RESUME_AUDIO_MENU_GROUP:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the long-pressed row is the current track of the
                // list the player holds.
                case PAUSE_AUDIO_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (isCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case STOP_AUDIO_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (isCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets the saved position of the track to 0; for the track now playing it also
                // seeks the player to the start. The rows are redrawn only when something was
                // reset.
                case GOTO_POSITION_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean isUpdated;
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (isCurrentPlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            isUpdated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            isUpdated = true;
                        } else {
                            isUpdated = false;
                        }
                        if (isUpdated) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service, or with a DELETE intent to
                // the cache service when it is not bound.
                case DELETE_TRACK_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCacheFile(trackItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.sytabex.musikpopsunda.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI",
                                        trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    isHandled = false;
            }
        } else {
            isHandled = false;
        }
        // Because of short-circuit evaluation the superclass is asked only when this method did
        // not handle the item.
        return isHandled || super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and the list, restores dialog and menu state, then picks the playlist
     * source: a resource-built list, a manager load, or waiting on a manager already at work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio272258_activity_title);

        // The controls come from a ViewStub; setInflatedId(View.NO_ID) keeps the child ids, such
        // as R.id.play, findable after inflation.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler must exist in the layout; the next line dereferences it without a null
        // check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);
        if (defaultColor == -1) {
            defaultColor = AppUtils.getDefaultColor(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // The info dialog counts as being restored when it was showing, or when a fetch was
            // still pending at save time.
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        needsInitialSync = false;
        // While the manager is loading or expanding, no new request is sent; the broadcast already
        // on its way will deliver the list.
        if (!Audio272258_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272258_track_types,
                    R.array.Audio272258_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: on a fresh start the age limit is one day, while a restored info dialog
                // passes 0.
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? FRESHNESS_MILLISECS : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // modes taken from preferences, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio272258/playlist_755302_544913_272258";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio272258_track_files,
                        R.array.Audio272258_track_titles,
                        R.array.Audio272258_track_descriptions,
                        R.array.Audio272258_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation the saved value
            // is kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio272258_track_types, R.array.Audio272258_track_files);
            }
            if (Audio272258_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColors take the accent from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs; their contents are set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The info view is inflated here and kept in trackInfoView; OK and cancel both clear
            // showingTrackInfo so a later save does not restore the dialog.
            case TRACK_INFO_DLG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setIcon(0).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case REMOTE_TRACK_INFO_DLG:
                // An indeterminate progress dialog that stays up until showTrackInfo removes it or
                // the user cancels.
                ProgressDialog remoteInfoDialog = new ProgressDialog(this);
                dialog = remoteInfoDialog;
                remoteInfoDialog.setMessage(getString(R.string.getting_track_info));
                remoteInfoDialog.setIndeterminate(true);
                remoteInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch, clears the pending item and removes the
                        // dialog, so the next request creates and prepares it afresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(REMOTE_TRACK_INFO_DLG);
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
     * The share item is pinned to the action bar; the refresh item exists only when
     * needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure the share option
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Configure the refresh option, if any
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressShowing) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any info fetch so its callback does not post dialog changes for a dead activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu; the shuffle entries change the mode yet still report unhandled, so
     * the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            // The list position is saved first, then the manager is asked to rebuild the list from
            // its sources.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    isHandled = false;
                }
                break;
            // Prefers the player's now-playing text unless it is the no_track placeholder, then
            // appends the uri of a remote current track.
            case R.id.share:
                String nowPlayingText = "";
                // hasTrack guards the branch; without a track the text is built from the list's
                // current item instead.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem remoteItem = audioService.getCurrentItem();
                    if (remoteItem != null && remoteItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += remoteItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only when the player has no track and the list has a current index.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Example: with no player track and no current index, the text becomes
                // listening_to with the app name.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                isHandled = false;
                break;
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position each time the screen leaves the front, for refreshTrackList to
     * restore.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Fills the info dialog from the saved strings, or starts the fetch behind the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DLG) {
            // Fills the view only while showingTrackInfo is set; each section after the title is
            // shown only when its string is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The heading, divider and text of a section are shown or hidden together; the
                // album, year, status and description blocks below follow the same pattern.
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
                // The status block is the multi-line listener summary from setTrackInfo; an empty
                // string hides it, as for stored tracks.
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
                        // The saved scroll is applied in a posted runnable, after the new text has
                        // been set; it is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (id == REMOTE_TRACK_INFO_DLG) {
            // Without a pending item there is nothing to fetch, and the progress dialog is
            // removed.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                // Live streams are fetched over the network from their uri; stored tracks read
                // their tags instead.
                if (trackItem.type.isLiveStream()) {
                    if (hasNewStatus(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        HtmlFetchTask.LoadCallback listener =
                                new HtmlFetchTask.LoadCallback() {
                                    @Override
                                    public void onLoaded(TrackMetadata result) {
                                        showTrackInfo(trackItem, result);
                                    }

                                    @Override
                                    public void onError(String html, int code) {
                                    }
                                };
                        HtmlFetchTask remoteTask = new HtmlFetchTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(trackItem.uri);
                    } else {
                        // A url already recorded as bad shows the dialog at once with empty
                        // metadata.
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    // Kept set so a recreation during the fetch can start it again.
                    this.pendingTrackItem = trackItem;
                    // The tags task gives no status page, so the dialog shows as for an empty one.
                    TrackInfoCallback listener =
                            new TrackInfoCallback() {
                                @Override
                                public void onTrackInfo(TrackInfo result) {
                                    showTrackInfo(trackItem, TrackMetadata.empty());
                                }
                            };
                    // Asset tracks are opened from the APK assets, and other tracks are read from
                    // their uri.
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask localTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = localTask;
                        try {
                            String uri = trackItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String encodedPath;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; an empty
                            // or null folder uses the uri alone.
                            if (assetFolder == null || "".equals(assetFolder)) {
                                encodedPath = uri;
                            } else {
                                encodedPath = assetFolder + "/" + uri;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(encodedPath);
                            localTask.execute(assetFd);
                        } catch (IOException e) {
                            // Opening the asset failed, so the fetch state is cleared and
                            // ShowTrackRunnable is posted with the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackRunnable(this, trackItem));
                            }
                        }
                    } else {
                        // Non-asset tracks pass their uri to StreamTrackInfoTask.
                        StreamTrackInfoTask fileTask = new StreamTrackInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(trackItem.uri);
                    }
                }
            } else if (handler != null) {
                // Posted so the removal runs after onPrepareDialog returns, not while the dialog
                // is being shown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(REMOTE_TRACK_INFO_DLG);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the stored preferences each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                MenuItem subMenuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(resId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the request type passed by handleStorageAction, and requestIndex still
     * holds the track; a grant runs the matching sound action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(requestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(requestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(requestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, so no pending action outlives its prompt.
        requestType = -1;
        requestIndex = -1;
    }

    /**
     * Only managed lists react: an EXPANDED status makes the manager expand again, and a SAVED
     * status reloads when the file is older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio272258_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(FRESHNESS_MILLISECS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate; the scroll position is captured only while the
     * info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Otherwise the last recorded trackInfoScrollY stays in the field and is not put into the
        // bundle.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressShowing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the three receivers, each paired with an
     * unbind or unregister in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Skipped while a bind is already in flight, so a fast stop and start does not bind twice.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with a plain intent, and its connection starts
        // CacheStateTask.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The null checks make registration happen once per start; onStop sets each receiver back
        // to null.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.sytabex.musikpopsunda.Audio272258.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272258.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272258.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the seek bar up to date even before the player connects; it is disabled until
        // then.
        updateSeekBar();
    }

    /**
     * Releases everything onStart acquired, after saving a managed playlist.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, since that work will write the file
        // itself.
        if (playlistExpandable && !Audio272258_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindingPending is also cleared, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Drops the view references so later lookups find the current views; titleView being null
        // also makes updateSeekBar refresh the title.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A titleColor of -1 leaves the controls' background alone; the body color still goes to
     * applyToolbarColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Applies playlist-manager results: a loaded or expanded list replaces the activity's list, a
     * failed load starts an expand, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean attachToPlayer = true;
            String action = intent.getAction();
            // The decision to attach is made before the field is replaced: it is false without a
            // player, or when the player holds a list not isSameAs the old one.
            if ("com.sytabex.musikpopsunda.Audio272258.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToPlayer = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio272258_PlaylistManager.getCachedPlaylist();
                if (loadedPlaylist != null) {
                    // The stored repeat and shuffle modes replace those read from the file, so the
                    // user's last choice wins.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerPlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // Only a loaded list is saved back here; an expanded one was saved by the
                    // manager because SAVE_AFTER_EXPANDING was set.
                    savePlaylist();
                    // attachToPlayer true implies audioService is non-null, because a null player
                    // sets it to false.
                    if (attachToPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.sytabex.musikpopsunda.Audio272258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A list that could not be loaded from the file is rebuilt from its sources
                // instead.
                expandPlaylist();
            } else if ("com.sytabex.musikpopsunda.Audio272258.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same attach rule as for a loaded list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToPlayer = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio272258_PlaylistManager.getCachedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerPlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // Unlike the loaded case, the seek bar and blink are not refreshed here; the
                    // spinner is hidden whether or not a list came back.
                    if (attachToPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if (!"com.sytabex.musikpopsunda.Audio272258.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.sytabex.musikpopsunda.Audio272258.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException on any other string.
                String status = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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
     * Mirrors player broadcasts into the controls, but only while the player holds this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list are ignored, so the controls keep showing this list's
            // state.
            if (isPlayingCurrentPlaylist()) {
                if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                    intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    // valueOf throws NullPointerException when the STATE extra is missing and
                    // IllegalArgumentException when it names no PlaybackState constant.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // On stop the progress resets, play shows and the blink stops; the title
                        // is blanked unless it already shows the no_track placeholder.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseVisibility(false);
                            stopBlinking();
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so their play and pause marks
                    // follow the player.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra defaults to 0.
                        int seekPosition = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track placeholder; with the player stopped, a
                    // real text is blanked unless the title already shows that placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTitleText(nowPlayingText);
                } else if (!"com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)
                        && "com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTitleText(error);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries for each track with the files on disk and the
     * player's state, returning whether any entry changed so onPostExecute can redraw the rows.
     */
    final class CacheStateTask extends AsyncTask {
        Audio272258 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hasUpdate;
            if (activity.playlist != null && activity.cacheService != null) {
                // autoDelete holds isCacheEnabled and continuousCaching holds
                // isAutoDownloadEnabled; with autoDelete false the check below clears every
                // downloaded flag.
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean continuousCaching = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistLoaded =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the player holds another list, AudioItem.empty() stands in for the
                    // current item, so the matches call below is evaluated against it for every
                    // row.
                    AudioItem trackItem = isPlaylistLoaded ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int length = activity.playlist.size();
                    hasUpdate = false;
                    // The loop checks isCancelled on each step, so cancelling in onStop ends it
                    // between tracks.
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.uri;
                            boolean isCurrentTrack = item.matches(trackItem);
                            if (activity.cacheService.contains(trackUrl)) {
                                CacheItem cache = activity.cacheService.getItem(trackUrl);
                                // A downloaded entry whose file is gone is marked as not downloaded
                                if (cache.downloaded && !(autoDelete && activity.isCachedFileAvailable(trackUrl))) {
                                    activity.cacheService.setDownloaded(trackUrl, false);
                                    hasUpdate = true;
                                }
                                CacheItem.CacheState state = cache.state;
                                // With auto-download on, a queued entry for a cacheable, non-live
                                // track is downloaded again.
                                if (continuousCaching && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri,
                                                false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistLoaded || !isCurrentTrack)) {
                                    // A playing or streaming entry that is not the player's
                                    // current track of this list is set to STOPPED.
                                    activity.cacheService.setStatus(trackUrl,
                                            CacheItem.CacheState.STOPPED);
                                    hasUpdate = true;
                                }
                            }
                            // The current track's entry is set from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isPlaylistLoaded && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                trackUrl, CacheItem.CacheState.STREAMING);
                                        hasUpdate = true;
                                    } else {
                                        activity.cacheService.setStatus(
                                                trackUrl, CacheItem.CacheState.PLAYING);
                                        hasUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(
                                            trackUrl, CacheItem.CacheState.PAUSED);
                                    hasUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags are reconciled, using the same
                    // rule as above.
                    int length = activity.playlist.size();
                    hasUpdate = false;
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.uri;
                            if (activity.cacheService.contains(trackUrl)
                                    && activity.cacheService.getItem(trackUrl).downloaded
                                    && !(autoDelete && activity.isCachedFileAvailable(trackUrl))) {
                                activity.cacheService.setDownloaded(trackUrl, false);
                                hasUpdate = true;
                            }
                        }
                    }
                }
            } else {
                hasUpdate = false;
            }
            return new Boolean(hasUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is the Boolean returned by doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasUpdate = (Boolean) result;
            // Only update if there is an update and the task hasn't been cancelled
            if (!isCancelled() && hasUpdate && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
