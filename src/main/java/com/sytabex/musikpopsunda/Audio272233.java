/*
 * Runs a playlist screen that builds or loads a Playlist, lists it in a RecyclerView, and drives
 * playback by sending start-service intents to a bound AudioService for play, pause, stop, skip
 * and seek. onStart binds the audio and cache services and registers three broadcast receivers,
 * and onStop unbinds and unregisters them, so most code null-checks audioService and cacheService
 * before use. Loading, expanding and saving the playlist happen in Audio272233_PlaylistManager,
 * which hands the playlist over through a static slot and replies by broadcast.
 * PlaylistManagerReceiver then installs the new list on the screen and in the service. Shuffle and
 * repeat modes are persisted in shared preferences and reread on every query. The context menu
 * adds track-info dialogs, sharing, cache downloads and ringtone setting behind a two-step
 * permission chain.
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

public class Audio272233 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean isFirstRun = true;
    /**
     * Shared by all instances; only isParentReachable uses it, passing the "material" key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int toolbarSwatchColor;
    /**
     * Last text given to setTitleText, kept even when the title view is missing so it survives in
     * the saved state; the stop handling compares it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * Set when the bound connection arrives and cleared only in onDestroy, not on unbind; nearly
     * every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * True between the cache service connecting and either its disconnect or onStop; onStart binds
     * the cache service only while this is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started anew each time the cache service connects and cancelled in onStop so it stops
     * walking the playlist once the screen is gone.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog (id 2), kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description, restored after layout in onPrepareDialog and
     * reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track-info dialog; filled by updateTrackInfo and carried across recreation
     * through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3); it is parcelled on save,
     * and a non-null value on restore counts as track info in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for track info; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared once results are shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's URI by hasNewHtml; volatile so a write on one thread is visible to
     * reads on any other.
     */
    volatile String lastHtml;
    /**
     * True when the track resources need expanding through the playlist manager; then the playlist
     * is loaded from and saved to a JSON file and a refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshAdapter or audio-service connection starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh entry of the options menu, or null before the menu exists or when the entry was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh action view should be expanded; showRefreshIcon sets it when the
     * menu is not built yet so onCreateOptionsMenu can expand it later, and it is saved across
     * recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; its OK button and its cancel both clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist; it may be a separate object from the service's even when isSameAs
     * holds, until the connection callback adopts the service's instance.
     */
    private Playlist playlist;
    private CacheSession cacheConnectionHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no accent color yet; onCreate replaces it with the app default, and it is passed to
     * AppUtils.getAppName for share texts.
     */
    int accentColor = -1;
    /**
     * Ringtone type (1, 2 or 3) and track index waiting on a permission step; -1 in both means
     * nothing is pending, and each exit path of the permission chain resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyColorTheme derives it
     * from primaryColor.
     */
    private int secondaryColor = primaryColor;
    /**
     * serviceConnected and serviceBindRequested together stop onStart from binding the audio
     * service again while a bind is live or in flight; onStop resets both after unbinding.
     */
    private boolean serviceConnected = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate which context-menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility to apply on the next blink tick; the blink runnable flips it after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; the dialog switches are posted here.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Reconciles the screen and service once the audio service binding completes, sharing one
     * playlist object when both hold the same list.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service object; get() reads it, which works
            // only because the service runs in this process.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceConnected = true;
            // The seek bar is refreshed right away because it stays disabled until the service is
            // known to hold this playlist.
            updateSeekBar();
            // A paused service keeps the current-time label still instead of blinking.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes the screen's list, starting at index 0 with autoplay off,
                // so binding alone never starts playback.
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
                // A start requested before the service was ready is carried out here, and the flag
                // is cleared so it runs once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are read from preferences, not from the service, so the saved modes win
            // after reconnecting.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceConnected = false;
        }
    };

    /**
     * Handles the cache service binding; every connection names the cache file and starts a fresh
     * CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.requestCacheFile("Audio272233_cache.dat");
            // The activity field is set before execute because doInBackground reads the playlist
            // and services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio272233.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheConnectionHolder = null;
        }
    };

    /**
     * Each BlinkTimer tick applies blinkVisible to the current-time label and then flips it, so
     * ticks alternate shown and hidden; with the flag false the label is hidden first, then shown
     * on the next tick.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Updates the seek bar and time label from the service and reposts itself every 1000 ms only
     * while the service reports playing, so the chain ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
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
     * Lowercases the activity type, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs only when the time label exists; the label is made visible at once so blinking starts
     * from a shown state.
     */
    private void startBlinking() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void stopBlinking() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * Stores the text before looking up the view, so it is kept in statusText even when the layout
     * has no title view; a null titleView forces a fresh lookup.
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
     * With -1 the primary color is resolved from the toolbar theme, else the given color is used;
     * if no toolbar theme resolves, the earlier primaryColor stays. Play, pause, prev, next, title
     * and both time labels get the primary color, while the shuffle and repeat indicators get the
     * secondary color.
     */
    private void applyColorTheme(int color) {
        // -1 means: take the color from the toolbar theme
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = color;
        }
        // The secondary color falls back to the primary one and is replaced only when a toolbar
        // theme exists to derive it from.
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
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
        textView = (TextView) findViewById(R.id.time_current);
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
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Below Android M no write-settings grant exists, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only a device reporting PHONE_TYPE_NONE counts as lacking telephony; a missing
     * TelephonyManager is treated as present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Uses isSameAs rather than identity, so a separately built but equal list still counts; false
     * while the service is unbound or no playlist is loaded.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of the two buttons ends up visible: pause only when playing and the service
     * holds this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrentPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Ringtone types: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private String getRingtoneTypeName(int ringtoneType) {
        // Only the stored types 1, 2 and 4 are valid here; the menu's alarm code 3 is mapped to 4
        // before this is reached.
        switch (ringtoneType) {
            case 4:
                return getString(R.string.alarm_sound);
            case 2:
                return getString(R.string.notification_sound);
            case 1:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, telephony for ringtone type 1; any failure shows a long toast and stops. On success
     * the item, playlist folder and type go to SetRingtoneService.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!externalStorageMounted) {
            Toast.makeText(
                    Audio272233.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        boolean hasWifiOnly = false;
        if (playlist != null) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                selectedItem = playlist.getItem(trackIndex);
            }
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(
                            Audio272233.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    // A device without telephony blocks only type 1; notification (2) and alarm
                    // (4) sounds still go ahead.
                    if (!hasTelephony()) {
                        hasWifiOnly = true;
                    }
                    if (hasWifiOnly && ringtoneType == 1) {
                        Toast.makeText(
                                Audio272233.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(Audio272233.this, SetRingtoneService.class);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(
                        Audio272233.this,
                        getString(R.string.error_could_not_get_selected_item),
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(
                    Audio272233.this,
                    getString(R.string.error_no_playlist),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Runs on the CacheSyncTask background thread; false when the cache service is unbound or the
     * URL is null or empty, otherwise true only if the file at the service's path for that URL
     * exists.
     */
    private boolean hasCachedFile(String url) {
        if (cacheService != null && url != null && url.length() > 0) {
            String filePath = cacheService.getFilePath(url);
            File file = new File(filePath);
            return file.exists();
        }
        return false;
    }

    /**
     * True for a non-null URL that differs from lastHtml; a null URL always gives false.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * With no metadata (null or the shared empty instance) only the item title is shown and the
     * status section is emptied, which hides it. Otherwise a non-empty song title is appended
     * after two line breaks, e.g. "Radio" and "Song" give "Radio\n\nSong" where the separator is
     * "\n".
     */
    private void updateTrackInfo(AudioItem targetItem, TrackMetadata metadata) {
        if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = targetItem.title;
            trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = targetItem.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = targetItem.title;
            }
            // The status block has five lines: online or offline (any non-zero online value counts
            // as online), current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = (metadata.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)) +
                    newline +
                    getString(
                            R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners) +
                    newline +
                    getString(
                            R.string.metadata_peak_listeners,
                            metadata.peakListeners) +
                    newline +
                    getString(
                            R.string.metadata_max_listeners,
                            metadata.maxListeners) +
                    newline +
                    getString(
                            R.string.metadata_bitrate,
                            metadata.bitrate);
        }
        // Artist, album and year are always emptied here, so onPrepareDialog hides those sections
        // for fetched info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = targetItem.description;
    }

    /**
     * Clears the pending task and item first, so saved state no longer reports a fetch in
     * progress, then switches dialogs on the handler thread.
     */
    void showTrackInfo(final AudioItem targetItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, the fields filled and the scroll reset
                    // before showDialog, and showingTrackInfo is set first because onPrepareDialog
                    // fills the dialog only while it is true.
                    removeDialog(3);
                    updateTrackInfo(targetItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(targetItem.uri);
                }
            });
        }
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the file system
     * and the service's playback, returning whether any record changed so onPostExecute can redraw
     * the list once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio272233 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean itemsChanged;
            if (activity.playlist != null && activity.cacheService != null) {
                // A downloaded flag survives only while this setting is on and the file still
                // exists; the second flag allows queued items to start downloading.
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays a different list, the current item is the empty item,
                    // so no row matches and every stale playing state is stopped.
                    boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsCurrent
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    itemsChanged = false;
                    // The loop checks isCancelled on each item so onStop's cancel ends it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSameTrack = item.matches(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record marked downloaded is reset when caching is off or its
                                // file is gone; for instance downloaded=true with caching on and
                                // the file deleted gives setDownloaded(false) and a redraw.
                                if (cacheItem.downloaded && !(autoDelete && activity.hasCachedFile(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    itemsChanged = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item is cacheable and not a live stream.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsCurrent || !isSameTrack)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; itemsChanged is set even when
                            // the state was already equal, so the list redraws on each pass while
                            // a track is active.
                            if (playlistIsCurrent && isSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        itemsChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        itemsChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded-flag check runs; playback
                    // states are left as they are.
                    int size = activity.playlist.size();
                    itemsChanged = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url)
                                    && activity.cacheService.getItem(url).downloaded
                                    && !(autoDelete && activity.hasCachedFile(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                itemsChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                itemsChanged = false;
            }
            return new Boolean(itemsChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is ignored after a cancel; otherwise any change triggers one full adapter
         * refresh.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean resultValue = (Boolean) result;
            if (!isCancelled() && resultValue && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the mode to the screen list, reshuffling it on SHUFFLE, then to the service's list,
     * which is reshuffled only if it has no screen list to compare with or hasSameOrder reports a
     * different order. The mode is stored under PLAYLIST_MODE with a synchronous commit, and a
     * toast appears only for a non-empty message, so menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE
                && (playlist != null
                    ? !servicePlaylist.hasSameOrder(playlist)
                    : true
                    )) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sequential and any other mode restore the plain icon with the secondary tint; SHUFFLE keeps
     * the current icon and switches to the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service, the screen list, the indicator and the REPEAT_MODE preference in that
     * order; a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(Audio272233.this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is created lazily and reused with new text for each message; null or empty
     * messages are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio272233.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Joins the title with whichever of album, artist and year are non-empty, in that order,
     * inside parentheses, then adds the URI for remote items; e.g. title "Song", no album, artist
     * "X", year "1999" gives "Song (X, 1999)". Without a title the URI alone is used, or an empty
     * string.
     */
    private String getListeningText(AudioItem item) {
        String trackDetails;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                trackDetails = title;
                if (hasAlbum || hasArtist || hasYear) {
                    trackDetails += " (";
                    if (hasAlbum) {
                        trackDetails += album;
                        if (hasArtist) {
                            trackDetails += ", " + artist;
                        }
                        if (hasYear) {
                            trackDetails += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackDetails += artist;
                        if (hasYear) {
                            trackDetails += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDetails += year;
                    }
                    trackDetails += ")";
                }
                if (item.isRemote()) {
                    if (trackDetails.length() > 0) {
                        trackDetails += " ";
                    }
                    trackDetails += item.uri;
                }
            } else {
                String url = item.uri;
                if (url == null || url.length() <= 0) {
                    trackDetails = "";
                } else {
                    trackDetails = item.uri;
                }
            }
        } else {
            trackDetails = "";
        }
        // The detail text, even when empty, is wrapped in the listening_to string.
        return getString(R.string.listening_to, trackDetails);
    }

    /**
     * Stores the pending type and track, then asks for confirmation; OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult picks
     * up, while cancel or the negative button clear the pending values.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int selectedTrack) {
        pendingPermissionType = ringtoneType;
        pendingPermissionId = selectedTrack;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionId = -1;
                    }
                });
    }

    // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void requestPermissionForRingtone(final int ringtoneType, final int selectedTrack) {
        // The pending values are stored before anything else so onRequestPermissionsResult can
        // find the track once the system answers.
        pendingPermissionType = ringtoneType;
        pendingPermissionId = selectedTrack;
        int hasPermissionToWriteFiles = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, a rationale dialog comes first if the system asks for one,
        // else the request goes out directly; either way the request code is the menu type 1, 2 or
        // 3.
        if (hasPermissionToWriteFiles != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio272233.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingPermissionId = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio272233.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            // With permission already granted the ringtone is set at once, mapping menu code 3 to
            // stored type 4, and the pending values are cleared.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromTrack(selectedTrack, 1);
                    break;
                case 2:
                    setRingtoneFromTrack(selectedTrack, 2);
                    break;
                case 3:
                    setRingtoneFromTrack(selectedTrack, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionId = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back or outside touch calls the cancel listener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio272233.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called with the adapter row index; each entry uses the row index as its item id and the
     * action as its group id, which is how onContextItemSelected decodes it. The track-info entry
     * needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null
                && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Play and pause send service actions; prev and next move the service only when it holds this
     * playlist, otherwise they just move the screen list's current index and redraw rows without
     * playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // The service is given the screen list before the play intent, and
                        // playback begins at the list's current index, or 0 without a list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                Audio272233.this,
                                audioService.getClass());
                        int startIndex = playlist != null
                                ? playlist.getCurrentIndex()
                                : 0;
                        playIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", startIndex);
                        playIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        Intent previousIntent = new Intent(audioService.getPreviousAction(), null, Audio272233.this, audioService.getClass());
                        startService(previousIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio272233.this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        // Switch to SHUFFLE mode:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        // Switch to SEQUENTIAL mode:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            // Switch to ONE_TRACK mode:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            // Switch to ALL_TRACKS mode:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            // Switch to OFF mode:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Preferences are read first with OFF as the default name; valueOf throws if the stored name
     * matches no constant. The playlist and then the service are consulted only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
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

    /**
     * Same lookup as getRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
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
     * Creates the adapter on the first call, with this activity as click and context-menu
     * listener, and later only swaps its playlist. It then scrolls to the row saved by
     * savePlaylistPosition.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        Audio272233.this,
                        Audio272233.this,
                        playlist,
                        R.layout.audio_list_row_audio272233));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending start plays track 0 only when the service is stopped, or paused on another
            // list, so an active track on this list is not restarted.
            if (refreshPending && playlist != null && audioService != null) {
                boolean serviceIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !serviceIsCurrent)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sets the current index first, then starts the service with the chosen TRACK_INDEX, only when
     * the adapter returns an item for that index and the service exists.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (AudioItem) adapter.getItem(index)
                : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes the next updateSeekBar refetch the view and reload the
                // now-playing text.
                titleView = null;
                // If the binding dropped, the play intent also rebinds the service; otherwise the
                // seek bar is refreshed now.
                if (!serviceConnected) {
                    serviceBindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file, passing the maximum accepted age in
     * milliseconds; the reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(
                "com.sytabex.musikpopsunda.Audio272233.PlaylistManager.action.LOAD",
                null,
                this,
                Audio272233_PlaylistManager.class);
        loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272233_playlist.json");
        loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The intent carries only the file name, so the playlist is placed in the manager's static
     * slot before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.sytabex.musikpopsunda.Audio272233.PlaylistManager.action.SAVE",
                null,
                this,
                Audio272233_PlaylistManager.class);
        saveIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272233_playlist.json");
        Audio272233_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Puts a builder-made playlist carrying the key, current modes and class name into the
     * manager's static slot, then sends the resource-array ids of files, titles, descriptions and
     * types with a save-after request. The reply is PLAYLIST_EXPANDED or an ERROR broadcast,
     * either of which collapses the refresh view shown here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.sytabex.musikpopsunda.Audio272233.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio272233_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio272233/playlist_755302_544913_272233";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio272233_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272233_track_files);
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272233_track_titles);
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272233_track_descriptions);
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272233_track_types);
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272233_playlist.json");
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshIcon();
    }

    /**
     * Expands the refresh item's action view now if the menu exists; otherwise it only records the
     * request in refreshAnimating for onCreateOptionsMenu.
     */
    private void showRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then shows a zeroed position.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up on every call because onStop clears it. It is enabled only while the
     * service holds this playlist; the maximum comes from the duration, a position or duration of
     * -1 shows 0:00, and the progress loop starts if playing. A fresh change listener is installed
     * on each call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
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
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still holds this
                        // playlist; the label follows the drag in any case.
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
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272233_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * When sharing is enabled the share entry is forced into the toolbar with its icon; the
     * refresh entry stays only for expandable playlists and is re-expanded if a refresh began
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeat entries need a playlist to count as handled; shuffle entries change the mode but
     * leave handled false, so they also reach the superclass. Unhandled items go to the superclass
     * too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                handled = true;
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The share text prefers the service's now-playing text unless it is the no_track
            // string, adding the URI of a remote item; otherwise it uses the screen list's current
            // item, and an empty text falls back to the app name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    message = getListeningText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding so refreshAdapter can restore it
                // when the new list arrives.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries matching the modes stored in preferences; an unknown repeat mode
     * checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem checkedItem = null;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    checkedItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                MenuItem checkedItem = null;
                switch (mode) {
                    case OFF:
                        checkedItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        checkedItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        checkedItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        checkedItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id carries the row index and the group id the action; an id of -1 means no row and
     * goes straight to the superclass, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 6: { // track info
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            trackInfoItem = selectedItem;
                            // Showing the progress dialog makes onPrepareDialog start the fetch
                            // for trackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 1: { // set as ringtone
                    if (ringtoneAllowed) {
                        // Write-settings access is confirmed first; the storage-permission step
                        // follows here or, after the settings screen, from onActivityResult.
                        if (canWriteSettings()) {
                            requestPermissionForRingtone(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: { // set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionForRingtone(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: { // set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionForRingtone(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 4: { // share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String message = getListeningText(selectedItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Cacheable, non-live items are downloaded through the bound cache service, or
                // through a DOWNLOAD intent with AUTOPLAY true when unbound.
                case 11: { // download and play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null
                                && selectedItem.isCacheable()
                                && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: { // download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null
                                && selectedItem.isCacheable()
                                && !selectedItem.type.isLiveStream()) {
                            // With the cache service bound, the inner break leaves the switch at
                            // once, so the intent path runs only when unbound.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                                break;
                            }
                            Intent cacheIntent = new Intent(
                                    "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                    break;
                }
                case 13: { // stop download
                    if (playlist != null
                            && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                case 14: { // play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: { // play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: { // pause
                    // Pause and stop act only when the row is the current track of the service's
                    // playlist and that playlist is this one.
                    if (audioService != null
                            && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio272233.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: { // stop
                    if (audioService != null
                            && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio272233.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // Resets the saved progress of the row; for the service's current track it also
                // seeks to 0. The list redraws only when something was reset.
                case 18: { // reset playback position
                    if (audioService != null
                            && playlist != null) {
                        boolean notify;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            notify = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            notify = true;
                        } else {
                            notify = false;
                        }
                        if (notify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the row's cached file directly when the cache service is bound, else
                // through a DELETE intent.
                case 19: { // delete cached file
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCacheFile(selectedItem.uri);
                            } else {
                                Intent removeIntent = new Intent(
                                        "com.sytabex.musikpopsunda.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                removeIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", selectedItem.uri);
                                startService(removeIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls, list and saved state, then picks the playlist source: load or expand
     * via the manager when tracks need expanding, or build the list from resources directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio272233_activity_title);

        // The stub becomes the music_controls layout; NO_ID lets the inflated root keep the id
        // from its own layout instead of taking the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppUtils.getDefaultColor(this);
        }
        boolean restoringTrackInfo;
        // Restores everything onSaveInstanceState wrote; track info counts as restoring when a
        // fetch was pending or the dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        refreshPending = false;
        // While the manager is not loading, an expandable list is loaded from its JSON file with a
        // 86400000 ms (24 hour) age limit, or 0 when track info is shown or being restored.
        // Otherwise the list is built from the track resource arrays and shown at once.
        if (!Audio272233_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272233_track_types, R.array.Audio272233_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio272233/playlist_755302_544913_272233";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio272233_track_files, R.array.Audio272233_track_titles, R.array.Audio272233_track_descriptions, R.array.Audio272233_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.className = getClass().getName();
                playlist = tracksExpander.build();
                refreshAdapter();
            }
        } else {
            // A load is already running, so its broadcast will deliver the list; a fresh start
            // still works out whether refresh is needed, and an expansion in progress shows the
            // refresh view.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio272233_track_types, R.array.Audio272233_track_files);
            }
            if (Audio272233_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adView);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Colors start from the toolbar theme; onToolbarSwatchReady may reapply them later.
        applyColorTheme(-1);
    }

    /**
     * Id 3 is an indeterminate progress dialog whose cancel stops the fetch and removes the
     * dialog; id 2 is the track-info dialog, whose OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3: { // progress while getting track info
                ProgressDialog dialog = new ProgressDialog(Audio272233.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            case 2: { // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(Audio272233.this)
                    .setIcon(0)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Runs on every showDialog. For id 2 each section's heading, divider and text are shown only
     * for a non-empty value; for id 3 it starts the fetch that later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout has measured the
                                // description text.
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem targetItem = trackInfoItem;
            if (targetItem != null) {
                // Live streams fetch HTML only when the URI differs from lastHtml; otherwise empty
                // metadata is shown straight away.
                if (targetItem.type.isLiveStream()) {
                    if (hasNewHtml(targetItem.uri)) {
                        trackInfoItem = targetItem;
                        HtmlFetchTask.LoadCallback parser = new TrackInfoLoadListener(this, targetItem);
                        HtmlFetchTask htmlTask = new HtmlFetchTask(parser);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[] {targetItem.uri});
                    } else {
                        showTrackInfo(targetItem, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = targetItem;
                    TrackInfoCallback parser = new TrackInfoResultHandler(this, targetItem);
                    // Bundled assets are opened under the playlist folder, e.g. folder "music" and
                    // URI "a.mp3" give "music/a.mp3"; other items are read from their URI by a
                    // stream task.
                    if (targetItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(parser);
                        trackInfoTask = assetTask;
                        try {
                            String uri = targetItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showToast(getString(R.string.unable_to_get_track_info));
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(parser);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {targetItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 are the menu types and become stored types 1, 2 and 4; the track
     * comes from pendingPermissionId. The pending values are cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionId, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionId, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionId, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionId = -1;
    }

    /**
     * On return from the write-settings screen the grant is checked again; if granted with both
     * pending values set, the chain continues to the storage permission, otherwise they are
     * cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write-settings screen
        if (requestCode == 50) {
            boolean granted = canWriteSettings();
            if (granted) {
                if (pendingPermissionType != -1 && pendingPermissionId != -1) {
                    requestPermissionForRingtone(pendingPermissionType, pendingPermissionId);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the first fully visible row (-1 when none is, stored as 0) as listIndex in the
     * activity's preferences, with the playback state and current track; refreshAdapter reads
     * listIndex back.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A swatch of -1 leaves the controls background as it is; the theme color goes to
     * applyColorTheme, where -1 means the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyColorTheme(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the audio service with a START intent unless a binding is live or requested, binds the
     * cache service unless bound, and registers each receiver only if onStop cleared it; the seek
     * bar is refreshed last.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected
                && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioServiceIntent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, Audio272233.this, AudioService.class);
            audioServiceIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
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
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.Audio272233.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272233.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272233.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * After a stop, an expandable list is refreshed according to the manager's stored status:
     * EXPANDED expands again and SAVED reloads with the 24-hour limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272233_PlaylistManager.readStatus(this);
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
    protected void onPause() {
        super.onPause();
        // Saving the scroll here lets a later refreshAdapter return to the same row.
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Keys match the reads in onCreate; the scroll offset is read from the live dialog only while
     * it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Hands the service a new list while trying to keep its current track. If the service's list
     * differs from the screen's and is not the same list as the new one, the method returns
     * without touching the service. Otherwise the current index is kept when it still points at
     * the service's current item, else found by item and then by URI; e.g. index 3 pointing
     * elsewhere is searched in the new list. Both shown callers assign the field before calling,
     * so playlist and newPlaylist are then the same object.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null
                && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new list takes the service's playback state so rows show the right status.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no list simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes update title,
     * buttons, blinking and progress and then redraw every row; position, now-playing text and
     * error broadcasts update the seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                    intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the now-playing title and the pause button and zeroes
                        // the progress.
                        case Preparing: {
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // On stop the title is blanked unless it already shows the no_track
                        // string.
                        case Stopped: {
                            resetProgress();
                            updatePlayPauseButtons(false);
                            startBlinking();
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        }
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            startBlinking();
                            break;
                        }
                        // Pausing stops the blink so the label holds the paused time.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            break;
                        }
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
                    String text = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while stopped, other text is blanked unless the
                    // title already shows no_track.
                    if (text == null
                            || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTitleText(text);
                } else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }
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
     * Receives playlist manager results: loaded or expanded lists replace the screen list with
     * saved modes applied, a missing saved list triggers expansion, and an expansion error
     * collapses the refresh view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sytabex.musikpopsunda.Audio272233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, so it compares the service's list with
                // the previous screen list; true also when the service has no list.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio272233_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again after the modes are applied to it.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            stopBlinking();
                        }
                    }
                }
            } else if ("com.sytabex.musikpopsunda.Audio272233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.sytabex.musikpopsunda.Audio272233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio272233_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh view collapses whether or not a playlist came back.
                hideRefreshIcon();
            } else if ("com.sytabex.musikpopsunda.Audio272233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.sytabex.musikpopsunda.Audio272233.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Saves an expandable list unless a save is running, cancels the cache sync, unbinds both
     * services, unregisters all receivers and clears cached views so onStart rebuilds everything.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio272233_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceConnected) {
            unbindService(serviceConnection);
            // Both flags are reset so the next onStart binds the audio service again.
            serviceConnected = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        // Clearing these forces fresh view lookups, and a title reload, on the next updateSeekBar.
        titleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any track-info fetch and drops the service reference and blink timer so nothing
        // outlives the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        stopBlinking();
    }
}
