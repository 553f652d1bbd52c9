/*
 * Runs the audio screen: a track list in a RecyclerView and a transport bar (play, pause,
 * previous, next, shuffle, repeat, seek bar and times) that drive playback in a bound
 * AudioService. The playlist is either built on the spot from resource arrays or loaded and
 * expanded by the Audio272266_PlaylistManager service, whose broadcasts reach
 * PlaylistManagerReceiver; that receiver installs the list, hands it to the audio service and
 * refreshes the adapter. Playback commands go to the service as startService intents, and state
 * comes back through AudioServiceReceiver broadcasts and a once-a-second position poll. The fields
 * playlist, audioService and the bound flags are shared by all these paths, so bindings and
 * receivers are set up in onStart and released in onStop. Row context menus set a track as
 * ringtone, notification or alarm sound through a two-stage permission flow, share it, manage
 * cached downloads, or show a track-info dialog filled by background fetch tasks.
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for PlaylistAdapter; refreshAdapter passes this three times when it builds
 * the adapter.
 */
public class Audio272266 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog IDs for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * these values to build and fill the matching dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress spinner shown while track info is fetched; its preparation in onPrepareDialog
     * is what actually starts the fetch task.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so one helper is shared by every instance of the activity; here it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    // UI
    int accentColor = -1;
    /**
     * Set only by onToolbarSwatchReady, and only when the swatch is not -1; it then becomes the
     * background of the music controls.
     */
    private int swatchColor;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private String statusText;
    /**
     * Initial ARGB tint for the controls; applyThemeColor replaces it from the toolbar theme in
     * onCreate or from the swatch text color later.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColor starts
     * it equal to primaryColor and swaps in the theme's secondary color when a toolbar theme
     * exists.
     */
    private int iconColor = 0xDFFFFFFF;
    // State
    private Playlist playlist;
    /**
     * Sound request kept across permission dialogs and activity results: 1 ringtone, 2
     * notification, 3 alarm, and -1 for none. The same value doubles as the storage-permission
     * request code, which onRequestPermissionsResult switches on.
     */
    private int pendingType = -1;
    /**
     * Playlist row that pendingType applies to; cleared to -1 together with pendingType whenever a
     * request is applied, declined or cancelled.
     */
    private int pendingIndex = -1;
    /**
     * Null until playerConnection connects, and set back to null in onDestroy; nearly every
     * playback method checks it first and quietly does nothing when it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // cache handling
    private AudioCacheService cacheService;
    private CacheSession cacheSession;
    /**
     * Created each time the cache service connects and cancelled in onStop, so its loop can stop
     * partway through.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    // toasts
    private Toast toast = null;
    // playlist (restored)
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter call or service connection starts track 0 and then clears
     * the flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True from onServiceConnected until onStop unbinds; playTrackAt uses it to decide between
     * binding now and just refreshing the seek bar.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued, so onStart will not bind a second time while the first
     * connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * These four switches gate both the context-menu entries added in onCreateContextMenu and the
     * handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    // Menu traits (constant)
    private boolean shareMenuVisible = true;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and back to false by the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner should show once the menu item exists. showRefreshButton
     * sets it when the menu is not built yet, and it survives recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshVisible;
    /**
     * Whether the options menu keeps the refresh item at all; it is true for expandable playlists
     * and saved under "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Visibility the next blinker tick applies to the current-time view, flipped after each tick.
     */
    private boolean blinkOn = false;
    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * True while cacheConnection is bound; onStart binds only when it is false, and onStop unbinds
     * only when it is true.
     */
    private boolean cacheBound;
    /**
     * Makes the current-time text blink while playback is paused: it is started on Paused and
     * stopped on the other states and in onStop, and each stop is followed by making the view
     * visible so it never stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flip comes after applying, so starting with blinkOn false hides the text on
                // the first tick and shows it on the second.
                blinkOn = (!blinkOn);
            }
        }
    });
    /**
     * Binds to AudioCacheService; a connection claims the cache file and starts a CacheSyncTask
     * that brings cache records in line with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder is taken as a ServiceBinder and its serviceReference is read to reach the
            // service object directly, which only works for a service in the same process.
            cacheService = ((AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get());
            cacheBound = true;
            cacheService.requestCacheFile("Audio272266_cache.dat");

            // owner must be set before execute because doInBackground and onPostExecute read the
            // activity's playlist, services and recycler through it.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio272266.this;
            cacheTask.execute();
        }

        // Clears only the flag and session; cacheService keeps its last reference.
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };
    /**
     * Binds to AudioService and makes the service and the activity agree on the playlist once the
     * connection exists.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioService = ((AudioService) ((ServiceBinder) serviceBinder).serviceReference.get());
            serviceBound = true;

            // The seek bar, times and play/pause buttons can only reflect the service after it
            // connects, so they are refreshed here first.
            updateSeekBar();

            // Playback paused in the service at connect time resumes the blinking time display
            // that onStop turned off.
            if (audioService.getPlaybackState() ==
                    AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three cases: if the service has no tracks it takes this playlist without autoplay;
            // if it holds the same tracks the activity adopts the service's instance so both share
            // one current index and state; if it plays another list, it is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Replacing the local playlist with the service's object, and pointing the
                    // adapter at it, keeps row highlighting in step with what the service plays.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // A refresh requested before the service was available starts track 0 now and is
                // then consumed.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicator icons come from the stored preferences, not from the service, so they
            // match what the menus show.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Polls the service position once per second and reposts itself only while the service reports
     * playing, so the poll stops by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the label then falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The delay is in milliseconds, so the seek bar and time label advance once
                    // per second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Created when the activity is constructed, on the main thread, so posted runnables run there;
     * used to move dialog work out of fetch callbacks and dialog preparation.
     */
    private final Handler handler = new Handler();

    /**
     * Generates a text description of the provided <code>AudioItem</code>
     *
     * @param item
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" with only the non-empty parts; for example title
        // "Blue", no album, artist "Ann", year "1999" gives "Blue (Ann, 1999)". Remote items add a
        // space and their URI, an item without a title falls back to its URI, and the text is
        // wrapped in the listening_to format string.
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            // Only a non-empty title gets the bracketed details; with no title the album, artist
            // and year are ignored.
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only if at least one detail exists, so a bare title
                // stays "Blue" with no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlayingText += artist;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlayingText += year;
                            }
                        }
                    }
                    nowPlayingText += ")";
                }
                // Remote tracks append their URI so a shared text points at the stream; the length
                // check avoids a leading space.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // Title missing or empty: the URI is the only description, or the text stays empty
                // when the URI is empty too.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // Even an empty description comes back wrapped in the listening_to format.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Requests permission to write to external storage and, if granted, saves the selected
     * system sound (identified by the specified request type)
     *
     * @param type
     * @param index
     */
    private void setSoundWithPermission(int type, int index) {
        // Stores the request first so the dialog callbacks and onRequestPermissionsResult can read
        // it. Without the storage permission it either shows a rationale dialog or asks straight
        // away, using type as the request code. With the permission it applies the sound at once
        // and clears the pending values.
        pendingType = type;
        pendingIndex = index;
        // check whether the current app has permission to write to external storage;
        // if not, request permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // permission not granted yet; should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation and request permission on click (handled below)
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK asks the system for the permission with pendingType as
                                // request code; any other button abandons the request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permission request accepted: request permission
                                        ActivityCompat.requestPermissions(Audio272266.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // fall through
                                    default:
                                        // Declining the rationale drops the pending request so a
                                        // later grant cannot apply a stale row.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the rationale dialog with back or an outside tap
                                // counts as declining.
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // permission has already been granted; implement change
            switch (type) {
                // Maps the request codes 1, 2 and 3 to the RingtoneManager sound types; any other
                // type does nothing but still clears the pending values.
                case 1:
                    setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared only on this immediate path; on the permission-request paths the pending
            // values must survive until the result arrives.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /* Loads the playlist file in the background. */
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager to load the saved playlist JSON, passing the maximum
        // acceptable file age; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast to PlaylistManagerReceiver.
        Intent pmIntent = new Intent("com.sytabex.musikpopsunda.Audio272266.PlaylistManager.action.LOAD", null, this, Audio272266_PlaylistManager.class);
        pmIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
                "Audio272266_playlist.json");
        pmIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(pmIntent);
    }

    /**
     * Inflated in onCreateDialog and read by onPrepareDialog to fill the fields and by
     * onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, saved across recreation and reapplied after the
     * dialog lays out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is saved as a parcelable so a recreated activity
     * reopens the spinner and restarts the fetch, and it is cleared once the info is shown or the
     * fetch is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch task, cancelled from the spinner's cancel listener and from onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it can be read off the main thread; when it equals a live stream's URI, the
     * HTML fetch is skipped and empty metadata is shown instead.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is open; it is saved across recreation and makes onCreate
     * load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    // Steps of TrackInfoDialogListener: the finished fetch is forgotten (task, then item) so a
    // later recreation won't restart it, and the new info opens scrolled to the top.
    void prepareTrackInfo() {
        trackInfoTask = null;
    }

    void updateTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    void finishTrackInfoUpdate() {
        gettingTrackInfoItem = null;
    }

    /**
     * Ends a fetch: the task and item are cleared at once, then the spinner is replaced by the
     * info dialog on the handler thread, because callers include fetch callbacks and dialog
     * preparation.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                // The spinner is removed, not just dismissed, so the next showDialog rebuilds it
                // and onPrepareDialog can start a fresh fetch. Metadata is compared by reference
                // with TrackMetadata.empty(), so only that exact object counts as having none.
                public final void run() {

                    // dismiss spinner
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // display track info
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // has metadata
                        String newline = System.getProperty("line.separator");
                        // A stream song title is placed below the item title after a blank line,
                        // for example "Radio One", blank line, "Song X".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // One line each for online status, current and unique listeners, peak,
                        // maximum and bitrate, joined with the platform line separator.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        // no metadata
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the fields only while it is set.
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * The SHUFFLE case only changes the tint and keeps whatever drawable is current; SEQUENTIAL
     * and unknown modes reset the shuffle icon and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, refreshes the icon,
     * persists the choice under PLAYLIST_MODE, and shows the message if one is given (menu paths
     * pass null).
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Shuffling reorders the local list at once, so the adapter shows the new order the next
        // time it redraws.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold a different Playlist object from this one; its mode is set
        // separately so the running playback follows the change.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // shuffle the service's copy unless it is the playlist shuffled above
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Stored in a named preferences file that getShuffleMode reads back, so the choice
        // outlives this activity and the service's playlist; commit writes synchronously.
        SharedPreferences preferences = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Toasts only for non-empty messages, so the options-menu paths that pass null switch the
        // mode silently.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode before the local playlist, so playback in progress follows it even
     * when the service plays a different Playlist object; the mode is then persisted under
     * REPEAT_MODE and shown on the icon.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * cancelling by back or an outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the caller asks for it and the service is playing this
     * playlist; play and pause always end with opposite visibility. Views are looked up lazily and
     * cached.
     */
    private void updatePlayPauseButtons(boolean updatePause) {
        updatePause = updatePause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (updatePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (updatePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null address is never "different"; with no remembered bad address every non-null address
     * is.
     */
    private boolean isDifferentFromLastHtml(String htmlAddress) {
        return htmlAddress != null && !htmlAddress.equals(lastBadHtml);
    }

    /**
     * Needed from API 23 before system sounds can be changed: the dialog's OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult then
     * resumes the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: URI makes the settings screen open straight to this
                                // app's toggle.
                                Intent intentPermission = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intentPermission.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                                startActivityForResult(intentPermission, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // fall through
                            default:
                                // Any answer other than OK abandons the pending sound request.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /* Hands the given playlist to the audio service, keeping the track that is currently playing. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service, carrying the current track over when the service plays
        // the same tracks in another object. If the service's list has different tracks it returns
        // without changing anything; if it has none, newPlaylist is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the new list to playlist beforehand, so this checks whether the
                // service already holds an equal list; in that case no index needs carrying over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if its item is the service's current
                    // item; otherwise the current item is looked up in the new list, first as an
                    // item and then by URI. Example: a track at index 3 that moved to index 5 in
                    // the new list gets index 5.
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
                    // An index of -1, or one beyond the new list, is not applied, and the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied across so the new list shows playing or paused
                // correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast instance and only changes its text, so quick repeated messages update one
     * toast; empty or null text shows nothing.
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
     * -1 means take the primary color from the toolbar theme; any other value is used as is. The
     * icon color starts equal to the primary color and becomes the theme's secondary color when a
     * toolbar theme exists. Transport buttons and time and title text get the primary color, the
     * shuffle and repeat indicators the icon color.
     */
    private void applyThemeColor(int themeColor) {
        // If the theme attribute is missing (resource id 0) the primary color keeps its previous
        // value.
        if (themeColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryColor
                        = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            primaryColor = themeColor;
        }
        iconColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            iconColor
                    = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId),
                    primaryColor);
        }
        ImageView pause = null;
        ImageView play = ((ImageView) findViewById(R.id.play));
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        pause = ((ImageView) findViewById(R.id.pause));
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        ImageView previous = ((ImageView) findViewById(R.id.prev));
        if (previous != null) {
            previous.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = ((ImageView) findViewById(R.id.next));
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators are set to the inactive tint here; updateShuffleIcon and updateRepeatIcon
        // give them the active tint later when a mode is on.
        ImageView shuffle = ((ImageView) findViewById(R.id.indicator_shuffle));
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = ((ImageView) findViewById(R.id.indicator_repeat));
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        time = (TextView) findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
    }

    /**
     * Sets the selected item as the specified kind of system sound
     *
     * @param audioItem
     * @param type
     */
    private void setSoundFromItem(int audioItem, int type) {
        // Checks in order: external storage mounted, a playlist exists, the index is valid, the
        // item is not a live stream, and a ringtone needs a phone radio. Each failure shows a long
        // toast; success hands the work to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which reports "could not get selected item"
                // instead of throwing.
                if (playlist.isValidIndex(audioItem)) {
                    item = playlist.getItem(audioItem);
                }
                if (item != null) {
                    // A live stream has no fixed file to copy, so it cannot become a system sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only ringtones need cellular service; notification and alarm sounds work
                        // on devices without a phone radio.
                        if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, the playlist's asset folder and the sound
                            // type; its outcome is broadcast as RINGTONE_SET or ERROR to
                            // SetRingtoneReceiver.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(Audio272266.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily and caches it; nothing happens when the layout has no total-time
     * view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts the track at the given row: the local current index is set, the item is read through
     * the adapter, the playlist goes to the service, and a play intent carries the index. Nothing
     * happens when no adapter, no item or no service is available.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The local index is set even if playback cannot start, so the row highlight can still
            // move.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null
                ? (AudioItem) adapter.getItem(index)
                : null);
        if (item != null) {
            // With no connected service the tap only moves the local index.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // The play intent targets the service's own class and action, so any AudioService
                // subclass receives it.
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio272266.this, audioService.getClass());
                intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached title view makes updateSeekBar reload the now-playing text
                // from the service, because it sets the title only when this view is null.
                trackTitleView = null;

                // The play intent doubles as the bind intent when no binding exists; otherwise the
                // seek bar is refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Looks the view up lazily and caches it; the blinker toggles the same cached view, and onStop
     * makes it visible again.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager sound type to its display name for the error toasts.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            // Any other type is a programming error and throws; the callers in this class pass
            // only alarm, notification or ringtone.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * statusText is kept even when the view is missing, so it can be saved in instance state and
     * compared with no_track by the service receiver.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /* Expands the playlist in the background. */
    private void expandPlaylist() {
        // Publishes a playlist descriptor (key, modes, activity class) as the manager's current
        // playlist, then sends EXPAND with the resource array IDs so the manager builds and saves
        // the full list. The application context keeps the intent free of this activity. The
        // refresh spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        Intent pmIntent = new Intent("com.sytabex.musikpopsunda.Audio272266.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272266_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio272266/playlist_755302_544913_272266";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The descriptor must be published before startService, because the manager reads the
        // current playlist when it handles EXPAND.
        Audio272266_PlaylistManager.setCurrentPlaylist(expander.build());
        pmIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272266_track_files);
        pmIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272266_track_titles);
        pmIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272266_track_descriptions);
        pmIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272266_track_types);
        pmIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
                "Audio272266_playlist.json");
        // Asks the manager to write the expanded list to the JSON file, so a later load can use
        // it.
        pmIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(pmIntent);
        showRefreshButton();
    }

    /**
     * Creates the adapter on first use with the activity as all three listeners, and afterwards
     * only swaps in the current playlist. The list scroll is restored from "listIndex", and a
     * pending refresh may start track 0.
     */
    private void refreshAdapter() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio272266));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is private to this activity; savePlaybackState writes the same
            // "listIndex" key.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int newListIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(newListIndex);
                }
            }
            // Pending refresh: start track 0 if the service is stopped, or if it is paused on a
            // different list; a playing service or one paused on the same tracks is left alone.
            // The flag is cleared either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean servicePlaylistEqual = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else {
                    if (audioService.isPaused()) {
                        if (!servicePlaylistEqual) {
                            playTrackAt(0);
                        }
                    }
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the stored REPEAT_MODE, defaulting to OFF. valueOf throws on an unknown name and never
     * returns null, so the fallbacks (playlist, then service, then OFF) are used only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode rm = null;
        SharedPreferences preferences
                = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String repeatName
                    = preferences.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            rm = Playlist.RepeatMode.valueOf(repeatName);
        }
        if (rm == null) {
            if (playlist != null) {
                rm = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    rm = audioService.getRepeatMode();
                } else {
                    rm = Playlist.RepeatMode.OFF;
                }
            }
        }
        return rm;
    }

    /**
     * Same scheme as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as default and final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = null;
        SharedPreferences preferences
                = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeName
                    = preferences.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            sm = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    sm = audioService.getShuffleMode();
                } else {
                    sm = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return sm;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible, reported as -1) and, when a
     * playlist exists, its playback state name and current index. Nothing is saved before the
     * layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True only when the service holds a playlist with the same tracks as this one; it compares
     * content through isSameAs, not object identity.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 system settings need no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Treats a missing TelephonyManager as having service; only PHONE_TYPE_NONE counts as no
     * cellular radio.
     */
    private boolean hasCellularService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null
                || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * refreshVisible so onCreateOptionsMenu applies it once the item is created.
     */
    private void showRefreshButton() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshVisible = false;
        } else {
            refreshVisible = true;
        }
    }

    /**
     * Clears refreshVisible in both cases, so a recreated menu does not show the spinner again.
     */
    private void hideRefreshButton() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshVisible = false;
    }

    /* Updates the user interface with the SeekBar information. */
    private void updateSeekBar() {
        // The seek bar is found again on every call because onStop clears the cached reference. It
        // is enabled only while the service plays this playlist; then its maximum, position, times
        // and title come from the service, and a user drag seeks. Otherwise the bar is disabled.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Without a loaded track only the progress is reset; times and title keep their
                // previous text.
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is reloaded only when the cached view was cleared, as playTrackAt
                    // and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // -1 means no position, so both the bar and the label show the start.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Duration is read again for the label, so a -1 from the service shows 0:00
                    // rather than a formatted negative time.
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second poll, which keeps itself going only while playback
                    // continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek; progress set by code also calls this listener, and the
                // fromUser check keeps those updates from seeking.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The label follows the drag even while the service plays another list,
                        // but the seek is sent only for this playlist.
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
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                });
                // The service's playing flag decides which of play and pause is visible.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The bar is disabled without replacing its listener, so a listener set earlier
                // stays attached.
                seekBar.setEnabled(false);
            }
        }
    }

    /* Saves the playlist to a file in the background. */
    private void savePlaylistToFile() {
        // Publishes the current playlist to the manager and sends SAVE with the JSON file name;
        // the PLAYLIST_SAVED broadcast that follows is not acted on here.
        Intent pmIntent = new Intent("com.sytabex.musikpopsunda.Audio272266.PlaylistManager.action.SAVE", null, this, Audio272266_PlaylistManager.class);
        pmIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
                "Audio272266_playlist.json");
        // Must come before startService, because the manager saves whichever playlist is current
        // when it handles the intent.
        Audio272266_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions (no valid row) are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group ID selects the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info), and its item ID carries the row index; onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(
                        6,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, matching the check in
            // setSoundFromItem.
            if (ringtoneEnabled && hasCellularService()) {
                menu.add(
                        1,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(
                        2,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(
                        3,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                        4,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272266_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen (request code 50) and always passes
     * the result on to super.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // With the setting now granted, the stored request is replayed, which may still ask
            // for the storage permission; without it the request is dropped.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /* @see android.app.Activity#onBackPressed() */
    public void onBackPressed() {
        super.onBackPressed();
    }

    /* Responds to clicks on buttons. */
    public void onClick(View view) {
        // Play hands the playlist to the service and starts its current index (0 when there is no
        // playlist); pause and stop send bare intents. Previous and next go to the service only
        // while it plays this playlist, and otherwise just move the local index. Shuffle toggles;
        // repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service always receives this playlist before a play, so play on this
                    // screen replaces whatever list the service had.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio272266.this, audioService.getClass());
                    // Player type 0 is passed explicitly, the same value onStart sends with START.
                    intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX",
                            (playlist == null ? 0 : playlist.getCurrentIndex()));
                    intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio272266.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio272266.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When another list or nothing is playing, previous only moves the highlighted
                // row, and the adapter redraws the whole list.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio272266.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio272266.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio272266.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio272266.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode rather than the playlist's, so it works before
                // a playlist exists.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Three taps from OFF give ONE_TRACK, then ALL_TRACKS, then OFF again, each with a
                // toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item ID is the row index set by onCreateContextMenu, and the group ID selects the
     * action; an ID of -1 and unknown groups go to super. Every known group reports handled even
     * when a check prevents the action.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            // Sound groups pass through two gates: the write-settings permission first (via the
            // settings screen), then the storage permission inside setSoundWithPermission.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;

                // Shares the row's description as plain text, falling back to the app name when
                // the text is empty.
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem itemToShare = playlist.getItem(position);
                            if (itemToShare != null) {
                                String text = buildNowPlayingText(itemToShare);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio272266.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio272266.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                }
                break;

                // Only records the item and opens the spinner; onPrepareDialog for
                // DIALOG_GETTING_TRACK_INFO starts the fetch, so the item must be set before
                // showDialog.
                case 6:
                    if (playlist != null) {
                        AudioItem itemToShow = playlist.getItem(position);
                        if (itemToShow != null) {
                            itemToShow.type.isLiveStream();
                            gettingTrackInfoItem = itemToShow;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                // Downloads a cacheable, non-live item with autoplay; the bound cache service is
                // called directly, and without a binding a DOWNLOAD intent starts the service
                // instead.
                case 11:
                    if (playlist != null) {
                        AudioItem itemToDownload = playlist.getItem(position);
                        if (itemToDownload != null
                                && itemToDownload.isCacheable()
                                && !itemToDownload.type.isLiveStream()) {
                            // The boolean arguments correspond to the intent's AUTOPLAY extra:
                            // true here and false in group 12.
                            if (cacheService != null) {
                                cacheService.download(itemToDownload.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI",
                                        itemToDownload.uri);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                // Same as group 11 but without autoplay.
                case 12:
                    if (playlist != null) {
                        AudioItem itemToDownload = playlist.getItem(position);
                        if (itemToDownload != null
                                && itemToDownload.isCacheable()
                                && !itemToDownload.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(itemToDownload.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI",
                                        itemToDownload.uri);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs the bound cache service; with no binding the selection is
                // handled but does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem itemToCancel = playlist.getItem(position);
                        if (itemToCancel != null) {
                            cacheService.cancelDownload(itemToCancel.uri);
                        }
                    }
                    handled = true;
                    break;

                // Groups 14 and 15 both start playback of the row.
                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Groups 16 and 17 act only if the row is the current track of the list the
                // service plays; another row does nothing.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrent
                                = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio272266.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                }
                break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent
                                = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio272266.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                // Restarting the current track seeks to 0 and resets the cached progress; for any
                // other row only the cached progress is reset. The list redraws when either change
                // happened.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrent
                                = (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position));
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                        }
                        if (isCurrent || cacheService != null) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                }
                break;

                // Deletes the row's cached file directly through the bound service, or through a
                // DELETE intent when none is bound.
                case 19:
                    if (playlist != null) {
                        AudioItem itemToDelete = playlist.getItem(position);
                        if (itemToDelete != null) {
                            if (cacheService != null) {
                                cacheService.deleteCacheFile(itemToDelete.uri);
                            } else {
                                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.sytabex.musikpopsunda.extra.FROM_URI",
                                        itemToDelete.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            // Items without a row index belong to the superclass.
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /* Configures the activity on creation. */
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first; it is expected to call setContentView, so the views
        // looked up below exist.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio272266_activity_title);

        // The music controls are a ViewStub inflated here; if inflation yields nothing the stub is
        // hidden.
        ViewStub musicControls
                = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the ID from its own layout file
            // instead of a replacement.
            musicControls.setInflatedId(-1);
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
        ImageButton repeatButton = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check, so the layout must contain R.id.recycler.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // accentColor starts at -1, meaning no color yet; it is resolved once per instance.
        if (accentColor == -1) {
            accentColor = AppUtils.getDefaultColor(this);
        }

        boolean restoringTrackInfo;
        // Restores the track-info dialog state, status text and refresh flags; the keys must match
        // those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // The key spelling "LastBad7Html" must stay identical to the one written in
            // onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress also counts as restoring track info, which changes the
            // load age below.
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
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
                setTrackTitleText(statusText);
            }

            // Restored before the menu is built, so onCreateOptionsMenu can show the spinner right
            // away.
            refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        refreshPending = false;
        // When the manager is idle, an expandable playlist is loaded in the background; otherwise
        // the playlist is built from the resource arrays right away. When the manager is busy, its
        // broadcast will deliver the playlist later.
        if (!Audio272266_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable
                    = Playlist.isExpandable(
                    this,
                    R.array.Audio272266_track_types,
                    R.array.Audio272266_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is one day normally and 0 while a track-info dialog is shown or
                // being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed track list needs no manager: it is built from the four resource arrays
                // with the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio272266/playlist_755302_544913_272266";
                Playlist.PlaylistExpander tracks
                        = expander.fromResources(
                        this,
                        R.array.Audio272266_track_files,
                        R.array.Audio272266_track_titles,
                        R.array.Audio272266_track_descriptions,
                        R.array.Audio272266_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start during a running load or expansion, the expandable flag is computed
            // again; after recreation the saved value stands.
            if (savedInstanceState == null) {
                playlistExpandable
                        = Playlist.isExpandable(
                        this,
                        R.array.Audio272266_track_types,
                        R.array.Audio272266_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running shows the refresh spinner, which the PLAYLIST_EXPANDED
            // broadcast later hides.
            if (Audio272266_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // use volume controls to control music playback volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // start ads
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Assumes the window service is present; only the display is checked for null.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // apply the toolbar theme's colors to the controls
        applyThemeColor(-1);
    }

    /* Creates the track info dialogs. */
    protected Dialog onCreateDialog(int dialogId) {
        // DIALOG_TRACK_INFO builds the info dialog around an inflated view kept in trackInfoView;
        // DIALOG_GETTING_TRACK_INFO builds an indeterminate spinner whose cancel aborts the fetch.
        // Other IDs go to super.
        Dialog dialog = null;
        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                trackInfoView
                        = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog
                        = new AlertDialog.Builder(this)
                        .setIcon(0)
                        .setView(
                                trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear showingTrackInfo, so a
                                        // recreated activity does not reopen the dialog.
                                        Audio272266.this.showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        Audio272266.this.showingTrackInfo = false;
                                    }
                                })
                        .create();
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        // Cancelling the spinner cancels the running task with
                                        // interruption, forgets the item, and removes the dialog
                                        // so the next request builds a fresh one.
                                        if (trackInfoTask != null) {
                                            trackInfoTask.cancel(true);
                                            trackInfoTask = null;
                                            gettingTrackInfoItem = null;
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    }
                                });
                dialog = progressDialog;
            }
            break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * With shareMenuVisible the share action is pinned to the toolbar with its icon; the refresh
     * item is kept only for expandable playlists and shows its spinner at once when one was
     * requested earlier.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshVisible) {
                showRefreshButton();
            }
        } else {
            // Nulling refreshItem makes showRefreshButton fall back to setting refreshVisible.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /* Releases resources used by the activity. */
    protected void onDestroy() {
        // Cancels any running info fetch and drops the service reference; unbinding already
        // happened in onStop.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    /* Responds to the user's selection from the options menu. */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the toolbar and overflow actions. The shuffle items leave handled false, so
        // super.onOptionsItemSelected also receives them.
        boolean handled = false;
        switch (item.getItemId()) {
            // Only shows a "no current track" toast; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(Audio272266.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position and state are saved first, so refreshAdapter can restore them
            // after the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                // refresh the track list
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat items work only once a playlist exists; before that the selection goes to
            // super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Builds the share text from the service's now-playing text (skipping the no_track
            // placeholder) plus the URI of a remote current item; without a loaded track it uses
            // the local current item. An empty result falls back to the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null
                        && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    // A remote current item adds its URI after a space, so the text points at the
                    // stream.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(currentItem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
            }
            break;

            // Shuffle menu items set the mode without a toast.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio272266.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
        }
        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Saves the scroll row and playback state each time the activity leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /* Prepares the specified dialog before it is displayed. */
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Fills the track-info dialog from the trackInfo fields, or starts the fetch when the
        // spinner is about to appear.
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                // Fields are filled only while showingTrackInfo is true. Each section (heading,
                // divider line, text) is shown when its text is non-empty and hidden entirely
                // otherwise; an empty title shows the "no title" string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText
                            = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading
                            = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine
                            = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText
                            = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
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

                    View albumHeading
                            = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine
                            = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText
                            = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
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

                    View yearHeading
                            = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine
                            = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText
                            = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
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

                    View shoutcastHeading
                            = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine
                            = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText
                            = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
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

                    View descriptionHeading
                            = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine
                            = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText
                            = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out; scrolling
                            // before layout would have no content height to scroll into.
                            final ScrollView scrollView
                                    = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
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
            }
            break;

            // Live streams get an HTML fetch unless their URI equals the last bad address, in
            // which case empty metadata is shown at once. Asset tracks read their file descriptor
            // from the APK assets, and other tracks use a stream task. The task is stored so it
            // can be cancelled.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // The remembered bad address keeps a stream whose page failed before from
                        // being fetched again.
                        if (isDifferentFromLastHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            TrackLoadListener listener
                                    = new TrackLoadListener(this, item);
                            HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        final TrackInfoDialogListener listener
                                = new TrackInfoDialogListener(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                // A non-empty playlist folder is prefixed to the asset path, so
                                // folder "sounds" and URI "a.mp3" give "sounds/a.mp3".
                                String folder = (playlist != null ? playlist.folder : null);
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd can throw IOException, for example for a missing or
                                // compressed asset, and the catch below handles that.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                // On failure the info dialog still opens, with no metadata, after
                                // the spinner is removed on the handler thread.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item to fetch (for example after a failed restore): the spinner is
                    // removed by a posted runnable, after this preparation has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /* Configures the options menu when supported. */
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the stored shuffle and repeat modes every time the
        // menu is shown.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu sm = shuffle.getSubMenu();
            if (sm != null) {
                MenuItem enabledShuffleMode = sm.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (enabledShuffleMode != null) {
                    enabledShuffleMode.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu sm = repeat.getSubMenu();
            if (sm != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the "off" item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem enabledRepeatMode = sm.findItem(id);
                if (enabledRepeatMode != null) {
                    enabledRepeatMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pending sound types from setSoundWithPermission; a grant
     * applies the sound to pendingIndex, while a denial or an empty result array (cancelled
     * request) does nothing.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // if request is cancelled, result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted; implement change
                    setSoundFromItem(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // if request is cancelled, result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted; implement change
                    setSoundFromItem(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // if request is cancelled, result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted; implement change
                    setSoundFromItem(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                // Unknown request codes go to super, yet the pending sound request is cleared
                // below for every code.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Cleared in every case, so a pending request is used at most once.
        pendingType = -1;
        pendingIndex = -1;
    }

    // @see android.app.Activity#onRestart()
    protected void onRestart() {
        // For expandable playlists, the manager's status decides the refresh: EXPANDED triggers
        // another expansion, SAVED a load that accepts a file up to a day old, and other statuses
        // do nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status
                    = Audio272266_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Flags that the activity is being recreated by a configuration change; the next onPause
     * clears it.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // @see android.app.Activity#onSaveInstanceState(Bundle)
    public void onSaveInstanceState(final Bundle state) {
        // Keys written here are read back in onCreate; the dialog's scroll offset is captured from
        // the live view only while it is showing, and otherwise the stored value is saved again
        // unless it cannot be measured.
        super.onSaveInstanceState(state);

        // The fetch item is saved only when present, so onCreate reads null for a finished or
        // cancelled fetch.
        if (gettingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Read here because the scroll field is otherwise updated only when new info is
                // shown.
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshVisible);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service (once, guarded by bindRequested) and the cache service, registers
     * the three broadcast receivers, then refreshes the seek bar. onStop undoes each of these.
     */
    protected void onStart() {
        super.onStart();

        // Read on every start so a preference changed elsewhere takes effect when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(Audio272266.this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE
                // creates the service if it is not running.
                Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, Audio272266.this, AudioService.class);
                intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE",
                        0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so registration happens once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
            filter
                    .addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter
                    .addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
            filter
                    .addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.Audio272266.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272266.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272266.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes controls for a service that was already connected before this start; a fresh
        // connection refreshes them again in onServiceConnected.
        updateSeekBar();
    }

    // @see android.app.Activity#onStop()
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // cancels the cache sync, unbinds both services, unregisters the receivers, and resets the
        // cached views and the blinking time.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio272266_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Cached views are dropped so they are found again after the activity comes back;
        // updateSeekBar reloads the title because of the null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
        // The blinker is stopped and the time left visible, so the label is not left hidden while
        // paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // apply swatch color to the controls background and text color to controls and text
        if (swatchColor != -1) {
            // Only a real swatch color (not -1) changes the controls background; the text color is
            // applied either way, and -1 there means the theme default.
            this.swatchColor = swatchColor;

            LinearLayout musicControls
                    = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColor(textColor);
    }

    protected void onUserLeaveHint() {

    }

    /**
     * Supplies the layout for the activity; the views looked up throughout the class come from
     * R.layout.audio_main.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Both SetRingtoneService outcomes are received while the activity is started, and neither
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                // nothing to do
            } else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR"
                    .equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Installs playlists delivered by the manager. LOADED and EXPANDED adopt the manager's current
     * playlist with the stored modes, sync it to the service and refresh the list; NOT_LOADED
     * falls back to expansion. An ERROR with status ERROR_EXPANDING hides the refresh spinner, and
     * SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // updateService is computed before the local playlist is replaced, so it compares the
            // service's list with the old playlist: false when there is no service or the service
            // plays a different list.
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.sytabex.musikpopsunda.Audio272266.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Stored modes override whatever the loaded file recorded, so user choices outlive
                // reloads.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio272266_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing comes before the adapter refresh so the carried-over current index
                    // is in place when the rows redraw.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after a load writes the list back with the current modes.
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Refreshes the controls and resumes blinking if the service is paused on this
                    // list.
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.sytabex.musikpopsunda.Audio272266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved file, the list is rebuilt by expansion, which shows the
                // refresh spinner.
                expandPlaylist();
            } else if ("com.sytabex.musikpopsunda.Audio272266.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio272266_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to deliver.
                hideRefreshButton();
            } else if (!"com.sytabex.musikpopsunda.Audio272266.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.sytabex.musikpopsunda.Audio272266.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name, since valueOf throws for any
                // other string; only ERROR_EXPANDING causes a change.
                String status = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts on screen, but only while the service plays this playlist; every
     * broadcast is ignored otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist = isPlayingThisPlaylist();

            if (playingThisPlaylist) {
                if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent
                            .getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                    intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState name: valueOf throws for an unknown
                    // string, and a missing extra fails as well.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button, stops blinking, and
                        // resets the bar and time to the start.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // The bar is found again if onStop cleared it; a stop also blanks the
                            // title unless the no_track text is showing.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (statusText != null
                                    && !statusText.equals(
                                    getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;

                        case Playing: {
                            // Playing refreshes the bar, which also restarts the once-a-second
                            // poll.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        break;

                        // Paused shows the play button and starts the blinking time display.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                        break;

                        default:
                            break;
                    }
                    // Every state change redraws all rows so the playing row indicator follows.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // Position updates are dropped while the bar is not cached, for example after
                    // onStop.
                    if (seekBar != null) {
                        int pos = intent
                                .getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String streamTitle = intent.getStringExtra(
                            "com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows no_track. While the service is stopped and a
                    // real title is displayed, new text blanks the title instead of replacing it.
                    if (streamTitle != null
                            && streamTitle.length() != 0) {
                        if (audioService != null
                                && audioService.getPlaybackState()
                                == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(
                                getString(R.string.no_track))) {
                            streamTitle = "";
                        }
                    } else {
                        streamTitle = getString(R.string.no_track);
                    }
                    setTrackTitleText(streamTitle);
                } else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED"
                        .equals(action)) {
                    // nothing to do for a track change
                } else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                    // Service errors are shown in the title line; a missing message leaves the
                    // title as is.
                    String message = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitleText(message);
                    }
                }
            }
        }
    }

    /**
     * Runs in the background to bring cache records in line with the playlist and playback.
     * Without an audio service it only clears downloaded flags whose files are gone; with one it
     * also queues auto-downloads, stops stale playing or streaming states, and marks the current
     * track. It returns whether anything changed so the list can redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; the task reads the activity's fields through it from
         * the worker thread.
         */
        Audio272266 owner;

        protected final void onCancelled() {

        }

        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;

            // Without a playlist or cache service the task reports no change.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean isFileCachingEnabled = CacheSettings.isCacheEnabled();
                boolean isAutoCachingEnabled = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // When another list plays, an empty placeholder item stands in for the current
                    // item, so item.matches compares each row against it.
                    boolean isPlaylistPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistPlaying
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = owner.playlist.size();
                    // The loop checks cancellation on every item, so onStop's cancel stops it
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentItem);
                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag survives only if caching is enabled and
                                    // the file exists; with caching disabled every downloaded flag
                                    // is cleared.
                                    boolean fileExists
                                            = (isFileCachingEnabled
                                            && owner.cacheService != null
                                            && uri != null && uri.length() > 0 && new File(owner.cacheService.getFilePath(uri)).exists());
                                    if (!fileExists) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Auto-download picks up items still QUEUED, provided they are
                                // cacheable and not live streams; the download call is not counted
                                // as a change.
                                if ((isAutoCachingEnabled
                                        && state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()
                                            && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    // A PLAYING or STREAMING state left on a track that is no
                                    // longer current is reset to STOPPED.
                                    if ((state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)) {
                                        if (!isPlaylistPlaying
                                                || !isCurrentTrack) {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            cacheChanged = true;
                                        }
                                    }
                                }
                            }
                            // The current track of this list gets STREAMING or PLAYING from the
                            // service's mode, or PAUSED, even when the track has no cache record
                            // yet.
                            if (isPlaylistPlaying
                                    && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(
                                                uri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        owner.cacheService.setStatus(
                                                uri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file-existence check runs; playback
                    // states are left untouched.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists
                                            = (isFileCachingEnabled
                                            && owner.cacheService != null
                                            && uri != null && uri.length() > 0
                                            && new File(owner.cacheService.getFilePath(uri)).exists());
                                    if (!fileExists) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The raw AsyncTask passes results as Object, so the flag is boxed here and unboxed in
            // onPostExecute.
            return new Boolean(cacheChanged);
        }

        /**
         * Redraws all rows only when the task was not cancelled and at least one cache record
         * changed.
         */
        protected final void onPostExecute(Object obj) {
            boolean cacheChanged = ((Boolean) obj).booleanValue();
            if (!isCancelled()
                    && cacheChanged) {
                if (owner.recycler != null) {
                    RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
