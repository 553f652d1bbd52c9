/*
 * Drives a playlist screen that lists tracks in a RecyclerView and controls playback through a
 * bound AudioService, while a second bound AudioCacheService records download and play state for
 * each track URI. onStart binds both services and registers three broadcast receivers, and onStop
 * saves the playlist when needed, cancels the cache sync task, unbinds the services and
 * unregisters the receivers. The playlist is either built directly from resource arrays in
 * onCreate or loaded and expanded by Audio272235_PlaylistManager, whose PLAYLIST_* broadcasts
 * replace the playlist field and push it to the service. Shuffle and repeat modes are persisted in
 * a shared preferences file and copied into both the local playlist and the service's playlist.
 * Context-menu actions set a track as ringtone, notification or alarm sound after permission
 * checks, share a text line, drive the cache, or show track details through dialogs 2 and 3.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sytabex.musikpopsunda.CacheItem.CacheState;
import com.sytabex.musikpopsunda.Playlist.AdvanceReason;
import com.sytabex.musikpopsunda.Playlist.PlaylistExpander;
import com.sytabex.musikpopsunda.Playlist.PlaylistSource;
import com.sytabex.musikpopsunda.Playlist.RepeatMode;
import com.sytabex.musikpopsunda.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio272235 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Accent colour handed to AppUtils.getAppName when share text is empty; -1 means unset, and
     * onCreate replaces -1 with AppUtils.getDefaultColor.
     */
    int themeColor = -1;
    /**
     * Together with pendingTrackIndex, this remembers which sound type (1 ringtone, 2
     * notification, 3 alarm) and which track a permission flow is waiting on, so the request can
     * resume in onRequestPermissionsResult or onActivityResult; -1 means nothing is pending, and
     * every dismissal, denial or completion puts both back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list the adapter shows. When the service already holds a playlist that isSameAs this
     * one, onServiceConnected replaces this field with the service's object, so later changes to
     * it are seen by the service directly.
     */
    private Playlist playlist;
    private CacheSession cacheBinding;

    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
     * playlist manager; the playlist then arrives asynchronously through PlaylistManagerReceiver,
     * and onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshAdapter call starts playing track 0 and
     * then clears the flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it through showRefreshItem, and it is kept across recreation
     * under StartProgressWhenActionReady.
     */
    private boolean progressStarted;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable and is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * The trackInfo* fields hold the contents of the track details dialog (id 2);
     * onSaveInstanceState writes them and onCreate reads them back so the dialog can be rebuilt
     * after a configuration change.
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
     * Compared by isHtmlChanged with a live stream URI; when they are equal, dialog 3 skips the
     * HTML fetch and shows empty metadata at once. It is read and written from callbacks, hence
     * volatile, and saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Track whose details are being fetched for dialog 3; it is parcelled into saved state so a
     * rotation during the fetch can restart it, and it is cleared when the fetch finishes, fails
     * or is cancelled.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing; it is saved across
     * recreation and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * Tint for the play, pause, previous and next buttons and the time and title labels, and for
     * the shuffle and repeat indicators when active; applyColors overwrites this initial value
     * from the theme or toolbar swatch.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyColors starts it
     * equal to primaryColor and then takes the theme's secondary colour when a toolbar theme
     * resolves.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * One helper shared by every instance of this screen, used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects; serviceBinding marks a bind in progress so onStart does not issue a second
     * bindService before the first connects.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate the ringtone, notification, alarm and share context-menu items and the
     * share options item; all start true and nothing here changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Flipped by each blinker tick, so successive ticks alternate between showing and hiding the
     * current time label.
     */
    private boolean blinkVisible = false;

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is looked up lazily and dropped in no other place than onStop's
            // visibility reset, so a tick may run before the label exists; such ticks do nothing
            // and leave blinkVisible unchanged.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private static boolean firstRun = true;

    /**
     * Display rotation read once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which puts it back
     * to false.
     */
    private boolean retainingInstance;
    private int toolbarColor;

    /**
     * Created on the thread that builds the activity, which is the main thread, so work posted
     * from track-info callbacks runs where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Set on connection and cleared only in onDestroy; onServiceDisconnected and onStop leave the
     * reference in place and only clear serviceBound.
     */
    private AudioService audioService;

    /**
     * Reconciles the screen's playlist with whatever the service is already playing, then
     * refreshes the seek bar, blink state and mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceReference.get(); the cast assumes the
            // bound service is AudioService, which onStart and playTrackAt bind to.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A paused track makes the elapsed-time label blink, matching what
            // AudioServiceReceiver does for a Paused broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases: the service's non-empty playlist isSameAs ours, so its object is
                // adopted to keep its current index and state; it has a different non-empty
                // playlist, so neither side changes and isPlaylistPlaying stays false; or it has
                // none or an empty one, so ours is handed to it. In both changing cases startIndex
                // goes to 0 and autoplay is turned off so nothing starts on its own.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter must show the adopted object, otherwise rows would keep
                        // reading the old playlist's current index and playback state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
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

            // Icons follow the persisted modes, not the service's, since getShuffleMode and
            // getRepeatMode read preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;

    /**
     * On connection the cache service is told which cache file this screen uses, then a
     * CacheSyncTask reconciles each playlist row's cache state in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.requestCacheFile("Audio272235_cache.dat");

            // Each connection starts a fresh task; onStop cancels the current one and drops the
            // reference.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio272235.this;
            cacheSyncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName name) {
            // cacheBinding is cleared here; the connection flow above sets cacheService, not this
            // field.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Turns AudioService broadcasts into UI updates, but only while the service's playlist
     * isSameAs this screen's; broadcasts about any other playlist are dropped entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                    intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

                    // stateName must be the exact name of a PlaybackState constant; Enum.valueOf
                    // throws on null or an unknown name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // A new track is loading: show its now-playing text, show the pause
                        // button, stop the blink with the label left visible, and reset progress
                        // to 0 and 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            break;
                        // onStop drops the seekBar reference, so it is looked up again here. The
                        // title is blanked unless it already reads no_track, so a stopped player
                        // shows either nothing or the no-track message.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        // updateSeekBar reads duration and position again and reschedules
                        // progressUpdater every second while playing.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        // Pausing shows the play button and starts the blink; the position is left
                        // as it is.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }

                            break;
                        default:
                            break;
                    }

                    // Rows show per-track playing or paused state, so every state change redraws
                    // the whole list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");

                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }

                    setTrackTitle(text);
                }
                else if (!"com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)
                        && "com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");

                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Handles playlist manager results: LOADED and EXPANDED swap in the new playlist, NOT_LOADED
     * starts an expansion, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sytabex.musikpopsunda.Audio272235.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or its playlist isSameAs the one being replaced, which means the
                // service should follow the new list.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The loaded playlist carries whatever modes it was saved with, so the persisted
                // user choices are read first and written onto it.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio272235_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service sees the new list before the adapter redraws, so rows pick up
                    // the current index copied over from the service.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Written back so the saved file carries the current modes; the EXPANDED
                    // branch skips this because expandPlaylist already asked for
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // Points the service at the new object and resets startIndex, even when
                    // syncServicePlaylist has already returned early.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Restart the blink when the service is paused on this playlist, because the
                    // new views and adapter do not keep it.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.sytabex.musikpopsunda.Audio272235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            }
            else if ("com.sytabex.musikpopsunda.Audio272235.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio272235_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshItem();
            }
            else if (!"com.sytabex.musikpopsunda.Audio272235.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.sytabex.musikpopsunda.Audio272235.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field of the same name; the title text is not
                // touched here. PlaylistStatus.valueOf throws if the extra is not a constant name.
                String statusText = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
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

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the playlist field before calling, so playlist and newPlaylist are
        // the same object here and the isEqualTo check compares the service's list with the new
        // one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist that is a different list altogether is left alone: the
                    // method returns before setPlaylist, so the service keeps playing its own
                    // list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service playlist's current index is trusted only if its item matches the
                    // service's current item; otherwise the current item is searched in the new
                    // list, first as an item and then by URI, giving -1 when absent.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);

                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index,
                    // e.g. a track removed by the reload keeps the row selection the new list
                    // already had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the state lets the adapter draw the current row as playing, paused or
                // stopped without waiting for a broadcast.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Gate for most UI updates: true only when both the service and a playlist exist and the
     * service's playlist isSameAs this one.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings such as the default ringtone needs a user-granted
        // permission checked with Settings.System.canWrite; older versions need no grant.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on
        // Wi-Fi-only devices, makes this false, which hides and refuses the ringtone option.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean cachedFileExists(String url) {
        // False unless the cache service is bound and the URL is non-empty; otherwise it checks
        // the file at the path the cache service maps the URL to.
        return cacheService != null && url != null && url.length() > 0 &&
                new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Stores the pending request, then asks the user to open the system screen where this package
     * can be allowed to modify settings; onActivityResult picks up request code 50 and resumes the
     * flow.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener, so which tells them apart; any
                        // answer but OK drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step of setting a sound: WRITE_EXTERNAL_STORAGE is required before SetRingtoneService
     * is started. requestType doubles as the permission request code, so
     * onRequestPermissionsResult can map codes 1, 2 and 3 back to sound types.
     */
    private void requestAndSetSound(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the platform suggests an explanation, so a dialog is shown
            // first and the system prompt only follows an OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The listener runs later, so it reads the request code
                                        // from the stored pending field rather than the method
                                        // parameter.
                                        ActivityCompat.requestPermissions(Audio272235.this,
                                                new String[]
                                                        {
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        },
                                                pendingRequestType);
                                        break;
                                    default: {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]
                                {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                        requestType);
            }
        }
        else {
            // Permission already held: the sound is applied at once and the pending state is
            // cleared, since no callback will follow.
            switch (requestType) {
                case 1:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setSound(int trackIndex, int type) {
        // Checks run in order: external storage mounted, a playlist exists, the index is valid,
        // the track is not a live stream, and a ringtone also needs telephony; each failure shows
        // its own toast and the first one stops the rest.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The actual copying and registering is done by SetRingtoneService from
                        // the parcelled item, the playlist's asset folder and the RingtoneManager
                        // type.
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", track);
                        i.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for the toasts; callers pass only
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, and any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        String soundTypeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundTypeName;
    }

    private void applyColors(int color) {
        // -1 means no colour was given, so the primary colour comes from the toolbar theme; if
        // that theme attribute does not resolve (0), primaryColor keeps its current value.
        if (color == -1) {
            int toolBarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolBarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolBarTheme));
            }
        }
        else {
            primaryColor = color;
        }
        // secondaryColor starts equal to primaryColor and is replaced only when the toolbar theme
        // resolves, in which case ThemeUtils derives it from the themed context and the primary
        // colour.
        secondaryColor = primaryColor;

        int toolBarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolBarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolBarTheme),
                    primaryColor);
        }

        // Each control is looked up and tinted only if present, since the controls layout is
        // inflated from a ViewStub that may not yield a view.
        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView trackTime = (TextView) findViewById(R.id.time_current);

        if (trackTime != null) {
            trackTime.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {
            // Shuffle and repeat indicators get the secondary tint here; updateShuffleIcon and
            // updateRepeatIcon switch them to the primary tint when their mode is on.
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView durationText = (TextView) findViewById(R.id.time_total);

        if (durationText != null) {
            durationText.setTextColor(primaryColor);
        }
    }

    /**
     * Builds the share text for a track. With a title, any artist, album and year follow in
     * parentheses, e.g. title Song, artist A, no album, year 1999 gives "Song (A, 1999)", and a
     * remote track gets " " plus its URI appended. Without a title the URI alone is used, or an
     * empty name. The name is then placed into the listening_to string.
     */
    private String describeItem(AudioItem track) {
        String name = "";

        if (track != null) {
            name = track.title;

            if (name != null && name.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty, and commas separate only the parts present.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder(name);

                    sb.append(" (");

                    if (hasArtist) {
                        sb.append(artist);

                        if (hasAlbum) {
                            sb.append(", ").append(album);
                        }

                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    }
                    else if (hasAlbum) {
                        sb.append(album);

                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    }
                    else if (hasYear) {
                        sb.append(year);
                    }

                    sb.append(")");

                    name = sb.toString();
                }

                // Only titled remote tracks get the URI appended here; untitled tracks already use
                // the URI as their whole name.
                if (track.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }

                    name += track.uri;
                }
            }
            else {
                String url = track.uri;

                if (url != null && url.length() > 0) {
                    name = track.uri;
                }
                else {
                    name = "";
                }
            }
        }

        String text = getString(R.string.listening_to, name);

        return text;
    }

    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        // The persisted REPEAT_MODE, defaulting to OFF, is what counts; the playlist, service and
        // OFF fallbacks below apply only if no preferences object comes back. A stored name that
        // is not a RepeatMode constant makes valueOf throw.
        SharedPreferences preferences = getSharedPreferences(
                "com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            String savedRepeatMode = preferences.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());

            repeatMode = RepeatMode.valueOf(savedRepeatMode);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Keeps three copies in step: the service's mode, the local playlist's mode and the persisted
     * preference, then updates the icon and shows the toast if text is given. commit writes
     * synchronously, so a later getRepeatMode sees the new value.
     */
    private void setRepeatMode(RepeatMode newRepeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIcon(newRepeatMode);

        SharedPreferences preferences = getSharedPreferences(
                "com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIcon(RepeatMode newRepeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            // OFF and unknown modes use the plain repeat icon in the inactive tint; ONE_TRACK
            // swaps in the repeat-one icon and ALL_TRACKS the plain icon, both in the primary
            // tint.
            switch (newRepeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        // Shuffle mode is stored under PLAYLIST_MODE and defaults to SEQUENTIAL; as with repeat
        // mode, the fallback chain only runs without a preferences object, and an unknown stored
        // name makes valueOf throw.
        SharedPreferences preferences = getSharedPreferences(
                "com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            String savedShuffleMode = preferences.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());

            shuffleMode = ShuffleMode.valueOf(savedShuffleMode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Turning shuffle on reshuffles the local playlist; turning it off only changes the mode
     * field, with no reordering done here.
     */
    private void setShuffleMode(ShuffleMode newShuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;

            if (newShuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;

            // The service's playlist is reshuffled only when its order differs from the local one,
            // so a service list already in the same order as the just-shuffled local list is not
            // reordered again; without a local playlist it is always reshuffled.
            if (newShuffleMode == ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(newShuffleMode);

        SharedPreferences preferences = getSharedPreferences(
                "com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateShuffleIcon(ShuffleMode newShuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            // SHUFFLE keeps the drawable already shown and only switches to the primary tint;
            // SEQUENTIAL and other values reset the drawable and use the inactive tint.
            switch (newShuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses a single Toast so quick repeated toggles replace the message instead of stacking
     * toasts; null or empty messages are ignored.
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
     * Saves the first fully visible row into the activity's private preferences for refreshAdapter
     * to scroll back to, plus the playback state name and current index; RecyclerView.NO_POSITION
     * (nothing fully visible) is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", first);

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
     * The text is recorded even when the view is not found yet, so onSaveInstanceState can still
     * restore it; the view is looked up lazily because onStop and playTrackAt drop the cached
     * reference.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * True for any non-null string that differs from lastBadHtml, so a null URI never triggers a
     * fetch.
     */
    private boolean isHtmlChanged(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Always returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are
        // ignored.
        if (position >= 0) {
            playTrackAt(position);

            eventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each item's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and its item id carries the row position, which onContextItemSelected reads back.
        // Invalid positions produce an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);

            if (track != null) {
                menu.setHeaderTitle(track.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and telephony, because setSound refuses
            // ringtones on devices without a phone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists go through the manager, so on return to the screen the
        // manager's status decides what to do: EXPANDED re-runs expansion, SAVED reloads the file
        // with a 24-hour (86,400,000 ms) maximum age, and other states leave it alone.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio272235_PlaylistManager.getStatus(this);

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

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate under the same name, so renaming one
        // side alone loses that piece of state.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read from the live view only while it is shown; otherwise
        // the previous trackInfoScrollY is not saved and onCreate defaults it to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", progressStarted);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is read every start, so a change made on another screen takes effect when
        // this one comes back.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binds only when neither connected nor already binding; serviceBinding stays true until
        // onStop, so a connection that never arrives blocks another attempt from here.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The bind intent carries the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent i = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its reference is null, and onStop unregisters it
        // and nulls the field, so start and stop stay paired with one registration each.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Subscribes to all five playlist manager results, including PLAYLIST_SAVED, which
        // PlaylistManagerReceiver receives but takes no action on.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.sytabex.musikpopsunda.Audio272235.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272235.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272235.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the seek bar from whatever is already known; when the service is not yet bound the
        // bar is simply disabled until onServiceConnected calls this again.
        updateSeekBar();
    }

    private void updateSeekBar() {
        // The bar is looked up on every call because onStop drops the reference and the Stopped
        // handler may have looked it up separately.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Seeking is only possible while the service is playing this playlist; any other
            // situation disables the bar.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // The bar's maximum is the track duration, so seek positions and progress share
                // the service's position units; a position or duration of -1 is shown as 0:00.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Only the first call after the title view was dropped takes the title from
                    // the service; later updates come through broadcasts.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // While playing, progressUpdater is posted on the bar one second later and
                    // keeps rescheduling itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this playlist is playing; programmatic
                // setProgress calls from broadcasts and progressUpdater come with fromUser false
                // and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playback is running and the service is playing this
        // playlist; in every other case the play button shows.
        boolean playlistPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playlistPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service position once a second while it is playing; the polling ends by itself
     * when isPlaying turns false or the seek bar reference is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);

                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Brings the cache service's per-URL records in line with the files on disk and the service's
     * real playback state, off the main thread; the activity reference is set by the caller before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio272235 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // deleteAlbumArt holds CacheSettings.isCacheEnabled and resumeQueued holds
                // CacheSettings.isAutoDownloadEnabled; both are read once per run.
                boolean deleteAlbumArt = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // currentItem is the service's current item only when the service plays this
                    // playlist; otherwise AudioItem.empty() is compared, and samePlaylist being
                    // false already keeps the status block below from running.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // tracks.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String url = track.uri;
                            boolean sameTrack = track.matches(currentItem);

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // A record marked downloaded stays so only when caching is enabled
                                // and the file exists; e.g. with caching disabled every downloaded
                                // flag is cleared, and with caching on but a deleted file that one
                                // flag is cleared.
                                if (cacheItem.downloaded && !(deleteAlbumArt &&
                                        activity.cachedFileExists(url))) {
                                    activity.cacheService.setDownloaded(url, false);

                                    changed = true;
                                }

                                CacheState state = cacheItem.state;

                                // With auto-download on, queued cacheable non-live tracks are
                                // handed back to the downloader. Otherwise a record left PLAYING
                                // or STREAMING for a track that is not the one now playing is
                                // reset to STOPPED.
                                if (resumeQueued && state == CacheState.QUEUED) {
                                    if (track.isCacheable()) {
                                        if (!track.type.isLiveStream()) {
                                            activity.cacheService.download(track.uri, false, false);
                                        }
                                    }
                                }
                                else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
                                        (!samePlaylist || !sameTrack)) {
                                    activity.cacheService.setStatus(url, CacheState.STOPPED);

                                    changed = true;
                                }
                            }

                            // The row for the service's current track gets STREAMING, PLAYING or
                            // PAUSED according to the service, so the list matches what is heard.
                            if (samePlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheState.STREAMING);

                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheState.PLAYING);

                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the downloaded flags are checked; play
                    // states are left as they are.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            String url = track.uri;

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.downloaded && !(deleteAlbumArt &&
                                        activity.cachedFileExists(url))) {
                                    activity.cacheService.setDownloaded(url, false);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Reports whether any record was changed, so the UI redraws only when needed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean flag = (Boolean) result;

            // Runs on the main thread after the loop; a cancelled task or a run with no change
            // leaves the list untouched.
            if (!isCancelled() && flag && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file if it is not older than maxAge
     * milliseconds; the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.sytabex.musikpopsunda.Audio272235.PlaylistManager.action.LOAD",
                null, this, Audio272235_PlaylistManager.class);
        i.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272235_playlist.json");
        i.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    private void expandPlaylist() {
        Intent i = new Intent("com.sytabex.musikpopsunda.Audio272235.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio272235_PlaylistManager.class);
        // The manager receives a playlist built with this screen's key, source, modes and class
        // name through the static setCurrentPlaylist, which must be called before the service
        // starts, plus the ids of the four resource arrays to expand from.
        PlaylistExpander builder = new PlaylistExpander(this);

        builder.key = "Audio272235/playlist_755302_544913_272235";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio272235_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272235_track_files);
        i.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272235_track_titles);
        i.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272235_track_descriptions);
        i.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272235_track_types);
        i.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272235_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist itself.
        i.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        // Shows the refresh spinner now, or marks it pending if the options menu is not built yet.
        showRefreshItem();
    }

    private void savePlaylist() {
        Intent i = new Intent("com.sytabex.musikpopsunda.Audio272235.PlaylistManager.action.SAVE",
                null, this, Audio272235_PlaylistManager.class);
        i.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272235_playlist.json");
        // The playlist to save is passed through the manager's static slot, set before the service
        // is started.
        Audio272235_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both buttons report to the same listener, which branches on BUTTON_POSITIVE; dismissing
        // by back or outside touch goes to cancelListener.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().
                show();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, since that work
        // writes the file itself.
        if (playlistExpandable && !Audio272235_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads activity fields, so it is cancelled before the services it uses are
        // unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);

            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped so the next start looks them up again; the blink is stopped
        // with the time label left visible so a later start does not find it hidden.
        trackTitleView = null;
        seekBar = null;

        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        hideRefreshItem();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Dialog 2 shows the collected track details and dialog 3 is an indeterminate progress
        // dialog while they are fetched; both clear showingTrackInfo or the fetch state when
        // dismissed.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setIcon(0).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling the progress dialog cancels the running fetch, forgets the item so a
                // rotation does not restart it, and removes dialog 3 so the next request builds a
                // new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            trackInfoItem = null;

                            removeDialog(3);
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
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Filled on every show from the trackInfo* fields; each section's heading, divider and
        // text are hidden together when its value is empty, and the title falls back to
        // track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfo = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (trackInfo != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackInfo.setText(trackInfoTitle);
                    }
                    else {
                        trackInfo.setText(getString(R.string.track_has_no_title));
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                }
                else {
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

                        // The saved scroll offset is applied in a posted runnable because the
                        // scroll view can only scroll after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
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

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Opening dialog 3 starts the fetch that will fill dialog 2, choosing the fetcher by
            // track kind.
            AudioItem item = trackInfoItem;

            if (item != null) {
                // For a live stream the stream's page is fetched, unless its URI equals
                // lastBadHtml, in which case empty metadata is shown immediately.
                if (item.type.isLiveStream()) {
                    if (isHtmlChanged(item.uri)) {
                        trackInfoItem = item;

                        final AudioItem finalItem = item;

                        HtmlFetchTask task = new HtmlFetchTask(new Audio272235$16(this, finalItem));

                        trackInfoTask = task;

                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    trackInfoItem = item;

                    final AudioItem finalItem = item;

                    TrackInfoCallback callback = new Audio272235$17(this, finalItem);

                    // Tracks stored as assets are read through an AssetFileDescriptor; other
                    // tracks go to StreamTrackInfoTask with their URI.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);

                        trackInfoTask = task;

                        try {
                            String fullPath;

                            String file = item.uri;

                            // The asset path is folder plus "/" plus the item's URI when the
                            // playlist has a non-empty folder, e.g. folder music and uri a.mp3
                            // gives music/a.mp3; otherwise the URI alone.
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                StringBuilder sb = new StringBuilder(folder);
                                sb.append("/");
                                sb.append(file);
                                fullPath = sb.toString();
                            }
                            else {
                                fullPath = file;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // callback is posted through the handler rather than run here, because
                            // onPrepareDialog is still in progress.
                            ex.printStackTrace();

                            trackInfoTask = null;

                            trackInfoItem = null;

                            if (handler != null) {
                                final AudioItem finalItem2 = item;

                                handler.post(new Audio272235$18(this, finalItem2));
                            }
                        }
                    }
                    else {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(callback);

                        trackInfoTask = task;

                        task.execute(
                                new String[]{item.uri});
                    }
                }
            }
            else {
                // With no item to fetch, for instance after a cancel, a callback is posted through
                // the handler instead of starting a task.
                if (handler != null) {
                    handler.post(new Audio272235$19(this));
                }
            }
        }
    }

    /**
     * Called when a fetch ends; it clears the fetch state at once, then on the main thread
     * replaces the progress dialog with the details dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        trackInfoTask = null;

        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);

                    // An empty result is recognised by identity with TrackMetadata.empty(). A
                    // non-empty result makes the title the track title, two line separators, then
                    // the song title, and builds a five-line summary of status, current/limit
                    // listeners, peak, max and bitrate.
                    if (result != null && result != TrackMetadata.empty()) {
                        String sep = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();

                        String enabled = result.online != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);

                        sb.append(enabled)
                                .append(sep);

                        String text = getString(R.string.metadata_current_listeners,
                                Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));

                        sb.append(text)
                                .append(sep);

                        text = getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(result.peakListeners));

                        sb.append(text)
                                .append(sep);

                        text = getString(R.string.metadata_max_listeners,
                                Integer.valueOf(result.maxListeners));

                        sb.append(text)
                                .append(sep);

                        text = getString(R.string.metadata_bitrate,
                                Integer.valueOf(result.bitrate));

                        sb.append(text);

                        trackInfoShoutcast = sb.toString();
                    }
                    else {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so the details dialog shows only the
                    // title, any stream summary and the track's description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result starts scrolled to the top; the saved offset only applies when
                    // the same dialog is rebuilt after recreation.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;

        // The item id carries the row position set in onCreateContextMenu; -1 is treated as not
        // ours and passed to the superclass.
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need the write-settings grant, then storage permission
                // through requestAndSetSound; the group number becomes the request type.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestAndSetSound(1, index);
                        }
                        else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestAndSetSound(2, index);
                        }
                        else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestAndSetSound(3, index);
                        }
                        else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                // The share text comes from describeItem; if it is empty, a listening_to line with
                // the app name is used instead.
                case 4:
                    if (shareAllowed) {
                        Intent i = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);

                            if (track != null) {
                                String text = describeItem(track);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, themeColor));
                                }

                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                // Stores the track and opens dialog 3, whose onPrepareDialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);

                        if (track != null) {
                            track.type.isLiveStream();

                            trackInfoItem = track;

                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 queue a download of a cacheable non-live track, 11 with
                // autoplay and 12 without; without a bound cache service the same request goes as
                // a DOWNLOAD intent to AudioCacheService.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);

                        if (track != null && track.isCacheable()) {
                            if (!track.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, true);
                                }
                                else {
                                    Intent i = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", track.uri);
                                    i.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                                    startService(i);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);

                        if (track != null && track.isCacheable()) {
                            if (!track.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, false);
                                }
                                else {
                                    Intent i = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", track.uri);
                                    i.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
                                    startService(i);
                                }
                            }
                        }
                    }

                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(index);

                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }

                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    playTrackAt(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 16 and 17 send pause or stop to the service, but only when the service
                // plays this playlist and the row is its current track.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                        if (samePlaylist) {
                            boolean restart = playlist.isCurrentIndex(index);

                            if (restart) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent i = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(i);
                            }
                        }
                    }

                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                        if (samePlaylist) {
                            boolean restart = playlist.isCurrentIndex(index);

                            if (restart) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent i = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(i);
                            }
                        }
                    }

                    break;
                // Resets saved progress: for the current track of the playing playlist the service
                // also seeks to 0; for any other row only the cache service's stored progress for
                // that URI goes to 0. The list redraws only when something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean repeatIsChanged = false;
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                        if (samePlaylist) {
                            boolean newTrack = playlist.isCurrentIndex(index);

                            if (newTrack) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(index), 0);
                                }

                                repeatIsChanged = true;
                            }
                            else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);

                                repeatIsChanged = true;
                            }
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);

                            repeatIsChanged = true;
                        }

                        if (repeatIsChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                // Deletes the cached file through the bound cache service, or with a DELETE intent
                // to AudioCacheService when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);

                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCacheFile(track.uri);
                            }
                            else {
                                Intent i = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", track.uri);
                                startService(i);
                            }
                        }
                    }

                    break;
                default:
                    processed = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play hands the local playlist to the service and starts it at the playlist's current
            // index, or at 0 without a playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                ShuffleMode currentShuffleMode = getShuffleMode();

                if (currentShuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                RepeatMode currentRepeatMode = getRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is the sound type set by requestAndSetSound; a grant applies that sound
        // to the stored track, a denial does nothing, and the pending state is cleared either way.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown as an action with the share icon when allowed, and
        // removed from the menu otherwise.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner request made
        // before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStarted) {
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running fetch is cancelled so its callback cannot post to a destroyed activity; the
        // service reference is dropped only here.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * If the refresh item already exists its action view is expanded now; otherwise
     * progressStarted records the request for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            progressStarted = false;
        }
        else {
            progressStarted = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending flag, so a finished
     * or failed expansion is not replayed later.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStarted = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle and repeat submenus are checked to match the persisted modes each time the
        // menu opens.
        MenuItem audioPlayModeItem = menu.findItem(R.id.shuffle_mode);

        if (audioPlayModeItem != null) {
            SubMenu submenu = audioPlayModeItem.getSubMenu();

            if (submenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();

                int id = shuffleMode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = submenu.findItem(id);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();

            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();

                int id;

                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeItem = submenu.findItem(id);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and playback state are written on every pause, so refreshAdapter can
        // restore the scroll after the activity comes back.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Moves the local current index, then starts playback of that row through the service's play
     * action with TRACK_INDEX; nothing plays when the adapter has no item at that index or the
     * service reference is null.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", index);
                startService(serviceIntent);

                // The title view is dropped so updateSeekBar takes the new now-playing text from
                // the service.
                trackTitleView = null;
                // When not bound, the play intent itself is used to bind, and onServiceConnected
                // will refresh the bar; otherwise the bar is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;

                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings; if the
        // grant is now present, the storage-permission step continues with the stored type and
        // track, otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestAndSetSound(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272235_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        // Repeat items need a playlist and count as handled only then; shuffle items never mark
        // themselves handled, so the superclass still sees them.
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);

                    processed = true;
                }

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);

                    processed = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);

                    processed = true;
                }

                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);

                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);

                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                processed = true;

                break;
            // Saves the scroll position first, then rebuilds the playlist from resources and shows
            // the spinner.
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();
                processed = true;

                eventName();
                getActivityTitleForAnalytics();

                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }

                processed = true;

                break;
            case R.id.share:
                String text = "";

                // With a track loaded in the service, the text is listening_to plus the
                // now-playing text (skipped when it is empty or no_track) and, for remote tracks,
                // the URI; otherwise it describes the local current item; failing both, it names
                // the app.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();

                    if (track != null) {
                        if (track.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }

                            text += track.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);

                processed = true;

                break;
            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int statusColor) {
        // -1 means no toolbar colour was found, so the controls keep their background; statusColor
        // goes to applyColors, where -1 again means take the colour from the theme.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(statusColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio272235_activity_title);

        // The music controls come from a ViewStub; an inflated id of -1 equals View.NO_ID, so the
        // inflated layout keeps its own root id.
        ViewStub controlsSource = (ViewStub) findViewById(R.id.music_controls);

        if (controlsSource != null) {
            controlsSource.setLayoutResource(R.layout.music_controls);
            controlsSource.setInflatedId(AdapterView.INVALID_POSITION);

            View v = controlsSource.inflate();

            if (v == null) {
                controlsSource.setVisibility(View.GONE);
            }
        }

        // All six control buttons route their clicks to onClick, which dispatches on view id.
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

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getDefaultColor(this);
        }

        boolean restoringTrackInfo;

        // Restores the track-info and spinner state saved in onSaveInstanceState;
        // restoringTrackInfo is true when a fetch was in progress or the details dialog was open.
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            restoringTrackInfo = trackInfoItem != null ? true : wasShowingTrackInfo;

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

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // Cleared on each creation so a restored activity never starts playback by itself.
        pendingRefresh = false;

        // If the manager is already loading or expanding, for example after a rotation, no new
        // request is made and its broadcast will deliver the playlist.
        boolean loading = Audio272235_PlaylistManager.isLoadingOrExpanding(this);

        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272235_track_types,
                    R.array.Audio272235_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The saved file may be up to 24 hours old normally; while track info is being
                // restored a maximum age of 0 is passed instead.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;

                loadPlaylist(maxAge);
            }
            else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays, with the persisted modes, and shown at once.
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.key = "Audio272235/playlist_755302_544913_272235";

                PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio272235_track_files,
                        R.array.Audio272235_track_titles,
                        R.array.Audio272235_track_descriptions,
                        R.array.Audio272235_track_types);

                trackBuilder.source = PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();

                this.playlist = trackBuilder.build();

                refreshAdapter();
            }
        }
        else {
            // A fresh start during a manager load still needs to know whether the refresh action
            // applies; a restored activity already read it from saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio272235_track_types, R.array.Audio272235_track_files);
            }

            if (Audio272235_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Initial colours come from the theme; onToolbarSwatchReady may apply different ones
        // later.
        applyColors(-1);
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, so scroll state and
     * view holders survive playlist swaps.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio272235));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                // Scrolls back to the first visible row saved by savePlaybackState, or to the top
                // when nothing was saved.
                int index = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // A pending refresh starts track 0 only when the service is stopped, or paused on
                // a different playlist; either way the flag is cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }

                pendingRefresh = false;
            }
        }
    }
}
