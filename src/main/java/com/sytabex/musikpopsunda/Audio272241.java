/*
 * Shows one playlist of audio tracks in a RecyclerView with media controls. Playback goes through
 * a bound AudioService and downloads through a bound AudioCacheService. The playlist is either
 * built at once from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio272241_PlaylistManager, whose results come back through its static current playlist and
 * through broadcasts. onStart binds the services and registers the receivers, and onStop saves,
 * unbinds and unregisters them, so the service fields can be null. Shuffle and repeat modes
 * persist in shared preferences and are copied onto both the local and the service playlists.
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
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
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

import com.sytabex.musikpopsunda.Playlist.RepeatMode;
import com.sytabex.musikpopsunda.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the adapter's row-click and context-menu listener, which receive the row index, and as
 * the click listener for each media control button wired in onCreate.
 */
public class Audio272241 extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener
{
    /**
     * File name passed to the playlist manager with each load, expand and save request, so all
     * three act on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio272241_playlist.json";
    /**
     * Context menu group ids. The first three also serve as permission request codes and as
     * pendingRequestType values, so ensureStoragePermission and onRequestPermissionsResult switch
     * on them to pick the sound type.
     */
    private static final int CONTEXT_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_SET_AS_NOTIFICATION = 2;
    private static final int CONTEXT_SET_AS_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;

    /**
     * Ids of the managed dialogs. onCreateDialog builds them, and onPrepareDialog fills the info
     * dialog or starts the fetch for the progress dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int REQUEST_SETTINGS = 50;

    /**
     * Group ids for the cache and playback actions handled in onContextItemSelected. The item id
     * of each entry carries the playlist index.
     */
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_QUEUE = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_SELECT = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_CLEAR = 18;
    private static final int CONTEXT_DELETE = 19;

    // Maximum age of a saved playlist before it is reloaded
    private static final long PLAYLIST_MAX_AGE = 24 * 3600 * 1000L; // 24 hours

    /**
     * Chosen by onCreate instead of PLAYLIST_MAX_AGE when the activity comes back with the
     * track-info dialog showing or its fetch pending. PLAYLIST_MAX_AGE is 24 × 3600 × 1000 =
     * 86,400,000 ms, and onRestart also uses it for a SAVED status.
     */
    private static final long STARTUP_REFRESH_MAX_AGE = 0L; // Refresh every time

    /**
     * Shared by all instances. isParentReachable delegates to it with this activity and
     * "material".
     */
    private static ActivityHelper themeHelper = new ActivityHelper();
    private static boolean initialized = true;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType lastPlayerType = PlayerType.STREAM;

    /**
     * Text for the sections of the track-info dialog. applyTrackMetadata sets it, it is saved and
     * restored with the instance state, and onPrepareDialog reads it, hiding any section whose
     * text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The primaryColor and secondaryColor are the colors of the media controls.
    private int toolbarColor;
    /**
     * Both are replaced by applyToolbarColors during onCreate. primaryColor tints the playback
     * buttons, the title and the times; secondaryColor tints the shuffle and repeat indicators
     * while they are off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
     * service after onStop unbinds. Callers test it for null rather than testing serviceBound.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so that onStart does not bind again while a connection is still
     * pending. It is cleared in onStop together with serviceBound.
     */
    private boolean bindStarted = false;

    /**
     * Created in the constructor with a runnable that toggles the current-time view. It is started
     * and stopped as playback state broadcasts arrive.
     */
    private BlinkTimer blinkHelper = null;
    /**
     * Bound to the thread that constructs the activity. Track-info results and fetch failures are
     * posted through it, so the dialog calls run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Registered in onStart only when null, then unregistered and nulled in onStop, so a non-null
     * value means the receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The first four decide which context menu entries appear and whether their actions run.
     * shareInMenu decides whether the share item stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Null until it is built from resources or delivered by the playlist manager.
     * onServiceConnected swaps it for the service's own instance when isSameAs matches.
     */
    @Nullable
    private Playlist playlist;

    /**
     * The running metadata fetch. It is kept so that cancelling the progress dialog, or onDestroy,
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. It is set before the progress dialog shows and read by
     * onPrepareDialog. It is cleared when the info is shown or when the fetch fails or is
     * cancelled, and it is saved as GettingTrackInfo across recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Created once by showToast and reused, so a new message replaces the one on screen instead of
     * stacking.
     */
    private Toast toast = null;
    /**
     * The refresh menu item, kept only when needRefresh is set. While it is null,
     * showRefreshSpinner records progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * Updates the seek bar and the current time once a second. It reposts itself through the seek
     * bar only while the service reports playing, so pausing or stopping ends the loop. onStop
     * nulling seekBar also ends it, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, so the time text falls
                    // back to 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Started each time the cache service connects, and cancelled in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * True while bound to the cache service, from onServiceConnected until onServiceDisconnected
     * or onStop.
     */
    private boolean cacheBound;
    /**
     * When non-null, it handles downloads, deletes and progress directly. Otherwise the context
     * actions start the cache service with an intent.
     */
    private AudioCacheService cacheService;
    @Nullable
    private CacheSession cacheHelper;
    /**
     * Display rotation recorded in onCreate; it is -1 until then.
     */
    private int displayRotation = -1;
    /**
     * True while the track-info dialog should be showing. Its OK button or a cancel clears it, and
     * it is saved so onCreate can tell that a recreated activity had track info up.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info text. onSaveInstanceState captures it, and onPrepareDialog
     * reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Restored from the saved state under "LastBad7Html". isNewErrorHtml treats a url equal to it
     * as not new, so a live stream with that url shows empty metadata without a fetch.
     */
    volatile String lastErrorHtml;

    /**
     * Views found lazily. seekBar and titleView are nulled in onStop so that they are looked up
     * again when the activity returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private String statusText;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays -1 until onCreate resolves it; it is passed to AppUtils.getAppName for the share
     * text.
     */
    int defaultColor = -1;
    /**
     * Set when a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu then shows the spinner. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * Whether the playlist comes from the playlist manager. It drives loading in onCreate,
     * reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once the playlist and the service are ready.
     */
    private boolean refreshPending;
    /**
     * A sound request waiting on a permission, stored as a context group id and a playlist index;
     * -1 in both means none. Set by ensureStoragePermission and requestSettingsPermission, and
     * cleared when the request runs, is refused or is cancelled.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. It is null until the
     * dialog is first created.
     */
    @Nullable
    private View trackInfoView;
    /**
     * Connection to AudioService. On connect it shares the playlist with the service and refreshes
     * the seek bar and the indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder) binder;
            // The binder carries a reference to the service, so the activity calls its methods
            // directly in-process.
            audioService = (AudioService) sb.serviceReference.get();

            serviceBound = true;

            // Runs before the playlist handover below. At this point isPlayingOurPlaylist holds
            // only if the service already had a playlist matching ours.
            updateSeekBar();
            // A paused service keeps the time text steady instead of blinking.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                stopBlink();
            }

            // Playlist handover. A service with no playlist, or an empty one, gets ours without
            // autoplay. A service whose playlist isSameAs ours keeps its own instance, which the
            // activity and the adapter adopt so that both sides share one current index and state.
            // A different playlist in the service is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0)
                {
                    // Service has no playlist yet. Pass along the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(newPlaylist))
                {
                    // Take over the service playlist.
                    playlist = newPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Refresh the recycler view
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Redraws the shuffle and repeat indicators from the stored modes once the service is
            // available.
            refreshIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it names the cache file and starts a
     * CacheStatusTask that reconciles cache states with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceReference.get();

            cacheBound = true;

            // Names this activity's cache file before the status task queries the service.
            cacheService.requestCacheFile("Audio272241_cache.dat");

            cacheStatusTask = new CacheStatusTask();
            // The task reads the playlist and both services through this reference, so it must be
            // set before execute.
            cacheStatusTask.activity = Audio272241.this;
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Builds the blink timer. Its runnable flips currentTimeView on each tick. The flag starts
     * false, so the first tick hides the view, the second shows it, and so on; startBlink makes
     * the view visible when the timer starts.
     */
    public Audio272241()
    {
        super();

        blinkHelper = new BlinkTimer(new Runnable()
        {
            private boolean blinkVisible = false;

            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    if (blinkVisible)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Returns "audio_event": the lower-cased type name followed by "_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Plays the clicked row. Negative indices from the adapter are ignored.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index >= 0)
        {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry uses the action as its group id and the row
     * index as its item id, which onContextItemSelected reads back. Nothing is added when there is
     * no playlist or the index is invalid. The track-info entry needs a non-null item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                AudioItem item = playlist.getItem(index);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && isTelephonyAvailable())
                {
                    menu.add(CONTEXT_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled)
                {
                    menu.add(CONTEXT_SET_AS_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled)
                {
                    menu.add(CONTEXT_SET_AS_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled)
                {
                    menu.add(CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Called when an item has been clicked and handled.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal context menu processing to
     * proceed, true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        // The row index travels as the item id. A value of -1 skips every case and falls through
        // to the superclass.
        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                // Sound actions run as a chain. Without write-settings access the user is first
                // sent to the settings screen, and onActivityResult resumes from there. With that
                // access, the storage permission is checked next, and setAsSound runs once both
                // are granted. A disabled flag still marks the item as handled.
                case CONTEXT_SET_AS_RINGTONE:
                {
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(CONTEXT_SET_AS_RINGTONE, index);
                        }
                        else
                        {
                            requestSettingsPermission(CONTEXT_SET_AS_RINGTONE, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case CONTEXT_SET_AS_NOTIFICATION:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(CONTEXT_SET_AS_NOTIFICATION, index);
                        }
                        else
                        {
                            requestSettingsPermission(CONTEXT_SET_AS_NOTIFICATION, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case CONTEXT_SET_AS_ALARM:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(CONTEXT_SET_AS_ALARM, index);
                        }
                        else
                        {
                            requestSettingsPermission(CONTEXT_SET_AS_ALARM, index);
                        }
                    }
                    handled = true;
                    break;
                }
                // Sends a text/plain description of the selected row with ACTION_SEND. A missing
                // playlist or item gives an error toast instead.
                case CONTEXT_SHARE:
                {
                    if (shareEnabled)
                    {
                        Intent shareActivityIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String nowPlaying = describeNowPlaying(audioItem);
                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(Audio272241.this, defaultColor));
                                }
                                shareActivityIntent = new Intent(Intent.ACTION_SEND);
                                shareActivityIntent.setType("text/plain");
                                shareActivityIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(Audio272241.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio272241.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareActivityIntent != null)
                        {
                            startActivity(shareActivityIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                // Stores the row's item and shows the progress dialog. onPrepareDialog then picks
                // the fetch method from the item's type and location.
                case CONTEXT_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null)
                        {
                            item2.type.isLiveStream();

                            pendingTrackItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                }
                // Downloads a cacheable, non-live item and plays it afterwards. The bound cache
                // service is used when present; otherwise the service is started with a DOWNLOAD
                // intent whose AUTOPLAY extra is true.
                case CONTEXT_DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item2.uri, false, true);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                }
                // Same as download-and-play, but autoplay is false on both paths.
                case CONTEXT_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item2.uri, false, false);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Deletes the item's cached file. The bound service does it directly; otherwise a
                // DELETE intent is sent.
                case CONTEXT_DELETE:
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCacheFile(item2.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item2.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Cancels a pending download of the item. It does nothing while the cache service
                // is not bound.
                case CONTEXT_QUEUE:
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null)
                        {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                // Both entries start playback of the row, the same as a row click.
                case CONTEXT_PLAY:
                case CONTEXT_SELECT:
                {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case CONTEXT_PAUSE:
                {
                    // Only act if we are playing the selected track of our playlist.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        // The start index and autoplay are reset before the command is sent, as
                        // playTrack also does.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio272241.this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                }
                case CONTEXT_STOP:
                {
                    // Only act if we are playing the selected track of our playlist.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio272241.this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                }
                // Clears the row's saved playback progress. For the current track of our playlist,
                // the service also seeks to 0. The list redraws whenever progress was reset;
                // without a cache service, a row that is not current is left unchanged.
                case CONTEXT_CLEAR:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean updateRecyclerView;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            updateRecyclerView = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            updateRecyclerView = true;
                        }
                        else
                        {
                            updateRecyclerView = false;
                        }
                        if (updateRecyclerView)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
            }
        }

        // Anything not handled here goes to the superclass.
        if (!handled)
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Activity title reported to analytics, read from a string resource.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio272241_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the media control buttons. Play, pause and stop need the service. Previous and
     * next move the service when it plays our playlist, and otherwise move only our playlist's
     * current row. Shuffle toggles and repeat cycles, each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Hands our playlist to the service first, then asks it to play the current
                    // row (0 without a playlist) with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio272241.this, audioService.getClass());
                    intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, Audio272241.this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, Audio272241.this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingOurPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio272241.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // When the service is not playing our list, only the highlighted row changes
                    // and nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio272241.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingOurPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio272241.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio272241.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                ShuffleMode oldMode = getShuffleMode();
                if (oldMode == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. For example, a tap while
                // repeating one track switches to repeating all tracks.
                RepeatMode oldMode = getRepeatMode();
                switch (oldMode)
                {
                    case OFF:
                    {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }

            }
        }
    }

    /**
     * Sets up the controls and the list and restores saved state. It then obtains the playlist
     * along one of three paths, depending on whether the playlist manager is already busy and
     * whether the playlist is expandable.
     */
    @CallSuper
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio272241_activity_title);

        // This is for the music play/pause and controls
        ViewStub controls = findViewById(R.id.music_controls);
        // The music controls are inflated from a stub. NO_ID keeps the id that the inflated layout
        // declares, and a failed inflate hides the stub.
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();

            if (inflated == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        // The play and pause fields may already be set, so they are looked up only when null.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        // The layout must contain the recycler view. It is used without a null check here and in
        // several handlers.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; a recreated instance starts again at -1.
        if (defaultColor == -1)
        {
            defaultColor = AppUtils.getDefaultColor(this);
        }

        boolean trackInfoRequested = false;
        // Restores the dialog, title and refresh state saved by onSaveInstanceState.
        // trackInfoRequested records whether track info was showing or being fetched.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoRequested = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;

        // When the manager is idle, an expandable playlist is loaded asynchronously and arrives
        // through PlaylistManagerReceiver, while a fixed playlist is built here and shown at once.
        // When the manager is busy, no new request is sent: the flags are recomputed on a fresh
        // start, and the spinner shows if it is expanding.
        if (!Audio272241_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272241_track_types, R.array.Audio272241_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;

                // For example, after recreation with the track-info dialog up, maxAge is 0;
                // otherwise it is 24 hours.
                long maxAge = (!showingTrackInfo && !trackInfoRequested) ? PLAYLIST_MAX_AGE : STARTUP_REFRESH_MAX_AGE;

                loadPlaylist(maxAge);
            }
            else
            {
                // Builds the playlist from the files, titles, descriptions and types arrays under
                // a fixed key, with the modes from preferences and this class's name.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio272241/playlist_755302_544913_272241";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio272241_track_files,
                    R.array.Audio272241_track_titles, R.array.Audio272241_track_descriptions,
                    R.array.Audio272241_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                setupAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272241_track_types, R.array.Audio272241_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio272241_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attaches ads to the content ad layout.
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Set the initial colors of the controls from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(Audio272241.this);
                // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio272241.this)
                    .setIcon(0)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear the flag, so a later recreation does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Indeterminate dialog shown while metadata is fetched. Cancelling it cancels the
                // fetch, forgets the item and removes the dialog so it is created afresh next
                // time. The cancel does nothing when no task is running.
                final ProgressDialog progress = new ProgressDialog(Audio272241.this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items according to the
     * flags, and shows a deferred refresh spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If a spinner was requested
        // before the menu existed, it is shown now.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * Cancels a running metadata fetch and stops the blink timer. The service reference is dropped
     * here rather than in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        stopBlink();
    }

    /**
     * Handles the options menu. Items that leave result false, including both shuffle items, also
     * go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            // The share text prefers the service: listening_to with its now-playing text, unless
            // that is the no-track text, plus the uri for remote items. Without a service track it
            // describes our current row; with nothing to describe, it names the app.
            case R.id.share:
            {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + item2.uri;
                    }
                }
                else
                {
                    // A current index of -1 means no row is selected, so the text falls back to
                    // the app name.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                }
                Intent shareActivityIntent = new Intent(Intent.ACTION_SEND);
                shareActivityIntent.setType("text/plain");
                shareActivityIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareActivityIntent);

                result = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, Audio272241.this, audioService.getClass()));
                }
                result = true;
                break;
            }
            // Always answers with a no-current-track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat items act only when a playlist exists.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            // Saves the list position, then forces a fresh expand and save through the playlist
            // manager.
            case R.id.refresh:
            {
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Persists the list position and playback details each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePreferences();

        retainingInstance = false;
    }

    /**
     * Fills the track-info dialog from the trackInfo fields, or starts the metadata fetch for the
     * progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Fills the views only when the dialog is meant to show and its view exists. The title
            // falls back to a no-title text. Each other section shows its heading, divider and
            // text when it has text, and is hidden with GONE otherwise.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView artistText;
                TextView albumText;
                TextView yearText;
                TextView shoutcastText;
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                artistText = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after the new text is laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Chooses how to fetch metadata. Live streams fetch the stream's status page unless
            // the url equals lastErrorHtml; assets read the packaged file; other items read the
            // remote stream. Each callback is built with this activity and the item.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // This is a live stream track. Fetch the stream's metadata.
                    if (isNewErrorHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        // Callback built with this activity and the item; it receives the fetched
                        // page.
                        HtmlFetchTask.LoadCallback listener = new Audio272241$16(this, item);

                        HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
                        trackInfoTask = fetchTask;
                        String[] args = new String[1];
                        args[0] = item.uri;
                        fetchTask.execute(args);
                    }
                    else
                    {
                        // Shows the dialog with empty metadata instead of fetching.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;

                    // One callback serves both the asset fetcher and the stream fetcher.
                    TrackInfoCallback listener = new Audio272241$17(this, item);

                    if (item.isAsset())
                    {
                        // The item is an asset; read its metadata from the asset file.
                        AssetTrackInfoTask infoTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = infoTask;

                        try
                        {
                            AssetFileDescriptor afd;
                            String file = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String prefix = "";
                            // Asset paths are relative to playlist.folder when it is set. For
                            // example, folder "audio" and path "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder))
                            {
                                prefix = folder + "/";
                            }
                            file = prefix + file;
                            // An IOException from openFd lands in the catch below, which clears
                            // the fetch state.
                            afd = getAssets().openFd(file);

                            AssetFileDescriptor[] args = new AssetFileDescriptor[1];
                            args[0] = afd;

                            infoTask.execute(args);
                        }
                        catch (IOException e)
                        {
                            // Clears the fetch state, then posts a runnable built with this
                            // activity and the item to the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio272241$18(this, item));
                            }
                        }
                    }
                    else
                    {
                        // It's a stream. Fetch its metadata.
                        StreamTrackInfoTask infoTask = new StreamTrackInfoTask(listener);
                        trackInfoTask = infoTask;
                        String[] args = new String[1];
                        args[0] = item.uri;
                        infoTask.execute(args);
                    }
                }
            }
            else // pendingTrackItem == null, which should not happen
            {
                if (handler != null)
                {
                    // With no item to fetch, posts a runnable built with this activity to the
                    // handler.
                    handler.post(new Audio272241$19(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null)
        {
            SubMenu shuffleSubMenu = submenuItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                ShuffleMode currentMode = getShuffleMode();
                int itemId = (currentMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = shuffleSubMenu.findItem(itemId);
                if (checkItem != null)
                {
                    checkItem.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null)
        {
            SubMenu repeatSubMenu = submenuItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                int itemId = R.id.repeat_mode_off;
                RepeatMode currentMode = getRepeatMode();
                switch (currentMode)
                {
                    case OFF:
                    {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem checkItem = repeatSubMenu.findItem(itemId);
                if (checkItem != null)
                {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage permission result. The request code is the context group id that asked
     * for it. A grant applies the sound to pendingRequestIndex, and an empty result means the
     * request was cancelled. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_SET_AS_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_SET_AS_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_SET_AS_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * On return to the activity, an expandable playlist is brought up to date. Status EXPANDED
     * expands again, and SAVED reloads if the stored playlist is older than 24 hours; other
     * statuses change nothing.
     */
    @CallSuper
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            // Try to expand or reload
            PlaylistStatus status = Audio272241_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and refresh state for onCreate to restore. The scroll offset is
     * captured only while the track-info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers each time the activity becomes
     * visible; onStop undoes each step.
     */
    @CallSuper
    @Override
    protected void onStart()
    {
        super.onStart();

        lastPlayerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindStarted)
        {
            bindStarted = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if needed.
            Intent serviceIntent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.Audio272241.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272241.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272241.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start the service is not yet connected, so this disables the seek bar until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    /**
     * Undoes onStart. An expandable playlist is saved first, unless the manager is already saving
     * or expanding.
     */
    @CallSuper
    @Override
    protected void onStop()
    {
        super.onStop();

        // If the playlist is expandable, save it now.
        if (playlistExpandable)
        {
            if (!Audio272241_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // Stops the reconciliation loop, which checks isCancelled between rows.
        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // bindStarted is cleared along with serviceBound so that the next onStart binds again.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindStarted = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views forces a fresh lookup later and ends progressUpdater's loop.
        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * A toolbar color other than -1 paints the controls background. The content color goes to
     * applyToolbarColors, where -1 means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            // Set the background of the music controls
            LinearLayout toolbarLayout =
                    ((LinearLayout) findViewById(R.id.music_controls));
            if (toolbarLayout != null)
            {
                toolbarLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(contentColor);
    }

    /**
     * Intentionally empty.
     */
    @Override
    protected void onUserLeaveHint()
    {
        // Do nothing
    }

    /**
     * Runs on return from the write-settings screen. If access was granted, the pending request
     * moves on to the storage permission step; if not, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // We have to use onActivityResult to know when the user has granted
        // permission to write settings.
        if (requestCode == REQUEST_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Yes, the user has given us permission.
                if (pendingRequestType != -1 && pendingRequestIndex != -1)
                {
                    ensureStoragePermission(pendingRequestType, pendingRequestIndex);
                }
            }
            else
            {
                // Not granted, so there is no pending request.
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the pause button while our playlist is playing, otherwise the play button.
     *
     * @param playing Whether the item is playing or not
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // For example, playing true while the service plays another playlist still shows the play
        // button.
        boolean ours = (playing && isPlayingOurPlaylist());

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (ours)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (ours)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setContentView()
    {
        // Supplies the activity layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Clears the fetch state at once. Then, on the handler, it removes the progress dialog, fills
     * the trackInfo fields and shows the info dialog. showingTrackInfo is set before showDialog
     * because onPrepareDialog fills the views only when it is true.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackMetadata(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds share text for an item: the title, then year, album and artist in parentheses joined
     * by commas with empty ones skipped, then the uri for remote items. For example, title T, year
     * 1999, an empty album and artist A give "T (1999, A)". Without a title, the uri is used. The
     * result is always wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem audioItem)
    {
        String result = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String year = audioItem.year;
                String album = audioItem.album;
                String artist = audioItem.artist;
                if (year == null)
                {
                    year = "";
                }
                if (album == null)
                {
                    album = "";
                }
                if (artist == null)
                {
                    artist = "";
                }
                // If we have any of these, display them in parentheses.
                if (year.length() > 0 || album.length() > 0 || artist.length() > 0)
                {
                    result = title + " (";
                    if (year.length() > 0)
                    {
                        result = result + year;
                        if (album.length() > 0)
                        {
                            result = result + ", " + album;
                        }
                        if (artist.length() > 0)
                        {
                            result = result + ", " + artist;
                        }
                    }
                    else if (album.length() > 0)
                    {
                        result = result + album;
                        if (artist.length() > 0)
                        {
                            result = result + ", " + artist;
                        }
                    }
                    else if (artist.length() > 0)
                    {
                        result = result + artist;
                    }
                    result = result + ")";
                }
                else
                {
                    result = title;
                }
                if (audioItem.isRemote())
                {
                    if (result.length() > 0)
                    {
                        result = result + " ";
                    }
                    result = result + audioItem.uri;
                }
            }
            else
            {
                title = audioItem.uri;
                if (title != null && title.length() > 0)
                {
                    result = audioItem.uri;
                }
                else
                {
                    result = "";
                }
            }
        }

        result = getString(R.string.listening_to, result);

        return result;
    }

    /**
     * Second step of the sound chain. It records the request, then asks for storage permission,
     * first showing an explanation dialog when the rationale check asks for one. The grant arrives
     * in onRequestPermissionsResult with the type as request code. If permission is already
     * granted, it applies the sound now and clears the request.
     */
    private void ensureStoragePermission(int type, int index)
    {
        pendingRequestType = type;
        pendingRequestIndex = index;

        // First check to see if permission already granted
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // Need to request permission. Should we show a dialog explaining why?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the recorded type as the request code, so
                                // onRequestPermissionsResult can tell which sound was asked for.
                                ActivityCompat.requestPermissions(Audio272241.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                            default:
                            {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed. Request the permission.
                // The callback method gets the result of the request.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            switch (type)
            {
                case (CONTEXT_SET_AS_RINGTONE):
                {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case (CONTEXT_SET_AS_NOTIFICATION):
                {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case (CONTEXT_SET_AS_ALARM):
                {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                    break;
                }
            }

            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Starts the service that sets the track at the given index as ringtone,
     * notification sound or alarm sound.
     */
    private void setAsSound(int index, int type)
    {
        // Requires mounted external storage, a playlist and a valid index. Live streams, and
        // ringtones on devices without telephony, are refused with a toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item itself together with playlist.folder
                        // and the sound type.
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String name;
        switch (type)
        {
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
     * True for any non-null url other than lastErrorHtml; a null url is never new.
     */
    private boolean isNewErrorHtml(String url)
    {
        return (url != null && !url.equals(lastErrorHtml));
    }

    /**
     * First step of the sound chain: records the request and asks for write-settings access. OK
     * opens the system screen for this package under REQUEST_SETTINGS, and onActivityResult
     * continues from there; cancel or dismiss drops the request.
     */
    private void requestSettingsPermission(int type, int index)
    {
        pendingRequestType = type;
        pendingRequestIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                switch (whichButton)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:" + "com.sytabex.musikpopsunda"));
                        startActivityForResult(i, REQUEST_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                    }
                    default:
                    {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    /**
     * Asks the playlist manager to load the stored playlist unless it is older than maxAge
     * milliseconds. The answer arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.sytabex.musikpopsunda.Audio272241.PlaylistManager.action.LOAD", null, Audio272241.this, Audio272241_PlaylistManager.class);
        loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the playing track
     * selected. Callers pass the playlist field itself, so the equality test compares the
     * service's playlist with the new one. When they differ but are the same playlist, the current
     * index carries over; when they are different playlists, the service is left untouched.
     */
    private void applyPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.prepare();

                if (!oldPlaylist.isEqualTo(playlist))
                {
                    if (oldPlaylist.isSameAs(newPlaylist))
                    {
                        int oldIndex = oldPlaylist.getCurrentIndex();
                        // If the old index no longer points at the playing item, the new list is
                        // searched, first by item and then by uri. For example, if the service
                        // plays an item at index 3 of the old list that sits at index 5 in the new
                        // one, the new list's current index becomes 5.
                        if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem()))
                        {
                            // Try to find the playing track in the new playlist.
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null)
                            {
                                oldIndex = newPlaylist.indexOf(audioItem);
                                if (oldIndex == -1)
                                {
                                    oldIndex = newPlaylist.indexOf(audioItem.uri);
                                }
                            }
                            else
                            {
                                oldIndex = -1;
                            }
                        }
                        // An index that was not found stays -1 and fails isValidIndex, so the new
                        // list keeps its own current index.
                        if (newPlaylist.isValidIndex(oldIndex))
                        {
                            newPlaylist.setCurrentIndex(oldIndex);
                        }
                    }
                    else
                    {
                        return;
                    }
                }
                // Copies the service's playback state, so the list shows the right state for the
                // current row.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the playlist manager service to expand the playlist from the
     * resources and save it.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.sytabex.musikpopsunda.Audio272241.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio272241_PlaylistManager.class);
        // The manager receives a playlist built with only the key, source, modes and class name,
        // passed through setCurrent. The resource array ids travel in the intent, and
        // SAVE_AFTER_EXPANDING makes the manager save the result under PLAYLIST_FILENAME.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio272241/playlist_755302_544913_272241";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio272241_PlaylistManager.setCurrent(expander.build());
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272241_track_files);
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272241_track_titles);
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272241_track_descriptions);
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272241_track_types);
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner stays until an EXPANDED or ERROR_EXPANDING broadcast, or onStop, hides it.
        showRefreshSpinner();
    }

    /**
     * Hands the current playlist to the manager through setCurrent before starting the SAVE
     * request, because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent expandIntent = new Intent("com.sytabex.musikpopsunda.Audio272241.PlaylistManager.action.SAVE", null,
                Audio272241.this, Audio272241_PlaylistManager.class);
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio272241_PlaylistManager.setCurrent(playlist);
        startService(expandIntent);
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist. It then scrolls to the
     * list position saved by savePreferences, or 0 when none was saved.
     */
    private void setupAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(Audio272241.this, Audio272241.this, Audio272241.this, playlist, R.layout.audio_list_row_audio272241));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is private to this activity and separate from the shared
            // AudioActivity file that holds the modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(position);
                }
            }

            // With refreshPending set, a stopped service starts track 0, and a paused service does
            // so only when it is paused on a different playlist.
            if (refreshPending && playlist != null && audioService != null)
            {
                boolean isPlayingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    playTrack(0);
                }
                else if (audioService.isPaused())
                {
                    if (!isPlayingOurPlaylist)
                    {
                        playTrack(0);
                    }
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the repeat mode stored under REPEAT_MODE, or OFF when none is stored. The playlist,
     * service and OFF fallbacks apply only when getSharedPreferences returns null. A stored name
     * that is not a RepeatMode constant makes valueOf throw.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String value = prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            result = RepeatMode.valueOf(value);
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same as getRepeatMode, for the shuffle mode stored under PLAYLIST_MODE, or SEQUENTIAL when
     * none is stored.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String value = prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            result = ShuffleMode.valueOf(value);
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. With a playlist, it
     * also stores its playback state name and current index. commit writes synchronously.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed2 = prefs.edit();
                if (ed2 != null)
                {
                    ed2.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        ed2.putString("playerState", playlist.playbackState.name());
                        ed2.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed2.commit();
                }
            }
        }
    }

    /**
     * Returns true if a service exists, the service has a playlist, AND
     * the playlist is the same as the playlist to use for our list adapter.
     *
     * @return True if player's playlist is adapter's playlist.
     */
    private boolean isPlayingOurPlaylist()
    {
        boolean result = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));

        return result;
    }

    /**
     * Before Android M apps may write system settings without asking, so this is always true
     * there; from M on, it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this)) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
    }

    /**
     * Applies the repeat mode to the service and to our playlist, redraws the indicator, stores
     * the mode for later launches and toasts the message when it is non-empty.
     */
    private void setRepeatMode(RepeatMode mode, String on)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (on != null && on.length() > 0)
        {
            showToast(on);
        }
    }

    /**
     * Starts blinking only when the current-time view exists, and shows the view at once so that
     * blinking starts from visible.
     */
    private void startBlink()
    {
        if (blinkHelper != null)
        {
            if (currentTimeView != null)
            {
                blinkHelper.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void stopBlink()
    {
        if (blinkHelper != null)
        {
            blinkHelper.stop();
        }
    }

    /**
     * Assumes telephony when no TelephonyManager is returned; only a phone type of NONE means
     * there is none.
     */
    private boolean isTelephonyAvailable()
    {
        boolean result = true;
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMan != null)
        {
            if (telMan.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Fills the dialog fields. Real metadata (not the instance from TrackMetadata.empty()) adds
     * the song title after a blank line below the item title, and builds five status lines: online
     * state, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
     * always cleared, so those sections stay hidden. The description comes from the item.
     */
    private void applyTrackMetadata(@NonNull AudioItem item, @Nullable TrackMetadata info)
    {
        if (info != null && info != TrackMetadata.empty())
        {
            String newline = System.getProperty("line.separator");

            // Update title
            if (info.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + newline  + newline + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
                    ((info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void refreshIndicators()
    {
        ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIndicator(shuffleMode);

        RepeatMode repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * Ignores null or empty messages. The single toast is reused, so a new message replaces the
     * last one.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its button argument; dismissing
     * the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Applies the given content color to the media controls. A value of -1
     * takes the color from the toolbar theme.
     */
    private void applyToolbarColors(int toolbarSelectedColor)
    {
        // Given -1, resolves the primary color from the toolbar theme; otherwise uses the given
        // color. If no toolbar theme resolves, the previous primary color stays.
        if (toolbarSelectedColor == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.primaryColor = primaryColor;
            }
        }
        else
        {
            primaryColor = toolbarSelectedColor;
        }

        // The secondary color starts equal to the primary and is blended with the theme when a
        // toolbar theme exists.
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            // Blend the theme color with the primary color.
            Context themeColor = ThemeUtils.getThemedContext(this, themeId);
            secondaryColor = ThemeUtils.getSecondaryColor(themeColor, primaryColor);
        }

        // The primary color tints play, pause, previous, next, the title and both time texts; the
        // secondary color tints the shuffle and repeat indicators.
        ImageView mediaButton = findViewById(R.id.play);
        if (mediaButton != null)
        {
            mediaButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        mediaButton = findViewById(R.id.pause);
        if (mediaButton != null)
        {
            mediaButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        mediaButton = findViewById(R.id.prev);
        if (mediaButton != null)
        {
            mediaButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        mediaButton = findViewById(R.id.next);
        if (mediaButton != null)
        {
            mediaButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        mediaButton = findViewById(R.id.indicator_shuffle);
        if (mediaButton != null)
        {
            mediaButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        mediaButton = findViewById(R.id.indicator_repeat);
        if (mediaButton != null)
        {
            mediaButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Puts the seek bar and the time text back to zero when playback stops.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the seek bar up again, and enables it only while the service plays our
     * playlist. In that case the max, position, total time and title come from the service, the
     * progress loop starts if the service is playing, and user drags seek the service. Otherwise
     * the seek bar is disabled.
     */
    private void updateSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingOurPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when titleView is null, which
                    // onStop and playTrack arrange.
                    if (titleView == null)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second progress loop, which stops itself when playback
                        // stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, so progress set by the code does not loop back
                        // into the service.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingOurPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Finds the view lazily; calls made before the layout contains it do nothing.
     */
    private void setCurrentTimeText(String value)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(value);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it is saved with the
     * instance state and restored.
     */
    private void setTitleText(String value)
    {
        statusText = value;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(value);
        }
    }

    /**
     * Marks the row as current. Then, when the adapter has an item there and the service is known,
     * it hands our playlist to the service and sends a play intent with the index. A known but
     * unbound service is bound with that same intent; otherwise the seek bar refreshes now.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // Tell the playlist which track to play.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist); // The audio service playlist should always match
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio272241.this, audioService.getClass());
            intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces the next updateSeekBar to read the new title from the service.
            titleView = null;

            if (!serviceBound)
            {
                bindStarted = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }

    }

    /**
     * OFF and unknown modes show the repeat icon in the secondary color. ONE_TRACK shows the
     * repeat-one icon, and ALL_TRACKS the repeat icon, both in the primary color.
     */
    private void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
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
     * SHUFFLE only recolors the current icon with the primary color; other modes reset the shuffle
     * icon in the secondary color.
     */
    private void updateShuffleIndicator(ShuffleMode mode)
    {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to our playlist, shuffling it when turned on, then to the service's
     * playlist. The service's playlist is shuffled only when there is no local playlist or
     * hasSameOrder says its order differs from ours. The mode is then stored and shown on the
     * indicator, with an optional toast.
     */
    private void setShuffleMode(ShuffleMode mode, String on)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !serviceList.hasSameOrder(playlist))
                {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (on != null && on.length() > 0)
        {
            showToast(on);
        }
    }

    /**
     * Expands the refresh item into its progress view when the menu exists; otherwise records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and drops any deferred request.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Handles broadcasts from the audio service about what's playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Each broadcast is ignored unless the service is playing our playlist, so playback
            // started from another screen never changes these controls.
            if (isPlayingOurPlaylist())
            {
                if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                    intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

                    // STATE carries a PlaybackState name. Preparing shows the title, the pause
                    // button and a blinking zero time. Playing refreshes the seek bar, which
                    // restarts the progress loop. Paused stops blinking. Stopped resets the seek
                    // bar, blinks and clears the title unless it shows the no-track text.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState)
                    {
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startBlink();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            startBlink();
                            break;
                        }
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            stopBlink();
                            break;
                        }
                        case Stopped:
                        {
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            startBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTitleText("");
                            }
                            break;
                        }
                    }

                    // Redraws the rows so the current row shows the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates reach the view only while the seek bar exists.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty text becomes the no-track text. While the service is stopped, any
                    // other text is blanked unless the title already shows no-track.
                    String status = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                    if (status == null || status.length() == 0)
                    {
                        status = getString(R.string.no_track);
                    }
                    else if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                status = "";
                            }
                        }
                    }
                    setTitleText(status);
                }
                else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action))
                {
                    String status = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                    if (status != null)
                    {
                        setTitleText(status);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intentSetRingtone)
        {
            // Registered in onStart for the ringtone-set and error broadcasts; neither branch
            // changes the screen.
            String action = intentSetRingtone.getAction();

            if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's
            // current playlist, NOT_LOADED starts an expand from resources, and ERROR hides the
            // spinner after a failed expansion.
            String action = intent.getAction();

            if ("com.sytabex.musikpopsunda.Audio272241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Note whether the service playlist should follow our playlist.
                boolean needServicePlaylistUpdate =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // needServicePlaylistUpdate was computed before the playlist field is replaced
                // below, so it compares the service with the old playlist. The service follows the
                // new one if it had no playlist or had ours.
                Playlist loaded = Audio272241_PlaylistManager.getCurrent();
                if (loaded != null)
                {
                    // The modes come from preferences, not from the loaded file, so the user's
                    // latest choice wins.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    setupAdapter();
                    refreshIndicators();

                    // Saves the adopted playlist back through the manager.
                    savePlaylist();

                    // A service that had no playlist, or had our old one, is pointed at the new
                    // instance.
                    if (needServicePlaylistUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingOurPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            stopBlink();
                        }
                    }
                }
            }
            else if ("com.sytabex.musikpopsunda.Audio272241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand playlist since it was not found
                expandPlaylist();
            }
            else if ("com.sytabex.musikpopsunda.Audio272241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Note whether the service playlist should follow our playlist.
                boolean needServicePlaylistUpdate =
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Handled like LOADED, but not saved here, because the expand request already
                // asked the manager to save after expanding.
                Playlist expanded = Audio272241_PlaylistManager.getCurrent();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    setupAdapter();
                    refreshIndicators();

                    if (needServicePlaylistUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hides the spinner even when no playlist came back.
                hideRefreshSpinner();
            }
            else if ("com.sytabex.musikpopsunda.Audio272241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.sytabex.musikpopsunda.Audio272241.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Only ERROR_EXPANDING hides the spinner; other error statuses are ignored. A
                    // status string that is not a PlaylistStatus name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intentCacheService)
        {
        }
    }

    /**
     * Reconciles cache entries with the playlist and the player off the main thread, and redraws
     * the list if anything changed. It reaches the playlist and both services through the activity
     * field, which must be set before execute.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Audio272241 activity;

        @Override
        protected Object doInBackground(Object[] objects)
        {
            boolean result = false;
            // Without a playlist or a cache service it changes nothing and returns false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Stays the empty item unless the service is playing our playlist; in that case it
                // is the service's current item, used to find the selected row.
                AudioItem targetAudioItem = AudioItem.empty();
                boolean checkExists = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean ourPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (ourPlaylist)
                    {
                        targetAudioItem = activity.audioService.getCurrentItem();
                    }

                    // Rows are checked one by one, and the loop stops early once the task is
                    // cancelled.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String filename = item.uri;
                            boolean selected = item.matches(targetAudioItem);

                            // Ensure that all cache item states match what is going on.
                            if (activity.cacheService.contains(filename))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(filename);
                                if (cacheItem.downloaded)
                                {
                                    boolean exists = false;
                                    if (checkExists && activity.cacheService != null && filename != null && filename.length() > 0)
                                    {
                                        File target = new File(activity.cacheService.getFilePath(filename));
                                        exists = target.exists();
                                    }
                                    // Unless the file was verified to exist, mark it as not downloaded
                                    if (!exists)
                                    {
                                        activity.cacheService.setDownloaded(filename, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // Cache items that are marked QUEUED status should be queued
                                if (autoQueue && state == CacheItem.CacheState.QUEUED)
                                {
                                    // With auto-download on, entries still marked QUEUED are
                                    // requested again, but only for cacheable, non-live items.
                                    if (item.isCacheable())
                                    {
                                        if (!item.type.isLiveStream())
                                        {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A row marked PLAYING or STREAMING that is not the playing
                                    // row of our playlist is set back to STOPPED.
                                    if (!ourPlaylist || !selected)
                                    {
                                        // If not selected, and marked PLAYING or STREAMING, set to STOPPED
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The playing row of our playlist is marked STREAMING or PLAYING while
                            // the service plays, and PAUSED while it is paused; a stopped service
                            // leaves the row's state alone.
                            if (ourPlaylist && selected)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the downloaded flags are checked; playback
                    // states are left as they are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String filename = item.uri;

                            // Ensure that all cache item states match what is going on.
                            if (activity.cacheService.contains(filename))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(filename);
                                if (cacheItem.downloaded)
                                {
                                    boolean exists = false;
                                    if (checkExists && activity.cacheService != null && filename != null && filename.length() > 0)
                                    {
                                        File target = new File(activity.cacheService.getFilePath(filename));
                                        exists = target.exists();
                                    }
                                    // Unless the file was verified to exist, mark it as not downloaded
                                    if (!exists)
                                    {
                                        activity.cacheService.setDownloaded(filename, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed because the task is raw-typed and passes an Object to onPostExecute.
            return new Boolean(result);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object o)
        {
            // Redraws only when something changed and the task was not cancelled, for instance by
            // onStop.
            Boolean result = (Boolean) o;
            if (!isCancelled() && result)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
