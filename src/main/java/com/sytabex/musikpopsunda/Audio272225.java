/*
 * Shows one fixed playlist of audio tracks and drives playback through a bound AudioService,
 * keeping its seek bar, title, buttons and list rows in step with the service through broadcasts.
 * onStart binds the player and cache services and registers the receivers; onStop saves the
 * playlist when it is expandable, cancels the cache sync, unbinds and unregisters them. The
 * playlist is either built straight from resource arrays or loaded and expanded by
 * Audio272225_PlaylistManager, which hands the result back through a static and a broadcast.
 * Shuffle and repeat modes live in a shared preferences file and are copied onto each new
 * playlist. Row context actions set ringtones after write-settings and storage permission checks,
 * share, manage cached downloads, or fetch track info through managed dialogs 3 and 2.
 */
package com.sytabex.musikpopsunda;

import android.Manifest;
import android.annotation.SuppressLint;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the transport buttons and as both row-click and row-context-menu
 * listener for PlaylistAdapter, so every user action on the list and controls is routed to methods
 * of this one activity.
 */
public class Audio272225 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    static private boolean firstRun = true;

    /**
     * Turns player broadcasts into UI updates. Every broadcast is dropped while the service is
     * unbound or playing some other playlist, so playback started from another screen never
     * changes this screen's seek bar, title or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Before onServiceConnected runs, audioService is null and isPlayingThisPlaylist
            // returns false, so broadcasts that arrive during binding are ignored; updateSeekBar
            // in onServiceConnected catches up instead.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the state extra is absent,
                // so the sender must always include a valid state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // A new track is being prepared: show its title, switch to the pause button,
                    // and reset the position display to zero before any POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // The blinker hides and shows the current-time view in turn, so after
                        // stopping it the view is forced visible; otherwise it could stay hidden
                        // if it stopped on an invisible phase.
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop clears seekBar, so a stop broadcast that arrives after the screen
                        // returns looks the view up again before resetting it.
                        if (seekBar==null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Once playback stops, a real track title is blanked, but the no_track
                        // placeholder is left as it is, so the title area only changes when it
                        // held an actual track name.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateSeekBar rereads duration and position from the service and
                        // restarts the once-a-second progressUpdater, which stops rescheduling
                        // itself whenever the service is not playing.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused playback makes the current time blink until a Playing, Preparing or
                    // Stopped state stops the blinker again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // List rows show per-track playback state, so the whole list is redrawn after each
                // state change; recyclerView is set in onCreate, before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra uses the same unit as the seek bar's max, which updateSeekBar
                // takes from audioService.getDuration, so it can be written straight into the bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text falls back to the no_track placeholder; a
                // non-empty text is still blanked when the service has stopped and the title
                // currently shows a real track, matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }

            else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a broadcast without a message leaves the
                // title unchanged.
                String text = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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

    /**
     * Handles the replies to the LOAD and EXPAND requests sent to Audio272225_PlaylistManager and
     * swaps the new playlist into the activity, the adapter and, when appropriate, the player
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sytabex.musikpopsunda.Audio272225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because afterwards the comparison with the
                // old playlist would be lost. It is true when the service has no playlist at all
                // or holds one that isSameAs the current one, and false while the service is
                // unbound.
                boolean isPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                // The stored modes win over whatever the loaded file carried, so a user's shuffle
                // or repeat choice survives reloading.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                // The manager passes the playlist through a static rather than in the intent; a
                // null here means nothing usable was produced and the current playlist is kept.
                Playlist newPlaylist = Audio272225_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field already points at newPlaylist here, so passPlaylistToService
                    // compares the service's playlist against the new one while moving the current
                    // track over, and this runs before refreshList so the adapter draws the
                    // carried-over index.
                    passPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Sends a SAVE request with this playlist set as the manager's current one,
                    // writing the mode-adjusted playlist back to the JSON file.
                    savePlaylist();
                    // When the service was playing this playlist or had none, it is pointed at the
                    // new instance and restarted from index 0 of its own order.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service keeps the time blinking after the swap, since updateSeekBar
                    // does not start the blinker itself.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.sytabex.musikpopsunda.Audio272225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the track resource arrays;
                // the manager answers that request with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.sytabex.musikpopsunda.Audio272225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED but without savePlaylist, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean isPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                Playlist newPlaylist = Audio272225_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    passPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner stops even when the manager produced no playlist.
                hideRefreshAction();
            }
            else if ("com.sytabex.musikpopsunda.Audio272225.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the refresh spinner; other statuses are ignored.
                // PlaylistStatus.valueOf throws for a status name that is not one of its
                // constants.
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

    /**
     * Background pass over the playlist that reconciles the cache service's per-track records with
     * files on disk and with the player's current state. The owning activity must be set in
     * activity before execute, as cacheServiceConnection does; doInBackground returns true when
     * any record changed so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        Audio272225 activity;

        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;

                // With no playlist or an unbound cache service the task does nothing and reports
                // no change.
                if (activity.playlist != null && activity.audioCacheService != null) {
                    // Both settings are read once at the start of a run and apply to every track
                    // in it.
                    boolean deleteUnused = CacheSettings.isCacheEnabled();
                    boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                    if (activity.audioService != null) {
                        // True only when the service's playlist isSameAs this one; only then can a
                        // track here be the one playing.
                        boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                        // When another playlist is playing, AudioItem.empty() stands in for the
                        // current item so item.matches has something to compare with rather than
                        // null.
                        AudioItem currentItem = (isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                        int count = activity.playlist.size();
                        // isCancelled is checked on each track so cancel(true) from onStop ends a
                        // long pass early.
                        for (int i = 0; i < count && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String url = item.uri;
                                boolean isCurrentItem = item.matches(currentItem);
                                if (activity.audioCacheService.contains(url)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                    // A record marked downloaded keeps that mark only when the
                                    // cache is enabled and its file exists. For example,
                                    // downloaded with the cache disabled, or with the file gone,
                                    // is reset to not downloaded and counts as a change.
                                    if (cacheItem.downloaded && !(deleteUnused && activity.cacheFileExists(url))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // Queued downloads are resumed only when auto download is on
                                    // and the track is cacheable and not a live stream; other
                                    // queued tracks stay queued.
                                    if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                        if (item.isCacheable() && !item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri, false, false);
                                        }
                                    } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentItem)) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                                // The current track of this playlist gets STREAMING, PLAYING or
                                // PAUSED from the live service state; a stopped service leaves its
                                // mark as it is. This runs whether or not the cache already held a
                                // record for the url.
                                if (isPlaying && isCurrentItem) {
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
                        // Without the player service only the downloaded flags are reconciled;
                        // play-state marks are left untouched.
                        int count = activity.playlist.size();
                        for (int i = 0; i < count && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String url = item.uri;
                                if (activity.audioCacheService.contains(url)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                    if (cacheItem.downloaded && !(deleteUnused && activity.cacheFileExists(url))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }


            return new Boolean(changed);
        }

        protected final void onPostExecute(Boolean result) {
            // A cancelled task, or one that changed nothing, leaves the list alone; the Boolean
            // result is unboxed here.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected final void onCancelled() {
        }
    }

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getDefaultColor and it is passed
     * on to AppUtils.getAppName when building share text.
     */
    int defaultColor = -1;

    private Playlist playlist;

    private CacheSession cacheService;

    /**
     * Action waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. It survives
     * the write-settings screen and the permission dialog so the action can resume afterwards.
     */
    private int pendingRequestType = -1;

    /**
     * Playlist position the pending action applies to, -1 when nothing is pending; cleared
     * together with pendingRequestType.
     */
    private int pendingRequestSubtype = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Colors for the controls; applyToolbarColor overwrites both from the toolbar theme or the
     * swatch accent, and updateShuffleIndicator and updateRepeatIndicator use textColor for an
     * active mode and tintColor for an inactive one.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * serviceBound turns true in onServiceConnected; bindingStarted marks a bind request still
     * waiting, so onStart and playTrack do not bind twice. onStop resets both because
     * unbindService does not call onServiceDisconnected.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * These flags gate both the context menu entries and their handlers; all start true here.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean showShareMenu = true;

    /**
     * Last text given to setTrackTitle; it is saved in instance state and compared against the
     * no_track placeholder to decide when a stop blanks the title.
     */
    private String statusText;

    /**
     * Phase of the blink: the next tick shows the time view when true and hides it when false.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so it runs posted work on the main thread; track-info callbacks
     * from background tasks use it to touch views.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Whether the track resources need expansion by the playlist manager; restored from instance
     * state and controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshList starts track 0.
     */
    private boolean refreshPending;
    /**
     * Records a refresh spinner requested before the options menu existed, so onCreateOptionsMenu
     * can start it once refreshMenuItem is known.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; restored from instance state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean retainingInstance;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Binding callback for the player service; it fills audioService and reconciles the service's
     * playlist with this screen's.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder iService) {
            audioService = (AudioService)((ServiceBinder) iService).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // When the screen returns to a paused track, the time starts blinking at once instead
            // of waiting for a state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service with no tracks receives this playlist with auto play off, so
                // merely opening the screen never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators follow the stored modes rather than the service's, so the preferences
            // file stays the source of truth.
            updateShuffleIndicator(loadPlaylistMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Called only when the connection is lost without an unbind, so bindingStarted is left for
        // onStop to reset.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binding callback for the cache service; each connection asks the service for this activity's
     * cache file and starts a fresh CacheSyncTask, which onStop cancels.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder iService) {
            audioCacheService = (AudioCacheService)((ServiceBinder) iService).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestCacheFile(CacheFilename);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio272225.this;
            cacheSyncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Each tick toggles the current-time view between visible and invisible; callers that stop it
     * set the view visible again because the last tick may have hidden it.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        public final void run() {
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
     * Polls the service position once a second while it plays and stops rescheduling as soon as
     * isPlaying is false; updateSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar gets -1, which ProgressBar
                    // clamps to its minimum, and the text shows zero.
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
     * Both buttons share one listener that switches on the button index; back or an outside touch
     * reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First permission gate, on API 23 and later: stores the pending action and offers the system
     * screen where the user lets this package write settings. The reply comes to onActivityResult
     * as request code 50, which retries applyWithPermission; declining or cancelling drops the
     * pending action.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestType = type;
        pendingRequestSubtype = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestSubtype = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                pendingRequestType = -1;
                pendingRequestSubtype = -1;
            }
        });
    }

    /**
     * Second gate: with storage write permission granted the sound is applied at once and the
     * pending action cleared. Otherwise permission is requested with the action type as request
     * code, so onRequestPermissionsResult can map codes 1, 2 and 3 back to the sound type, showing
     * a rationale dialog first when the platform asks for one.
     */
    private void applyWithPermission(final int requestType, final int position) {
        pendingRequestType = requestType;
        pendingRequestSubtype = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog runs later, so it reads the stored
                                // pendingRequestType, which still holds requestType unless another
                                // request replaced it meanwhile.
                                ActivityCompat.requestPermissions(
                                        Audio272225.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestSubtype = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestType = -1;
                        pendingRequestSubtype = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(
                        Audio272225.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        }
        else {
            // Request types map to RingtoneManager constants, for example type 2 to
            // TYPE_NOTIFICATION; any other type does nothing, though the pending action is cleared
            // either way.
            switch (requestType) {
                case 1:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestSubtype = -1;
        }
    }

    /**
     * Before API 23 apps could not be denied writing system settings at runtime, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device without
     * calls, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The view is looked up lazily and cached; statusText is set even when the view is missing so
     * the title can still be saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Selects the track, hands this playlist to the service and sends the play action with the row
     * index. Nothing is sent while the service is unbound or the adapter has no item at that
     * position, though the playlist index is still moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio272225.this, audioService.getClass());
            intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar call setTrackTitle with the
            // service's now-playing text on its next run.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind; onServiceConnected then
            // calls updateSeekBar.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Each entry's item id carries the playlist position and its group id names the action, which
     * onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification sound, 3 alarm,
     * 4 share. An invalid position yields an empty menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that can take calls.
            if (canSetRingtone && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id with the item id as playlist position; an id of -1 or an unknown
     * group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // gettingTrackInfo tells onPrepareDialog(3) which track to fetch;
                            // showing dialog 3 both displays the progress dialog and starts that
                            // fetch.
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;

                case 1:
                    if (canSetRingtone) {
                        // Write-settings access is checked before storage permission; once it is
                        // granted, onActivityResult resumes at applyWithPermission.
                        if (canWriteSettings()) {
                            applyWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    result = true;
                    break;

                case 2:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            applyWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    result = true;
                    break;

                case 3:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            applyWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    result = true;
                    break;

                case 4:
                    if (canShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                // Builds the share text from the track's metadata, falling back to
                                // the app name when the text comes back empty.
                                String text = buildListeningText(shareItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    result = true;
                    break;

                // Downloads the track and plays it when done. With the cache service bound it is
                // called directly; otherwise the same request goes to AudioCacheService as a
                // DOWNLOAD intent. Live streams and uncacheable tracks are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem streamItem = playlist.getItem(position);
                        if (streamItem != null) {
                            if (streamItem.isCacheable() && !streamItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(streamItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", streamItem.uri);
                                    intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    result = true;
                    break;

                // Same as the download above but without playing once the file arrives.
                case 12:
                    if (playlist != null) {
                        AudioItem onlyItem = playlist.getItem(position);
                        if (onlyItem != null) {
                            if (onlyItem.isCacheable() && !onlyItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(onlyItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", onlyItem.uri);
                                    intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;

                // Removes the track's cached file, directly or through a DELETE intent when the
                // cache service is unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(position);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(deleteItem.uri);
                            } else {
                                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;

                // Cancelling needs the bound cache service; without it the request is dropped.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(position);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    result = true;
                    break;

                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                // Pauses only when the row is the current track of the playlist the service is
                // playing; other rows do nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isPausable = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (isPausable) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;

                // Stops under the same rule as pause: only the service's current track of this
                // playlist.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isStoppable = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (isStoppable) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;

                // For the current track of the playing playlist the service seeks to 0 and the
                // stored progress is reset; for any other row only the stored cache progress is
                // reset, which needs the cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isRestorable;
                        isRestorable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean changed = false;
                        if (isRestorable) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Returns "audio_event", derived by lowercasing the activity type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272225_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the track is not a live stream, and a ringtone is only set on a phone; the first failed
     * check shows a toast. Passing every check hands the item, its folder and the sound type to
     * SetRingtoneService.
     */
    private void setItemAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else {
                    if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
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

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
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

    /**
     * The parent screens are listed in a resource array rather than in code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * An accentColor of -1 means use the primary color of the toolbar theme; when that theme
     * attribute does not resolve, textColor keeps its previous value. tintColor is the theme's
     * secondary color derived from textColor, for inactive indicators; everything else gets
     * textColor.
     */
    private void applyToolbarColor(int accentColor) {
        if (accentColor == -1) {
            int themeStyleRes;
            themeStyleRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeStyleRes != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeStyleRes));
            }
        } else {
            textColor = accentColor;
        }
        tintColor = textColor;
        int themeStyleRes;
        themeStyleRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeStyleRes != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeStyleRes), textColor);
        }
        ImageView image;
        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
    }

    /**
     * A color of -1 leaves the controls' background as it was, but the accent color is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout linearLayout;
            linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Exactly one of play and pause is visible: pause only when playback is active and the service
     * is playing this playlist, so another screen's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingThis = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the shuffle mode on both the local and the service playlist and stores it. When they
     * are one instance, adopted in onServiceConnected, hasSameOrder is true after the first
     * shuffle, so the order is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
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
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so loadPlaylistMode called right after, as in
                // onPrepareOptionsMenu, sees the new mode.
                editor.commit();
            }
        }
        // The menu passes null to change the mode silently; the toolbar button passes a message to
        // show.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle on is shown by the strong textColor; off and any other mode use the plain shuffle
     * icon tinted with tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView;
        imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator and stores the
     * mode name for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the repeat icon and
     * differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The PorterDuff filter on the next line replaces this one, leaving textColor
                    // as the tint.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. An
     * expander-built playlist carrying the key, stored modes and this class name is set as the
     * manager's current playlist before the request starts, the manager is told to save the result
     * to the JSON file, and the refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272225.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272225_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio272225.this);
        expander.key = "Audio272225/playlist_755302_544913_272225";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio272225_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272225_track_files);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272225_track_titles);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272225_track_descriptions);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272225_track_types);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272225_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Asks the manager for the saved playlist file with an age limit; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 24 hours, or 0 when track info is
     * showing or pending, and onRestart passes 24 hours.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272225.PlaylistManager.action.LOAD", null, Audio272225.this, Audio272225_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272225_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * Formats a track as its title with any of artist, album and year in parentheses, comma
     * separated and in that order, plus the uri for remote tracks, then wraps it in the
     * listening_to string. For example title "Song", artist "A", album "B" gives "Song (A, B)". A
     * track without a title uses its uri, or empty text when that is empty too.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // title is never empty here, so a remote uri is always preceded by a space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String itemUrl = item.uri;
                title = (itemUrl != null && itemUrl.length() > 0 ? item.uri : "");
            }
            text = title;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Creates the adapter on the first call and later swaps only its playlist, then scrolls to the
     * row saved by savePlaybackState. That row comes from this activity's own preferences,
     * separate from the shared file holding the modes.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272225));
            }
            else {
                PlaylistAdapter adapter;
                adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh plays track 0 only when the service is stopped, or paused on some
            // other playlist; playback already under way on this playlist is left alone.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Name of this activity's cache record file, passed to the cache service each time it
     * connects.
     */
    static private final String CacheFilename = "Audio272225_cache.dat";

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL. The fallback chain below is reached
     * only when the preferences object is null, since valueOf throws on an unknown name instead of
     * returning null.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences sharedPreferences;
        sharedPreferences = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String modeString = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Same pattern for the repeat mode, defaulting to OFF; an unknown stored name makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences;
        sharedPreferences = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String modeString = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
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
     * Stores the first fully visible row, 0 when none is, plus the playlist's state name and
     * current index. It runs in onPause and before a refresh, and refreshList scrolls back to the
     * stored row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        String stateName = playlist.playbackState.name();
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putString("playerState", stateName);
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist is loaded and the service's playlist
     * isSameAs it; receivers, buttons and the seek bar use this to ignore playback of other
     * playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    // Carries the service's current track and state over to a freshly loaded playlist, then hands it to the service.
    private void passPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The receivers have already pointed the playlist field at newPlaylist, so this
                // asks whether the service's playlist differs from it; when it does not, the index
                // is left alone and only the state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different playlist is playing elsewhere; return without handing over, so
                    // that playback is undisturbed.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's index is unset or no longer holds its current item, the
                    // current item is looked up in the new list, first as an item and then by uri.
                    // For example, a track at index 4 of the old list that moved to 5 after a
                    // track was inserted is found at 5.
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
                // The service's state is copied even when the index was left alone, so the adapter
                // shows the right play state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False while the cache service is unbound or the url is null or empty; CacheSyncTask calls
     * this from its background thread.
     */
    private boolean cacheFileExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * The manager reads the playlist from its static rather than from the intent, so it is set
     * just before the request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272225.PlaylistManager.action.SAVE", null, Audio272225.this, Audio272225_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272225_playlist.json");
        Audio272225_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Before the options menu exists the request is only remembered in refreshSpinning;
     * onCreateOptionsMenu replays it once refreshMenuItem is known.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * The seek bar is always looked up again, since onStop clears the field. It is enabled only
     * while the service plays this playlist; then its max becomes the track duration, position and
     * total time texts are filled, polling restarts while playing, and a drag seeks the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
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
                    // A duration of -1 means unknown and shows as zero.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act; service updates calling setProgress come with
                        // fromUser false and are not echoed back as seeks.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
                // Buttons are synced with the live service state each time the seek bar is
                // refreshed.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Handles the transport and indicator buttons. Play always points the service at this playlist
     * before starting its current index; prev and next drive the service only when it is playing
     * this playlist and otherwise just move the local selection.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent;
                        intent = new Intent(audioService.getPlayAction(), null, Audio272225.this, audioService.getClass());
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
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio272225.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio272225.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio272225.this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            // Moving the selection without playback; the list is redrawn so the
                            // new current row is marked.
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio272225.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio272225.this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio272225.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // The toggle reads the stored mode, not the playlist's, so the button always
                    // flips what the menu shows.
                    if (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // each step.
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
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of stacking several toasts.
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
     * Track-info dialog state: showTrackInfo fills these fields, onPrepareDialog(2) shows them,
     * and onSaveInstanceState and onCreate carry them across recreation. gettingTrackInfo is the
     * track whose info is being fetched; a non-null restored value marks a fetch to redo.
     * trackInfoTask is the running fetch, cancelled from dialog 3 and onDestroy.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml with a live-stream uri and restored from saved state; a matching
     * uri skips the HTML fetch.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Managed dialogs: 2 shows track details and keeps its inflated view in trackInfoView for
     * onPrepareDialog, and closing it clears showingTrackInfo; 3 is the progress dialog for a
     * running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case 2:
                @SuppressLint("InflateParams") View dialogView;
                dialogView = this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                        .setIcon(0)
                        .setView(dialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int arg) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the fetch and removes dialog 3, so the next showDialog(3) goes
                // through onPrepareDialog and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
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

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri counts as not new.
     */
    private boolean isNewBadHtml(String source) {
        return (source != null && !source.equals(lastBadHtml));
    }

    /**
     * Called by the fetch callbacks, possibly off the main thread, so the dialog work is posted to
     * the handler. The task references are cleared first so a late cancel does not touch a
     * finished fetch.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            String separator = System.getProperty("line.separator");
                            // Compares by reference against TrackMetadata.empty(); only other
                            // metadata objects add the song title and listener statistics.
                            if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                                String trackTitle = trackMetadata.getSongTitle();
                                if (trackTitle.length() > 0) {
                                    // A stream titled "Radio" playing "Song" shows "Radio", a
                                    // blank line, then "Song".
                                    trackInfoTitle = item.title + separator + separator + trackMetadata.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                // Any non-zero online value counts as online; each statistic takes
                                // its own line in the text.
                                String onlineString = (trackMetadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                                trackInfoShoutcast =
                                        onlineString + separator +
                                                getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + separator +
                                                getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + separator +
                                                getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + separator +
                                                getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }

                            // Artist, album and year are cleared, so their sections of dialog 2
                            // stay hidden.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewBadHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * For dialog 2 each section's heading, divider line and text are shown with their value or
     * hidden together when it is empty. For dialog 3 the fetch for gettingTrackInfo starts here,
     * since showDialog(3) calls this every time the dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading;
                    View artistLine;
                    TextView artistText;
                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    View albumHeading;
                    View albumLine;
                    TextView albumText;
                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    View yearHeading;
                    View yearLine;
                    TextView yearText;
                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    View shoutcastHeading;
                    View shoutcastLine;
                    TextView shoutcastText;
                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    View descriptionHeading;
                    View descriptionLine;
                    TextView descriptionText;
                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView;
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the new description has been
                                // laid out; scrolling sooner could be clamped to the old content
                                // height.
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem trackItem = gettingTrackInfo;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // Live streams are queried over HTML unless this uri matches lastBadHtml, in
                    // which case the dialog opens at once with empty metadata.
                    if (isNewBadHtml(trackItem.uri))
                    {
                        gettingTrackInfo = trackItem;
                        HtmlFetchTask.LoadCallback htmlFetchCallback = new Audio272225$16(Audio272225.this, trackItem);
                        HtmlFetchTask htmlFetchTask;
                        htmlFetchTask = new HtmlFetchTask(htmlFetchCallback);
                        trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{trackItem.uri});
                    }
                    else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                }
                else {
                    gettingTrackInfo = trackItem;
                    String fixedPath;
                    TrackInfoCallback callback = new Audio272225$17(this, trackItem);
                    // Assets are opened relative to the playlist folder when it is set, for
                    // example folder "audio" and uri "a.mp3" give "audio/a.mp3".
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            fixedPath = trackItem.uri;
                            String folder;
                            folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fixedPath = folder + "/" + fixedPath;
                            }
                            AssetFileDescriptor afd;
                            afd = getAssets().openFd(fixedPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio272225$18(Audio272225.this, trackItem));
                            }
                        }
                    }
                    else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                    }
                }
            }
            else {
                // Dialog 3 shown with no track to fetch; a runnable is posted to the handler
                // instead of starting a task.
                if (handler != null) {
                    handler.post(new Audio272225$19(Audio272225.this));
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If writing is now allowed and
     * an action is still pending, the storage check resumes; otherwise the action is dropped. The
     * result always reaches the superclass too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestSubtype != -1) {
                    applyWithPermission(pendingRequestType, pendingRequestSubtype);
                }
            }
            else {
                pendingRequestType = -1;
                pendingRequestSubtype = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Share is pinned to the toolbar with its icon or removed; refresh is kept only when the
     * playlist can be refreshed, and a spinner requested earlier is started once refreshMenuItem
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The shuffle and repeat submenus are checked from the stored modes each time the menu opens,
     * so they always reflect the last setting from the buttons or the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; returning false lets the superclass see the item too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Shuffle entries change the mode silently and still report unhandled, so they reach
            // the superclass as well.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Repeat entries only act while a playlist is loaded; otherwise they fall through to
            // the superclass.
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

            // Saves the list position first so refreshList can scroll back to it once the expanded
            // playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio272225.this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Share text prefers the service's now-playing title plus a remote uri, then the
            // playlist's current item, and finally the app name.
            case R.id.share:
                String text;
                text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                        text = title;
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = buildListeningText(item2);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                }
                Intent shareIntent;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position and playback state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * track-info state, then either builds the playlist from resources or asks the playlist
     * manager for it.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio272225_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated view keeps the id from its own layout rather
            // than taking one from the stub.
            controlsStub.setInflatedId(-1);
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
        ImageButton ib;
        ib = (ImageButton) findViewById(R.id.prev);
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
        // The layout must contain the recycler; fixed size lets RecyclerView skip relayout when
        // only row contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppUtils.getDefaultColor(this);
        }
        boolean needLoadTrackInfo = false;
        // A track-info fetch that was running when the activity was destroyed is redone, which
        // forces the playlist reload below to ignore file age.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                needLoadTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // When the manager is busy, no request is started; on a fresh start only the refresh flags
        // are set, and the result arrives through PlaylistManagerReceiver once onStart registers
        // it.
        if (!Audio272225_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272225_track_types, R.array.Audio272225_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, well within int range before widening to
                // long.
                long maxAgeMillis = 24 * 60 * 60 * 1000; // 24 hours
                if (showingTrackInfo || needLoadTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylistIfStale(maxAgeMillis);
            }
            else {
                // Playlists that need no expansion are built synchronously from the resource
                // arrays with the stored modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio272225.this);
                expander.key = "Audio272225/playlist_755302_544913_272225";
                expander = expander.fromResources(Audio272225.this, R.array.Audio272225_track_files,
                        R.array.Audio272225_track_titles, R.array.Audio272225_track_descriptions,
                        R.array.Audio272225_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadPlaylistMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272225_track_types, R.array.Audio272225_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio272225_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 selects the theme colors until onToolbarSwatchReady supplies an accent.
        applyToolbarColor(-1);
    }

    /**
     * Cancels any track-info fetch so its callback does not post dialogs to a finished activity,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request codes 1 to 3 are the action types passed by applyWithPermission; when granted the
     * sound is set for the stored position. The pending action is cleared whether or not
     * permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestID, String[] permissions, int[] grantResults) {
        switch (requestID) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestSubtype, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestSubtype, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestSubtype, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestID, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestSubtype = -1;
    }

    /**
     * On return from the background an expandable playlist is refreshed: a status of EXPANDED
     * triggers a new expansion, SAVED a reload if the file is older than 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio272225_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000); // 24 hours
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The dialog's scroll offset is read from the live
     * view only while track info is showing; otherwise the last saved value is not stored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player only when it is neither bound nor binding, then the cache service, and
     * registers each receiver once; the fields are null again after onStop. updateSeekBar runs
     * before the service connects, leaving the bar disabled until onServiceConnected updates it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.Audio272225.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272225.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272225.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services and unregisters the receivers.
     * Flags are reset by hand because unbindService does not trigger onServiceDisconnected.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio272225_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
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
        // Cached views are dropped so the next start looks them up again; the spinner and blinker
        // stop and the time view is left visible.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
