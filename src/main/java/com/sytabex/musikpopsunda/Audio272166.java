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
 * Acts as the click and context menu listener that refreshList hands to PlaylistAdapter, and as
 * the click listener that onCreate attaches to every transport and indicator button.
 */
public class Audio272166 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Internal sound kinds handed to ensureStoragePermission. They double as permission request
     * codes, so onRequestPermissionsResult switches on 1, 2 and 3. They are not RingtoneManager
     * types: there the alarm type is 4, which is what setAsSound and getSoundTypeName expect.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 3;

    /**
     * Ids for the managed showDialog API. Id 2 is the finished track info dialog and id 3 the
     * progress dialog whose preparation starts the fetch. onCreateDialog and onPrepareDialog match
     * on the plain literals 2 and 3, so these values must not change.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GET_TRACK_INFO = 3;

    /**
     * Context menu group ids. The item id of every entry is the track index, which
     * onContextItemSelected reads back through getItemId. onCreateContextMenu adds only the info,
     * ringtone, notification, alarm and share groups, but the other groups are still handled when
     * an item carries them.
     */
    private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_CACHE_ONLY = 12;
    private static final int CONTEXT_GROUP_CACHE = 13;
    private static final int CONTEXT_GROUP_ADVANCED_PLAY = 14;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET = 18;
    private static final int CONTEXT_GROUP_DELETE_CACHE = 19;

    private static boolean enabledFlag = true;

    /**
     * Static, so every instance of this activity shares it; isParentReachable is the only place
     * that uses it here.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, goes into
     * the saved state, and state broadcasts compare it with the no_track string before blanking
     * the title.
     */
    private String statusText;
    /**
     * Set by cacheConnection once the cache service is bound. While it is false, onStart binds
     * again and the context actions fall back to sending intents to AudioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Non-null only between onStart and onStop. The null check in onStart keeps a second
     * registration from happening, and onStop nulls it after unregistering.
     */
    private Audio272166.SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one status
     * scan belongs to this activity after each connection.
     */
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    /**
     * State of the track info dialog. showTrackInfo fills it, onSaveInstanceState and onCreate
     * carry it across recreation, and onPrepareDialog for id 2 reads it. A null or empty field
     * hides that section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3) and cleared when results
     * arrive, when the fetch is cancelled or when it fails. If it is non-null in the saved state,
     * onCreate knows a fetch was running.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task. The progress dialog's cancel listener and onDestroy cancel it
     * through this reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by differsFromLastBad. When the two are equal,
     * onPrepareDialog skips the network fetch and posts TrackInfoFallback instead. Saved in the
     * instance state under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager.
     * It decides whether onStop saves the playlist, onRestart reloads it and the refresh menu item
     * is kept.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList call or audio service connection starts track 0. onCreate
     * resets it to false.
     */
    private boolean needsRefresh;
    /**
     * Set true when a configuration-change instance is retained and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Set in onCreate. Many methods call getAdapter on it without a null check, so it must exist
     * from onCreate on.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Found only when refreshAction is true. Its action view is expanded as a progress sign while
     * the playlist is being expanded.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that showRefreshAction ran before the options menu existed, so onCreateOptionsMenu
     * expands the action view once the item can be found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. Set from playlistExpandable and saved in
     * the instance state.
     */
    private boolean refreshAction;
    /**
     * True from the moment showTrackInfo shows dialog 2 until the dialog is confirmed or
     * cancelled. onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheLoader;
    /**
     * The views in this group are looked up lazily through findViewById. onStop clears seekBar and
     * trackTitleText so that they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 marks it as not set yet; onCreate replaces it with AppUtils.getDefaultColor, and the
     * share text passes it to AppUtils.getAppName.
     */
    int defaultColor;
    /**
     * -1 means that no ringtone request is pending. Both fields are set together when a request
     * starts and reset together when it finishes, is refused or is cancelled, so they survive the
     * round trips through the confirm dialog, the settings screen and the permission prompt.
     */
    private int pendingRingtoneType;
    private int pendingTrackIndex;
    private AudioService audioService;
    /**
     * Refreshed in onStart from PodcastPreferences; STREAM is only the value before the first
     * start.
     */
    private PlayerType playerType;
    private Toast toast;
    /**
     * Accent tints the play, pause, previous and next buttons and the time and title labels. Muted
     * tints inactive shuffle and repeat indicators. applyThemeColors replaces both.
     */
    private int accentColor;
    private int mutedColor;
    /**
     * serviceBound follows the audio connection callbacks. serviceBindRequested keeps onStart and
     * playTrack from calling bindService again while a bind is pending. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Feature switches for the context menu and share action. Each context entry checks its flag
     * both when the menu is built and again when the entry is chosen.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    private int toolbarColor;
    private boolean blinkVisible;
    /**
     * Created with the activity, so runnables posted from fetch callbacks run on the thread that
     * created the activity and may touch dialogs and views.
     */
    private final Handler handler;
    /**
     * Rotation recorded in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Blinks the current time label. State broadcasts start it, a paused state and onDestroy stop
     * it.
     */
    private BlinkTimer blinkTimer;
    /**
     * Progress loop that updates the seek bar and time label while the service is playing.
     */
    private Runnable progressUpdater;

    /**
     * Sets the defaults and builds the two service connections, the blink timer and the progress
     * runnable as anonymous classes, so each one captures this instance and can reach its fields.
     */
    public Audio272166() {
        super();
        this.defaultColor = -1;
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both colors start at the same default value and are replaced by applyThemeColors in
        // onCreate and again in onToolbarSwatchReady.
        this.accentColor = 0xDFFFFFFF;
        this.mutedColor = 0xDFFFFFFF;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder is cast to ServiceBinder and the service is taken out of its
                // serviceReference, so the bound service must return that binder type. The
                // progress UI is refreshed right after, because the seek bar cannot be enabled
                // before a service exists.
                Audio272166.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
                Audio272166.this.serviceBound = true;
                Audio272166.this.updateProgressUi();
                // A paused service keeps the time label steady instead of blinking.
                if(Audio272166.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if(Audio272166.this.blinkTimer != null) {
                        Audio272166.this.blinkTimer.stop();
                    }
                }

                // If the service has no playlist or an empty one, this activity's playlist is
                // handed over with auto play off, so binding alone never starts sound.
                if((Audio272166.this.playlist != null) && (Audio272166.this.audioService != null)) {
                    Playlist audioPlaylist = Audio272166.this.audioService.getPlaylist();
                    if((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                        Audio272166.this.audioService.setPlaylist(Audio272166.this.playlist);
                        Audio272166.this.audioService.startIndex = 0;
                        Audio272166.this.audioService.setAutoPlay(false);
                    } else {
                        // If the service already holds a matching playlist, the activity adopts
                        // the service's instance so both share one current index and playback
                        // state, and the adapter is pointed at that instance.
                        if(Audio272166.this.playlist.isSameAs(audioPlaylist)) {
                            Audio272166.this.playlist = audioPlaylist;
                            Audio272166.this.audioService.startIndex = 0;
                            Audio272166.this.audioService.setAutoPlay(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio272166.this.recyclerView.getAdapter();
                            if(playlistAdapter != null) {
                                playlistAdapter.setPlaylist(audioPlaylist);
                            }
                        }
                    }

                    // A refresh waiting for the service starts track 0 now that the service
                    // exists, then the flag is cleared so it happens once.
                    if(Audio272166.this.needsRefresh) {
                        Audio272166.this.playTrack(0);
                        Audio272166.this.needsRefresh = false;
                    }
                }

                // The indicators are set from getShuffleMode and getRepeatMode, which read the
                // stored preferences first and fall back to the playlist or the service.
                Audio272166.this.updateShuffleIndicator(Audio272166.this.getShuffleMode());
                Audio272166.this.updateRepeatIndicator(Audio272166.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its old reference until onDestroy
                // sets it to null.
                Audio272166.this.serviceBound = false;
            }
        };

        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio272166.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
                Audio272166.this.cacheServiceBound = true;
                // Points the cache service at this activity's own index file before the status
                // scan reads its entries.
                Audio272166.this.audioCacheService.requestCacheFile("Audio272166_cache.dat");

                // A new status task runs for every connection and reconciles the cache entries
                // with the playlist off the main thread. The activity field must be set before
                // execute, since doInBackground reads everything through it.
                Audio272166.this.cacheStatusTask = new CacheStatusTask();
                Audio272166.this.cacheStatusTask.activity = Audio272166.this;
                Audio272166.this.cacheStatusTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Clearing the flag lets the next onStart bind again.
                Audio272166.this.cacheServiceBound = false;
                Audio272166.this.cacheLoader = null;
            }
        };

        // Toggles the current time label on each tick so it blinks.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The flag is applied first and flipped afterwards, so consecutive ticks alternate
                // the label between visible and invisible. Nothing happens while the label view
                // has not been found yet.
                if(Audio272166.this.currentTimeText != null) {
                    if(Audio272166.this.blinkVisible) {
                        Audio272166.this.currentTimeText.setVisibility(View.VISIBLE);
                    } else {
                        Audio272166.this.currentTimeText.setVisibility(View.INVISIBLE);
                    }

                    Audio272166.this.blinkVisible = !Audio272166.this.blinkVisible;
                }
            }
        });

        // Runs once a second while the service is playing and reposts itself through the seek
        // bar's message queue. After playback stops it simply does not repost, which ends the
        // loop.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Audio272166.this.audioService != null) {
                    if(Audio272166.this.seekBar != null) {
                        int pos = Audio272166.this.audioService.getPosition();
                        // -1 means the service knows no position. The bar is given the value as it
                        // is, and the label shows 0:00.
                        if(pos != -1) {
                            Audio272166.this.seekBar.setProgress(pos);
                            Audio272166.this.setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            Audio272166.this.seekBar.setProgress(pos);
                            Audio272166.this.setCurrentTimeText("0:00");
                        }

                        if(Audio272166.this.audioService.isPlaying()) {
                            Audio272166.this.seekBar.postDelayed(Audio272166.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one track: the title, then album, artist and year joined by commas
     * in parentheses, then the uri for remote items, all inside the listening_to string. For
     * example, title Song with artist Band and year 99, stored locally, gives Song (Band, 99).
     */
    private String describeTrack(AudioItem audioItem) {
        String value = "";
        if(audioItem != null) {
            value = audioItem.title;
            // With a title, the details and, for remote items, the uri are appended to it. Without
            // a title, the uri alone is used, or an empty value if there is no uri.
            if((value != null) && (value.length() > 0)) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
                // The parentheses appear only when at least one of album, artist or year is
                // non-empty, so a bare title stays bare.
                if(hasAlbum || hasArtist || hasYear) {
                    value += " (";
                    if(hasAlbum) {
                        value += trackAlbum;
                        if(hasArtist) {
                            value += ", " + trackArtist;
                        }

                        if(hasYear) {
                            value += ", " + trackYear;
                        }
                    } else {
                        if(hasArtist) {
                            value += trackArtist;
                            if(hasYear) {
                                value += ", " + trackYear;
                            }
                        } else {
                            if(hasYear) {
                                value += trackYear;
                            }
                        }
                    }

                    value += ")";
                }

                // Remote items get their uri after a space, so Song (Band) becomes Song (Band)
                // followed by a space and the uri.
                if(audioItem.isRemote()) {
                    if(value.length() > 0) {
                        value += " ";
                    }

                    value = value + audioItem.uri;
                }
            } else {
                String trackUrl = audioItem.uri;
                if((trackUrl != null) && (trackUrl.length() > 0)) {
                    value = audioItem.uri;
                } else {
                    value = "";
                }
            }
        } else {
            value = "";
        }

        return this.getString(R.string.listening_to, value);
    }

    /**
     * Second step of setting a sound. It stores the pending request, then applies it at once if
     * WRITE_EXTERNAL_STORAGE is already granted (0 is PERMISSION_GRANTED). Otherwise it asks for
     * the permission, first through a rationale dialog when the platform says one should be shown,
     * with the internal type as request code so onRequestPermissionsResult can finish the job.
     */
    private void ensureStoragePermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int n) {
                                // -1 is the positive button. showConfirmDialog routes the negative
                                // button (-2) through this same listener, so every answer other
                                // than OK drops the pending request.
                                switch(n) {
                                    case -1: {
                                        ActivityCompat.requestPermissions(Audio272166.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio272166.this.pendingRingtoneType);
                                        return;
                                    }
                                    case -2: {
                                        Audio272166.this.pendingRingtoneType = -1;
                                        Audio272166.this.pendingTrackIndex = -1;
                                        return;
                                    }
                                    default: {
                                        Audio272166.this.pendingRingtoneType = -1;
                                        Audio272166.this.pendingTrackIndex = -1;
                                        return;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio272166.this.pendingRingtoneType = -1;
                                Audio272166.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        ringtoneType);
            }
        } else {
            // Permission already held: the internal type (1, 2, 3) is mapped to the
            // RingtoneManager type (1, 2, 4) before setAsSound. An unknown type does nothing, but
            // the pending fields are cleared in every case.
            switch(ringtoneType) {
                case RINGTONE_TYPE_RINGTONE: {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case RINGTONE_TYPE_NOTIFICATION: {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case RINGTONE_TYPE_ALARM: {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. onCreate uses 0 or 24 hours, onRestart 24 hours. The outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one makes
     * PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylist(long cacheMaxAge) {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272166.PlaylistManager.action.LOAD", null,
                this, Audio272166_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272166_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMaxAge);
        this.startService(intent);
    }

    /**
     * Receives fetched metadata. It clears the fetch fields at once, then, on the handler's
     * thread, removes the progress dialog, fills the dialog fields and shows dialog 2. Artist,
     * album and year are reset to empty here, so those sections stay hidden for the dialog that
     * follows.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio272166.this.removeDialog(DLG_GET_TRACK_INFO);
                    String lineSeparator = System.getProperty("line.separator");
                    // Metadata counts only when it is not null and not the shared empty instance,
                    // compared by reference. Then a non-empty stream song title goes below the
                    // track title after a blank line, and the online status, listener counts and
                    // bitrate are stacked one per line in the stream status summary.
                    if(trackInfo != null && trackInfo != TrackMetadata.empty()) {
                        if(trackInfo.getSongTitle().length() > 0) {
                            Audio272166.this.trackInfoTitle = audioItem.title
                                    + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            Audio272166.this.trackInfoTitle = audioItem.title;
                        }

                        Audio272166.this.trackInfoShoutcast = new StringBuilder().append(trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSeparator).append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator).append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator).append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
                    } else {
                        // Without metadata only the playlist title is shown and the stream status
                        // section is hidden.
                        Audio272166.this.trackInfoTitle = audioItem.title;
                        Audio272166.this.trackInfoShoutcast = "";
                    }

                    Audio272166.this.trackInfoArtist = "";
                    Audio272166.this.trackInfoAlbum = "";
                    Audio272166.this.trackInfoYear = "";
                    Audio272166.this.trackInfoDescription = audioItem.description;
                    // A new dialog starts scrolled to the top; onSaveInstanceState replaces this
                    // value with the live scroll position.
                    Audio272166.this.trackInfoScrollY = 0;
                    Audio272166.this.showingTrackInfo = true;
                    Audio272166.this.showDialog(DLG_TRACK_INFO);
                    Audio272166.this.differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the current drawable with the accent color. SEQUENTIAL and any other mode
     * reset the shuffle icon and tint it muted.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            switch(shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, reshuffling both when
     * turning shuffle on. It then stores the mode name under PLAYLIST_MODE in the shared
     * AudioActivity preferences, which getShuffleMode reads first, and shows the message if one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audioPlaylist;
        if(this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }  else {
            audioPlaylist = null;
        }

        if(audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            // The service's copy is reshuffled only if there is no local playlist or its order
            // differs from the local list that was just shuffled. When both refer to the same list
            // the orders match, so it is not shuffled a second time.
            if((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist != null) ? !audioPlaylist.hasSameOrder(this.playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences appPrefs = this.getSharedPreferences(
                "com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
        if(appPrefs != null) {
            SharedPreferences.Editor prefsEditor = appPrefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this one sees
                // the new value.
                prefsEditor.commit();
            }
        }

        if((toastMessage != null) && (toastMessage.length() > 0)) {
            this.showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon muted, ONE_TRACK shows the repeat-one icon in the accent
     * color, and ALL_TRACKS shows the plain repeat icon in the accent color. Any other value is
     * treated like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch(repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.mutedColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.mutedColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and stores the
     * name under REPEAT_MODE. The toast is skipped for a null or empty message, which is what the
     * options menu passes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences appPrefs = this.getSharedPreferences(
                "com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
        if(appPrefs != null) {
            SharedPreferences.Editor prefsEditor = appPrefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE",
                        repeatMode.name());
                prefsEditor.commit();
            }
        }

        if((toastMessage != null) && (toastMessage.length() > 0)) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument (-1 or
     * -2). Back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onPositiveClick,
                                   DialogInterface.OnCancelListener onCancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onPositiveClick)
                .setNegativeButton(android.R.string.cancel, onPositiveClick)
                .setOnCancelListener(onCancelHandler).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when playing is true and the service
     * plays this activity's playlist, so this screen shows play while another playlist is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingTrack = playing && this.isPlayingPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playingTrack) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playingTrack) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cache service has a file on disk for the given url.
    private boolean hasCachedFile(String url) {
        return this.audioCacheService != null && url != null && url.length() > 0
                && new File(this.audioCacheService.getFilePath(url)).exists();
    }

    /**
     * True for a non-null string that is not equal to lastBadHtml; a null argument gives false.
     */
    private boolean differsFromLastBad(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * First step on API 23 and later when the app may not change system settings. After the user
     * confirms, it opens the system screen for this package with request code 50, and
     * onActivityResult checks again and moves on to ensureStoragePermission.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int n) {
                        switch(n) {
                            case -1: {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                                Audio272166.this.startActivityForResult(settingsIntent, 50);
                                break;
                            }
                            case -2: {
                                Audio272166.this.pendingRingtoneType = -1;
                                Audio272166.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                Audio272166.this.pendingRingtoneType = -1;
                                Audio272166.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio272166.this.pendingRingtoneType = -1;
                        Audio272166.this.pendingTrackIndex = -1;
                    }
                });
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing without a bound service or a loaded playlist; the loaded list then only
        // updates the local side.
        if(this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not equal to the current local list but is the same
                // list as the loaded one, the current track is carried over. The service's own
                // index is kept if it still points at the service's current item; otherwise the
                // item is looked up in the loaded list, first as an item and then by uri.
                if(!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service holding some other playlist keeps it; returning here skips
                    // setPlaylist.
                    if(!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 3 but item 3 is no longer the current item, so
                    // the index becomes loadedPlaylist.indexOf(item), say 5. If that gives -1, a
                    // lookup by uri is tried.
                    if(trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                    this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if(currentTrack != null) {
                            trackIndex = loadedPlaylist.indexOf(currentTrack);
                            if(trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the loaded playlist's own current
                    // index as it is.
                    if(loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The loaded list takes over the service's playback state, so the adapter can mark
                // the playing row correctly.
                loadedPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // Reached when the service had no playlist, or when its list equals or matches the
            // loaded one; then the service always receives the loaded playlist.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so quick messages replace each other instead of queueing; null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if((message != null) && (message.length() > 0)) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means no toolbar color is known yet, so the accent comes from the primary color of the
     * toolbar theme; otherwise the given color is the accent. The muted color starts as the accent
     * and becomes the theme's secondary color when the toolbar theme resolves. Transport buttons
     * and time labels take the accent, and the shuffle and repeat indicators start muted until
     * their update methods run.
     */
    private void applyThemeColors(int toolbarStatusColor) {
        if(toolbarStatusColor == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeAttr != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            this.accentColor = toolbarStatusColor;
        }

        this.mutedColor = this.accentColor;
        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeAttr != 0) {
            this.mutedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), this.accentColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Final step of setting a sound. It checks that external storage is mounted, that the index
     * names a track, that the track is not a live stream and, for ringtones, that the device has
     * telephony. It then hands the item, the playlist folder and the type to SetRingtoneService.
     * Every failed check shows a long toast. ringtoneType must be a RingtoneManager type, since
     * the toast text comes from getSoundTypeName.
     */
    private void setAsSound(int n, int ringtoneType) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem audioItem;
                if(this.playlist.isValidIndex(n)) {
                    audioItem = this.playlist.getItem(n);
                } else {
                    audioItem = null;
                }

                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if((!this.hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            serviceIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the view once and caches it; a layout without the label makes this a silent no-op.
     */
    private void setTotalTimeText(String timeText) {
        if(this.totalTimeText == null) {
            this.totalTimeText = (TextView) this.findViewById(R.id.time_total);
        }

        if(this.totalTimeText != null) {
            this.totalTimeText.setText(timeText);
        }
    }

    /**
     * Also the view that the blink timer and state broadcasts toggle. It stays null until first
     * looked up, which keeps the blink tick doing nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if(this.currentTimeText == null) {
            this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeText != null) {
            this.currentTimeText.setText(timeText);
        }
    }

    /**
     * Makes trackIndex current locally. If the adapter has an item there and the service is bound,
     * the service gets this playlist with auto play off and a play intent carrying the index.
     * trackTitleText is nulled so updateProgressUi looks the view up again and takes the title
     * from the service. A bind is requested if none exists; otherwise the progress UI is refreshed
     * at once.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // Relies on recyclerView having been set in onCreate.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(trackIndex) : null;
        if((audioItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(this.audioService.getPlayAction(),
                    null, this, this.audioService.getClass());
            audioIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);
            this.startService(audioIntent);
            this.trackTitleText = null;
            if(!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(audioIntent, this.audioConnection,
                        BIND_AUTO_CREATE);
            } else {
                this.updateProgressUi();
            }
        }
    }

    /**
     * Always returns audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Takes RingtoneManager types: 1 ringtone, 2 notification, 4 alarm. Any other value, including
     * the internal alarm type 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundTypeName;
        switch(ringtoneType) {
            case 1: {
                soundTypeName = this.getString(R.string.ringtone);
                break;
            }
            case 2: {
                soundTypeName = this.getString(R.string.notification_sound);
                break;
            }
            case 4: {
                soundTypeName = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return soundTypeName;
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if(this.trackTitleText == null) {
            this.trackTitleText = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleText != null) {
            this.trackTitleText.setText(trackTitle);
        }

    }

    /**
     * Publishes a playlist built by the expander (key, modes read from preferences, this class
     * name, no resource arrays) as the manager's current playlist. It then asks the manager
     * service to expand it from the four resource arrays and save the result to the JSON file. The
     * refresh action stays expanded as a progress sign until PLAYLIST_EXPANDED or an expanding
     * error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.sytabex.musikpopsunda.Audio272166.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
                Audio272166_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.key = "Audio272166" + "/" + "playlist_" + "755302_544913_272166";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.className = this.getClass().getName();
        Audio272166_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272166_track_files);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272166_track_titles);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272166_track_descriptions);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272166_track_types);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272166_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use, with this activity as both click and context menu
     * listener, and otherwise swaps in the current playlist. It then scrolls to the row saved by
     * savePlaybackState, or to 0 when none was saved.
     */
    private void refreshList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        this.playlist, R.layout.audio_list_row_audio272166));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences activityPrefs = this.getPreferences(MODE_PRIVATE);
            if(activityPrefs != null) {
                int savedListIndex = activityPrefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(savedListIndex);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different playlist. A service that is playing, or paused on this list, is left
            // alone, and the flag is cleared either way.
            if((this.needsRefresh) && (this.playlist != null) && (this.audioService != null)) {
                boolean playlistsSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                if((this.audioService.isStopped() ||
                        ((this.audioService.isPaused()) && (!playlistsSame)))) {
                    this.playTrack(0);
                }

                this.needsRefresh = false;
            }

        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences with OFF as default, so the fallbacks to the
     * playlist and the service are reached only when no preferences object is returned. valueOf
     * throws if the stored text is not a constant name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode newRepeatMode = null;
        SharedPreferences appPrefs = this.getSharedPreferences(
                "com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
        if(appPrefs != null) {
            newRepeatMode = Playlist.RepeatMode.valueOf(appPrefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(newRepeatMode == null) {
            if(this.playlist != null) {
                newRepeatMode = this.playlist.repeatMode;
            } else {
                if(this.audioService != null) {
                    newRepeatMode = this.audioService.getRepeatMode();
                } else {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return newRepeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as default, so
     * setShuffleMode and this method stay paired through the same key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode newShuffleMode = null;
        SharedPreferences appPrefs = this.getSharedPreferences(
                "com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
        if(appPrefs != null) {
            newShuffleMode = Playlist.ShuffleMode.valueOf(appPrefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(newShuffleMode == null) {
            if(this.playlist != null) {
                newShuffleMode = this.playlist.shuffleMode;
            } else {
                if(this.audioService != null) {
                    newShuffleMode = this.audioService.getShuffleMode();
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return newShuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, when a playlist
     * exists, its playback state name and current index in the activity's private preferences.
     * refreshList later scrolls back to listIndex. Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences activityPrefs = this.getPreferences(MODE_PRIVATE);
            if(activityPrefs != null) {
                SharedPreferences.Editor editor = activityPrefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a local playlist exists and both hold the same list;
     * most playback controls and broadcasts depend on this test.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService != null) && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no separate permission to modify system settings, so the
     * write-settings step is skipped there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * True when no telephony manager is returned or the phone type is anything other than
     * PHONE_TYPE_NONE. A false result hides the ringtone entry and makes setAsSound refuse
     * ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this
                .getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a progress sign. If the menu is not built yet,
     * startProgressWhenReady makes onCreateOptionsMenu do it later.
     */
    private void showRefreshAction() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view and cancels any deferred expansion.
     */
    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar, times, title and play/pause buttons from the service. The bar stays
     * disabled unless the service plays this activity's playlist. Its maximum is the service's
     * duration and its progress the current position, in the units TimeFormatter formats. A new
     * change listener is attached each time, and it seeks only on user drags while this playlist
     * is the service's.
     */
    private void updateProgressUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if((this.audioService == null) || (!this.isPlayingPlaylist())) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is pulled from the service only after the cached view was cleared,
                    // as playTrack and onStop do, so a title set by a broadcast is not overwritten
                    // on every refresh.
                    if(this.trackTitleText == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int pos = this.audioService.getPosition();
                    if(pos != -1) {
                        this.seekBar.setProgress(pos);
                        this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int dur = this.audioService.getDuration();
                    if(dur != -1) {
                        this.setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress loop only while the service reports that
                    // it is playing.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls also land here; the fromUser check keeps
                        // them from seeking the service.
                        if(fromUser) {
                            if(Audio272166.this.audioService != null) {
                                if(Audio272166.this.isPlayingPlaylist()) {
                                    Audio272166.this.audioService.seekTo(progress);
                                }

                                Audio272166.this.setCurrentTimeText(TimeFormatter.format(progress));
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
                // A service without a track still reaches this line, so the buttons always end up
                // matching isPlaying.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist itself is passed by publishing it as
     * the manager's current playlist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.sytabex.musikpopsunda.Audio272166.PlaylistManager.action.SAVE", null, this,
                Audio272166_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272166_playlist.json");
        Audio272166_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative indexes are ignored; anything else goes to playTrack, which also ignores indexes
     * the adapter has no item for.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if(trackIndex >= 0) {
            this.playTrack(trackIndex);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's id is the track index, so
     * onContextItemSelected knows which row was chosen. Nothing is added for an invalid index, and
     * the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int trackIndex) {
        if(this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem menuItem = this.playlist.getItem(trackIndex);
            if(menuItem != null) {
                contextMenu.setHeaderTitle(menuItem.title);
                contextMenu.add(CONTEXT_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the generic header and the sound and share entries, but
                // no info entry.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(CONTEXT_GROUP_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                contextMenu.add(CONTEXT_GROUP_SET_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                contextMenu.add(CONTEXT_GROUP_SET_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                contextMenu.add(CONTEXT_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio272166_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static helper with the material key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. That
     * screen returns no result, so the permission is checked again. If it is granted and a request
     * is still pending, the storage step follows; otherwise the pending request is dropped. The
     * superclass gets every result afterwards.
     */
    @Override
    protected void onActivityResult(int n, int n1, Intent intent) {
        if(n == 50) {
            if(this.canWriteSettings()) {
                if((this.pendingRingtoneType != -1) && (this.pendingTrackIndex != -1)) {
                    this.ensureStoragePermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(n, n1, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons wired in onCreate; views with other ids fall
     * through to the default branch and are ignored.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            switch(id) {
                case R.id.play: {
                    // Hands the local playlist to the service and plays its current index, or 0
                    // without a playlist. Without a bound service the tap does nothing.
                    if(this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        Intent audioIntent = new Intent(this.audioService.getPlayAction(),
                                null, this, this.audioService.getClass());
                        audioIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX",
                                this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        audioIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                        this.startService(audioIntent);
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                }
                // Pause and stop go to the service as intents, even when the service is playing
                // another playlist.
                case R.id.pause: {
                    if(this.audioService != null) {
                        this.startService(
                                new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case R.id.stop: {
                    if(this.audioService != null) {
                        this.startService(
                                new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // When the service plays another list or none, only the local current index moves
                // back and the list is redrawn; no sound starts.
                case R.id.prev: {
                    if(this.isPlayingPlaylist()) {
                        this.startService(
                                new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else {
                        if(this.playlist != null) {
                            this.playlist.previous();
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Mirrors previous: the service skips ahead when it plays this list, otherwise the
                // local index advances as a manual step.
                case R.id.next: {
                    if(this.isPlayingPlaylist()) {
                        this.startService(
                                new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else {
                        if(this.playlist != null) {
                            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between the two modes, starting from the stored mode rather than the
                    // playlist's field.
                    if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each step with
                    // its own toast.
                    Playlist.RepeatMode currentRepeatMode = this.getRepeatMode();
                    switch(currentRepeatMode) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF,
                                    this.getString(R.string.repeat_is_off));
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }

    }

    /**
     * The item id is the track index set in onCreateContextMenu. An id of -1 or an unknown group
     * goes to the superclass; every group handled here returns true, whether or not it acted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handleOptionsItem = true;
        int trackIndex = menuItem.getItemId();
        if(trackIndex != -1) {
            switch(menuItem.getGroupId()) {
                case CONTEXT_GROUP_ADVANCED_PLAY: {
                    this.playTrack(trackIndex);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_GROUP_PLAY: {
                    this.playTrack(trackIndex);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the chosen row is the service's current track on
                // this playlist. Auto play is switched off first so the service does not move on
                // by itself.
                case CONTEXT_GROUP_PAUSE: {
                    if(this.audioService != null && this.playlist != null) {
                        boolean sameTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                        if(sameTrack) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(),
                                    null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_STOP: {
                    if(this.audioService != null && this.playlist != null) {
                        boolean sameTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                        if(sameTrack) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(
                                    new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                }
                // For the service's current track, playback is rewound to 0 and, with the cache
                // service bound, its stored progress is reset. For other rows only the stored
                // progress is reset, and only with the cache service bound. The list is redrawn
                // whenever something changed.
                case CONTEXT_GROUP_RESET: {
                    if(this.audioService != null && this.playlist != null) {
                        boolean refreshList = false;
                        boolean sameTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                        if(sameTrack) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            }

                            refreshList = true;
                        } else {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                                refreshList = true;
                            }
                        }

                        if(refreshList) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Without permission to modify settings, the settings screen comes first; both
                // paths end in ensureStoragePermission and then setAsSound with the matching
                // RingtoneManager type.
                case CONTEXT_GROUP_SET_RINGTONE: {
                    if(this.ringtoneMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.ensureStoragePermission(RINGTONE_TYPE_RINGTONE, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, trackIndex);
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_SET_NOTIFICATION: {
                    if(this.notificationMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.ensureStoragePermission(RINGTONE_TYPE_NOTIFICATION, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                }
                case CONTEXT_GROUP_SET_ALARM: {
                    if(this.alarmMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.ensureStoragePermission(RINGTONE_TYPE_ALARM, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(RINGTONE_TYPE_ALARM, trackIndex);
                        }
                    }
                    break;
                }
                // Shares describeTrack's text as plain text. If that text were empty, the app name
                // would fill the listening_to template instead.
                case CONTEXT_GROUP_SHARE: {
                    if(this.shareMenuEnabled) {
                        Intent intent = null;
                        if(this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);
                            if(audioItem != null) {
                                String description = this.describeTrack(audioItem);
                                if(description.length() == 0) {
                                    description = this.getString(R.string.listening_to,
                                            AppUtils.getAppName(this, this.defaultColor));
                                }


                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                // Cancels the running download of the track, if the cache service is bound.
                case CONTEXT_GROUP_CACHE: {
                    if((this.playlist != null) && (this.audioCacheService != null)) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if(audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Only cacheable tracks that are not live streams are downloaded. With the cache
                // service bound it is called directly, with true as the third argument for
                // cache-and-play. Otherwise a DOWNLOAD intent starts the service with the AUTOPLAY
                // extra set the same way.
                case CONTEXT_GROUP_CACHE_AND_PLAY: {
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if((audioItem != null) && audioItem.isCacheable() &&
                                (!audioItem.type.isLiveStream())) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(
                                        audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Same as cache-and-play, but with false as the third argument and as the AUTOPLAY
                // extra, so the file is only stored.
                case CONTEXT_GROUP_CACHE_ONLY: {
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if((audioItem != null) && audioItem.isCacheable() &&
                                (!audioItem.type.isLiveStream())) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(
                                        audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file directly when bound, or through a DELETE intent to the
                // cache service otherwise.
                case CONTEXT_GROUP_DELETE_CACHE: {
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if(audioItem != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCacheFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.sytabex.musikpopsunda.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Stores the item and shows dialog 3; onPrepareDialog for that id starts the
                // actual fetch.
                case CONTEXT_GROUP_TRACK_INFO: {
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if(audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.trackInfoItem = audioItem;
                            this.showDialog(DLG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }
                default: {
                    handleOptionsItem = super.onContextItemSelected(menuItem);
                    break;
                }
            }
        } else {
            handleOptionsItem =  super.onContextItemSelected(menuItem);
        }

        return handleOptionsItem;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The base activity's onCreate runs first; it is expected to call setContentView, which
        // loads audio_main, so the lookups below find their views.
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio272166_activity_title);
        ViewStub controlsViewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout, which
            // onToolbarSwatchReady looks up as music_controls.
            controlsViewStub.setInflatedId(-1);
            if(controlsViewStub.inflate() == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        // Buttons found here are cached, so updatePlayPauseButtons and applyThemeColors work on
        // the same views.
        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)this.findViewById(R.id.next);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once; a value restored from earlier stays as it is.
        if(this.defaultColor == -1) {
            this.defaultColor = AppUtils.getDefaultColor(this);
        }

        boolean wasGettingTrackInfo = false;
        // Restores the track info dialog, the fetch in progress, the title and the refresh state.
        // The title view is set right away so it does not flash empty.
        if(bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            wasGettingTrackInfo = this.trackInfoItem != null;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        this.needsRefresh = false;
        // If the manager is not already loading, an expandable playlist is requested from its
        // saved file; otherwise the playlist is built directly from the resource arrays and shown.
        // While the manager is busy, its broadcast will deliver the playlist, so only the refresh
        // state is restored.
        if(!Audio272166_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio272166_track_types, R.array.Audio272166_track_files);
            if(this.playlistExpandable) {
                this.refreshAction = true;
                long cacheMaxAgeMillisecs = 0L;
                // A 24-hour maximum age (86400000 ms) in the normal case; 0 when recreating with a
                // track info dialog open or a fetch under way.
                if((!this.showingTrackInfo) && (!wasGettingTrackInfo)) {
                    cacheMaxAgeMillisecs = 86400000L;
                }
                this.loadPlaylist(cacheMaxAgeMillisecs);
            } else {

                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.key = "Audio272166" + "/" + "playlist_" + "755302_544913_272166";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio272166_track_files,
                        R.array.Audio272166_track_titles,
                        R.array.Audio272166_track_descriptions,
                        R.array.Audio272166_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.className = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            // A fresh start while the manager is loading still needs to know whether to keep the
            // refresh item.
            if(bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio272166_track_types, R.array.Audio272166_track_files);
                this.refreshAction = this.playlistExpandable;
            }

            // An expansion already running shows progress now, or once the menu exists.
            if(Audio272166_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Records the current display rotation in displayRotation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // Theme-based colors until onToolbarSwatchReady supplies a toolbar color.
        this.applyThemeColors(-1);
    }

    /**
     * Id 2 inflates the track info layout and keeps it in trackInfoView for onPrepareDialog;
     * closing it with OK or by cancelling clears showingTrackInfo. Id 3 is an indeterminate
     * progress dialog whose cancel stops the running fetch, forgets the item and removes the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch(dialogId) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setIcon(0)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio272166.this.showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio272166.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(this.getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Without a running task there is nothing to stop, and the dialog stays as
                        // it is.
                        if(Audio272166.this.trackInfoTask != null) {
                            Audio272166.this.trackInfoTask.cancel(true);
                            Audio272166.this.trackInfoTask = null;
                            Audio272166.this.trackInfoItem = null;
                            Audio272166.this.removeDialog(DLG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as an always visible action with its icon when enabled and
        // removed from the menu otherwise.
        if(this.shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If expansion started before the
        // menu existed, the deferred progress is shown now.
        if(this.refreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Stops the fetch so it does not report to a destroyed activity, drops the service
        // reference and stops the blink timer.
        super.onDestroy();
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        if(this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
    }

    /**
     * Options menu actions. Handled items return true; unhandled ones and the shuffle items also
     * reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handleOptionsItem = false;
        switch(menuItem.getItemId()) {
            case R.id.share: {
                String songInfo = "";
                // With a track loaded in the service, shares its now-playing text (unless it is
                // the no_track text) followed by the uri for remote items. Otherwise it falls back
                // to describeTrack for the local current item. An empty result becomes the app
                // name in the listening_to template.
                if((this.audioService != null) && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if((title != null) && (title.length() > 0) && (!title
                            .equals(this.getString(R.string.no_track)))) {
                        songInfo = this.getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if((audioItem != null) && audioItem.isRemote()) {
                        if(songInfo.length() > 0) {
                            songInfo += " ";
                        }
                        songInfo += audioItem.uri;
                    }
                } else {
                    if((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                        songInfo = this.describeTrack(this.playlist.getCurrentItem());
                    }
                }

                if(songInfo.length() == 0) {
                    songInfo = this.getString(R.string.listening_to,
                            AppUtils.getAppName(this, this.defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, songInfo);
                this.startActivity(shareIntent);
                handleOptionsItem = true;
                break;
            }
            // The repeat items work only with a loaded playlist; without one they are passed to
            // the superclass.
            case R.id.repeat_mode_single: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handleOptionsItem = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handleOptionsItem = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handleOptionsItem = true;
                }
                break;
            }
            // The shuffle items change the mode but leave handleOptionsItem false, so the
            // superclass also receives them.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handleOptionsItem = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handleOptionsItem = false;
                break;
            }
            // Only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handleOptionsItem = true;
                break;
            }
            case R.id.stop: {
                if(this.audioService != null) {
                    this.startService(
                            new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handleOptionsItem = true;
                break;
            }
            // Saves the scroll position before re-expanding, so refreshList can restore it when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handleOptionsItem = true;
                break;
            }
        }

        return handleOptionsItem || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the screen leaves the foreground.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it fills each section and hides the
     * heading, divider and text together when a value is null or empty. For id 3 it starts the
     * fetch that ends in showTrackInfo or a fallback.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if(dialogId == 2) {
            if((this.showingTrackInfo) && (this.trackInfoView != null)) {
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    if((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream status and description blocks below all follow
                // this pattern: show all three views with the text, or hide all three.
                if((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling earlier would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio272166.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(dialogId == 3) {
            final AudioItem audioItem = this.trackInfoItem;
            if(audioItem != null) {
                // Live streams are fetched through HtmlFetchTask on their uri unless the uri
                // equals lastBadHtml, in which case TrackInfoFallback is posted instead.
                if(audioItem.type.isLiveStream()) {
                    if(this.differsFromLastBad(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        HtmlFetchTask.LoadCallback callback = new TrackLoadCallback(this, audioItem);
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(callback);
                        this.trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{audioItem.uri});
                    } else if(this.handler != null) {
                        this.handler.post(new TrackInfoFallback(this, audioItem));
                    }
                } else {
                    // Local assets are read through an asset file descriptor; any other item is
                    // read from its uri by StreamTrackInfoTask. Both report to TrackInfoReceiver.
                    this.trackInfoItem = audioItem;
                    TrackInfoCallback callback = new TrackInfoReceiver(this, audioItem);
                    if(audioItem.isAsset()) {
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(callback);
                        this.trackInfoTask = assetInfoTask;

                        try {
                            String trackUrl = audioItem.uri;
                            // Asset paths are prefixed with the playlist folder when one is set;
                            // for example, folder music and uri a.mp3 give music/a.mp3.
                            String folderName = this.playlist != null ? this.playlist.folder : null;
                            if((folderName != null) && (!"".equals(folderName))) {
                                trackUrl = folderName + "/" + trackUrl;
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(trackUrl)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new TrackInfoErrorToast(this));
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamInfoTask = new StreamTrackInfoTask(callback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Without an item the dialog is removed in a posted runnable, which runs after
                // onPrepareDialog returns, and a toast says there is nothing to show.
                if(this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio272166.this.retainingInstance = false;
                            Audio272166.this.removeDialog(DLG_GET_TRACK_INFO);
                            Toast.makeText(Audio272166.this, R.string.no_track_to_get_info_on,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }

    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens. The shuffleMenuItem variable is reused for the repeat item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        int shuffleMenuItemId;
        if(shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if(shuffleSubMenu != null) {
                shuffleMenuItemId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem shuffleSubMenuItem = shuffleSubMenu.findItem(shuffleMenuItemId);
                if(shuffleSubMenuItem != null) {
                    shuffleSubMenuItem.setChecked(true);
                }
            }
        }

        shuffleMenuItem = menu.findItem(R.id.repeat_mode);
        if(shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if(shuffleSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case OFF: {
                        shuffleMenuItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        shuffleMenuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        shuffleMenuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        shuffleMenuItemId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem shuffleSubMenuItem = shuffleSubMenu.findItem(shuffleMenuItemId);
                if(shuffleSubMenuItem != null) {
                    shuffleSubMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the internal types used by ensureStoragePermission. A first grant
     * result of 0 (PERMISSION_GRANTED) continues with setAsSound for the stored track and the
     * matching RingtoneManager type. The pending fields are cleared in every case, including the
     * superclass path.
     */
    @Override
    public void onRequestPermissionsResult(int n, String[] array, int[] array2) {
        switch(n) {
            case 1: {
                if(array2.length > 0 && array2[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if(array2.length > 0 && array2[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if(array2.length > 0 && array2[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }

        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the foreground, an expandable playlist is expanded again when the manager
        // reports EXPANDED, or reloaded with a 24-hour maximum age when it reports SAVED; other
        // statuses leave it alone. Ads are refreshed only for expandable playlists.
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272166_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the mark
        // again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch in progress, the dialog contents and scroll position, the refresh state and
     * the title, so onCreate can rebuild the screen after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                // The live scroll position is taken only while the dialog is showing; otherwise
                // the last stored value is saved.
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.refreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the audio service with a START action unless it is bound or a bind is pending,
     * binds the cache service, and registers receivers for playback, ringtone and playlist manager
     * broadcasts. Each receiver is registered only while its field is null, and onStop unregisters
     * it and nulls the field, so registrations stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if((!this.serviceBound) && (!this.serviceBindRequested)) {
            this.serviceBindRequested = true;
            Intent intent = new Intent(
                    "com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }

        if(!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio272166.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio272166.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.Audio272166.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272166.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272166.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272166.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio272166.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls at once; a service that is not bound yet leaves the bar disabled
        // until the connection callback runs.
        this.updateProgressUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache scan,
     * unbinds both services and unregisters the receivers. Cached views are dropped and the
     * refresh progress is hidden, so the next start looks everything up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if((this.playlistExpandable) && (!Audio272166_PlaylistManager.isSaving(this))) {
            this.savePlaylist();
        }

        if(this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if(this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleText = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * -1 means no toolbar color; the controls background changes only for a real color, while the
     * accent and muted colors are always recomputed from the status color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarStatusColor) {
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(toolbarStatusColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist, so another
     * playlist's events do not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio272166.this.isPlayingPlaylist()) {
                if("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                    intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                    switch(newState) {
                        // Stopped resets the bar and label, shows play and starts blinking, then
                        // blanks the title unless it already reads no_track.
                        case Stopped: {
                            if(Audio272166.this.seekBar == null) {
                                Audio272166.this.seekBar = (SeekBar) Audio272166.this.findViewById(R.id.seekbar);
                            }

                            if(Audio272166.this.seekBar != null) {
                                Audio272166.this.seekBar.setProgress(0);
                            }

                            Audio272166.this.setCurrentTimeText("0:00");
                            Audio272166.this.updatePlayPauseButtons(false);
                            if(Audio272166.this.blinkTimer != null && Audio272166.this.currentTimeText != null) {
                                Audio272166.this.blinkTimer.start();
                                Audio272166.this.currentTimeText.setVisibility(View.VISIBLE);
                            }

                            if((Audio272166.this.statusText != null) &&
                                    (!Audio272166.this.statusText.equals(Audio272166.this.getString(R.string.no_track)))) {
                                Audio272166.this.setTrackTitle("");
                            }
                            break;
                        }
                        // Preparing shows the new track's title and the pause button and resets
                        // the bar to 0 while loading.
                        case Preparing: {
                            if(Audio272166.this.audioService != null) {
                                Audio272166.this.setTrackTitle(Audio272166.this.audioService.getNowPlayingText());
                            }

                            Audio272166.this.updatePlayPauseButtons(true);
                            if(Audio272166.this.blinkTimer != null && Audio272166.this.currentTimeText != null) {
                                Audio272166.this.blinkTimer.start();
                                Audio272166.this.currentTimeText.setVisibility(View.VISIBLE);
                            }

                            if(Audio272166.this.seekBar != null) {
                                Audio272166.this.seekBar.setProgress(0);
                            }

                            Audio272166.this.setCurrentTimeText("0:00");
                            break;
                        }
                        // Playing refreshes everything from the service, which also starts the
                        // progress loop.
                        case Playing: {
                            Audio272166.this.updateProgressUi();
                            Audio272166.this.updatePlayPauseButtons(true);
                            if(Audio272166.this.blinkTimer != null && Audio272166.this.currentTimeText != null) {
                                Audio272166.this.blinkTimer.start();
                                Audio272166.this.currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused shows play and stops the blink, leaving the time label steady.
                        case Paused: {
                            Audio272166.this.updatePlayPauseButtons(false);
                            if(Audio272166.this.blinkTimer != null) {
                                Audio272166.this.blinkTimer.stop();
                            }
                        }
                    }

                    // Any state change redraws the list so rows can show the new state.
                    RecyclerView.Adapter adapter = Audio272166.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // A seek broadcast moves the bar and label to the reported position, 0 when
                    // the extra is missing.
                    if("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
                        if(Audio272166.this.seekBar != null) {
                            int seekPos = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                            Audio272166.this.seekBar.setProgress(seekPos);
                            Audio272166.this.setCurrentTimeText(TimeFormatter.format(seekPos));
                        }
                    } else {
                        // An empty now-playing text becomes no_track. A non-empty one is blanked
                        // while the service is stopped, unless the title already reads no_track.
                        if("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            String nowPlaying = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                            if((nowPlaying == null) || (nowPlaying.length() == 0)) {
                                nowPlaying = Audio272166.this.getString(R.string.no_track);
                            } else {
                                if((Audio272166.this.audioService != null) &&
                                        (Audio272166.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                                    if((Audio272166.this.statusText != null) &&
                                            (!Audio272166.this.statusText.equals(Audio272166.this.getString(R.string.no_track)))) {
                                        nowPlaying = "";
                                    }
                                }
                            }

                            Audio272166.this.setTrackTitle(nowPlaying);
                        } else {
                            // Only ERROR broadcasts reach this branch; TRACK_CHANGED is ignored. A
                            // non-null error message replaces the title.
                            if(!"com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)
                                    && "com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                                String errorMessage = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                                if(errorMessage != null) {
                                    Audio272166.this.setTrackTitle(errorMessage);
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Applies the playlist manager's results. The loaded or expanded playlist is taken from the
     * manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.sytabex.musikpopsunda.Audio272166.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when the service has no
                // playlist, or holds one matching the old local list, so the service should follow
                // the new one.
                boolean isServicePlaylist = Audio272166.this.audioService != null && (Audio272166.this.audioService.getPlaylist() == null || Audio272166.this.audioService.getPlaylist().isSameAs(Audio272166.this.playlist));
                // The modes stored in preferences override whatever the loaded playlist carries.
                Playlist.RepeatMode currentRepeatMode = Audio272166.this.getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = Audio272166.this.getShuffleMode();
                Playlist loadedPlaylist = Audio272166_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio272166.this.playlist = loadedPlaylist;
                    Audio272166.this.playlist.repeatMode = currentRepeatMode;
                    Audio272166.this.playlist.shuffleMode = currentShuffleMode;
                    Audio272166.this.syncServicePlaylist(Audio272166.this.playlist);

                    Audio272166.this.refreshList();
                    Audio272166.this.updateShuffleIndicator(Audio272166.this.getShuffleMode());
                    Audio272166.this.updateRepeatIndicator(Audio272166.this.getRepeatMode());
                    // The loaded list, now carrying the current modes, is saved back to the file.
                    Audio272166.this.savePlaylist();
                    if(isServicePlaylist) {
                        Audio272166.this.audioService.setPlaylist(Audio272166.this.playlist);
                        Audio272166.this.audioService.startIndex = 0;
                    }

                    // The blink stops for a paused service so the label matches the paused state
                    // after the list is swapped.
                    Audio272166.this.updateProgressUi();
                    if((Audio272166.this.audioService != null) && (Audio272166.this.isPlayingPlaylist())) {
                        if((Audio272166.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) &&
                                (Audio272166.this.blinkTimer != null)) {
                            Audio272166.this.blinkTimer.stop();
                        }
                    }
                }

            } else {
                // No saved playlist could be used, so the playlist is expanded from the resource
                // arrays instead.
                if("com.sytabex.musikpopsunda.Audio272166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Audio272166.this.expandPlaylist();
                } else {
                    // Same handling as PLAYLIST_LOADED without saving (expandPlaylist already
                    // asked the manager to save after expanding); the refresh progress is hidden
                    // even when no playlist came back.
                    if("com.sytabex.musikpopsunda.Audio272166.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean isServicePlaylist = Audio272166.this.audioService != null && (Audio272166.this.audioService.getPlaylist() == null || Audio272166.this.audioService.getPlaylist().isSameAs(Audio272166.this.playlist));
                        Playlist.RepeatMode currentRepeatMode = Audio272166.this.getRepeatMode();
                        Playlist.ShuffleMode currentShuffleMode = Audio272166.this.getShuffleMode();
                        Playlist loadedPlaylist = Audio272166_PlaylistManager.getCurrentPlaylist();
                        if(loadedPlaylist != null) {
                            Audio272166.this.playlist = loadedPlaylist;
                            Audio272166.this.playlist.repeatMode = currentRepeatMode;
                            Audio272166.this.playlist.shuffleMode = currentShuffleMode;
                            Audio272166.this.syncServicePlaylist(Audio272166.this.playlist);

                            Audio272166.this.refreshList();
                            Audio272166.this.updateShuffleIndicator(Audio272166.this.getShuffleMode());
                            Audio272166.this.updateRepeatIndicator(Audio272166.this.getRepeatMode());
                            if(isServicePlaylist) {
                                Audio272166.this.audioService.setPlaylist(Audio272166.this.playlist);
                                Audio272166.this.audioService.startIndex = 0;
                            }
                        }

                        Audio272166.this.hideRefreshAction();
                    } else {
                        // Only ERROR broadcasts reach this branch; PLAYLIST_SAVED is ignored. An
                        // ERROR_EXPANDING status hides the refresh progress, and other statuses
                        // change nothing.
                        if(!"com.sytabex.musikpopsunda.Audio272166.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                                && "com.sytabex.musikpopsunda.Audio272166.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String statusText = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
                            if(statusText != null) {
                                PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                                switch(status) {
                                    case ERROR_EXPANDING: {
                                        Audio272166.this.hideRefreshAction();
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Background pass over the playlist that reconciles each track's cache entry with the files on
     * disk and with what the service is doing. It returns whether any entry changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be set before execute; every step reads the playlist and services through it.
         */
        Audio272166 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean contentChanged;
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean autoDeleteEnabled = CacheSettings.isCacheEnabled();
                boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    // The service's current item is used only when the service plays this
                    // playlist; otherwise AudioItem.empty() serves as the item to match against.
                    boolean isServicePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem playlistTrack = isServicePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    contentChanged = false;
                    int i = 0;
                    for(int size = this.activity.playlist.size(); (i < size) && (!this.isCancelled()); ++i) {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if(playlistItem != null) {
                            String itemUrl = playlistItem.uri;
                            boolean trackIsCurrent = playlistItem.matches(playlistTrack);
                            if(this.activity.audioCacheService.contains(itemUrl)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(itemUrl);
                                if(cacheItem.downloaded) {
                                    // A downloaded entry stays marked only if isCacheEnabled
                                    // is true and its file exists. Otherwise it is marked not
                                    // downloaded.
                                    boolean isDownloadedValid = (autoDeleteEnabled) &&
                                            this.activity.hasCachedFile(itemUrl);
                                    if(!isDownloadedValid) {
                                        this.activity.audioCacheService.setDownloaded(itemUrl, false);
                                        contentChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued entries for cacheable tracks that
                                // are not live streams start downloading, without auto play.
                                if((autoCacheEnabled) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if((playlistItem.isCacheable()) &&
                                            (!playlistItem.type.isLiveStream())) {
                                        this.activity.audioCacheService.download(playlistItem.uri, false, false);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if((!isServicePlaylist) || (!trackIsCurrent)) {
                                        this.activity.audioCacheService.setStatus(
                                                itemUrl, CacheItem.CacheState.STOPPED);
                                        contentChanged = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service's state, and the list is marked changed every time that
                            // happens.
                            if((isServicePlaylist) && trackIsCurrent) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(itemUrl,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(itemUrl,
                                                CacheItem.CacheState.PLAYING);
                                    }

                                    contentChanged = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(itemUrl,
                                            CacheItem.CacheState.PAUSED);
                                    contentChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flags are checked against
                    // the files on disk.
                    contentChanged = false;
                    int i = 0;
                    for(int size = this.activity.playlist.size(); (i < size) && (!this.isCancelled()); ++i) {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if(playlistItem != null) {
                            String itemUrl = playlistItem.uri;
                            if(this.activity.audioCacheService.contains(itemUrl)) {
                                CacheItem item = this.activity.audioCacheService.getItem(itemUrl);
                                if(item.downloaded) {
                                    boolean isDownloadedValid = (autoDeleteEnabled) &&
                                            (this.activity.hasCachedFile(itemUrl));
                                    if(!isDownloadedValid) {
                                        this.activity.audioCacheService.setDownloaded(itemUrl, false);
                                        contentChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if(this.activity.playlist != null) {
                    AudioCacheService cacheService = this.activity.audioCacheService;
                }
                contentChanged = false;
            }
            return new Boolean(contentChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean contentChanged = (Boolean)result;
            // A cancelled scan never redraws, and a result of false leaves the list as it is.
            if(!this.isCancelled() && contentChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action);
            }

        }
    }
}
