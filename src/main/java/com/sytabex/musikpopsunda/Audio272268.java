/*
 * Shows one fixed playlist of audio tracks in a RecyclerView above a control panel, and drives
 * playback through a bound AudioService while a bound AudioCacheService tracks downloaded copies.
 * onCreate either builds the playlist at once from resource arrays or asks the
 * Audio272268_PlaylistManager service to load or expand it; the result comes back as a broadcast
 * to PlaylistManagerReceiver. onStart binds both services and registers three receivers, and
 * onStop undoes all of it. The activity keeps its own `playlist` object and hands it to the
 * service; most UI updates check isCurrentPlaylistPlaying, which compares the two with isSameAs.
 * Shuffle and repeat modes are kept in SharedPreferences, and setting a track as a ringtone,
 * notification or alarm sound goes through a WRITE_SETTINGS step, then a storage-permission step,
 * using pendingRequestCode and pendingRequestType to carry the choice across those asynchronous
 * callbacks.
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener; refreshList passes `this` for all three roles when it creates the
 * PlaylistAdapter.
 */
public class Audio272268 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstRun = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityHelper sParentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog calls.
     * GETTING_TRACK_INFO_DIALOG is the spinner whose onPrepareDialog starts the fetch;
     * TRACK_INFO_DIALOG shows the fetched text.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Each of these codes is used both as the ActivityCompat permission request code and as the
     * value kept in pendingRequestCode, so onRequestPermissionsResult can tell which sound type to
     * set.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_REQUEST = 2;
    private static final int ALARM_SOUND_REQUEST = 3;

    /**
     * Separate code for the system WRITE_SETTINGS screen, so onActivityResult can tell its result
     * apart from any other activity result.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each context entry's item id is the playlist position and its group id picks the action.
     * onCreateContextMenu in this class adds entries only for TRACK_INFO, RINGTONE,
     * NOTIFICATION_SOUND, ALARM_SOUND and SHARE; onContextItemSelected also handles the cache and
     * playback groups if an entry with one of those group ids arrives.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_CURRENT = 11;
    private static final int MENU_GROUP_CACHE_ALL = 12;
    private static final int MENU_GROUP_CANCEL_CURRENT = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_RESUME_TRACK = 15;
    private static final int MENU_GROUP_TOGGLE_PAUSE = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_TRACK = 18;
    private static final int MENU_GROUP_CLEAR_CURRENT = 19;

    /**
     * Preferences file for the shuffle and repeat modes. Both keys store enum constant names,
     * because getShuffleMode and getRepeatMode read them back with valueOf.
     */
    private static final String AUDIO_ACTIVITY_PREFS = "com.sytabex.musikpopsunda.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Set from the vibrant swatch color in onToolbarSwatchReady and used as the background of the
     * control panel.
     */
    private int toolbarColor;
    private String statusText;         // app-specific status text: defaults to the track title
    /**
     * Null until playerConnection connects and again after onDestroy; nearly every use checks it
     * first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while cacheConnection is bound; onStart only binds when it is false, and onStop unbinds
     * only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one is
     * tracked at a time.
     */
    private CacheRefreshTask cacheTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown in TRACK_INFO_DIALOG. They are saved in
     * onSaveInstanceState and restored in onCreate, so the dialog can be rebuilt with the same
     * content after a recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; it is parcelled under "GettingTrackInfo" so a
     * recreated activity can resume the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a write from another thread is seen by the UI thread. isHtmlChanged compares a
     * track uri against it, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need the playlist manager to expand them; only then is the
     * refresh menu kept, the playlist file saved in onStop and the list reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshList call starts track 0 and then clears it.
     */
    private boolean pendingRefresh;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // For the refresh button
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-animation request made before the options menu existed;
     * onCreateOptionsMenu acts on it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the Refresh item; saved and restored across
     * recreation.
     */
    private boolean needRefresh;
    /**
     * True from the moment showTrackInfoDialog shows the dialog until it is dismissed or
     * cancelled; onPrepareDialog fills the views only while it is true.
     */
    boolean showingTrackInfo;
    // Media playlist
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingCache;
    /**
     * The seek bar and the title view are looked up lazily and dropped in onStop, so each start
     * finds the views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;   // status text depends on app, but is usually the track title
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet computed; onCreate fills it once from AppUtils.getDefaultColor.
     */
    int defaultColor = -1;

    /**
     * After asking the user for permission to set the ringtone/alarm/notification sound,
     * if the permission is granted, *then* we handle the actual setting of the selected item.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position passed as itemPosition, not a sound type; -1 together with
     * pendingRequestCode -1 means nothing is pending.
     */
    private int pendingRequestType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused, so showing new text replaces the previous message instead of queueing
     * another.
     */
    private Toast toast = null;
    /**
     * Starting value until applyThemeColors replaces both colors; primary tints the main controls
     * and text, secondary the mode indicators when a mode is off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * bindingStarted stops a second bindService call while a binding is still connecting; onStop
     * resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * These flags gate the matching context-menu entries and their actions.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blink tick, so the current time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int displayRotation = -1;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the AudioService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // If it's paused, start the blinking
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Update our playlist if the service has a different one
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resetting startIndex and turning auto-play off means that handing over
                        // the playlist alone does not start playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service doesn't have a playlist yet:
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still refers to the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.requestCacheFile("Audio272268_cache.dat");

            cacheTask = new CacheRefreshTask();
            // owner must be set before execute, because doInBackground reads every field through
            // it.
            cacheTask.owner = Audio272268.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCache = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Show or hide currentTimeView according to blinkVisible
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Toggle blinkVisible for next cycle
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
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
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; a remote item then gets " " and its uri appended. With an empty
     * title the uri alone is used, and with neither the text is empty. The result is always
     * wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText;
        if (item != null) {
            listeningText = item.title;
            if (listeningText != null && listeningText.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                // Extra fields go in parentheses, comma-separated, in the order artist, album,
                // year, skipping any that are empty.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = listeningText + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) text += ", " + album;
                        if (hasYear) text += ", " + year;
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    listeningText = text + ")";
                }

                if (item.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    // Just use the URI as best text:
                    listeningText = item.uri;
                } else {
                    listeningText = "";
                }
            }
        } else {
            listeningText = "";
        }
        return getString(R.string.listening_to, listeningText);
    }

    /*
     * In Android 6 and up, request the storage permission dynamically.
     * requestCode tells which sound type to set, itemPosition is the selected track.
     */
    private void requestStoragePermission(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingRequestType = itemPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // The positive button asks for the permission under
                                // pendingRequestCode; every other button clears the pending
                                // request so a later result has nothing to apply.
                                switch (i) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio272268.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                // The user cancelled the dialog box: don't do anything.
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already have permission, just run it:
            switch (requestCode) {
                case RINGTONE_REQUEST:
                    setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_REQUEST:
                    setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_REQUEST:
                    setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and in the latter case PlaylistManagerReceiver falls back to expandPlaylist.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        // Load the saved playlist file, if it's not older than maxAgeMillis
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272268.PlaylistManager.action.LOAD", null, this,
                Audio272268_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272268_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Steps of the track-info helpers ($17, $18): the new info opens scrolled to the top, and the
    // finished fetch is forgotten so a later recreation won't restart it.
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void clearTrackInfoCache() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Clears the fetch state, then builds the dialog text on the handler's thread, the UI thread.
     * When metadata other than the TrackMetadata.empty() instance (compared by reference) arrives,
     * the title gains two line separators and the song title, and a status block lists the online
     * state, listeners, peak, maximum and bitrate. Otherwise only the item title is used.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        // Hide the progress dialog and show track info
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog instead of just hiding it, so it
                    // is no longer kept as a managed dialog.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (trackMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + trackMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                (trackMetadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Only the title, stream status and description come from this path; artist,
                    // album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Must be set before showDialog, because onPrepareDialog fills the info views
                    // only when showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only re-tints the existing drawable with the primary color; SEQUENTIAL and any other
     * value reset the shuffle drawable and use the dimmer secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Use regular foreground text color: should stand out more
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode in a fixed order: the UI playlist, then the service playlist, then
     * the icon, the stored preference and an optional toast. Turning shuffle on reshuffles the UI
     * playlist each time it is called.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // First we set attributes in the UI Playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // Then we update the service Playlist
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Shuffle it, unless it already has the same play order as the UI Playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service playlist is reshuffled only when its order differs from the UI
                    // playlist, so when both names refer to one object, or already share an order,
                    // the order is not scrambled a second time.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call straight after this sees
                // the new value.
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Update the repeat indicator icon in the UI
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted with the
        // primary color, while OFF and any other value use the secondary color.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service first, then the UI playlist, the icon and the stored preference. A null
     * or empty toastText, as the options-menu items pass, changes the mode without a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows an alert dialog explaining a permission request to the user.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener handles both buttons and tells them apart by the button
        // constant; dismissing with Back goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayControls(boolean isPlaying) {
        // Pause is shown only when the service is playing and the playlist it plays isSameAs this
        // screen's; otherwise Play is shown, even while another playlist plays.
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();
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

    private boolean cachedFileExists(String uri) {
        // False for a null or empty uri or while the cache service is unbound; otherwise checks
        // for the file at the path the cache service assigns to that uri.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    private boolean isHtmlChanged(String currentHtml) {
        // True for any non-null uri that differs from lastBadHtml; when lastBadHtml is null every
        // non-null uri counts as changed.
        return currentHtml != null && !currentHtml.equals(lastBadHtml);
    }

    /**
     * In Android 6 and up, ask the user to grant the WRITE_SETTINGS permission
     * in the system settings; the result arrives in onActivityResult.
     */
    private void requestWriteSettings(int requestCode, int itemPosition) {
        // Stores the request, then on OK opens the system page where the user grants this package
        // permission to write settings. The outcome arrives in onActivityResult under
        // PERMISSIONS_REQUEST_WRITE_SETTINGS, which continues with requestStoragePermission.
        pendingRequestCode = requestCode;
        pendingRequestType = itemPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                                startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // The user cancelled the dialog box: don't do anything.
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track if the contents match.
     */
    private void syncServiceToPlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded or expanded playlist to the service while keeping the track the
        // service is on. Both callers assign the `playlist` field to newPlaylist before calling.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service playlist isEqualTo the UI playlist, no index lookup is done.
                // Otherwise it must at least be isSameAs the new one; if not, the method returns
                // and the service keeps its own playlist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only when the item at that index is the item
                    // the service reports as current. Otherwise the current item is searched in
                    // the new list, first by item and then by uri. Example: the service plays X at
                    // index 3, the new list has X at 5, so the new current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so rows show Playing or
                // Paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /** Shows a toast. */
    private void showToast(String toastText) {
        // Null or empty text shows nothing; the shared Toast is created on first use and then only
        // has its text replaced.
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

    private void applyThemeColors(int lightMutedColor) {
        // -1 means no swatch color is available, so the primary color comes from the toolbar theme
        // attribute when one resolves. The secondary color is then derived from the primary with
        // the theme, falling back to the primary itself when there is no toolbar theme.
        if (lightMutedColor == -1) {
            // Use the colors of the app theme
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = lightMutedColor;
        }
        // Set the secondary color for icons based on the theme
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // Set colors for all the text and icons
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the
     * position is valid, that the item is not a live stream and, for ringtones only, that the
     * device has phone service. Only then does it pass the item, the playlist's folder and the
     * type to SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams can't be set as sounds
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Devices without phone service, like WiFi tablets, can't set ringtones
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeName throws for any type other than the three RingtoneManager types, so
            // only those may be passed here.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String newtext) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newtext);
        }
    }

    /**
     * Selects the row in the UI playlist and, when the adapter has that row and the service
     * exists, hands the whole playlist to the service and starts it at that index. recyclerView
     * must already be set, which onCreate does.
     */
    private void playTrackAt(int which) {
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(which) : null) != null && audioService != null) {
            // Set up the service's playlist to be the same as the UI displays
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", which);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar look it up again and
            // show the service's now-playing text, since it only sets the title when this field is
            // null.
            trackTitleView = null;
            // If the service isn't bound yet, binding with the same intent connects to the started
            // service; onServiceConnected then calls updateSeekBar.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String newtext) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newtext);
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int ringtoneType) {
        String retVal;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                retVal = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                retVal = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                retVal = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return retVal;
    }

    /**
     * statusText is saved across recreation, and the receivers compare it with the no_track string
     * to decide whether the title should stay cleared.
     */
    private void setTrackTitle(String newtext) {
        // Remember this as the status text
        statusText = newtext;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newtext);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays and save the
     * result. The expander is handed over first through the static setCurrentPlaylist, carrying
     * the key, source, current modes and class name. Completion arrives as PLAYLIST_EXPANDED, or
     * as ERROR with status ERROR_EXPANDING, and either stops the refresh animation this method
     * starts.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272268.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio272268_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same key as onCreate's direct build, so both routes produce a playlist with the same
        // identity.
        expander.key = "Audio272268/playlist_755302_544913_272268";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio272268_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272268_track_files);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272268_track_titles);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272268_track_descriptions);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272268_track_types);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272268_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards swaps in the current playlist, then scrolls
     * to the row saved by savePlaybackState.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272268));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore the saved list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !isServicePlaylist): a pending refresh
                // starts track 0 when nothing plays, or when a different playlist is paused, but
                // not when this playlist is paused.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * getSharedPreferences returns an object here, so the stored name, defaulting to OFF, decides;
     * the playlist and service fallbacks apply only if no preferences object comes back. valueOf
     * throws IllegalArgumentException if the stored text is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Prefer the SharedPreferences
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        // Otherwise use the current Playlist or AudioService settings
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
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Prefer the SharedPreferences
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Otherwise use the current Playlist or AudioService settings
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
     * Saves to the activity's own preferences, which are separate from AUDIO_ACTIVITY_PREFS. The
     * first fully visible row becomes "listIndex", with NO_POSITION turned into 0, and refreshList
     * reads it back; the player state and current track are written only when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int selectionPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (selectionPosition == RecyclerView.NO_POSITION) {
                selectionPosition = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    // Save the current list position and track number, so we can get back to it later
                    prefsEditor.putInt("listIndex", selectionPosition);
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
     * @return Returns true if the current playlist is playing in the audio service now.
     */
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service's playlist isSameAs this screen's, whatever the playback
        // state, including paused or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns true if the app can write system settings.
     */
    private boolean canWriteSettings() {
        // Version 23 is Android 6, where writing system settings became a user-granted permission;
        // older versions can always write.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    // Stops blinking and leaves the current time visible
    private void stopBlinking() {
        // Stops the timer and forces the time visible, so it never stays hidden after an odd
        // number of ticks.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // For Ringtone and Notification options
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on
        // Wi-Fi-only tablets, returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view is the animation; if the menu isn't built yet,
        // the request is remembered in startProgressWhenReady.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu isn't ready yet: start the animation once it is
            startProgressWhenReady = true;
        }
    }

    void stopRefreshAnimation() {
        // Also clears the deferred request, so a menu built later won't start the animation.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateSeekBar() {
        // Looks up the seek bar afresh on every call. The bar is enabled only while this playlist
        // is the service's; then its maximum becomes the track duration, the times are filled in
        // and the one-second progress loop starts if playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Show the now playing text if there's no track title yet
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call. It seeks only for user drags while
                // this playlist is in the service; programmatic setProgress calls have fromUser
                // false and never seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist object goes to the manager through the static setCurrentPlaylist; the service
     * writes it to the JSON file and broadcasts PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272268.PlaylistManager.action.SAVE", null, this,
                Audio272268_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272268_playlist.json");
        Audio272268_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void updateModeIcons() {
        // Re-reads both modes from preferences so the icons match what was stored.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);

            // report to Analytics
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemPosition) {
        // Set the menu header to show the track title so the user knows which track the menu refers to
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM_SOUND, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272268_activity_title);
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
     * Delegates to the shared sParentChecker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the WRITE_SETTINGS screen's result is handled. If the permission is now granted and
        // a request is pending, it continues with the storage-permission step; otherwise the
        // pending request is dropped. The result always goes on to super.
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // The user enabled the required permission: complete the original action
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the UI playlist to the service and starts it at the UI's current index,
            // or 0 without a playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Set up the service's playlist to be the same as the UI displays
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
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
                // Previous and Next go to the service when it plays this playlist. Otherwise only
                // the UI selection moves, and the rows are redrawn so the highlighted track
                // changes without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    // Refresh the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    // Refresh the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again,
                // each step with its own toast.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:    // Repeat one song
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:    // Repeat playlist
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:    // Repeat off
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
        // The item id is the playlist position set in onCreateContextMenu; -1 means the entry
        // didn't come from that menu and is passed to super.
        int itemPosition = item.getItemId();
        boolean handled;

        if (itemPosition != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        // First make sure we may write settings, then ask for storage permission
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_REQUEST, itemPosition);
                            break;
                        }
                        requestWriteSettings(RINGTONE_REQUEST, itemPosition);
                    }
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_SOUND_REQUEST, itemPosition);
                            break;
                        }
                        requestWriteSettings(NOTIFICATION_SOUND_REQUEST, itemPosition);
                    }
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_SOUND_REQUEST, itemPosition);
                            break;
                        }
                        requestWriteSettings(ALARM_SOUND_REQUEST, itemPosition);
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        Intent sendIntent;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(itemPosition);
                            if (shareItem != null) {
                                // Builds the share text for the pressed row rather than for the
                                // playing track; an empty text falls back to listening_to with the
                                // app name.
                                String listeningText = buildListeningText(shareItem);
                                String sharedText = listeningText.length() == 0
                                        ? getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor)) : listeningText;
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(itemPosition);
                        if (playItem != null) {
                            playItem.type.isLiveStream();
                            // Storing the item and showing the progress dialog is the whole step;
                            // onPrepareDialog for GETTING_TRACK_INFO_DIALOG starts the fetch.
                            pendingTrackInfoItem = playItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case MENU_GROUP_CACHE_CURRENT:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(itemPosition);
                        // Only cacheable, non-live items are downloaded. Bound: ask the service
                        // directly. Unbound: start it with a DOWNLOAD intent. The last download
                        // argument is true here and false for CACHE_ALL, as is the AUTOPLAY extra
                        // sent when unbound.
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(cacheItem.uri, false, true);
                            } else {
                                // The service isn't bound: start it with a download request
                                Intent cacheIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", cacheItem.uri);
                                cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case MENU_GROUP_CACHE_ALL:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(itemPosition);
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(cacheItem.uri, false, false);
                                break;
                            }
                            // The service isn't bound: start it with a download request
                            Intent cacheIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", cacheItem.uri);
                            cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_CURRENT:
                    // Cancelling needs the bound cache service; with it unbound nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem cacheItem = playlist.getItem(itemPosition);
                        if (cacheItem != null) {
                            cacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;

                case MENU_GROUP_PLAY_TRACK:
                    playTrackAt(itemPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_RESUME_TRACK:
                    playTrackAt(itemPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_TOGGLE_PAUSE:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing; other rows are ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case MENU_GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case MENU_GROUP_RESET_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the current track of the service's playlist the player seeks to 0
                        // and, when bound, the cached progress is reset; for another row only the
                        // cached progress is reset, which needs the cache service. Rows are
                        // redrawn only if something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemPosition), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemPosition), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CLEAR_CURRENT:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(itemPosition);
                        if (cacheItem != null) {
                            // Bound: delete the cached file directly; unbound: start the cache
                            // service with a DELETE intent for the same uri.
                            if (cacheService != null) {
                                cacheService.deleteCacheFile(cacheItem.uri);
                                break;
                            }
                            // The service isn't bound: start it with a delete request
                            Intent cacheIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", cacheItem.uri);
                            startService(cacheIntent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group reports the event as handled even when its checks led to no
            // action.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen: the control panel and its listeners, the list, restored state, then
        // the playlist. The playlist either comes from a load or expansion by the manager, or is
        // built at once from resource arrays when no expansion is needed.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio272268_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated panel keep the id from its
            // layout, which onToolbarSwatchReady looks up as R.id.music_controls.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                // The control panel didn't load -- hide it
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppUtils.getDefaultColor(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Restore showing the track info dialog if it was showing
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or a visible info dialog both count as restoring track info,
            // which changes the maximum playlist age requested below.
            restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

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
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        pendingRefresh = false;

        // Starts a load only when the manager is idle; if it is still busy from a previous
        // instance, its broadcast will deliver the result to this one.
        if (!Audio272268_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272268_track_types, R.array.Audio272268_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Reload the saved playlist; a saved playlist may be up to one day old
                refreshPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // No expansion needed: the playlist is built synchronously from the four resource
                // arrays with the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio272268/playlist_755302_544913_272268";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio272268_track_files,
                        R.array.Audio272268_track_titles, R.array.Audio272268_track_descriptions, R.array.Audio272268_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Without saved state the two flags are recomputed from the resources; with saved
                // state the restored values are kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio272268_track_types, R.array.Audio272268_track_files);
            }
            if (Audio272268_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation recorded at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set theme colors
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retVal;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                retVal = new AlertDialog.Builder(this).setIcon(0)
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

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                retVal = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch, clears its state and discards the
                // dialog so it is not shown again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                retVal = super.onCreateDialog(id);
                break;
        }
        return retVal;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, Share always sits in the action bar with its share icon.
        if (shareMenuVisible) {
            // Always show Share as an action icon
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

        // Only keep the Refresh menu item if needRefresh == true:
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch and clearing audioService here keeps later callbacks away from the
        // old service reference.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Handle the selection of an options menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Go-to-current-track always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Refresh saves the list position first, then re-expands the playlist from
                // resources.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat menu items change the mode only when a playlist exists and do so
                // without a toast.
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

            case R.id.share:
                String listeningText = "";
                // While the service has a track, the share text is its now-playing text, unless
                // that is the no_track string, with the uri added for remote items. Otherwise it
                // comes from the UI playlist's current item, and an empty result falls back to the
                // app name.
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem svcItem = audioService.getCurrentItem();
                    if (svcItem != null && svcItem.isRemote()) {
                        // Append the URI
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += svcItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                String sharedText = listeningText.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor)) : listeningText;

                // Now launch the Share Intent
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // The shuffle items return false, so super.onOptionsItemSelected is also asked
                // after the mode changes.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Save the playback state in case we don't come back
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each of the five sections, title aside, shows its heading, divider
        // and text only when its value is non-empty, and is removed from layout (GONE) otherwise.
        // For the progress dialog, this is where the fetch for pendingTrackInfoItem begins.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank line.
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

                        // Restore the scroll position after the text has been laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it happens after the new description has been
                            // laid out; scrolling straight away would use the old content height.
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
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // For a live stream, the stream page is fetched only when its uri differs from
                // lastBadHtml; otherwise the info dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isHtmlChanged(item.uri)) {
                        pendingTrackInfoItem = item;
                        HtmlFetchTask streamTask = new HtmlFetchTask(new Audio272268$16(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, TrackMetadata.empty());
                    }
                } else {
                    // Non-stream items get their tags read either from a bundled asset or from the
                    // uri, both through the same callback object.
                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new Audio272268$17(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            // Asset paths are relative to the playlist's audio folder, if it has one
                            String file = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + file : file;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio272268$18(this, item));
                            }
                        }
                    } else {
                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // No pending item: hide the progress dialog and report it
                handler.post(new Audio272268$19(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the checked shuffle and repeat items always match
        // the stored modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemResId;
                switch (repeatMode) {
                    case OFF:
                        itemResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemResId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemResId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(itemResId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the three sound codes are handled here; the position comes from pendingRequestType
        // because the system passes back only the code. The pending request is cleared afterwards,
        // whether or not permission was granted.
        switch (requestCode) {
            case RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. EXPANDED status triggers a fresh expansion, and SAVED
        // reloads the file if it is under 86,400,000 ms, that is 24 hours, old; other statuses
        // change nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272268_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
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
        // Marks that an instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live scroll view, so a recreated dialog reopens at
        // the same place in the description.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds both services and registers the three receivers. Each receiver is registered only
        // when its field is null, and onStop unregisters and clears them, so a start/stop cycle
        // never registers twice.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingStarted) {
            // Set bindingStarted so we don't call bindService more than once:
            bindingStarted = true;
            // Binding with BIND_AUTO_CREATE creates the player service if needed; the START action
            // and player type 0 travel with the binding intent.
            final Intent bindIntent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Handle broadcasts from the Audio Service
            IntentFilter broadcastFilter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Handle broadcasts from the Ringtone Service
            IntentFilter broadcastFilter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }

        if (playlistReceiver == null) {
            // Handle when the Playlist has been loaded/expanded/saved
            IntentFilter broadcastFilter = new IntentFilter("com.sytabex.musikpopsunda.Audio272268.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.sytabex.musikpopsunda.Audio272268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.sytabex.musikpopsunda.Audio272268.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.sytabex.musikpopsunda.Audio272268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.sytabex.musikpopsunda.Audio272268.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, broadcastFilter);
            }
        }

        // The service is usually not connected yet, so this often just disables the bar;
        // onServiceConnected calls updateSeekBar again once it is.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist file, unless the manager is currently saving or expanding
        if (playlistExpandable && !Audio272268_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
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
        // The cached views are dropped so the next onStart looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Also stop the refresh animation, if it's running
        stopRefreshAnimation();
        // Blinking stops and the time is left visible, so a hidden time view isn't carried over to
        // the next start.
        if (blinkController != null) {
            blinkController.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int lightMutedColor) {
        // -1 means no vibrant color, so the panel keeps its background; the text and icon colors
        // are applied in either case.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(lightMutedColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // R.layout.audio_main contains R.layout.music_controls
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives broadcasts from SetRingtoneService about the ringtone being set or failing.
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
     * Receives broadcasts from the playlist manager when the Playlist has been loaded, expanded or saved.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles load, not-loaded, expanded and error broadcasts; PLAYLIST_SAVED needs no
            // action.
            final String action = intent.getAction();

            if ("com.sytabex.musikpopsunda.Audio272268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with the old one. It is true when the service has no playlist
                // or was playing the same one.
                final boolean preserveTrack = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The stored modes are read first and then applied to the loaded playlist, so user
                // choices win over whatever the file contained.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio272268_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServiceToPlaylist(playlist);

                    refreshList();
                    updateModeIcons();
                    // Saving right after a load rewrites the file with the stored modes.
                    savePlaylistFile();

                    if (preserveTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // If it's paused, start the blinking
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.sytabex.musikpopsunda.Audio272268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: fall back to expanding from resources.
                expandPlaylist();
            } else if ("com.sytabex.musikpopsunda.Audio272268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except no save, since the expansion request already asked
                // the manager to save, and the refresh animation stops whether or not a playlist
                // arrived.
                final boolean preserveTrack = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio272268_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServiceToPlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    if (preserveTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.sytabex.musikpopsunda.Audio272268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.sytabex.musikpopsunda.Audio272268.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be a PlaylistStatus constant name. Only an
                    // expansion error stops the refresh spinner.
                    final PlaylistStatus statusCode = PlaylistStatus.valueOf(statusString);
                    switch (statusCode) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // another playlist's playback never changes this screen.
            final String action = intent.getAction();

            if (isCurrentPlaylistPlaying()) {
                if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                    intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name an AudioService.PlaybackState constant, or valueOf
                    // throws.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            // Preparing shows the new title, switches to the pause button and
                            // zeroes the progress before playback begins.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayControls(true);
                            stopBlinking();
                            // Initialize the progress bar
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayControls(false);
                            // If it's stopped, stop the blinking
                            stopBlinking();
                            // On stop, the title is cleared unless it already reads no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayControls(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayControls(false);
                            // If it's paused, blink the current time
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Refresh the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text is blanked while the
                    // service is stopped and the title doesn't read no_track, so the title cleared
                    // on stop stays empty.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        // Keep the title cleared while stopped
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)
                        && "com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                    // Show the error as the title
                    final String error = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist items up to date with the files and the player.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio272268 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            if (owner.playlist != null && owner.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isServicePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item stands in for
                    // the current one.
                    AudioItem current = isServicePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every item, so onStop's cancel ends the walk
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean match = item.matches(current);
                            if (owner.cacheService.contains(uriString)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uriString);
                                // Clear the cached flag if the file doesn't really exist on this device
                                if (cacheItem.downloaded && !(cacheEnabled && owner.cachedFileExists(uriString))) {
                                    owner.cacheService.setDownloaded(uriString, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items start downloading, live
                                // streams and non-cacheable items excepted.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !match)) {
                                    // Not the current track any more
                                    owner.cacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused.
                            if (isServicePlaylist && match) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.cacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same without knowing what's playing
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            if (owner.cacheService.contains(uriString) && owner.cacheService.getItem(uriString).downloaded
                                    && !(cacheEnabled && owner.cachedFileExists(uriString))) {
                                owner.cacheService.setDownloaded(uriString, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The task runs on the UI thread here; a cancelled task or an unchanged cache leaves
            // the list alone, otherwise every row is redrawn.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
