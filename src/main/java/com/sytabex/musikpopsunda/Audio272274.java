/*
 * An audio player screen that lists a playlist built from resource arrays and drives playback
 * through a bound AudioService, with an AudioCacheService tracking download and playback status
 * per track. A playlist with no expandable entries is built directly in onCreate. Otherwise
 * Audio272274_PlaylistManager is asked to load a saved copy or expand a fresh one, and its
 * broadcasts land in PlaylistManagerReceiver, which installs the result, shares it with the
 * service and redraws the list. onStart binds both services and registers the broadcast receivers,
 * and onStop undoes all of it, so the service-driven UI works only between those two calls. Player
 * broadcasts keep the seek bar, time labels, play/pause buttons and title in step, but only while
 * the service is playing this screen's playlist. Long-press actions lead to ringtone setting
 * (gated by write-settings and storage permissions), sharing, a track-info dialog and cache
 * downloads.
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
import android.content.res.Resources;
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
 * Implements View.OnClickListener for the transport and mode buttons, and the adapter's item-click
 * and context-menu callbacks so that rows can start playback and build their long-press menus
 * here.
 */
public class Audio272274 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Appended to the lowercased type name by analyticsEventName, giving "audio_event".
     */
    private static final String ANALYTICS_EVENT_SUFFIX = "_event";
    /**
     * Shared-preferences file that holds the shuffle and repeat modes. The list scroll index and
     * playback snapshot go to getPreferences instead, which is a separate activity-private file.
     */
    private static final String PREFS_NAME = "com.sytabex.musikpopsunda.AudioActivity";

    /**
     * Both keys store an enum's name(), which loadShuffleMode and loadRepeatMode turn back into
     * the enum with valueOf.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    // Context menu groups; the first three double as permission request codes.
    private static final int RING_PERMISSION = 1;
    private static final int NOTIFICATION_PERMISSION = 2;
    private static final int ALARM_PERMISSION = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD_ONLY = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY = 14;
    private static final int PLAY_TRACK = 15;
    private static final int PAUSE_PLAYBACK = 16;
    private static final int STOP_PLAYBACK = 17;
    private static final int RESTART_TRACK = 18;
    private static final int DELETE_CACHED_FILE = 19;

    /**
     * Request code for the system write-settings screen. It differs from 1–3, so onActivityResult
     * can tell that screen's result apart from the permission codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. They
     * share values with the permission codes above, but dialog ids and request codes are separate
     * namespaces.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * File names passed to the playlist manager and the cache service, so each screen's saved
     * playlist and cache entries are kept apart.
     */
    private static final String PLAYLIST_FILENAME = "Audio272274_playlist.json";
    private static final String CACHE_FILENAME = "Audio272274_cache.dat";
    /**
     * Key given to every playlist built here, whether it comes from resources in onCreate or from
     * requestExpandPlaylist, so each path produces a playlist with the same key.
     */
    private static final String PLAYLIST_ID = "Audio272274/playlist_755302_544913_272274";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. This is the age limit sent with a load request on a
     * normal create or restart; onCreate sends 0 instead when track-info state was restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Intent extras and actions understood by the audio and cache services. The cache actions are
     * used only when the cache service is not bound.
     */
    private static final String EXTRA_TRACK_INDEX = "com.sytabex.musikpopsunda.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.sytabex.musikpopsunda.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.sytabex.musikpopsunda.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.sytabex.musikpopsunda.extra.AUTOPLAY";
    private static final String ACTION_CACHE_DOWNLOAD = "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.sytabex.musikpopsunda.AudioCache.action.DELETE";

    /**
     * Actions and the file-name extra for Audio272274_PlaylistManager; its replies come back as
     * the PLAYLIST_* broadcasts below.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.sytabex.musikpopsunda.Audio272274.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.sytabex.musikpopsunda.Audio272274.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "com.sytabex.musikpopsunda.Audio272274.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";

    /**
     * Player broadcasts that onStart registers for AudioServiceReceiver.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.sytabex.musikpopsunda.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.sytabex.musikpopsunda.broadcast.ERROR";

    /**
     * Replies from SetRingtoneService, registered for SetRingtoneReceiver.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.sytabex.musikpopsunda.SetRingtoneService.ERROR";

    /**
     * Playlist manager replies handled by PlaylistManagerReceiver: loaded, not loaded, saved,
     * expanded, or error with a status extra.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.sytabex.musikpopsunda.Audio272274.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sytabex.musikpopsunda.Audio272274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.sytabex.musikpopsunda.Audio272274.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.sytabex.musikpopsunda.Audio272274.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.sytabex.musikpopsunda.Audio272274.PlaylistManager.broadcast.ERROR";

    private static boolean firstLaunch = true;

    /**
     * Static helper shared by every instance, used by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Background colour from onToolbarSwatchReady, applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is kept even when the view is missing, saved in
     * the instance state, and compared against the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    /**
     * Set when the audio connection comes up and cleared in onDestroy. Almost every method
     * null-checks it, because it stays null until the asynchronous bind completes.
     */
    private AudioService audioService;
    /**
     * Each receiver is registered in onStart and unregistered and nulled in onStop. A null field
     * means it is not registered, which keeps onStart from registering it twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True between the cache service's connect and disconnect, or until onStop unbinds it. onStart
     * uses it to avoid binding twice.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started each time the cache service connects and cancelled in onStop, so it does not outlive
     * the binding it reads from.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once per TRACK_INFO_DIALOG creation. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description. It is restored after recreation, and reset to
     * 0 when new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of the track-info dialog, filled by setTrackInfo and carried across
     * recreation in the saved instance state. A null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value means a fetch is pending; it is
     * parcelled into the saved state so onCreate knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isDifferentFromLastBad against a live stream's uri, so that address can be
     * skipped and empty metadata shown instead. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource playlist needs the manager to expand it. This decides whether load,
     * save and restart requests are sent at all.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshAdapter call starts track 0 and then clears
     * it. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set true when a configuration instance is retained and false on each pause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item. It is null until onCreateOptionsMenu runs, or when no refresh action is
     * needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed. onCreateOptionsMenu honours it
     * once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up. Its OK and cancel handlers clear it, and it is saved
     * so a recreated activity reshows the same info.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. After a service connection it may be the very object the
     * service holds, so index and state changes made on either side are seen by both.
     */
    private Playlist playlist;
    private CacheSession cacheCallback;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 marks "not set". onCreate replaces it with the app's default colour, which is later
     * passed to AppUtils.getAppName.
     */
    int accentColor = -1;
    /**
     * -1 in either field means no ringtone request is pending. Both values carry a request through
     * the rationale dialog, the settings screen and the permission callback, and every exit path
     * resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so rapid mode toggles replace the text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Defaults until applyToolbarColor derives them from the toolbar theme. textColor marks active
     * controls and iconTint marks inactive mode indicators.
     */
    private int textColor = 0xdfffffff;
    private int iconTint = 0xdfffffff;

    /**
     * serviceBound is true only while connected. bindRequested stops onStart and playTrackAt from
     * issuing a second bind while one is pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the context-menu actions, checked both when the menu is built and when an item
     * is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * Flipped on every blink tick. lastRotation records the display rotation at creation.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * On connect it adopts or seeds the service's playlist, and on disconnect it only clears the
     * bound flag.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceReference.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            // Update the player's appearance based on the service's state
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // The service playlist is reconciled three ways. If it holds a non-empty playlist that
            // isSameAs ours, its instance replaces ours so both share state. If it holds none,
            // ours is handed over. If it holds some other playlist, nothing changes, and
            // isPlayingThisPlaylist stays false.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex 0 and auto-play off are set on every hand-over here, so
                        // connecting or adopting a playlist never starts sound by itself.
                        audioService.startIndex = 0;
                        // setAutoPlay(false) keeps binding from starting playback on its own.
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the service was available starts the first track now.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Indicators are redrawn last, after the playlist and service state are settled.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it selects this screen's cache file, then starts a sync pass that reconciles
     * cache entries with the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            // The cache file must be chosen before the sync task reads entries, or the task would
            // look at entries outside this playlist's file.
            audioCacheService.requestCacheFile(CACHE_FILENAME);

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio272274.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The sync task is not cancelled here. onStop cancels it, and the task itself checks
            // audioCacheService before doing any work.
            cacheBound = false;
            cacheCallback = null;
        }
    };

    // Makes the current time blink while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time label. The first tick after a start hides it, because
            // blinkVisible starts false.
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
     * Polls the service once a second and reposts only while it is playing. When playback stops,
     * or onStop nulls seekBar, the chain ends by itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position. setProgress(-1) is clamped to 0 by
                // SeekBar, and the label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Only drags by the user are acted on, so progress set by code does not feed back into a seek.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
            if (fromUser && audioService != null) {
                // When another playlist is playing, the drag only moves the label and the thumb
                // and does not seek.
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(position);
                }
                setCurrentTimeText(TimeFormatter.format(position));
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Builds the "listening to" line for sharing. The title comes first, then any non-empty album,
     * artist and year in that order inside parentheses, then the uri for remote items. For
     * example, title "Song", album "Live", no artist, year "1999" gives "Song (Live, 1999)". With
     * no title the uri is used; with neither, an empty string is used.
     */
    private String describeItem(AudioItem item) {
        String playingText;

        if (item != null) {
            playingText = item.title;
            if (playingText != null && playingText.length() > 0) {
                String albumText = item.album;
                String artistText = item.artist;
                String yearText = item.year;

                boolean hasAlbum = (albumText != null && albumText.length() > 0);
                boolean hasArtist = (artistText != null && artistText.length() > 0);
                boolean hasYear = (yearText != null && yearText.length() > 0);

                // The parenthesis is added only when at least one of album, artist or year is
                // present, so a bare title stays "Song" rather than "Song ()".
                if (hasAlbum || hasArtist || hasYear) {
                    String text = playingText + " (";
                    String SEPARATOR = ", ";

                    if (hasAlbum) {
                        text = text + albumText;
                        if (hasArtist) {
                            text = text + SEPARATOR + artistText;
                        }

                        if (hasYear) {
                            text = text + SEPARATOR + yearText;
                        }
                    } else if (hasArtist) {
                        text = text + artistText;

                        if (hasYear) {
                            text = text + SEPARATOR + yearText;
                        }
                    } else if (hasYear) {
                        text = text + yearText;
                    }

                    playingText = text + ")";
                }

                // A remote item also gets its address appended after a space, e.g. "Song (Live) "
                // followed by the uri.
                if (item.isRemote()) {
                    if (playingText.length() > 0) {
                        playingText = playingText + " ";
                    }
                    playingText = playingText + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                playingText = item.uri;
            } else {
                playingText = "";
            }
        } else {
            playingText = "";
        }

        // The text is wrapped in the listening_to format string, so callers receive the formatted
        // sentence and not the bare description.
        return getString(R.string.listening_to, playingText);
    }

    /**
     * Records the request, then resolves it now or after the storage permission arrives. If
     * already granted it dispatches at once: code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION,
     * 3 to TYPE_ALARM. If a rationale is due, a confirm dialog asks first. Otherwise the system
     * prompt is shown, and onRequestPermissionsResult finishes the job using pendingPosition.
     */
    private void requestWriteStorageAndSet(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The listener reads the pending fields, not the method's
                                        // arguments, because it runs later when the dialog is
                                        // answered.
                                        ActivityCompat.requestPermissions(Audio272274.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    // Declining, or any other button, drops the pending request so
                                    // a later permission result does not act on a stale position.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case RING_PERMISSION:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after a direct dispatch too, so only the prompt paths leave a request
            // pending.
            this.pendingRequestCode = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the age limit. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; PLAYLIST_NOT_LOADED triggers an expand.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null,
                this, Audio272274_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Fills the dialog strings from the item and any stream metadata. TrackMetadata.empty() is
     * compared by reference and treated as "no metadata". With metadata, the title becomes the
     * item title, a blank line and the song title. The metadata text has five lines: online or
     * offline status, current and unique listeners, peak, maximum, and bitrate.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String line = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + line + line + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // metadata.online is read as a flag: any non-zero value shows the online status.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(line)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(line)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(line)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(line)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked, so onPrepareDialog hides those three sections
        // for every item and shows only title, metadata and description.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * This may be called from a background task, so dialog work is posted to the main-thread
     * handler. The task and item are cleared first so a saved state does not refetch.
     */
    // Steps of the track-info helpers ($17, $18): the new info opens scrolled to the top, and the
    // finished fetch is forgotten so a later recreation won't restart it.
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void refreshNowPlaying() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Clears the fetch state on the calling thread, then posts the dialog swap to the handler. The
     * swap removes the progress dialog, fills the strings, resets scroll, marks the dialog as
     * showing and opens it. removeDialog discards the managed progress dialog instead of only
     * hiding it.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on is tinted with the full text colour and shuffle off with the dimmer iconTint.
     * Only the off and unknown cases reset the drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, persists it and optionally
     * toasts. When both are the same object, the service's copy already has the new order, so
     * hasSameOrder keeps it from being shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only if our playlist is null or its order differs
            // from ours.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit() writes synchronously, so a loadShuffleMode call right after, e.g. from
        // onPrepareOptionsMenu, reads the new value.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat off uses the plain icon with iconTint. One-track uses the repeat-one icon and
     * all-tracks the plain icon, both in textColor, so the two active modes differ by icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service first so playback honours it at once, then to our playlist, the
     * indicator and preferences. The service's own getter is one of the fallbacks in
     * loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the `which` argument. The
     * cancel listener covers back presses and taps outside, which fire no button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when the service is playing and its playlist is this
     * screen's, so another screen's playback shows play here. Exactly one of the two buttons is
     * visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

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
     * True only when the cache service is bound, the uri is non-empty and the service's mapped
     * file exists on disk.
     */
    private boolean isCachedFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Null is never "different", so a missing uri skips the fetch path that depends on this.
     */
    protected boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Records the request and, once confirmed, opens the system screen that grants WRITE_SETTINGS
     * to this package. onActivityResult picks it up under REQUEST_WRITE_SETTINGS and continues to
     * the storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist isEqualTo the current one, the new playlist simply
                // replaces it. Otherwise a service playing an unrelated playlist (not isSameAs) is
                // left alone by returning early.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept only if the item there is still the one playing.
                    // Otherwise the playing item is looked up in the new playlist, first as an
                    // item and then by uri. For example, if the service sits at 3 but its track is
                    // now at 5, indexOf gives 5.
                    int newIndex = servicePlaylist.getCurrentIndex();

                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem selected = audioService.getCurrentItem();

                        if (selected != null) {
                            newIndex = newPlaylist.indexOf(selected);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(selected.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The playback state is copied so the list rows show the service's current state
                // on the new object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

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
     * -1 means "take the primary colour of the toolbar theme"; any other value is used directly.
     * iconTint is the theme's secondary colour derived from textColor, and falls back to textColor
     * when no toolbar theme resolves. Transport controls and time labels get textColor, while the
     * two mode indicators start with iconTint.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            textColor = color;
        }

        iconTint = textColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(textColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(textColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, position valid, item
     * not a live stream, and for ringtones a telephony radio. Each failure shows its own toast. On
     * success SetRingtoneService gets the item, the playlist folder and the sound type, and
     * reports back by broadcast.
     */
    private void setAsSound(int position, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selected;
                if (playlist.isValidIndex(position)) {
                    selected = playlist.getItem(position);
                } else {
                    selected = null;
                }

                if (selected != null) {
                    // Verify that the selection is not a live stream.
                    if (selected.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);

                        i.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", selected);
                        i.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached, so calls made before the layout exists do nothing.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Selects the row locally, then plays it only if the adapter has an item at that position and
     * the service is bound. The playlist is handed over with auto-play off, and the explicit play
     * intent carries the index. If the connection is down, the same intent is used to bind.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);

            // Dropping the cached title view makes updateSeekBar look it up again and set the
            // title from the service's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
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

    /**
     * Gives "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + ANALYTICS_EVENT_SUFFIX;
    }

    /**
     * Only the ringtone, notification and alarm types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        String typeName;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * The text is stored before the view check, so it survives in statusText and the saved state
     * even when no title view exists.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Publishes a new playlist shell (key, saved modes, owning class) as the manager's current
     * playlist, then asks the manager to fill it from the four resource arrays and save the
     * result. The spinner runs until PLAYLIST_EXPANDED, or an ERROR carrying ERROR_EXPANDING,
     * hides it.
     */
    private void requestExpandPlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND, null,
                getApplicationContext(), Audio272274_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();

        // The shell must be set before startService, because the manager works on whatever is
        // current when the intent arrives.
        Audio272274_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272274_track_files);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272274_track_titles);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272274_track_descriptions);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272274_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);

        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to
     * the saved first-visible row. A pending refresh starts track 0 only when the service is
     * stopped, or is paused on a different playlist, so a paused track of this playlist is not
     * restarted.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio272274));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is per activity, separate from PREFS_NAME. The key "listIndex" is
            // written by savePlaybackPosition.
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The stored name is parsed with valueOf and defaults to OFF's name when absent. An
     * unrecognised stored name makes valueOf throw. The playlist, service and OFF fallbacks apply
     * only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Same scheme as loadRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the first fully visible row, or 0 when none is fully visible. It also saves the
     * playlist's playback state name and current index, and commits synchronously because it runs
     * from onPause and the refresh action.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The gate for most UI reactions: true only when the service holds a playlist isSameAs this
     * screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission is granted at install, so only
     * newer systems need the settings screen.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * After stopping the timer the label is made visible, because the timer may have stopped
     * during its hidden phase.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, such as a
     * Wi-Fi-only tablet, rules ringtones out.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu is not built yet, the request is remembered and onCreateOptionsMenu starts the
     * spinner.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Resets the thumb and label to zero without touching max or duration, for the Stopped state.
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

    /**
     * Re-finds the bar on each call, since onStop nulls it. It disables the bar when the service
     * is absent or playing another playlist. Otherwise it sets max to the duration, position and
     * both labels, and starts the once-a-second updater if playing. The listener and button states
     * are set whenever the bar is enabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is filled from the service only when the cached view was dropped, as
                // playTrackAt and onStop do.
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

                // The variable is reused for the duration; -1 shows 0:00 in the total label too.
                position = audioService.getDuration();

                if (position != -1) {
                    setTotalTimeText(TimeFormatter.format(position));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is published as the manager's current one before the intent, since the save
     * request carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null,
                this, Audio272274_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio272274_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Indicators are read from preferences rather than the playlist, so they show the last chosen
     * modes even before a playlist exists.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its action as the group id and the row position as the item id, which
     * onContextItemSelected reads back. Track info is offered only when the row resolves to an
     * item, and ringtone only when the device has telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selected = playlist.getItem(position);

            if (selected != null) {
                menu.setHeaderTitle(selected.title);
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(RING_PERMISSION, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(NOTIFICATION_PERMISSION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(ALARM_PERMISSION, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272274_activity_title);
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
        Resources res = getResources();
        String[] parentClasses = res.getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent screen is delegated to the shared helper with the "material"
     * variant.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen, a granted permission moves the pending request on to
     * the storage check, and a refusal drops it. The result code is not used; the permission
     * itself is re-checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestWriteStorageAndSet(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts at the current index, or 0 without a
     * playlist. Previous and next, while another playlist plays, only move this list's selection
     * and redraw it. Shuffle toggles. Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each with
     * a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX,
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    analyticsEventName();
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
                // Without this check a skip would change the track of whatever the service is
                // playing, possibly another screen's playlist.
                if (!isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.next) {
                if (!isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle is based on the stored mode, not the playlist field, so it works
                // before the playlist loads.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
            }
        }
    }

    /**
     * The row position comes from the item id set in onCreateContextMenu; -1 goes straight to
     * super. Sound actions go to the storage step if settings are writable, or through the
     * write-settings screen first. Any group this switch does not know returns super's answer
     * directly, and every known group counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        int position = item.getItemId();

        if (position != -1) {
            AudioItem selected;

            switch (item.getGroupId()) {
                case RING_PERMISSION:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestWriteStorageAndSet(RING_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(RING_PERMISSION, position);
                        }
                    }
                    break;

                case NOTIFICATION_PERMISSION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestWriteStorageAndSet(NOTIFICATION_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION, position);
                        }
                    }
                    break;

                case ALARM_PERMISSION:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestWriteStorageAndSet(ALARM_PERMISSION, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION, position);
                        }
                    }
                    break;

                // A row with no item or a missing playlist shows a toast and no share sheet.
                case SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            selected = playlist.getItem(position);
                            if (selected != null) {
                                String nowPlayingText = describeItem(selected);
                                String message;
                                if (nowPlayingText.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                } else {
                                    message = nowPlayingText;
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Only records the item and opens the progress dialog. The fetch itself starts in
                // onPrepareDialog, so it also restarts when the dialog is restored after
                // recreation.
                case TRACK_INFO:
                    if (playlist != null) {
                        selected = playlist.getItem(position);

                        if (selected != null) {
                            selected.type.isLiveStream();
                            trackInfoItem = selected;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                // With the cache service bound, download is called directly, the last argument
                // matching the autoplay extra. Otherwise the service is started with an intent
                // carrying the uri and autoplay flag. Live streams and items that are not
                // cacheable are skipped in both cases.
                case DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        selected = playlist.getItem(position);
                        if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true);
                            } else {
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, selected.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case DOWNLOAD_ONLY:
                    if (playlist != null) {
                        selected = playlist.getItem(position);
                        if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, false);
                            } else {
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, selected.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound service; without it the action does nothing.
                case CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        selected = playlist.getItem(position);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;

                case PLAY:
                case PLAY_TRACK:
                    playTrackAt(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing, so long-pressing another row cannot pause the current one.
                case PAUSE_PLAYBACK:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case STOP_PLAYBACK:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the track now playing, it seeks to 0 and zeroes the cached progress. For any
                // other row only the cached progress is zeroed, which needs the cache service. The
                // list is redrawn only if something was reset.
                case RESTART_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean updateAdapter;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updateAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            updateAdapter = true;
                        } else {
                            updateAdapter = false;
                        }

                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case DELETE_CACHED_FILE:
                    if (playlist != null) {
                        selected = playlist.getItem(position);
                        if (selected != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(selected.uri);
                            } else {
                                Intent intent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, selected.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
     * is set up before refreshAdapter may run, and saved state is restored before choosing how to
     * obtain the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio272274_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id from the inflated layout instead of replacing it with the
            // stub's.
            stub.setInflatedId(-1);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton skipBackButton = (ImageButton) findViewById(R.id.prev);
        if (skipBackButton != null) {
            skipBackButton.setOnClickListener(this);
        }
        ImageButton skipForwardButton = (ImageButton) findViewById(R.id.next);
        if (skipForwardButton != null) {
            skipForwardButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getDefaultColor(this);
        }

        boolean gotTrackInfo;

        // A pending fetch or an open info dialog counts as having track info, which shortens the
        // load age below.
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gotTrackInfo = trackInfoItem != null ? true : wasShowingTrackInfo;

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
        } else {
            gotTrackInfo = false;
        }

        pendingRefresh = false;

        // Skipped while the manager is already loading, as after a rotation. Expandable playlists
        // are requested from the manager, and the answer arrives by broadcast. Plain ones are
        // built synchronously from the four resource arrays with the saved modes and shown at
        // once.
        if (!Audio272274_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272274_track_types, R.array.Audio272274_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 hours normally; 0 when restoring track-info state.
                long maxAgeMillis = !showingTrackInfo && !gotTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L;
                requestPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = PLAYLIST_ID;
                Playlist.PlaylistExpander loadedBuilder = builder.fromResources(this, R.array.Audio272274_track_files,
                        R.array.Audio272274_track_titles,
                        R.array.Audio272274_track_descriptions,
                        R.array.Audio272274_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = loadShuffleMode();
                loadedBuilder.repeatMode = loadRepeatMode();
                loadedBuilder.className = getClass().getName();

                playlist = loadedBuilder.build();
                refreshAdapter();
            }
        } else {
            // A load is already under way. A fresh launch recomputes the expandable flag, while a
            // recreation keeps the restored one, and a running expand shows the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio272274_track_types, R.array.Audio272274_track_files);
            }
            if (Audio272274_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the text colour from the toolbar theme until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * The info dialog clears showingTrackInfo on OK or cancel, so a recreated activity does not
     * reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setIcon(0)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            // Cancelling the progress dialog cancels the running fetch and clears its state, so
            // its result never shows. Without a running task, cancelling only dismisses the
            // dialog.
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Share is forced into the toolbar. The refresh item is kept only for expandable playlists,
     * and a spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The running fetch is cancelled so it does not post into a destroyed activity.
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

    /**
     * Refresh saves the scroll row and re-expands the playlist. Share prefers the service's
     * now-playing text plus the remote address, then the selected item's description, then a
     * generic line with the app name. The shuffle items report false, so super also sees them
     * after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackPosition();
                requestExpandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not treated as a title, so it never reaches the
                    // share text.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null && selectedItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message = message + selectedItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }

                String shareText = message.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, accentColor)) : message;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving on each pause keeps the scroll row current even if the process is killed later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        retainingConfig = false;
    }

    /**
     * For the info dialog it fills the title and shows only the sections with text, restoring
     * scroll after layout. For the progress dialog it starts the fetch. A live stream whose uri
     * differs from lastBadHtml is fetched as HTML, while the matching uri gets empty metadata. An
     * asset file is read through its descriptor, and any other item is read as a stream.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Returns early unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView;
            View lineView;
            View headerView;

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String headerText = trackInfoTitle;

                if (headerText != null && headerText.length() > 0) {
                    textView.setText(headerText);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Set the initial state of the artist section.
            headerView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            // Set the initial state of the album section.
            headerView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            // Set the initial state of the year section.
            headerView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            // Set the initial state of the metadata section.
            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            // Set the initial state of the description section.
            headerView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the text is laid out; scrolling
                    // earlier would be clamped to the old height.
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
            }

        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // With no item to fetch, for example a dialog restored after its fetch was cleared, a
            // runnable is posted instead of starting a task.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        trackInfoItem = item;
                        HtmlFetchTask task = new HtmlFetchTask(new Audio272274$16(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback listener = new Audio272274$17(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The folder is prepended when non-empty. Folder "tracks" and file
                            // "a.mp3" give "tracks/a.mp3", and an empty folder gives just "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio272274$18(this, item));
                            }
                        }
                    } else {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio272274$19(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModesMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModesMenu != null) {
                int menuItemId = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem shuffleModeItem = shuffleModesMenu.findItem(menuItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModesMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModesMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuItemId;

                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatModeItem = repeatModesMenu.findItem(menuItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The position comes from pendingPosition, not from the callback. Any result, even for another
     * request code, clears the pending fields.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RING_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Runs only for expandable playlists. An EXPANDED status re-expands, and a SAVED status
     * reloads with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272274_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestExpandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(PLAYLIST_MAX_AGE_MILLIS);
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
     * Scroll is captured only while the info dialog is showing; otherwise the previous
     * trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless a bind is done or pending, binds the cache service, and
     * registers the three receivers if they are not registered. It then syncs the seek bar, which
     * stays disabled until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // Connect the media player
            Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            intentFilter.addAction(BROADCAST_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is running, cancels the sync task, unbinds both
     * services, unregisters the receivers, drops cached views, hides the spinner and stops
     * blinking. The title view and seek bar are looked up again on the next use.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio272274_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect media player
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        // With seekBar null, an update already posted finds no bar and does not repost, which ends
        // the once-a-second loop.
        seekBar = null;

        hideRefreshAction();
        if (blinkTask != null) {
            blinkTask.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * -1 leaves the controls background as it is. The text colour is applied whatever its value,
     * with -1 meaning the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int titleTextColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(titleTextColor);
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

            if (!BROADCAST_RINGTONE_SET.equals(action)) {
                BROADCAST_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the manager's playlist with the
     * stored modes, sync it to the service, redraw, and hand it over when the service held no
     * playlist or the old one. LOADED also saves and refreshes the seek bar and blinking. EXPANDED
     * hides the spinner. NOT_LOADED triggers an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced, so "same as" is judged against
                // the old playlist.
                boolean notifyPlayer = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                // The stored modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                final Playlist loadedPlaylist = Audio272274_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();

                    if (notifyPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                requestExpandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean notifyPlayer = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                final Playlist loadedPlaylist = Audio272274_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (notifyPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String statusString = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores everything while the service plays another playlist. State changes set the buttons,
     * title, seek bar and blinking, then redraw the rows. Position updates move the bar.
     * Now-playing text updates the title. Errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateString = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // A missing or unknown state string makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the time, before
                        // audio starts.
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

                        // Blanks the title once after stopping, unless it already shows the
                        // no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateSeekBar restarts the once-a-second updater that ended when playback
                    // last stopped.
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
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                final String NO_TRACK = getString(R.string.no_track);
                String track = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text that arrives after a stop is blanked
                // unless the title already reads no_track, so a stale track name does not linger.
                if (track == null || track.length() == 0) {
                    track = NO_TRACK;
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(NO_TRACK)) {
                    track = "";
                }

                setTrackTitle(track);
            } else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the player's state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute(); doInBackground dereferences it without a check.
         */
        Audio272274 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the selected item is AudioItem.empty().
                    // Current-track stamping is skipped anyway because isPlaying is false.
                    AudioItem selected = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    changed = false;

                    // The cancelled check stops the scan early once onStop cancels the task.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean match = item.matches(selected);

                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // Forget downloads whose file is gone.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFilePresent(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !match)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while sound plays,
                            // and PAUSED when paused. Each stamp counts as a change even if the
                            // status was already that value.
                            if (isPlaying && match) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.contains(url)
                                    && activity.audioCacheService.getItem(url).downloaded
                                    && !(cacheEnabled && activity.isCachedFilePresent(url))) {
                                activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only for an uncancelled pass that changed something, and only while
         * the recycler exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
