/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService while a bound
 * AudioCacheService keeps per-track download and play state. onStart binds both services and
 * registers the broadcast receivers; onStop unbinds and unregisters them, so audioService,
 * audioCacheService and the receivers are only live between those calls. The playlist is either
 * built directly from resource arrays or, when expandable, loaded and expanded by
 * Audio272219_PlaylistManager, whose broadcasts replace the local playlist and sync it into the
 * service. Context menu items open track info dialogs, share text, run cache actions, or set a
 * ringtone, notification or alarm sound once the write-settings and storage permissions are in
 * place. Shuffle and repeat modes persist in shared preferences and are read back wherever the
 * indicators or menus are drawn.
 */
package com.sytabex.musikpopsunda;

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
 * The same instance handles clicks on every control button (wired in onCreate), and also receives
 * row clicks and context-menu creation from PlaylistAdapter, because refreshAdapter passes `this`
 * as both adapter listeners.
 */
public class Audio272219 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids go to showDialog, onCreateDialog and onPrepareDialog. They are a separate number
     * space from the SHOW_* codes below, so DIALOG_TRACK_INFO and SHOW_NOTIFICATION_SOUND can both
     * be 2 without clashing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;
    /**
     * Each SHOW_* value is used three ways: as the permission request code, as the value kept in
     * pendingRequestCode, and as the case label in onRequestPermissionsResult and
     * requestStoragePermission that picks the RingtoneManager type.
     */
    private static final int SHOW_RINGTONE = 1;
    private static final int SHOW_NOTIFICATION_SOUND = 2;
    private static final int SHOW_ALARM_SOUND = 3;

    private static boolean sFirstLaunch = true;
    /**
     * Static, so every instance of this activity shares one helper; it is only consulted in
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper sParentHelper = new AndromoActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The trackInfo* fields hold the text that onPrepareDialog puts into the track info dialog.
     * They are written to and read back from the instance state bundle, so an open dialog shows
     * the same content after the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll offset of the description ScrollView. onSaveInstanceState captures it only
     * while the dialog is showing, and onPrepareDialog applies it after layout.
     */
    int trackInfoScrollY;

    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheStateTask metadataTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    private boolean progressAction;
    private boolean needRefreshAction;
    /**
     * -1 means "not computed yet"; onCreate fills it once from AppUtils. It is later passed to
     * AppUtils.getAppName when building fallback share text.
     */
    int defaultColor = -1;
    private boolean retainingInstance;
    /**
     * Compared by isDifferentFromLastHtml to decide whether a live stream's info is fetched or
     * shown as empty. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * The request code of the pending permission request.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist index of the item the pending permission request is for.
     */
    private int pendingItemId = -1;

    /**
     * The item that is currently getting track information.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Builds "audio_event": "Audio".toLowerCase() gives "audio", and "_event" is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True when the track resources describe a playlist that must be expanded by the playlist
     * manager rather than built in place. It is saved in instance state and decides whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private PlayerType playbackSource = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Placeholder colour until applyThemeColors runs in onCreate and replaces accentColor and
     * dimColor.
     */
    private int accentColor = -536870913;
    private int dimColor = -536870913;
    /**
     * serviceBound is set by the player connection callback. bindPending is set as soon as
     * bindService is called, so a second onStart or playTrackAt does not bind again before the
     * connection arrives. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean cacheBound;
    /**
     * On connection, the activity either adopts the service's playlist or gives the service its
     * own, then refreshes the seek bar and the mode indicators. This is the first point at which
     * audioService is usable.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceReference is dereferenced to
            // reach the service instance directly, so later calls run in-process rather than
            // through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused when the activity connects makes the elapsed-time
            // label blink straight away, matching what the Paused broadcast does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist keeps it unless it is the same list; in
                // that case the service's instance replaces the local one, so both share one
                // current index. A service with no or an empty playlist is handed the local one
                // instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's playlist if it is the same as the local one.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every path here that hands a playlist to the service or adopts one also
                        // resets startIndex to 0 and calls setAutoPlay(false). The same pattern
                        // appears before each play, pause or stop intent elsewhere.
                        audioService.startIndex = 0;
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
                // autoPlayPending is used once: track 0 is played and the flag cleared, so a later
                // reconnect does not replay.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * On connection, the cache service is pointed at this activity's cache file, then a
     * CacheStateTask reconciles cache entries with the playlist and the playback state in the
     * background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache file name is fixed per activity, so each audio activity keeps its own
            // cache records.
            audioCacheService.requestCacheFile("Audio272219_cache.dat");
            metadataTask = new CacheStateTask();
            // The task reads playlist, audioService and audioCacheService through this field from
            // its background thread.
            metadataTask.activity = Audio272219.this;
            metadataTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheSession is only ever cleared here in the shown code.
            cacheSession = null;
        }
    };
    private CacheSession cacheSession;
    /**
     * These flags decide which context-menu entries onCreateContextMenu adds and whether the
     * matching groups in onContextItemSelected act; shareMenuEnabled controls the toolbar share
     * item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean autoPlayPending;
    /**
     * Each tick flips currentTimeView between visible and invisible, which makes the elapsed time
     * blink while paused. The tick does nothing while currentTimeView is null, and stopBlinking
     * forces the view back to visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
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
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Holds the display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * A self-rescheduling poll. Each run copies the service position into the seek bar and the
     * time label, then posts itself again 1000 ms later only while the service is still playing,
     * so the loop ends by itself on pause or stop. It stops at once if audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 goes to setProgress unchanged, and the label shows "0:00"
                // instead of formatting -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };
    /**
     * Mirrors the last text given to setTrackTitle, even when no title view exists. It is saved in
     * instance state and compared with the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;

    /**
     * Builds share text from an item's title plus artist, album and year. For example, title
     * "Song", artist "A", empty album and year "2001" give "Song (A, 2001)". A remote item then
     * gets " " and its uri appended. With no title the uri alone is used, or "" if that is empty
     * too. The result is always passed through the listening_to format string.
     */
    private String buildTrackLabel(AudioItem item) {
        String swapTrack;
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String creator = item.artist;
                String description = item.album;
                String sourceUrl = item.year;
                boolean hasCreator = (creator != null && creator.length() > 0);
                boolean hasDescription = (description != null && description.length() > 0);
                boolean hasUrl = (sourceUrl != null && sourceUrl.length() > 0);
                // The parenthesised part appears only if at least one of artist, album and year is
                // non-empty. Pieces are joined with ", " in that fixed order, skipping empty ones.
                if (hasCreator || hasDescription || hasUrl) {
                    swapTrack = trackTitle + " (";
                    if (hasCreator) {
                        swapTrack += creator;
                        if (hasDescription) {
                            swapTrack += ", " + description;
                        }
                        if (hasUrl) {
                            swapTrack += ", " + sourceUrl;
                        }
                    } else if (hasDescription) {
                        swapTrack += description;
                        if (hasUrl) {
                            swapTrack += ", " + sourceUrl;
                        }
                    } else if (hasUrl) {
                        swapTrack += sourceUrl;
                    }
                    swapTrack += ")";
                } else {
                    swapTrack = trackTitle;
                }
                if (item.isRemote()) {
                    if (swapTrack.length() > 0) {
                        swapTrack += " ";
                    }
                    swapTrack += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    swapTrack = item.uri;
                } else {
                    swapTrack = "";
                }
            }
        } else {
            swapTrack = "";
        }
        return getString(R.string.listening_to, swapTrack);
    }

    /**
     * Callback for creating dialog instances.
     *
     * @param id The ID of the dialog.
     *
     * @return The dialog instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: showDialog calls this only the first time for an id, and reuses the
        // dialog until removeDialog discards it. trackInfoView keeps the inflated layout so
        // onPrepareDialog can fill it on every show.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setIcon(0)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // Both OK and cancel clear showingTrackInfo. onPrepareDialog
                                    // fills the view only while the flag is set, and
                                    // onSaveInstanceState saves it, so a dismissed dialog is not
                                    // reopened after recreation.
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
                break;
            }
            // An indeterminate spinner shown while track info loads. The fetch itself starts in
            // onPrepareDialog, not here.
            case DIALOG_LOADING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and forgets the pending item.
                        // removeDialog then makes the next showDialog build a fresh spinner. With
                        // no task running, the spinner only closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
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
     * Replaces the "loading..." dialog with the track info dialog.
     *
     * @param item   The AudioItem for the track that was used to fetch the track info.
     * @param result The track info that was fetched.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        // The task and pending item are cleared at once on the calling thread, before the dialog
        // work is posted, so the bookkeeping is done even if the posted runnable runs later.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // The result may arrive on a background thread, so update the dialogs on the handler's thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    // The comparison with TrackMetadata.empty() is by reference, so only that
                    // exact instance (or null) takes the empty-info path.
                    if (result != null && result != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // With item title "Radio" and song title "Tune", the dialog title
                            // becomes "Radio", a blank line, then "Tune" (the two line separators
                            // leave the blank line).
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // An online of 0 is shown as offline; any other value is shown as
                        // online.
                        trackInfoShoutcast = (result.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) +
                                newLine;
                        // Each statistic is formatted through its own string resource and ends
                        // with a line separator, except the last (bitrate), so the block has no
                        // trailing newline.
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + newLine;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                newLine;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) +
                                newLine;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked on every path, so onPrepareDialog hides
                    // those three sections for fetched track info. trackInfoScrollY is reset so a
                    // new dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Asks the playlist manager service to write the playlist to Audio272219_playlist.json. The
     * playlist itself goes through the static setLoadedPlaylist slot rather than the intent, and
     * is set before startService is called.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272219" + "." + "PlaylistManager" + "."
                + "action" + "." + "SAVE", null, this, Audio272219_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda" + "." + "PlaylistManager" + "." + "extra" + "."
                + "FILENAME", "Audio272219" + "_playlist." + "json");
        Audio272219_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. A null uri gives false, and
     * onPrepareDialog then shows empty info instead of fetching.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Returns true if the cached file for the given URI exists on disk.
     */
    private boolean isCachedFileOnDisk(String uri) {
        // Needs a bound cache service and a non-empty uri. It then checks that the path the cache
        // service maps the uri to exists on disk, so a file deleted outside the app reads as not
        // cached.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Brings the service's playlist in line with a newly loaded one.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service while keeping the track the service is on.
        // If the service has no playlist, the new one is set directly. If the service's list is
        // equal to the activity's field, only the playback state is copied. A different list that
        // is not the same as the new one is left alone (early return).
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the service's current
                    // item. Otherwise the current item is looked up in the new playlist, first as
                    // an item and then by uri. For example, if index 3 no longer matches but the
                    // item sits at 5 in the new list, the new list's current index becomes 5.
                    int priorIndex = servicePlaylist.getCurrentIndex();
                    if (priorIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(priorIndex), audioService.getCurrentItem())) {
                        AudioItem playingAudio = audioService.getCurrentItem();
                        if (playingAudio != null) {
                            priorIndex = newPlaylist.indexOf(playingAudio);
                            if (priorIndex == -1) {
                                priorIndex = newPlaylist.indexOf(playingAudio.uri);
                            }
                        } else {
                            priorIndex = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new playlist's index untouched.
                    if (newPlaylist.isValidIndex(priorIndex)) {
                        newPlaylist.setCurrentIndex(priorIndex);
                    }
                }
                // Copying the service's playback state keeps the row indicators right after the
                // swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Forcing the label visible after stopping keeps the time from staying hidden if the blink
     * stopped while invisible. It does nothing when currentTimeView has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * seekBar may be null after onStop, so it is looked up again before being reset to 0.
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

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModePref());
        updateRepeatIndicator(getRepeatModePref());
    }

    /**
     * Runs in the background to reconcile the cache service's per-url records with the playlist
     * and the current playback. It returns whether any record changed, so the list is redrawn only
     * when needed. The loop checks isCancelled on every item, so onStop's cancel ends it early.
     */
    final class CacheStateTask extends AsyncTask<Object, Object, Object> {
        Audio272219 activity;

        @Override
        protected final Object doInBackground(Object[] parms) {
            if (activity.playlist == null || activity.audioCacheService == null) {
                return new Boolean(false);
            }
            boolean changed = false;
            // storage is the cache-enabled setting and queue is the auto-download setting. With
            // storage off, every item marked downloaded is reset to not downloaded, because
            // completed becomes false whatever is on disk.
            boolean storage = CacheSettings.isCacheEnabled();
            boolean queue = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                boolean playlistsAreEqual = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // Only check the current playing item if the playlists are the same.
                AudioItem item = playlistsAreEqual ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                AudioItem track;
                String url;
                boolean sameAudio;
                boolean completed;

                for (int x = 0; x < size && !isCancelled(); x++) {
                    track = activity.playlist.getItem(x);
                    if (track == null) {
                        continue;
                    }
                    url = track.uri;
                    sameAudio = track.matches(item);

                    // Only urls the cache service already tracks are touched. Untracked tracks are
                    // skipped without adding an entry.
                    if (activity.audioCacheService.contains(url)) {
                        CacheItem cacheResult = activity.audioCacheService.getItem(url);
                        completed = cacheResult.downloaded;
                        if (completed) {
                            completed = (storage && activity.isCachedFileOnDisk(url));
                            if (!completed) {
                                activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                        CacheItem.CacheState status = cacheResult.state;
                        // A queued entry starts downloading only when auto-download is on and the
                        // track is cacheable and not a live stream. The download call passes false
                        // for both flags, matching the plain "Download" menu action.
                        if (queue && status == CacheItem.CacheState.QUEUED) {
                            if (track.isCacheable() && !track.type.isLiveStream()) {
                                activity.audioCacheService.download(track.uri, false, false);
                            }
                        } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING record on a row that is not the service's
                            // current item is stale and is set to STOPPED.
                            if (!playlistsAreEqual || !sameAudio) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The current item's record is then overwritten from the live service state:
                    // STREAMING or PLAYING while playing, PAUSED while paused. A stopped service
                    // leaves the record as it was.
                    if (playlistsAreEqual && sameAudio) {
                        // The item at this position is the current one playing. Check the playback status.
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
            } else {
                AudioItem track;
                String url;
                boolean completed;

                int size = activity.playlist.size();
                for (int x = 0; x < size && !isCancelled(); x++) {
                    track = activity.playlist.getItem(x);
                    if (track == null) {
                        continue;
                    }
                    url = track.uri;

                    if (activity.audioCacheService.contains(url)) {
                        CacheItem cacheResult = activity.audioCacheService.getItem(url);
                        completed = cacheResult.downloaded;
                        if (completed) {
                            completed = (storage && activity.isCachedFileOnDisk(url));
                            if (!completed) {
                                activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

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

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * A custom BroadcastReceiver that responds to media service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs the exact constant name. A missing or unknown state extra
                // throws here instead of being skipped.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the pause button and clears the progress ahead of the new
                    // track. It also takes the title from the service, since the now-playing text
                    // may not have arrived yet.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // When stopping, a real track title is cleared, but the "no track" text is
                        // left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the rows so the per-row play, pause and stop
                // indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position extra defaults to 0 when missing, which moves the bar to
                    // the start.
                    int seekPosition = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                // Empty text shows the "no track" string. While the service is stopped and a real
                // title is showing, the text is replaced by "" so a stale title is cleared.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)
                    && "com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * A custom BroadcastReceiver that responds to playlist manager service broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sytabex.musikpopsunda.Audio272219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be computed before `playlist` is replaced, because it compares the service
                // with the old list. It is true when the service has no playlist, and false when
                // no service is bound. That is why audioService cannot be null where it is used at
                // the end.
                boolean playlistsAreEqual = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();

                Playlist newPlaylist = Audio272219_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The saved or expanded list carries its own modes, so they are overwritten
                    // with the stored preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The freshly loaded list is written back, so the manager's file matches what
                    // the service now plays.
                    savePlaylist();
                    if (playlistsAreEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.sytabex.musikpopsunda.Audio272219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is rebuilt from resources. The result
                // arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.sytabex.musikpopsunda.Audio272219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistsAreEqual = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist newPlaylist = Audio272219_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (playlistsAreEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no expanded playlist was found.
                hideRefreshIcon();
            } else if (!"com.sytabex.musikpopsunda.Audio272219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.sytabex.musikpopsunda.Audio272219.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * A custom BroadcastReceiver that responds to ringtone service broadcasts.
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

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice()) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272219_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the class names of the parent activities in this app's navigation hierarchy.
     *
     * @return The class names of this app's parent activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The navigation parents come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        switch (requestCode) {
            case 50:
                // Returning from the system's "modify system settings" screen.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        requestStoragePermission(pendingRequestCode, pendingItemId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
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

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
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
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatModePref();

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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio272219_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the ids from music_controls on the inflated views, so the findViewById
            // calls below reach the buttons.
            stub.setInflatedId(ViewStub.NO_ID);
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Initialize the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes never resize the list itself,
        // which skips a full relayout on notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppUtils.getDefaultColor(this);
        }
        boolean needRestore;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match onSaveInstanceState exactly, including the spelling
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // needRestore marks that a track-info fetch was in progress or its dialog was open;
            // the playlist load then accepts no saved file age.
            needRestore = pendingTrackInfoItem != null || showingTrackInfo;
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
            progressAction = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needRestore = false;
        }
        autoPlayPending = false;

        if (!Audio272219_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272219_track_types, R.array.Audio272219_track_files);
            // An expandable playlist needs the refresh menu action, so the user can ask the
            // manager to expand it again.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to one day old unless track info is being restored.
                startPlaylistLoad(!showingTrackInfo && !needRestore ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This key must match the one expandPlaylist builds from the same pieces, so both
                // paths name the same playlist.
                expander.key = "Audio272219/playlist" + "_" + "755302" + "_" + "544913" + "_" + "272219";
                expander = expander.fromResources(this, R.array.Audio272219_track_files, R.array.Audio272219_track_titles, R.array.Audio272219_track_descriptions, R.array.Audio272219_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleModePref();
                expander.repeatMode = getRepeatModePref();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start, expandability is read from resources. After recreation the
                // restored values are kept while the manager is still working.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272219_track_types, R.array.Audio272219_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio272219_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the accent from the toolbar theme, until
        // onToolbarSwatchReady supplies a palette colour.
        applyThemeColors(-1);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retValue;
        Intent intent = null;
        int id = item.getItemId();

        if (id != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Setting a sound needs two permissions in order: write-settings first (a
                    // settings screen whose result comes back through onActivityResult), then
                    // storage. Both paths record the pending request and position.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SHOW_RINGTONE, id);
                        } else {
                            requestSettingsPermission(SHOW_RINGTONE, id);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SHOW_NOTIFICATION_SOUND, id);
                        } else {
                            requestSettingsPermission(SHOW_NOTIFICATION_SOUND, id);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SHOW_ALARM_SOUND, id);
                        } else {
                            requestSettingsPermission(SHOW_ALARM_SOUND, id);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(id);
                            if (track != null) {
                                String label = buildTrackLabel(track);
                                // The fallback puts the app name into the listening_to string when
                                // the label is empty.
                                if (label.length() == 0) {
                                    String appName = AppUtils.getAppName(this, defaultColor);
                                    label = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", label);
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
                }
                // Track info only records the item and shows the spinner. onPrepareDialog for
                // DIALOG_LOADING_TRACK_INFO starts the fetch from pendingTrackInfoItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Download-and-play: the direct call passes true as the last flag, and the intent
                // fallback, used when the cache service is unbound, sets AUTOPLAY true. Live
                // streams and non-cacheable items are skipped.
                case 11:
                    // Stream (from URI).
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true);
                            } else {
                                intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", track.uri);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as group 11 but without auto-play: false in the direct call and in the
                // AUTOPLAY extra.
                case 12: {
                    // Download.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                            } else {
                                intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", track.uri);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13:
                    // Cancel download.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14: {
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the current track of the list the
                // service is playing; other rows are ignored.
                case 16: {
                    // Pause.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    // Stop.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // Rewinding the current track also seeks the service to 0 and resets the cached
                // progress. For any other row only the cached progress is reset, and that needs a
                // bound cache service. The list is redrawn only when a reset happened.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean updateProgress;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            // This is the current track; rewind it to the beginning.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            updateProgress = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            updateProgress = true;
                        } else {
                            updateProgress = false;
                        }
                        if (updateProgress) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // The cached file is deleted directly when the cache service is bound, or through
                // a DELETE intent to AudioCacheService otherwise.
                case 19: {
                    // Delete local audio.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            retValue = true;
        } else {
            retValue = super.onContextItemSelected(item);
        }
        return retValue;
    }

    /**
     * Prepares the track info dialogs before they are shown.
     *
     * @param id     The ID of the dialog.
     * @param dialog The dialog to prepare.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    } else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading!= null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading!= null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading!= null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading!= null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // text; scrolling earlier would have no content height to move into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading!= null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_LOADING_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream is fetched only if its uri is not the one stored in lastBadHtml; a
                // uri equal to it, or null, shows empty info at once. Other items use
                // AssetTrackInfoTask for bundled assets and StreamTrackInfoTask for anything else,
                // each with an Audio272219$17 listener.
                if (item.type.isLiveStream()) {
                    // Live streams get their info from the stream server.
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        Audio272219$16 listener = new Audio272219$16(this, item);
                        HtmlFetchTask remoteTask = new HtmlFetchTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    Audio272219$17 listener = new Audio272219$17(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is folder + "/" + uri when the playlist has a
                            // non-empty folder: folder "music" and uri "a.mp3" give "music/a.mp3".
                            // Otherwise the uri is used as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio272219$18(this, item));
                            }
                        }
                    } else {
                        StreamTrackInfoTask fileTask = new StreamTrackInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // With no pending item, an Audio272219$19 runnable is posted instead of
                    // starting a fetch.
                    handler.post(new Audio272219$19(this));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
            if (progressAction) {
                showRefreshIcon();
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
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean retValue = false;
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            retValue = true;
        } else if (id == R.id.refresh) {
            // Preferences are saved first so the list position and player state survive the
            // playlist being replaced by the expansion.
            savePreferences();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();

            retValue = true;
        } else if (id == R.id.share) {
            String label = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    label = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                label = buildTrackLabel(playlist.getCurrentItem());
            }
            if (label.length() == 0) {
                String appName = AppUtils.getAppName(this, defaultColor);
                label = getString(R.string.listening_to, appName);
            }
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", label);
            startActivity(intent);
            retValue = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat items are handled only when a playlist exists; otherwise they go to super.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                retValue = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                retValue = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                retValue = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            retValue = true;
        }
        if (!retValue) {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenu = menu.findItem(R.id.shuffle_mode);
        MenuItem item;
        if (submenu != null) {
            SubMenu subMenu = submenu.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();

                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        submenu = menu.findItem(R.id.repeat_mode);
        if (submenu != null) {
            SubMenu subMenu = submenu.getSubMenu();
            if (subMenu != null) {
                int menuItemId;
                Playlist.RepeatMode repeatMode = getRepeatModePref();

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
                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SHOW_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SHOW_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SHOW_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request has been processed; clear it.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272219_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressAction);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.Audio272219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272219.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio272219_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshIcon();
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
     * OK and Cancel share one click listener and are told apart by the `which` argument;
     * dismissing by back or outside touch goes to the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending request, then either acts at once (permission already granted, pending
     * cleared) or asks the system. A rationale dialog comes first when Android recommends one. The
     * system's answer returns through onRequestPermissionsResult with requestCode, one of the
     * SHOW_* values.
     */
    private void requestStoragePermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio272219.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case SHOW_RINGTONE:
                    setRingtoneOrSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SHOW_NOTIFICATION_SOUND:
                    setRingtoneOrSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SHOW_ALARM_SOUND:
                    setRingtoneOrSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Records the pending request and explains it. On OK, opens the system's write-settings screen
     * for this package with request code 50, which onActivityResult uses to continue. Any other
     * answer clears the pending state.
     */
    private void requestSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Needs external storage in the "mounted" state and a valid row. A live stream cannot be used,
     * and a ringtone is refused on devices without telephony. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type, and the result comes
     * back as a broadcast.
     */
    private void setRingtoneOrSound(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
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
     * Before API 23 there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device without
     * telephony.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Applies the mode to the local and the service playlists, redraws the indicator and persists
     * the mode name under PLAYLIST_MODE with a synchronous commit. Turning shuffle on reshuffles
     * the local list. A toast appears only for a non-empty message, so the menu paths, which pass
     * null, stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Shuffle the service's queue unless it is shared with the local playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service gets the new repeat mode before the local list, so a track ending now already
     * follows it. The mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Returns the shuffle mode stored in the SharedPreferences, falling back to the playlist's or
     * the service's mode.
     *
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleModePref() {
        // Enum.valueOf never returns null and throws on an unknown stored name. The fallback chain
        // below therefore runs only if getSharedPreferences returns null.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same pattern as getShuffleModePref: a stored REPEAT_MODE name with OFF as the default, and
     * the playlist or service fallback used only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Updates the shuffle button to show the given shuffle mode.
     *
     * @param shuffleMode The new shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only recolours the button with the accent and keeps whatever drawable it
                // already has.
                case SHUFFLE:
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The pause button shows only when the caller reports playing and the service's playlist is
     * this activity's; in all other cases play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean viewIsPlaying = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (viewIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (viewIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the refresh progress on the refresh action, or defers it until the menu is ready.
     */
    protected void showRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressAction = false;
        } else {
            progressAction = true;
        }
    }

    /**
     * The deferred flag is cleared as well, so a menu created afterwards starts without a spinner.
     */
    protected void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressAction = false;
    }

    /**
     * Starts an expansion of the playlist resources in the manager service. The manager's slot is
     * first seeded with a playlist built with the shared key, current modes and class name, and
     * SAVE_AFTER_EXPANDING asks for the result to be written to the json file. Completion arrives
     * as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272219.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio272219_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio272219" + "/" + "playlist" + "_" + "755302" + "_" + "544913" + "_" + "272219";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModePref();
        expander.repeatMode = getRepeatModePref();
        expander.className = getClass().getName();
        Audio272219_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272219_track_files);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272219_track_titles);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272219_track_descriptions);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272219_track_types);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
                "Audio272219_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshIcon();
    }

    /**
     * millisecsOffset is the maximum age of the saved file the manager should accept. For example
     * 86400000 is 24 × 60 × 60 × 1000, one day, and 0 is passed while restoring track info.
     */
    private void startPlaylistLoad(long millisecsOffset) {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272219.PlaylistManager.action.LOAD",
                null, this, Audio272219_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
                "Audio272219_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecsOffset);
        startService(intent);
    }

    /**
     * Creates the adapter the first time, with this activity as row-click and context-menu
     * listener, and swaps its playlist afterwards. It then scrolls to the row index saved by
     * savePreferences.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio272219));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean playlistsAreEqual = playlist.isSameAs(audioService.getPlaylist());
                // This reads as isStopped() || (isPaused() && !playlistsAreEqual): a stopped
                // service always starts track 0, and a paused one only when it holds a different
                // list.
                if (audioService.isStopped() || audioService.isPaused() && !playlistsAreEqual) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state still
     * carries the text.
     */
    private void setTrackTitle(final String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Starts playing the track at the given playlist index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // If the connection was lost, the play intent is reused to bind again; bindPending
            // blocks a duplicate bind from onStart.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Internal convenience method to display a toast.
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

    @Override
    protected void onToolbarSwatchReady(int window, int primary) {
        if (window != -1) {
            toolbarColor = window;
            LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicBar != null) {
                musicBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primary);
    }

    /**
     * Applies the accent and dimmed colors to the player controls.
     */
    private void applyThemeColors(int accent) {
        if (accent == -1) {
            // Derive the accent color from the toolbar theme.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = accent;
        }
        dimColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Persists the list position and the playlist's player state.
     */
    private void savePreferences(){
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Determines if the service is playing this activity's playlist.
     *
     * @return true if the service's playlist is the same as this activity's.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Updates the seek bar and the time displays from the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServicePlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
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
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
}
