/*
 * Drives an audio player screen: it shows one playlist in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for downloads, and keeps the list and both services in
 * step. The playlist is either built straight from the track resource arrays or loaded, expanded
 * and saved through Audio272124_PlaylistManager, whose results come back as broadcasts to
 * PlaylistManagerReceiver; AudioServiceReceiver updates title, seek bar and buttons from playback
 * broadcasts. Playback commands go to the service as startService intents, and most playback UI
 * changes apply only when isPlayingCurrentPlaylist finds the service holding this activity's
 * playlist. Bindings and receivers are set up in onStart and released in onStop, while shuffle and
 * repeat modes persist in a shared preferences file. Context menu actions route tone setting
 * through write-settings and storage permission requests, and route track info through a progress
 * dialog and background lookup tasks.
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
 * The activity is its own click listener for the transport buttons and its own PlaylistAdapter
 * callback for row clicks and row context menus; refreshPlaylistView passes this activity three
 * times when it builds the adapter.
 */
public class Audio272124 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static final String ANALYTICS_ACTION_PREFIX = "Audio";
    /**
     * Receivers are created and registered in onStart only while these fields are null, and
     * unregistered and nulled again in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Made fresh each time the cache service connects; onStop cancels it and drops the reference.
     */
    private CacheStateTask cacheStateTask;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private static boolean sFirstRun = true;
    private AudioService audioService;
    /**
     * Turned on when the activity hands out its non-configuration instance and turned off again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * True between a cache service connection and onStop's unbind or a disconnect; onStart binds
     * only while it is false.
     */
    private boolean cacheBound;
    /**
     * Remembers a request to show refresh progress made before the refresh menu item exists;
     * onCreateOptionsMenu replays it, and it is kept across recreation in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set only for
     * playlists that need expanding.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that must be expanded through the playlist
     * manager; it gates loading, saving and re-expanding in onCreate, onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView starts playback at track 0 and
     * then clears it; onCreate resets it to false.
     */
    private boolean refreshPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this activity shows. It may be a different object from the service's playlist,
     * so sameness is always tested with isSameAs rather than by reference.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * Last text passed to setTrackTitle; saved across recreation and compared with the no_track
     * string when playback stops.
     */
    private String statusText;
    /**
     * Static, so one helper is shared by every instance of this activity for the parent
     * reachability check.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused for every later message.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next icons and for the title and time texts;
     * applyThemeColors replaces this starting value.
     */
    private int normalIconColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their highlighted state; applyThemeColors
     * derives it from the toolbar theme.
     */
    private int accentIconColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Set by playerConnection on connect and cleared on disconnect or in onStop's unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind to the audio service has been requested, so onStart and playTrackAt do not
     * bind again before the connection arrives.
     */
    private boolean serviceBindPending = false;
    /**
     * These menu switches all start true and no method here changes them; they decide which
     * context and options menu entries appear and act.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Held only while the refresh action is wanted; show and hide calls expand or collapse it, and
     * a null value defers the progress display.
     */
    private MenuItem refreshMenuItem;
    /**
     * Dialog ids for the managed showDialog, removeDialog, onCreateDialog and onPrepareDialog
     * calls: the finished track info and the progress shown while it is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * True while the track info dialog should be on screen; saved across recreation and cleared by
     * the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Starts at -1 as an unset marker; onCreate fills it once from AppUtils.getDefaultColor.
     */
    int defaultTextColor = -1;
    /**
     * Tone group (1 ringtone, 2 notification, 3 alarm) and playlist position kept while a
     * permission request is in flight; -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Request code for the write-settings screen, checked in onActivityResult to resume the tone
     * flow.
     */
    private static final int INSTALL_WRITE_SETTINGS = 50;
    /**
     * Visibility applied by the next blink tick; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it; used to
     * move dialog work out of callbacks and prepare calls.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Connection to AudioService; connect wires the service into the UI and reconciles playlists,
     * disconnect only clears the bound flag.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // The binder carries a reference to the service object, which is read out directly
            // instead of talking to the service through IPC.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            serviceBound = true;
            // This runs before the playlist checks below, so the seek bar reflects the service's
            // playlist as it was at the moment of connecting.
            updateSeekBar();

            // A service found paused starts the time blink right away instead of waiting for the
            // next state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // Reconciles the two playlists: an empty service receives this activity's list, while
            // a service already holding the same list wins and its copy replaces the activity's.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList == null || serviceList.size() == 0)
                {
                    // There is no playlist in the service object
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(serviceList))
                {
                    // The playlist in the service is the one this activity is
                    // showing. Use the latest version from the service.
                    playlist = serviceList;
                    // As with every hand-over in this class, the service start index is reset to 0
                    // and autoplay switched off before any play request.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the service's copy so rows show the service's
                    // current track and states.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A refresh that was waiting for the service starts playback at the first track
                // now that the service exists.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Initialize the UI display
            updateShuffleIndicator(loadShuffleMode());
            // Like the shuffle call before it, the repeat indicator takes its mode from the saved
            // preference, not from the playlist just adopted.
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // audioService keeps its last value here; only onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it names the cache file and starts a scan that
     * syncs each track's cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheBound = true;
            // The cache service is told which cache file belongs to this screen before the scan
            // reads any item states.
            cacheService.requestCacheFile("Audio272124_cache.dat");
            // An AsyncTask can execute only once, so every connection builds a new task and gives
            // it this activity to read from.
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = Audio272124.this;
            cacheStateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The cache session is dropped with the binding.
            cacheSession = null;
        }
    };
    /**
     * The inflated track info layout from onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track info fields written by the metadata callbacks and showTrackInfo, read by
     * onPrepareDialog, and saved and restored across recreation; the scroll offset is reset to 0
     * for each new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before showing the progress dialog and cleared when
     * the lookup ends or is cancelled. It is also saved so a recreated activity resumes the
     * lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last value isNewHtml compares against; restored from and saved to instance state under its
     * odd key.
     */
    volatile String lastHtml;
    /**
     * Each tick flips the current-time view between visible and invisible so the elapsed time
     * blinks while playback is paused; state broadcasts and onStop stop it and make the view
     * visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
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

                // Flipping after applying makes consecutive ticks alternate, starting from
                // whatever blinkVisible held.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Self-rescheduling ticker for the seek bar and elapsed time; it reposts itself every 1000 ms
     * only while the service reports playing, so a pause or stop ends the chain.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // onStop nulls seekBar, so a pending tick after the activity stops does nothing and
            // does not repost.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has no position; the label then shows
                    // 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Row taps arrive with the adapter position; a negative value means the row has no position
     * and is ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row; the group id names the action and the item id
     * carries the row position, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);

                // The track info entry is offered only when the item exists; otherwise the header
                // falls back to a generic title.
                if (item != null)
                {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtones are offered only on devices with a telephony radio, matching the check
                // repeated in setRingtoneOfType.
                if (ringtoneMenuEnabled && isCellularPhone())
                {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled)
                {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled)
                {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled)
                {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as the playlist
     * position; every handled group returns true, unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean result;

        // An item id of -1 carries no row position, so the superclass handles it.
        if (itemId != -1)
        {
            int type = item.getGroupId();

            switch (type)
            {
                // Groups 1 to 3 share one flow: without write-settings access the settings screen
                // is opened first and onActivityResult resumes; with it, the storage permission is
                // checked before the tone is set.
                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSetTone(1, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }

                    break;
                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSetTone(2, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }

                    break;
                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSetTone(3, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }

                    break;
                // Shares a text description of the chosen track; a missing playlist or item shows
                // an error toast instead of opening the share sheet.
                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem itemToShare = playlist.getItem(itemId);

                            if (itemToShare != null)
                            {
                                String listeningToText = getTrackDescription(itemToShare);

                                // An empty description is replaced by the listening-to message
                                // built around the app name.
                                if (listeningToText.length() == 0)
                                {
                                    listeningToText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTextColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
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

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                // Group 6 parks the chosen item in pendingTrackItem and shows the progress dialog;
                // onPrepareDialog then reads that item and starts the actual lookup.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem itemForInfo = playlist.getItem(itemId);

                        if (itemForInfo != null)
                        {
                            boolean isLive = itemForInfo.type.isLiveStream();
                            pendingTrackItem = itemForInfo;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                // Groups 14 and 15 both simply play the chosen position.
                case 14:
                case 15:
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 16 and 17 pause or stop only when the chosen row is the service's current
                // track of this same playlist; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                        if (isPlaying)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }

                    break;
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                        if (isPlaying)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }

                    break;
                // Group 18 rewinds: the current track is sought to 0 and its cached progress
                // reset, while any other track only has its cached progress reset, which needs the
                // bound cache service.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        boolean updateList = false;

                        if (isPlaying)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            updateList = true;

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            updateList = true;
                        }

                        // Rows are redrawn only when something changed, so progress indicators
                        // show the reset.
                        if (updateList)
                        {
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                // Group 11 downloads and then plays; live streams and local items are skipped.
                // Without a bound cache service the request goes out as a DOWNLOAD intent with
                // autoplay on.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem itemToDownload = playlist.getItem(itemId);

                        if (itemToDownload != null && itemToDownload.isRemote() && !itemToDownload.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(itemToDownload.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", itemToDownload.uri);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;
                // Group 12 is the same download without autoplay, through the bound service or an
                // intent.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem itemToDownload = playlist.getItem(itemId);

                        if (itemToDownload != null && itemToDownload.isRemote() && !itemToDownload.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(itemToDownload.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", itemToDownload.uri);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                // Group 13 cancels a download and needs the bound cache service; with no binding
                // it does nothing.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem itemToCancel = playlist.getItem(itemId);

                        if (itemToCancel != null)
                        {
                            cacheService.cancelDownload(itemToCancel.uri);
                        }
                    }

                    break;
                // Group 19 removes the track's cached file, through the bound service when present
                // or else through a DELETE intent that starts the service.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem itemToDelete = playlist.getItem(itemId);

                        if (itemToDelete != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCacheFile(itemToDelete.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", itemToDelete.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                // Unknown groups return straight away, skipping the result assignment below.
                default:
                    return super.onContextItemSelected(item);
            }

            result = true;
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds share text: the title, then any of artist, album and year in parentheses, then the
     * URI for remote items. Example: title Song, album Best, year 2001, local gives "Song (Best,
     * 2001)"; with only artist A and remote URI u it gives "Song (A) u".
     */
    private String getTrackDescription(AudioItem item)
    {
        String log = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                log = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesised part appears only when at least one of the three fields is
                // present, and joins the present ones with commas in artist, album, year order.
                if (hasArtist || hasAlbum || hasYear)
                {
                    log += " (";

                    if (hasArtist)
                    {
                        log += artist;

                        if (hasAlbum)
                        {
                            log += ", " + album;
                        }

                        if (hasYear)
                        {
                            log += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        log += album;

                        if (hasYear)
                        {
                            log += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        log += year;
                    }

                    log += ")";
                }

                if (item.isRemote())
                {
                    if (log.length() > 0)
                    {
                        log += " ";
                    }

                    log += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // Without a title the URI alone is used; with neither, the text stays empty before
                // formatting.
                log = item.uri;
            }
        }

        // Both the share menu and the context menu receive the text already wrapped in the
        // listening_to string.
        String listeningTo = getString(R.string.listening_to, log);
        return listeningTo;
    }

    /**
     * Second step of the tone flow: records the pending tone and track, then either sets the tone
     * at once if storage access is granted or asks for it, using the tone group as the request
     * code so onRequestPermissionsResult knows which tone to set.
     */
    private void requestStorageAndSetTone(final int tone, int index)
    {
        pendingPermissionType = tone;
        pendingTrackIndex = index;
        boolean haveStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!haveStoragePermission)
        {
            // When the system says a rationale is due, a dialog explains first; only its positive
            // button goes on to the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending tone group, matching the cases
                                // in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio272124.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears both pending values, so a later settings result
                                // cannot resume this request.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, tone);
            }
        }
        else
        {
            // Maps the menu group to the RingtoneManager type: 1 ringtone, 2 notification sound, 3
            // alarm; any other value sets nothing.
            switch (tone)
            {
                case 1:
                    setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The pending values are cleared once the tone has been handled.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than the
     * given age; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs)
    {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272124.PlaylistManager.action.LOAD", null, this, Audio272124_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272124_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Removes both track info dialogs, so the one shown next is created afresh.
     */
    void dismissAllDialogs()
    {
        removeDialog(DIALOG_TRACK_INFO);
        removeDialog(DIALOG_GETTING_TRACK_INFO);
    }

    /**
     * Forgets the finished lookup, so a cancel on the progress dialog no longer acts on it.
     */
    void stopTrackInfoLookup()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Finishes a live-stream lookup: clears the lookup state, then on the handler's thread swaps
     * the progress dialog for the track info dialog, adding stream metadata when there is any.
     */
    void showTrackInfo(AudioItem item, TrackMetadata streamMetadata)
    {
        final TrackMetadata metadata = streamMetadata;
        final AudioItem itemFinal = item;
        // The lookup is forgotten first, so the progress dialog's cancel listener finds no task to
        // cancel.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not merely dismissed, so the next lookup
                    // builds a new one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String NEWLINE = System.getProperty("line.separator");

                    // A reference check against the shared empty instance; only real metadata
                    // fills the stream section.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        // A song title is appended after a blank line. Example: item title Radio
                        // and song Tune give "Radio", a line separator twice, then "Tune".
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = itemFinal.title + NEWLINE + NEWLINE + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = itemFinal.title;
                        }

                        // Stream section: online or offline status, then current and unique
                        // listeners, peak, maximum and bitrate, each on its own line.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + NEWLINE +
                               getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + NEWLINE +
                               getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NEWLINE +
                               getString(R.string.metadata_max_listeners, metadata.maxListeners) + NEWLINE +
                               getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = itemFinal.title;
                        trackInfoShoutcast = "";
                    }

                    // Live streams carry no artist, album or year, so those sections are emptied
                    // and hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemFinal.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(itemFinal.uri);
                }
            });
        }
    }

    /**
     * Shows the shuffle mode on its indicator: sequential uses the shuffle icon in the accent
     * tint, shuffle keeps the icon and uses the normal tint; an unexpected mode falls back to the
     * sequential look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the current shuffle mode.
     *
     * @param mode The new shuffle mode.
     * @param toastMessage The toast message to show. May be null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // Applies the shuffle mode to this activity's playlist and to the service's playlist,
        // updates the indicator, saves the mode under PLAYLIST_MODE and shows the toast.
        Playlist servicePlaylist = null;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Turning shuffle on reshuffles this activity's copy right away.
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // The service's list is reshuffled only when this activity has no playlist or when its
            // order differs, so a shared list already shuffled above is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        // commit writes synchronously, so loadShuffleMode called right after sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat indicator: off shows the repeat icon in the accent tint, one-track shows the
     * repeat-one icon, all-tracks shows the repeat icon in the normal tint; an unknown mode gets
     * the off look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio272124.this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the current repeat mode
     *
     * @param repeatMode The new repeat mode.
     * @param toastMessage The toast message to show. May be null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // Applies the repeat mode to the service and playlist, updates the indicator, and saves
        // the mode under REPEAT_MODE in the same preferences file as the shuffle mode.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside taps.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows either the Play or the Pause button depending on whether or
     * not an audio track of this playlist is playing.
     *
     * @param enableButtons
     *            True if a track is playing.
     */
    private void updatePlayPauseButtons(boolean enableButtons)
    {
        // Only treat the track as playing if the service uses this activity's playlist.
        boolean update = enableButtons && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (update)
            {
                // Hide the Play button
                playButton.setVisibility(View.GONE);
            }
            else
            {
                // Show the Play button
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (update)
            {
                // Show the Pause button
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                // Hide the Pause button
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null value different from lastHtml; onPrepareDialog uses it to decide
     * whether a live stream needs a new fetch.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * First step of the tone flow on devices that restrict settings writes: after the rationale,
     * the system write-settings screen is opened for this package and its result returns to
     * onActivityResult with INSTALL_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int permissionType, int trackIndex)
    {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                        startActivityForResult(intent, INSTALL_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining or cancelling clears the pending tone so nothing resumes
                        // later.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * A utility method to display a message in a Toast.
     */
    private void showToast(String message)
    {
        // Empty or null messages are ignored; one Toast object is reused, so each new message
        // replaces the text of that toast.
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
     * Chooses the icon tints and applies them to the player controls. A custom color of -1 means
     * take the primary color of the toolbar theme; if that theme resolves to 0, normalIconColor
     * keeps its current value.
     */
    private void applyThemeColors(int customColor)
    {
        int newColor;

        if (customColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                Context toolbarStyle = ThemeUtils.getThemedContext(this, toolbarTheme);
                newColor = ThemeUtils.getPrimaryColor(toolbarStyle);
                normalIconColor = newColor;
            }
        }
        else
        {
            normalIconColor = customColor;
        }

        // The accent starts equal to the normal tint and is replaced by the toolbar theme's
        // secondary color when that theme exists, with the normal tint passed as the fallback.
        accentIconColor = normalIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            Context toolbarStyle = ThemeUtils.getThemedContext(this, toolbarTheme);
            accentIconColor = ThemeUtils.getSecondaryColor(toolbarStyle, normalIconColor);
        }

        // Normal tint goes to play, pause, previous and next icons and to the title and time
        // texts; the accent goes to the shuffle and repeat indicators.
        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null)
        {
            playIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);

        if (trackTitleText != null)
        {
            trackTitleText.setTextColor(normalIconColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(normalIconColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);

        if (prevIcon != null)
        {
            prevIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);

        if (nextIcon != null)
        {
            nextIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        // updateShuffleIndicator and updateRepeatIndicator later retint these two according to the
        // current modes.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(normalIconColor);
        }
    }

    /**
     * Sets the ringtone for the specified track in the playlist.
     *
     * @param index
     *            The index of the track in the playlist.
     * @param tone
     *            Sets which tone to set (system, notification, or alarm ringtone).
     */
    private void setRingtoneOfType(int index, int tone)
    {
        // Sets a track as ringtone, notification or alarm sound by handing the item, the playlist
        // folder and the type to SetRingtoneService. It refuses with a toast when external storage
        // is not mounted, the playlist or item is missing, the track is a live stream, or a
        // ringtone is asked for on a device without telephony.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // Invalid positions yield a null item and the could-not-get-item toast rather than
                // an exception.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null)
                {
                    boolean isLive = item.type.isLiveStream();

                    if (isLive)
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getToneTypeName(tone)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isCellularPhone() && tone == RingtoneManager.TYPE_RINGTONE)
                    {
                        // This is a Wifi only device so we can't set the tone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", tone);
                        startService(ringtoneIntent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getToneTypeName(tone)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Utility method to check if this app may modify the system settings. On older devices, this permission is enabled by
     * default.
     *
     * @return If the app can modify the system settings.
     */
    private boolean canWriteSettings()
    {
        // API level 23 and above require the user's write-settings grant; older levels are treated
        // as always allowed.
        boolean ret;

        if (Build.VERSION.SDK_INT >= 23)
        {
            ret = Settings.System.canWrite(this);
        }
        else
        {
            ret = true;
        }

        return ret;
    }

    /**
     * Checks whether the cached file of the specified track exists.
     */
    private boolean cacheFileExists(String uri)
    {
        // False when the cache service is not bound or the URI is null or empty; otherwise checks
        // the file at the path the cache service gives for that URI.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Utility method to check if the device is a cellular phone or if it is Wifi only.
     *
     * @return If the device is a cellular phone.
     */
    private boolean isCellularPhone()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isCellular;

        // Without a TelephonyManager the device counts as cellular; with one, only phone type NONE
        // marks a Wi-Fi-only device.
        if (tm != null)
        {
            isCellular = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        else
        {
            isCellular = true;
        }

        return isCellular;
    }

    /**
     * Scans the current playlist and updates the cache state of its tracks.
     */
    final class CacheStateTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute; the background work reads this activity's
         * playlist and services directly.
         */
        Audio272124 activity;

        /**
         * Walks every track and brings the cache service's stored states in line with files on
         * disk and with what the audio service is doing, returning whether any state changed so
         * onPostExecute can redraw the list.
         */
        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed = false;

            // With no playlist or no bound cache service there is nothing to check and the result
            // is false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Cache and auto-download settings are read once for the whole scan.
                boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                boolean downloadIfQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // An item from a different playlist can never be current, so an empty item is
                    // used for matching in that case.
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = activity.playlist.size();

                    // isCancelled is checked on every pass, so onStop's cancel ends the scan at
                    // the next track.
                    for (int trackIndex = 0; trackIndex < numTracks && !isCancelled(); ++trackIndex)
                    {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentAudioItem);

                            // Only tracks the cache service already knows get their stored state
                            // checked.
                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cachedItem = activity.cacheService.getItem(uri);

                                // Clear the downloaded state unless the cached file is kept and still exists.
                                if (cachedItem.downloaded && !(keepCachedFiles && activity.cacheFileExists(uri)))
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cachedItem.state;
                                // Queued tracks start downloading only when auto-download is on,
                                // and only for remote tracks that are not live streams.
                                boolean start = (downloadIfQueued && state == CacheItem.CacheState.QUEUED);

                                if (start)
                                {
                                    // Start the download for this track
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // If this is not the current track of the playing playlist, mark it as stopped.
                                    if (!isSamePlaylist || !isCurrent)
                                    {
                                        // A track left as playing or streaming that is not the
                                        // current track of this same playlist is marked stopped.
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's state is taken from the service: streaming or
                            // playing while playing, paused while paused; a stopped service leaves
                            // it unchanged.
                            if (isSamePlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the downloaded flags are checked, using the
                    // same rule as above.
                    int numTracks = activity.playlist.size();

                    for (int trackIndex = 0; trackIndex < numTracks && !isCancelled(); ++trackIndex)
                    {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;

                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(keepCachedFiles && activity.cacheFileExists(uri)))
                            {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread; a cancelled task does not touch the list, and an unchanged one
         * skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean changed = (Boolean) result;

            if (!isCancelled())
            {
                if (changed && activity.recyclerView != null)
                {
                    RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Updates the current track total time view.
     *
     * @param time The running time of the current track.
     */
    private void setTotalTime(String time)
    {
        // The view is looked up lazily and cached; onStop does not clear this one.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Programs the audio service to play the album starting at the specified track index.
     *
     * @param trackIndex
     *            The index of the track that should be played.
     */
    private void playTrackAt(int trackIndex)
    {
        // Plays the given position: marks it current in this playlist, hands the playlist to the
        // service and sends a play intent with the track index, binding first when no binding
        // exists.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem itemToPlay = null;
        // The item is read through the adapter; with no adapter or no item at that position,
        // nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
        {
            itemToPlay = (AudioItem) adapter.getItem(trackIndex);
        }

        if (itemToPlay != null && audioService != null)
        {
            // Disable autoplay while setting the playlist
            audioService.setPlaylist(playlist);
            // startIndex 0 and autoplay off, so the explicit TRACK_INDEX extra picks the track to
            // play.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling the cached title view makes updateSeekBar refresh the title from the
            // service's now-playing text.
            titleView = null;

            // The same play intent is used for binding; a pending flag keeps onStart from binding
            // a second time before the connection arrives.
            if (!serviceBound)
            {
                serviceBindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Updates the current track running time view.
     *
     * @param time The running time of the current track.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Gets the analytics event name.
     */
    private static String getAnalyticsEventName()
    {
        // Example: the prefix Audio lowercased gives the event name audio_event.
        return ANALYTICS_ACTION_PREFIX.toLowerCase() + "_event";
    }

    /**
     * Gets the String name for the specified ringtone type.
     *
     * @param tone The type of ringtone.
     * @return The String name for the ringtone type.
     */
    private String getToneTypeName(int tone)
    {
        // Maps a RingtoneManager type to its display name for toasts; any other value throws, and
        // the callers here pass only the three RingtoneManager constants.
        String name;

        switch (tone)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + tone);
        }

        return name;
    }

    /**
     * Utility method to update the track title view and the saved status text.
     *
     * @param text The new text to display.
     */
    private void setTrackTitle(String text)
    {
        // statusText is stored even when the view cannot be found, so the text survives recreation
        // and the Stopped and NOW_PLAYING checks can compare it.
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void startPlaylistExpand()
    {
        // Starts a full expansion of the playlist from the track resource arrays and shows refresh
        // progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272124.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272124_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio272124/playlist_755302_544913_272124";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        // The manager receives the playlist skeleton (key, source, saved modes, class name)
        // through a static slot before the intent is sent.
        Audio272124_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272124_track_files);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272124_track_titles);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272124_track_descriptions);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272124_track_types);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272124_playlist.json");
        // The manager is asked to save the result after expanding, into the same file that
        // startPlaylistLoad reads.
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Utility method to update the custom playlist view.
     */
    private void refreshPlaylistView()
    {
        // Shows the current playlist in the list: builds the adapter the first time, later only
        // swaps its playlist, then restores the saved scroll position and handles a pending
        // refresh start.
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272124));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // The scroll position lives in this activity's own preferences, separate from the
            // shared file holding the modes; 0 is used when none was saved.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different playlist; the flag is cleared either way once this check runs.
            if (refreshPending && playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean startPlaylist = false;

                if (audioService.isStopped())
                {
                    startPlaylist = true;
                }
                else if (audioService.isPaused() && !isSamePlaylist)
                {
                    startPlaylist = true;
                }

                if (startPlaylist)
                {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    /** Gets the repeat mode that was last used. */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode,
            // and it never returns null. So the fallback below runs only when prefs is null. The
            // mode lives in the shared "com.sytabex.musikpopsunda.AudioActivity" file under
            // REPEAT_MODE.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            // Get the saved mode from the saved playlist or the default value
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /** Gets the shuffle mode that was last used. */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        // Reads the shuffle mode saved by setShuffleMode, defaulting to sequential when nothing is
        // stored; the fallback chain below follows the same pattern as loadRepeatMode.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            // Get the saved mode from the saved playlist or the default value
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the playback state variables.
     */
    private void savePlaybackState()
    {
        // Saves the list scroll position, the playlist's playback state and its current index into
        // this activity's preferences; nothing is saved without a layout manager.
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible; 0 is stored instead so refreshPlaylistView scrolls
            // to the top.
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /** Determines if the audio service is currently using this activity's playlist. */
    private boolean isPlayingCurrentPlaylist()
    {
        // The central gate for playback UI: true only when the service exists and holds a playlist
        // that isSameAs this activity's list.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void showRefreshAction()
    {
        // With the refresh item present its action view is expanded now; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Clearing the flag also cancels a request still waiting for the menu.
        startProgressWhenReady = false;
    }

    /**
     * Activates or deactivates the seek bar and time views depending on whether or not the current activity owns the AudioService.
     */
    private void updateSeekBar()
    {
        // The seek bar is looked up again on each call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Only the owner of the playing playlist gets an enabled seek bar; any other screen
            // sees it disabled.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The bar's range is the track duration, so positions map straight onto
                    // progress values.
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only when the view cache was cleared, as after
                    // playTrackAt or onStop.
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Position or duration of -1 means unknown, and the labels then show 0:00.
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Starts the progress ticker; it stops on its own once the service no longer
                    // reports playing.
                    if (audioService.isPlaying())
                    {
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
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; programmatic progress updates pass false and are
                        // ignored.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                // The service is moved only while it still plays this playlist,
                                // but the time label follows the drag either way.
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // The play and pause buttons are updated only in the enabled case.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the playlist and current play position.
     */
    private void savePlaylist()
    {
        // Hands the playlist to the manager's static slot, then sends SAVE; the manager answers
        // with PLAYLIST_SAVED, which needs no action here.
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272124.PlaylistManager.action.SAVE", null, this, Audio272124_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272124_playlist.json");
        Audio272124_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio272124_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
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

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the tone groups passed by requestStorageAndSetTone; the tone is
        // set only on a grant, and the stored track position is used.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Both pending values are cleared for every request code, granted or not.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: if access is now granted and a tone is still
        // pending, the flow continues with the storage check; otherwise the pending tone is
        // dropped.
        if (requestCode == INSTALL_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                {
                    requestStorageAndSetTone(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio272124_activity_title);

        boolean isTrackInfoResuming = false;

        // The player controls are inflated into their stub at startup; -1, which is View.NO_ID,
        // keeps the id set in the inflated layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();

            // If inflation yields no view, the stub is hidden rather than left empty.
            if (view == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set up the click listeners for the Play and Pause buttons
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Set up click listeners for the forward/back arrow buttons
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        // Shuffle indicator
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        // Repeat indicator
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // The list is set up before any playlist arrives, so refreshPlaylistView and the receivers
        // always find a layout manager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTextColor == -1)
        {
            defaultTextColor = AppUtils.getDefaultColor(this);
        }

        // Restores the track info state, refresh flags and status text written by
        // onSaveInstanceState, using the same keys.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A track info dialog that was showing, or a lookup that was in progress, counts as
            // resuming.
            isTrackInfoResuming = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null)
            {
                isTrackInfoResuming = true;
            }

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
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A pending refresh never carries over from an earlier instance.
        refreshPending = false;

        // If the manager is not already loading, either a load is started for an expandable
        // playlist or the playlist is built directly from the resource arrays.
        if (Audio272124_PlaylistManager.isLoading(this) == false)
        {
            // See if the playlist should be expanded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272124_track_types, R.array.Audio272124_track_files);

            if (playlistExpandable)
            {
                // Load the saved playlist; it gets expanded if it can't be loaded.
                needRefreshAction = true;
                // A resumed track info view asks for a max age of 0; otherwise 1000 * 60 * 60 * 24
                // = 86,400,000 ms, which is 24 hours.
                long maxAge = (showingTrackInfo || isTrackInfoResuming) ? 0 : 1000 * 60 * 60 * 24;
                startPlaylistLoad(maxAge);
            }
            else
            {
                // Create the playlist from the track resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same key, source, modes and class name as in startPlaylistExpand, but the
                // tracks come straight from the resources and no service round trip is needed.
                builder.key = "Audio272124/playlist_755302_544913_272124";
                builder = builder.fromResources(this, R.array.Audio272124_track_files, R.array.Audio272124_track_titles, R.array.Audio272124_track_descriptions, R.array.Audio272124_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = this.getClass().getName();
                // The playlist exists immediately here, so the list can be filled before onStart
                // binds any service.
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A load already running means this is a new instance; the expandable check is redone
            // only on a fresh start, because a restore already brought the flags back.
            if (savedInstanceState == null)
            {
                // See if the playlist should be expanded.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272124_track_types, R.array.Audio272124_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows its refresh progress, deferred until the menu exists
            // if necessary.
            if (Audio272124_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // The volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is recorded.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take its tints from the toolbar theme; onToolbarSwatchReady
        // repeats it later with the title color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;

        // Builds the two managed dialogs; they are created once per removeDialog, so the callers
        // remove them to force a fresh build.
        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setIcon(0).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Both closing paths clear the flag so the dialog is not brought
                                // back after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the running lookup and forgets
                        // the pending item; with no task running the cancel leaves the state
                        // untouched.
                        TrackInfoTask task = trackInfoTask;

                        if (task != null)
                        {
                            task.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // The dialog is removed so the next lookup gets a new one and
                            // onPrepareDialog runs again for it.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the options menu, pins the share action to the toolbar, and keeps the refresh
        // item only for expandable playlists, replaying any refresh progress requested before the
        // menu existed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A progress request made while the menu was missing is applied now that the item
            // exists.
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            // Without a refresh action the field is nulled, so show and hide calls only update the
            // deferred flag.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A running lookup is cancelled so its callback cannot show dialogs on this destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Handles the options menu; an unmatched id, or a repeat choice made with no playlist,
        // falls through to the superclass.
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                handled = true;
                // Jumping to the current track is not offered; the user only sees a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Save the list position and expand the playlist again
                savePlaybackState();
                // Expansion starts after the scroll position and playback state are saved, so
                // refreshPlaylistView can restore the position afterwards.
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            case R.id.shuffle_mode_off:
                // The shuffle choices leave handled false, so the item is also passed on to the
                // superclass after the mode changes.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.share:
                String listeningTo = "";

                // Share text prefers the service's now-playing text, unless it is the no_track
                // text, and appends the URI of a remote current item.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        listeningTo = getString(R.string.listening_to, title);
                    }

                    AudioItem currentAudioItem = audioService.getCurrentItem();

                    if (currentAudioItem != null && currentAudioItem.isRemote())
                    {
                        if (listeningTo.length() > 0)
                        {
                            listeningTo += " ";
                        }

                        listeningTo += currentAudioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // With no track in the service, the playlist's current item is described
                    // instead.
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningTo = getTrackDescription(currentItem);
                }

                // Example: nothing playing and no current index yields the listening-to message
                // built around the app name.
                if (listeningTo.length() == 0)
                {
                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTextColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                // Stop is reported as handled even when no service is bound.
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
        }

        boolean result = handled;

        return (result || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause()
    {
        // Scroll and playback state are saved on every pause, so onCreate and refreshPlaylistView
        // can restore them.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        // Fills the managed dialogs just before display: the track info dialog from the trackInfo
        // fields, and the progress dialog by starting the lookup for pendingTrackItem.
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO)
        {
            // Each section (artist, album, year, stream, description) shows heading, divider and
            // text when its value is non-empty and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // An empty title falls back to the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The restored scroll offset is applied after layout, when the scroll
                            // view knows its content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == DIALOG_GETTING_TRACK_INFO)
        {
            // The item captured here stays fixed for the callbacks even if pendingTrackItem
            // changes later.
            final AudioItem itemForInfo = pendingTrackItem;

            if (itemForInfo != null)
            {
                boolean isLive = itemForInfo.type.isLiveStream();

                if (isLive)
                {
                    // Live streams fetch HTML only when the URI differs from lastHtml; otherwise
                    // the dialog is shown at once with empty metadata, which showTrackInfo posts
                    // through the handler.
                    boolean startNewRequest = isNewHtml(itemForInfo.uri);

                    if (startNewRequest)
                    {
                        pendingTrackItem = itemForInfo;

                        // The callback and the fetch task are tied to this item; the task is
                        // stored so cancelling the progress dialog can stop it.
                        HtmlFetchTask.LoadCallback htmlCallback = new TrackInfoLoadCallback(this, itemForInfo);

                        HtmlFetchTask task = new HtmlFetchTask(htmlCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{ itemForInfo.uri });
                    }
                    else
                    {
                        showTrackInfo(itemForInfo, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackItem = itemForInfo;

                    // Shared result path for asset and stream lookups: it replaces the progress
                    // dialog with the filled track info dialog.
                    TrackInfoCallback metadataCallback = new TrackInfoCallback()
                    {
                        private AudioItem trackItem;

                        {
                            trackItem = itemForInfo;
                        }

                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo)
                        {
                            // Title and description come from the item; a null trackInfo clears
                            // artist, album and year.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = trackItem.title;
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Assets are read through a file descriptor; the playlist folder, when set, is
                    // prefixed. Example: folder audio and URI a.mp3 open audio/a.mp3.
                    if (itemForInfo.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(metadataCallback);
                        trackInfoTask = task;

                        try
                        {
                            String uri = itemForInfo.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                            {
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{ afd });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // If the asset cannot be opened, the lookup is abandoned and a
                            // fallback runnable is posted instead of the task's callback.
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new TrackInfoFallbackRunnable(this, itemForInfo));
                            }
                        }
                    }
                    else
                    {
                        // Any other non-live item is read by a stream task from its URI.
                        StreamTrackInfoTask task = new StreamTrackInfoTask(metadataCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{ itemForInfo.uri });
                    }
                }
            }
            else
            {
                // With no pending item, for example after a cancel, the progress dialog is removed
                // and the failure reported through the handler. This makes the removal happen after
                // this prepare call, and the showDialog that caused it, have returned.
                if (handler != null)
                {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the shuffle and repeat submenu entries that match the modes saved in preferences,
        // so the menu agrees with the indicators.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.ShuffleMode newShuffleMode = loadShuffleMode();
                int menuItemId = R.id.shuffle_mode_on;

                // Any mode other than sequential checks the shuffle-on entry.
                if (newShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    menuItemId = R.id.shuffle_mode_off;
                }

                MenuItem shuffleMode = subMenu.findItem(menuItemId);

                if (shuffleMode != null)
                {
                    shuffleMode.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // A repeat mode outside these three keeps the repeat-off entry.
                switch (repeatMode)
                {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatModeItem = subMenu.findItem(menuItemId);

                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Returning to an expandable playlist refreshes ads and either re-expands or reloads,
        // depending on the manager's last status; other statuses do nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio272124_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // A saved playlist is reloaded with the 24-hour limit, 1000 * 60 * 60 * 24 =
                // 86,400,000 ms.
                startPlaylistLoad(1000 * 60 * 60 * 24);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being retained across a configuration change; onPause resets
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when a lookup is running; onCreate treats its presence as
        // a lookup to resume.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is saved and onCreate falls back to 0.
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

        // Refresh flags and status text travel with the saved state so menu progress and the title
        // come back after recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Re-reads the player type, binds both services unless bound, registers the three
        // receivers, and refreshes the seek bar.
        playerType = PodcastPreferences.getPlayerType(this);

        // The pending flag stops a second bind while the first connection has not yet arrived.
        if (serviceBound == false && serviceBindPending == false)
        {
            serviceBindPending = true;
            Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the START action and player type 0.
            intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheBound == false)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts for state, now-playing text, position, track changes and errors;
        // AudioServiceReceiver ignores them unless the service plays this playlist.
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

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.Audio272124.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272124.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272124.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The seek bar is refreshed here because onStop nulled it.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Expandable playlists are saved on every stop unless the manager is already saving.
        if (playlistExpandable && Audio272124_PlaylistManager.isSaving(this) == false)
        {
            savePlaylist();
        }

        // The cache scan is cancelled before the cache service is unbound, since the scan reads
        // it.
        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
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

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so later lookups find the views again after a restart.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
        // The time view is left visible, whichever state the blink was in.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
    {
        int newColor;

        // A swatch of -1 means no swatch color, and the controls background is left as it is;
        // otherwise the controls take the toolbar's color.
        if (swatchColor != -1)
        {
            newColor = swatchColor;
            toolbarColor = newColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsView != null)
            {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        // The title text color becomes the icon tint; -1 makes applyThemeColors fall back to the
        // toolbar theme.
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Transport clicks: play, pause and stop go to the service as intents; previous and next
        // go to the service only when it plays this playlist and otherwise just move this
        // playlist's cursor.
        if (v != null)
        {
            int clickId = v.getId();

            if (clickId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this playlist to the service first, so pressing play always plays
                    // this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, track index 0 is requested.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (clickId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (clickId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (clickId == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    // Moving the cursor without playback only redraws the rows to show the new
                    // current track.
                    playlist.previous();
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (clickId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (clickId == R.id.indicator_shuffle)
            {
                // The shuffle indicator toggles between sequential and shuffle, with a toast
                // naming the new state.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (clickId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // The repeat indicator cycles off, one track, all tracks, then off again, toasting
                // each new mode.
                switch (repeatMode)
                {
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
            }
        }
    }

    /**
     * Brings the given playlist in line with the playlist of the audio service and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Gives a newly loaded or expanded playlist to the service while keeping the service's
        // current track. A service holding an unrelated playlist keeps it and nothing is handed
        // over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // At both call sites the playlist field already refers to newPlaylist, so this
                // compares the service's list with the new one.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A different playlist in the service is left alone, and the early return
                    // skips the hand-over below.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Keep the track that the service is playing as the current track.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only when its item matches what the
                    // service is playing; otherwise the current item is searched in the new list,
                    // first as an item and then by URI.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // Positions not found (-1) or out of range leave the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Update the playlist with the current playback state of the player
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached both after syncing and when the service had no playlist; the start index is
            // reset as at the other hand-overs.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * This broadcast receiver is for receiving status or error messages from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    };

    /**
     * This broadcast receiver is for receiving status or error messages from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    };

    /**
     * This broadcast receiver is for receiving status or error messages from the Audio272124_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A loaded playlist replaces the activity's list, keeps the saved modes, is synced
            // with the service, shown, and saved again.
            if ("com.sytabex.musikpopsunda.Audio272124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the one shown until now.
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The saved modes override whatever modes the loaded file carried.
                Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();
                Playlist tempPlaylist = Audio272124_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    savePlaylist();

                    // A service that had no playlist, or this same one, receives the new list even
                    // when syncServicePlaylist left it unchanged.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null)
                    {
                        // Resumes the paused-time blink when the service is paused on this
                        // playlist.
                        if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.sytabex.musikpopsunda.Audio272124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist needs to be expanded from the list of track resource IDs.
                startPlaylistExpand();
            }
            else if ("com.sytabex.musikpopsunda.Audio272124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement as for a load, without the extra save because the expansion was
                // asked to save, and followed by hiding refresh progress.
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();
                Playlist tempPlaylist = Audio272124_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.sytabex.musikpopsunda.Audio272124.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.sytabex.musikpopsunda.Audio272124.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an ERROR_EXPANDING status acts, by ending the refresh progress; other
                // statuses are ignored.
                String statusStr = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");

                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * This broadcast receiver is for receiving status or error messages from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If the intent is not for the current media player then skip it.
            if (isPlayingCurrentPlaylist())
            {
                // State broadcasts carry the state name, which valueOf turns back into an
                // AudioService.PlaybackState.
                if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                    intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state)
                    {
                        // Preparing: title from the service, pause button shown, blink stopped,
                        // and progress reset to 0:00.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        // Playing rebuilds the seek bar, which also restarts the progress ticker.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        // Paused shows the play button and starts the time blink.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }

                            break;
                        // Stopped resets progress, shows play, stops the blink, and clears the
                        // title unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so the current track's indicator
                    // follows.
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position broadcasts move the bar and time label only once a seek bar has
                    // been found.
                    if (seekBar != null)
                    {
                        int newPos = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPos);
                        setCurrentTime(TimeFormatter.format(newPos));
                    }
                }
                else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String displayText = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes no_track; while the service is stopped and the title is
                    // something other than no_track, new text is blanked instead.
                    if (displayText != null && displayText.length() != 0)
                    {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            displayText = "";
                        }
                    }
                    else
                    {
                        displayText = getString(R.string.no_track);
                    }

                    setTrackTitle(displayText);
                }
                else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action))
                {
                    // Error messages from the service replace the track title.
                    String errorMessage = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    };
}
