/*
 * Hosts a screen that lists one playlist of audio tracks and drives playback, caching, ringtone
 * setting and track-info dialogs for it. The activity binds to AudioService for playback and to
 * AudioCacheService for download state in onStart, and undoes both bindings in onStop. When the
 * player service connects, the activity either adopts the service's copy of the same playlist or
 * hands its own playlist to the service. Playlist loading, expanding and saving run in
 * Audio272174_PlaylistManager, and the results come back through broadcasts that replace the
 * shared playlist field. Shuffle and repeat modes persist in SharedPreferences, and every control
 * reads them back from there.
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
 * Serves as the click listener for the music control buttons, and receives row taps through
 * onItemClick and long-press menus through onCreateContextMenu(menu, position) from
 * PlaylistAdapter.
 */
public class Audio272174
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Holds the playlist shown in the list. It stays null until onCreate builds it from resources
     * or a PlaylistManager broadcast delivers it, and onServiceConnected may swap it for the
     * service's own instance.
     */
    private Playlist playlist;
    /**
     * Becomes true when showTrackInfo opens dialog 2 and false when that dialog's OK button or
     * cancel fires. It is saved across recreation so the dialog contents can be refilled.
     */
    boolean showingTrackInfo;
    /**
     * Text for the title section of the track info dialog, filled by showTrackInfo and read by
     * onPrepareDialog. An empty value makes the dialog show the "no title" string instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    /**
     * A value of -1 means no accent colour has been chosen yet; onCreate replaces it with the app
     * default. It is passed to AppUtils.getAppName when a share message needs a fallback.
     */
    int accentColor = -1;
    /**
     * Artist text for the track info dialog; onPrepareDialog hides the whole artist section when
     * this is null or empty.
     */
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line listener and bitrate summary built from stream metadata in showTrackInfo. It is
     * empty for non-stream or metadata-less items, which hides that dialog section.
     */
    String trackInfoShoutcast;
    private static boolean allowRefresh = true;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog (id 3). Context-menu "Info" sets it
     * before showDialog(3), onPrepareDialog reads it to start a task, and showTrackInfo, dialog
     * cancel or onDestroy clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * URI compared in isDifferentFromLastHtml; a live-stream item whose URI equals this value
     * skips the HTML fetch and shows empty metadata. It is saved and restored with the instance
     * state.
     */
    volatile String lastBadHtml;
    /**
     * Task currently fetching track info. It is kept so the progress dialog's cancel handler and
     * onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState and
     * re-applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, stored even when the title view is missing so it can be
     * saved to the bundle and compared against the "no track" string.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    /**
     * SharedPreferences key under which the shuffle mode enum name is stored in
     * PREFERENCES_FILENAME.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Name of the JSON file that PlaylistManager loads from and saves to for this screen's
     * playlist.
     */
    private static final String PLAYLIST_JSON_FILE = "Audio272174_playlist.json";
    /**
     * Key given to every PlaylistExpander this activity builds, so the same playlist identity is
     * used for both expanded and resource-built playlists.
     */
    private static final String PLAYLIST_PATH = "Audio272174/playlist_755302_544913_272174";
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Shared preferences file holding shuffle and repeat modes. The list scroll index and player
     * state go to getPreferences() instead, which is a different, activity-private file.
     */
    private static final String PREFERENCES_FILENAME = "com.sytabex.musikpopsunda.AudioActivity";
    /**
     * Key for the first fully visible list row, written by savePlaybackPrefs and read back by
     * refreshList to restore the scroll position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Request code for the system "modify settings" screen. onActivityResult matches it and then
     * continues to the storage permission step.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * True when the track resources describe a playlist that PlaylistManager must expand. It
     * controls whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList call starts playback at track 0 and
     * then clears the flag. onCreate resets it to false.
     */
    private boolean reloadPending;
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item kept so showRefreshMenu and hideRefreshMenu can expand or collapse its
     * action view. It is null when the menu is not built yet or the refresh action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the options menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is available.
     */
    private boolean progressRequested;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and preserved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Pending permission flow state: the code (1 ringtone, 2 notification, 3 alarm) and the
     * playlist position chosen. A value of -1 in either means nothing is pending. Both survive the
     * round trips through the permission dialog and the settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Phase flag for the paused-time blink; each BlinkTimer tick flips it, so the current-time
     * view alternates between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Tint colours for the control icons and texts. applyToolbarColors overwrites both from the
     * theme or the toolbar swatch, and the shuffle/repeat indicators use primary when active and
     * secondary when off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True between onServiceConnected and unbinding or disconnect. Together with bindRequested it
     * stops onStart and playTrack from binding a second time while a bind is already in flight.
     */
    private boolean serviceBound = false;
    /**
     * Feature switches consulted both when building the context menu and again when one of its
     * items is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted from task callbacks touch views safely.
     */
    private final Handler handler = new Handler();
    /**
     * Service instance taken from the binder's weak reference. It stays set after
     * onServiceDisconnected and is only nulled in onDestroy, so most methods null-check it before
     * use.
     */
    private AudioService audioService;
    private boolean bindRequested = false;
    /**
     * Receivers registered in onStart and unregistered in onStop. A null value means "not
     * registered", which is what the null checks in both methods rely on.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int displayRotation = -1;
    /**
     * View inflated once for dialog 2 in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    private static final String CACHE_FILE_NAME = "Audio272174_cache.dat";
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects; no other shown code reads or writes it.
     */
    private CacheSession cacheStatus;
    /**
     * Background reconcile task started each time the cache service connects and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;



    /**
     * Builds "audio_event" by concatenating two literals and lower-casing the result.
     */
    private static String getEventName() {
        return ("audio" + "_event").toLowerCase();
    }


    /**
     * Maps a RingtoneManager type constant to a user-visible name for toasts. Any other value
     * throws IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType) {
        String name;

        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }


    /**
     * Connection for AudioService. On connect it refreshes the seek bar and blink state and
     * reconciles playlists in one of two ways: adopt the service's copy when it holds the same
     * playlist, or push the activity's playlist when the service has none or an empty one. It then
     * repaints the shuffle and repeat indicators from saved preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service, so the activity can call the service
            // directly without IPC.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateSeekBarState();
            // A service that is already paused when the activity binds gets the blinking time
            // display straight away, matching what the Paused broadcast would do.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // The reconcile needs both sides; without a local playlist the service's playlist is
            // left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist that is non-empty but isSameAs reports false is left alone,
                // so playback of another playlist is not interrupted.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopt the service's copy of this playlist
                        playlist = servicePlaylist;
                        // Each hand-off to the service resets startIndex to 0 and disables
                        // auto-play, so binding alone does not start playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted instance so row highlights follow
                        // the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has nothing loaded, so the activity's playlist becomes the
                    // service's playlist without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Handles a reload that was waiting for the service; playTrack needs audioService,
                // which is only available from here on.
                if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Connection for AudioCacheService. On connect it asks the service for this screen's cache
     * file and launches CacheSyncTask to bring per-item cache states in line with the files on
     * disk and the player's state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.requestCacheFile(CACHE_FILE_NAME);

            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread, so the reference
            // must be set before execute().
            cacheSyncTask.activity = Audio272174.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The service reference is kept here as well, but isCacheFilePresent and the
            // context-menu handlers still test cacheService for null rather than this flag.
            cacheBound = false;
            cacheStatus = null;
        }
    };



    /**
     * Looks the total-time view up lazily and caches it. Writes are dropped when the layout has no
     * such view.
     */
    private void setTotalTime(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }


    /**
     * Same lazy lookup for the current-time view. The blink runnable and the progress loop both
     * depend on this cached reference being set.
     */
    private void setCurrentTime(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }


    /**
     * Blink timer used while playback is paused. Its runnable toggles the current-time view
     * between visible and invisible on each tick and does nothing until that view has been looked
     * up.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Blink by alternately hiding and showing the time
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
    /**
     * Once-per-second progress loop. It reads the position from the service, moves the seek bar
     * and time label, and re-posts itself only while the service reports playing, so the loop ends
     * by itself on pause or stop and must be restarted by updateSeekBarState.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Ensure objects are still alive
            if (audioService != null) {

                if (seekBar != null) {
                    // Update the seek bar position
                    int currentPosition = audioService.getPosition();

                    // A position of -1 means no position is available, so the label falls back to
                    // "0:00" rather than a formatted negative time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // The re-post goes through the seek bar, so the loop also stops once onStop
                    // nulls seekBar and the next run sees null.
                    if (audioService.isPlaying()) {
                        // Only issue a new delayed call if we are still playing
                        seekBar.postDelayed(progressUpdater, 1 * 1000);
                    }
                }
            }
        }
    };



    /**
     * Builds a "listening to" sentence for sharing. Title comes first, then any of artist, album
     * and year inside parentheses separated by commas, then the URI for remote items. For example,
     * title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". With no title the
     * URI alone is used, and with neither an empty string is formatted in.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            description = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = artist != null && (artist.length() > 0);
            boolean hasAlbum = album != null && (album.length() > 0);
            boolean hasYear = year != null && (year.length() > 0);

            // The parenthesis group is added only when at least one of the three extras is
            // non-empty, so a bare title never gets empty "()".
            if (hasArtist || hasAlbum || hasYear) {
                description += " (";

                if (hasArtist) {
                    description += artist;

                    if (hasAlbum) {
                        description += ", " + album;
                    }

                    if (hasYear) {
                        description += ", " + year;
                    }
                } else if (hasAlbum) {
                    description += album;

                    if (hasYear) {
                        description += ", " + year;
                    }
                } else if (hasYear) {
                    description += year;
                }

                description += ")";
            }

            // Remote items also get their URI appended after a space, so the shared text contains
            // a link listeners can open.
            if (item.isRemote()) {
                if (description.length() > 0) {
                    description += " ";
                }

                description += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            description = item.uri;
        }
        return getString(R.string.listening_to, description);
    }



    /**
     * Step two of the set-sound chain. It records the request, then either sets the sound at once
     * when storage permission is already held, shows a rationale dialog, or asks the system.
     * Asynchronous answers land in onRequestPermissionsResult, which uses the recorded type
     * because requestPermissions carries only the code.
     */
    private void requestStoragePermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Request code 1, 2 or 3 selects ringtone, notification or alarm; requestType is the
            // playlist position taken from the context-menu item id.
            switch (requestCode) {
                case 1:
                    setSystemSound(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(requestType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request was handled synchronously, so the pending state is cleared to stop a
            // later permission callback from repeating it.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a dialog with rationale
                // allow user to continue or not
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the storage permissions - ignore result here, that is handled in onRequestPermissionsResult()
                                ActivityCompat.requestPermissions(Audio272174.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Not allowed, clear pending request
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Not allowed, clear pending request
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            } else {
                // Request the storage permissions - ignore result here, that is handled in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }



    /**
     * Validates and hands one track off to SetRingtoneService. External storage must be mounted, a
     * playlist must exist, the index must be valid, the item must not be a live stream, and
     * ringtones additionally require a device with telephony. Each failed check shows a specific
     * toast instead.
     */
    private void setSystemSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    // Don't set live streams
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Don't set ringtone on wifi only device
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's folder and the
                        // RingtoneManager type. The outcome comes back as a RINGTONE_SET or ERROR
                        // broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Selects a track and asks AudioService to play it. The playlist's current index is updated
     * first, and the item is read through the adapter as a check that the row exists. The whole
     * playlist is then handed to the service with a play intent carrying the index. Without a
     * service reference only the local index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // Set to the correct track
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes the next updateSeekBarState look it up
                // again and refresh the title from the service's now-playing text.
                trackTitleView = null;

                // A play request issued before the service is bound also binds it, so
                // onServiceConnected can update the UI once the connection arrives.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBarState();
                }
            }
        }
    }


    /**
     * Shows either play or pause, never both. Pause is shown only when asked for and the service
     * is on this activity's playlist, so for example a service playing another playlist leaves the
     * play button visible here.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        final boolean playing = showPauseButton && isServicePlayingPlaylist();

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
     * Stores the text in statusText before touching any view, so the value survives into
     * onSaveInstanceState even when the title view is absent.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }


    /**
     * Applies a repeat mode to the service, the local playlist and the indicator, then persists
     * it. commit() writes synchronously, so an immediate loadRepeatMode returns the new value. An
     * empty or null toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILENAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }


    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator and persists the mode. The service copy is reshuffled only when there is no local
     * playlist or hasSameOrder reports the orders differ, so a service holding the same instance
     * is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences pref = getSharedPreferences(PREFERENCES_FILENAME, 0);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }


    /**
     * Switching to SHUFFLE only changes the tint to primary and keeps the existing icon; the other
     * modes restore the shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Reads the saved shuffle mode and defaults to SEQUENTIAL when no value is stored.
     * Enum.valueOf throws IllegalArgumentException for an unknown stored name. The fallback to the
     * playlist or service mode is reached only when the preferences object is null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getSharedPreferences(PREFERENCES_FILENAME, 0);

        if (pref != null) {
            String modeString = pref.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (shuffleMode == null) {
            shuffleMode = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }

        return shuffleMode;
    }


    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and the default case restore the plain repeat
     * icon with the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // Applied after the theme-colour filter, so the primary tint in SRC_IN mode is
                    // what the indicator ends up showing.
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Mirrors loadShuffleMode: the stored enum name is read with OFF as the default, and the
     * playlist or service value is used only when preferences are unavailable.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getSharedPreferences(PREFERENCES_FILENAME, 0);

        if (pref != null) {
            String modeString = pref.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (repeatMode == null) {
            repeatMode = playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }

        return repeatMode;
    }


    /**
     * Both buttons share one click listener, which tells them apart through the `which` argument;
     * back-press or outside-tap cancellation goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setNegativeButton(android.R.string.cancel, onClickListener)
                        .setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * True when a service reference exists and its playlist isSameAs this activity's playlist. It
     * checks ownership, not whether audio is actually playing, and it gates most control and
     * broadcast handling.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }


    /**
     * Checks the file path that the cache service reports for the URI. A null or empty URI, or an
     * unbound service, counts as no file.
     */
    private boolean isCacheFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }


    /**
     * A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE marks a Wi-Fi-only
     * device, which then blocks ringtone setting.
     */
    private boolean isCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Shows refresh progress by expanding the refresh item's action view. If the menu is not built
     * yet, the request is remembered in progressRequested and carried out by onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRequested = false;
        } else {
            // Not created yet - will start progress when created
            progressRequested = true;
        }
    }


    /**
     * Clears progressRequested even when the menu item is missing, so a pending request is not
     * replayed later.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRequested = false;
    }


    /**
     * Rebuilds the seek bar state from the service. It looks the seek bar up again on every call,
     * enables it only while the service is on this playlist, sets max to the duration, syncs the
     * time labels, restarts the progress loop when playing and installs a listener that seeks on
     * user drags.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                int currentPosition;
                int duration;

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is pulled from the service only when the view is not cached, which
                    // is why playTrack nulls trackTitleView before calling here.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    // Durations of -1 are shown as "0:00" rather than formatted.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1 * 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls arrive with fromUser false and are
                        // ignored, so the progress loop does not feed seeks back into the service.
                        if (fromUser) {
                            if (audioService != null) {
                                // When the service is on another playlist the drag only moves the
                                // label, not playback.
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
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
     * One Toast instance is reused, so rapid toggles of shuffle or repeat replace the visible text
     * instead of queueing several toasts.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }


    /**
     * Saves the first fully visible row (-1 when none, stored as 0), plus the playlist's playback
     * state and current index, into the activity-private preferences. It is called on pause and
     * before a manual refresh so the list can scroll back after reload.
     */
    private void savePlaybackPrefs() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Below API 23 no runtime grant exists for system settings, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }



    /**
     * Step one of the set-sound chain on API 23 and later. It records the request, explains the
     * need in a dialog and, on OK, opens the system screen for this package. onActivityResult
     * resumes with the storage-permission step when the grant was given.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        // Display a dialog with rationale
        // allow user to continue or not
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                        startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Not allowed, clear pending request
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Not allowed, clear pending request
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }


    /**
     * Binds the current playlist to the list by creating the adapter on first use or swapping its
     * playlist, then restores the saved scroll index. If a reload is pending and the service is
     * available, it starts track 0 when the service is stopped, or paused on a different playlist,
     * and then clears the flag.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272174));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                int index = pref.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (reloadPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean match = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(0);
                }
                reloadPending = false;
            }
        }
    }


    /**
     * Starts an asynchronous expansion in PlaylistManager. An empty playlist keyed by
     * PLAYLIST_PATH carries the saved shuffle and repeat modes and is registered as the manager's
     * current playlist. The resource array ids describe the tracks, and the manager is told to
     * save after expanding. Completion arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and
     * refresh progress is shown meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272174.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio272174_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.key = PLAYLIST_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();

        Audio272174_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272174_track_files);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272174_track_titles);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272174_track_descriptions);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272174_track_types);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILE);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show that the refresh is in progress
        showRefreshMenu();
    }

    /**
     * Asks PlaylistManager to load the saved JSON playlist if it is no older than maxAgeInMillis.
     * The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272174.PlaylistManager.action.LOAD", null,
                this, Audio272174_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILE);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }



    /**
     * The manager saves whatever is registered as its current playlist, so this activity's
     * playlist must be registered before the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272174.PlaylistManager.action.SAVE", null,
                this, Audio272174_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILE);
        // Ensure current playlist is included
        Audio272174_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Hands a newly loaded playlist to the player service while keeping its place. When the
     * service's playlist differs from the activity's but isSameAs the new one, the track the
     * service is on is located in the new list and selected there. A service on an unrelated
     * playlist is left untouched. The service's playback state is copied onto the new playlist
     * before it replaces the old one.
     */
    private void replaceServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // In the shown callers the playlist field already equals newPlaylist, so this
                // compares the service copy with the incoming list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service is playing. Otherwise the item is searched for in the new list,
                    // first as an object and then by URI. For example, if index 4 no longer holds
                    // the current song and the song now sits at 2, index 2 is chosen; if neither
                    // lookup finds it, -1 leaves the selection unchanged.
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
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    /**
     * Handles the options menu. Items left with result false, including the two shuffle entries,
     * are also passed to the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items are consumed only when a playlist exists; otherwise they fall
                // through to the superclass.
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
            case R.id.refresh:
                // Saving the scroll position first lets refreshList restore it once the expanded
                // playlist arrives.
                savePlaybackPrefs();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            case R.id.share:
                String message = "";

                // While the service has a track, the share text comes from its now-playing text,
                // plus the URI for remote items. Otherwise it is built from the local current item
                // through describeItem.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    // The "no track" placeholder is excluded so it never ends up in the shared
                    // message.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }

                // With nothing else to say, the message falls back to "listening to" plus the app
                // name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }


    /**
     * Final step of the track-info flow, called with the item and whatever metadata was fetched.
     * It clears the task and pending item, then on the main thread removes the progress dialog,
     * fills the dialog fields and opens dialog 2. The artist, album and year fields are reset to
     * empty, and the scroll position returns to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The empty marker is compared by reference, so only the shared instance
                    // returned by TrackMetadata.empty() is treated as "no metadata".
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title from the stream is placed under the item title
                        // after a blank line.
                        if (trackMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + trackMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast =
                                (trackMetadata.online != 0 ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) + newLine
                                        + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + newLine
                                        + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + newLine
                                        + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + newLine
                                        + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies these fields into the
                    // dialog's views.
                    showDialog(2);
                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }


    /**
     * Returns true only when src is non-null and differs from lastBadHtml; a null src gives false.
     */
    private boolean isDifferentFromLastHtml(String src) {
        boolean isDifferent = false;

        if (src != null) {
            isDifferent = !src.equals(lastBadHtml);
        }

        return isDifferent;
    }


    /**
     * Checks the shuffle and repeat sub-menu entries that match the saved modes each time the menu
     * is shown, so they reflect changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                }
                item = subMenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Dispatches context-menu actions by group id. Each item id is the playlist position it was
     * added with, and an id of -1 goes straight to the superclass. Set-sound groups 1 to 3 first
     * ask for the system-settings grant when it is missing, otherwise for storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        int itemId = item.getItemId();
        if (itemId != -1) {
            result = true;

            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2: // Notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3: // Alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareEnabled) {
                        Intent intent = null;

                        // The item is looked up by position, so a null playlist or missing item
                        // produces an error toast and no chooser.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String message = describeItem(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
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
                    break;
                // Only records the item and opens the progress dialog; onPrepareDialog for id 3
                // starts the actual fetch.
                case 6: // Info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        // Download is offered only for cacheable, non-live items. A bound cache
                        // service is called directly; otherwise an intent starts the service with
                        // the same URI and auto-play flag.
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(cacheItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // Download without playback
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(cacheItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel pending download
                    // Cancelling needs the bound service; without it the request is dropped.
                    if (playlist != null && cacheService != null) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null) {
                            cacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                case 14: // Start playing file
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // Continue/start playing selected audio
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the chosen row is the current item of the playlist
                // the service is playing; a tap on any other row does nothing.
                case 16: // Pause selected audio
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        boolean servicePlaylistIsCurrent = playlist.isSameAs(servicePlaylist);
                        if (servicePlaylistIsCurrent && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // Stop playing selected audio
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        boolean servicePlaylistIsCurrent = playlist.isSameAs(servicePlaylist);
                        if (servicePlaylistIsCurrent && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18: // Reset progress of selected audio
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        Playlist servicePlaylist = audioService.getPlaylist();

                        boolean servicePlaylistIsCurrent = playlist.isSameAs(servicePlaylist);
                        // For the item that is playing, the player seeks to 0 and the saved cache
                        // progress is reset. For any other item only the saved progress is reset,
                        // which needs the cache service.
                        if (servicePlaylistIsCurrent && playlist.isCurrentIndex(itemId)) {
                            // The item is playing, so move back to the beginning
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }

                            refresh = true;
                        } else {
                            // Just reset the offset
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);

                                refresh = true;
                            }
                        }

                        // The list is redrawn so the progress shown in the rows matches the reset.
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete file from cache
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(itemId);
                        if (cacheItem != null) {
                            // Deletion goes to the bound cache service, or to a DELETE intent when
                            // it is not bound.
                            if (cacheService != null) {
                                cacheService.deleteCacheFile(cacheItem.uri);
                            } else {
                                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", cacheItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }


    /**
     * Builds the options menu, keeping or removing the share and refresh actions by flag. A
     * progress request made before the menu existed is replayed once refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                showRefreshMenu();
            }
        } else {
            // Clearing the reference makes showRefreshMenu record a request instead of touching a
            // removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Creates the two managed dialogs used by the track-info flow: id 2 shows the info view and id
     * 3 is an indeterminate progress dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setIcon(0).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both dismissal paths clear showingTrackInfo so a later recreation does
                        // not refill and reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel stops a running fetch and removes dialog 3, so the next
                        // showDialog(3) builds a fresh dialog and runs onPrepareDialog again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * Fills the managed dialogs before each showing. For id 2, every section's heading, divider
     * and text are shown when its text is non-empty and hidden otherwise. For id 3, the fetch for
     * pendingTrackInfoItem is started, choosing HTML, asset or stream handling by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless showTrackInfo has set the flag and the view exists.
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
                            // Restore the saved scroll position once laid out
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
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams fetch HTML from the item's URI unless that URI matches lastBadHtml,
                // in which case the dialog opens straight away with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        // The callback object is built from this activity and the item, and the
                        // task is kept in trackInfoTask so cancel and onDestroy can stop it.
                        HtmlFetchTask.LoadCallback listener = new Audio272174$16(this, item);
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new Audio272174$17(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty; for example folder "songs" and URI "a.mp3" open
                            // "songs/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio272174$18(this, item));
                            }
                        }
                    } else {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio272174$19(this));
            }
        }
    }


    /**
     * Continues the set-sound chain after the system settings screen. If writing is now allowed
     * and a request is pending, it moves on to the storage-permission step; otherwise the pending
     * request is discarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Completes the storage-permission step by setting the sound for the recorded playlist
     * position when the grant succeeded. Pending state is cleared whatever the outcome, so one
     * request is never handled twice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }


    /**
     * The toolbar and window-colour overrides report this screen as a top-level, toolbar-based
     * activity to the shared base class.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272174_activity_title);
    }


    /**
     * Delegates to the shared static helper, passing "material" as the style key.
     */
    @Override
    protected boolean isParentReachable() {
        boolean isReachable = activityHelper.isReachable(this, "material");
        return isReachable;
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the track-info flow and refresh state so a recreated activity can reopen dialogs and
     * progress. The scroll position is read from the live dialog view only while the dialog is
     * showing; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, progressRequested);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Builds the screen: inflates the music controls, wires the buttons, sets up the list,
     * restores saved state and then gets a playlist. While PlaylistManager is idle, an expandable
     * playlist is loaded asynchronously and a plain one is built from resource arrays at once.
     * While the manager is busy, its results arrive later through the receiver registered in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio272174_activity_title);

        // Inflate the music controls
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(View.NO_ID);
            View music = v.inflate();
            if (music == null) {
                v.setVisibility(View.GONE);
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
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the -1 sentinel is replaced, so an accent set before onCreate is kept.
        if (accentColor == -1) {
            accentColor = AppUtils.getDefaultColor(this);
        }

        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            // Records whether a track-info dialog was pending or open, so the playlist load below
            // can choose its cache age.
            restoredTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                // The restored title is pushed to the view straight away, before any service
                // broadcast arrives.
                setTrackTitle(statusText);
            }

            progressRequested = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }
        reloadPending = false;

        if (!Audio272174_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio272174_track_types, R.array.Audio272174_track_files);

            if (playlistExpandable) {
                // The saved playlist may be up to 86,400,000 ms (24 hours) old. When a track-info
                // dialog is being restored, 0 is passed as the maximum age instead.
                long maxAgeInMillis =
                        (!showingTrackInfo && !restoredTrackInfo ? 86400000L : 0L);

                needRefreshAction = true;
                loadPlaylist(maxAgeInMillis);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = PLAYLIST_PATH;

                // Non-expandable playlists come straight from the four resource arrays and use the
                // saved shuffle and repeat modes.
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio272174_track_files,
                        R.array.Audio272174_track_titles, R.array.Audio272174_track_descriptions,
                        R.array.Audio272174_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start during a running load or expand, the flags are recomputed from
            // resources because no bundle supplied them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272174_track_types, R.array.Audio272174_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio272174_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes the controls take their colours from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }


    /**
     * A swatch colour of -1 means none was found, so the controls keep their background and only
     * the text colour is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }


    /**
     * Computes the primary tint (the given colour, or the theme's when -1) and a secondary tint
     * derived from it, then colours every control. Shuffle and repeat start with the secondary
     * tint until their update methods recolour them.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }

        this.secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }


    /**
     * Routes control-bar clicks. Previous and next go to the service when it is on this playlist;
     * otherwise they only move the local selection and redraw the list. Play hands the playlist
     * and its current index to the service. The shuffle indicator toggles between two modes, and
     * the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.prev:
                    if (isServicePlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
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
                    break;
                case R.id.next:
                    if (isServicePlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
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
                    break;
                case R.id.play:
                    if (audioService != null) {
                        // Play always re-hands the local playlist to the service, so the service
                        // follows this screen even if it was on another playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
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
                    }

                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding was already done in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Saves the scroll position and track index each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPrefs();
        retainingInstance = false;
    }

    /**
     * When returning from the background, an expandable playlist is refreshed according to the
     * manager's stored status: an EXPANDED status triggers a new expansion, and a SAVED status
     * reloads a file up to 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272174_PlaylistManager.readStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to both services and registers the three broadcast receivers each time the screen
     * becomes visible, then syncs the seek bar. The receiver null checks keep each one registered
     * only once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // The player is bound with a START action intent, and bindRequested blocks a second bind
        // until onServiceConnected sets serviceBound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.sytabex.musikpopsunda.Audio272174.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272174.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272174.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBarState();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services and unregisters receivers. Cached
     * views are dropped so they are looked up fresh, and the time is left visible with blinking
     * stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio272174_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // Both flags are reset together so the next onStart binds again.
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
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

        hideRefreshMenu();
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Updates the controls from player broadcasts, but only while the service is on this
     * activity's playlist; broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isServicePlayingPlaylist()) {
                if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
                    String stateChanged = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                    intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    // The state arrives as an enum name, and valueOf throws for an unknown or
                    // missing name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateChanged);

                    switch (state) {
                        case Paused:
                            updatePlayPauseButtons(false);
                            final BlinkTimer blinkTimer = blinkHelper;
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            // Stopped resets the seek bar to 0 and the time to "0:00", shows play,
                            // ends any blink and clears the title unless it already reads "no
                            // track".
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            final BlinkTimer blinkTimer3 = blinkHelper;
                            if (blinkTimer3 != null && currentTimeView != null) {
                                blinkTimer3.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the upcoming title and the pause button at once, before
                        // any audio plays, and zeroes the position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            final BlinkTimer blinkTimer2 = blinkHelper;
                            if (blinkTimer2 != null && currentTimeView != null) {
                                blinkTimer2.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            // Playing rebuilds the seek bar state, which also restarts the
                            // once-per-second progress loop.
                            updateSeekBarState();
                            updatePlayPauseButtons(true);
                            final BlinkTimer blinkTimer4 = blinkHelper;
                            if (blinkTimer4 != null && currentTimeView != null) {
                                blinkTimer4.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                    // Each state change redraws the list so row indicators match the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                    // An empty text is shown as "no track"; a non-empty one is blanked while the
                    // service is stopped, unless the title already reads "no track".
                    if (trackTitle != null && trackTitle.length() != 0) {
                        // While stopped, clear the title unless it already shows "no track"
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    } else {
                        trackTitle = getString(R.string.no_track);
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }

    }


    /**
     * Applies PlaylistManager results: a loaded or expanded playlist replaces the local one, a
     * missing saved playlist triggers expansion, and an expansion error hides refresh progress.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sytabex.musikpopsunda.Audio272174.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it describes whether the
                // service was on the old playlist or had none.
                boolean servicePlaylistIsCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio272174_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The saved shuffle and repeat modes override whatever the loaded file
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Replace playlist in service with the new one
                    replaceServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Only the loaded path saves here; the expanded path relies on the
                    // SAVE_AFTER_EXPANDING request that expandPlaylist sent.
                    savePlaylist();

                    if (servicePlaylistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarState();
                    // A paused service on the new playlist gets the blinking time, the same as
                    // after a Paused broadcast.
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        final BlinkTimer blinkTimer = blinkHelper;
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.sytabex.musikpopsunda.Audio272174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.sytabex.musikpopsunda.Audio272174.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaylistIsCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio272174_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Replace playlist in service with the new one
                    replaceServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (servicePlaylistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshMenu();
            } else if ("com.sytabex.musikpopsunda.Audio272174.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status arrives as an enum name; only ERROR_EXPANDING changes the UI, by
                    // hiding refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Background reconcile between the playlist and the cache service's records. Entries marked
     * downloaded lose that mark when caching is off or the file is missing, and queued entries
     * start downloading when auto-download is on. PLAYING or STREAMING marks move to STOPPED
     * unless the item is the service's current one, which is instead marked STREAMING, PLAYING or
     * PAUSED from the player's state. The returned flag tells onPostExecute whether to redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio272174 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean servicePlaylistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item serves as the
                    // comparison target.
                    AudioItem servicePlaylistItem = servicePlaylistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    cacheChanged = false;
                    // The loop checks isCancelled on every item, so cancelling in onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentServicePlaylistItem = item.matches(servicePlaylistItem);

                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // Has cache file
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCacheFilePresent(fromUri))) {
                                    activity.cacheService.setDownloaded(fromUri, false);
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Auto-download restarts only queued, cacheable, non-live items;
                                // it does not start playback.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaylistIsCurrent || !isCurrentServicePlaylistItem)) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            if (servicePlaylistIsCurrent && isCurrentServicePlaylistItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the downloaded flags are corrected, because
                    // play states cannot be known.
                    int count = activity.playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.cacheService.contains(fromUri)
                                    && activity.cacheService.getItem(fromUri).downloaded
                                    && !(cacheEnabled && activity.isCacheFilePresent(fromUri))) {
                                activity.cacheService.setDownloaded(fromUri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                cacheChanged = false;
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass completed and changed something.
            if (!isCancelled() && ((Boolean) result).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Builds the long-press menu for one row. Each entry uses a group id that
     * onContextItemSelected switches on and the row position as its item id. Out-of-range
     * positions or a null playlist give an empty menu, and the ringtone entry is added only on
     * devices with telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Row tap plays that row's track; negative positions are ignored.
     */
    @Override
    public void onItemClick(int i) {

        if (i >= 0) {

            playTrack(i);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

}
