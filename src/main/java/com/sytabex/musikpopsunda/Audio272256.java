/*
 * Runs a music playlist screen: it builds the playlist from resource arrays or asks a playlist
 * manager service to load, expand or save it, then shows it in a RecyclerView. In onStart it binds
 * a playback service and a cache service and registers broadcast receivers; onStop undoes all of
 * these, so every binding and receiver lives only between those two calls. User actions are sent
 * to the playback service as intents or direct calls. Broadcasts from the services keep the title,
 * seek bar, play and pause buttons and list rows in step. It also runs the track-info dialogs and
 * a two-step permission flow for setting a track as a ringtone, notification or alarm sound.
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter. Most state is held in fields shared by the lifecycle methods, the
 * receivers and the service connections, so the order of onStart and onStop matters.
 */
public class Audio272256 extends AndromoActivity implements
                View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener {
	
    /**
     * Key given to every PlaylistExpander built here, in both onCreate and expandPlaylist, so both
     * builds identify the same playlist.
     */
    private static final String         PLAYLIST_ROOT = "Audio272256/playlist_755302_544913_272256";
    /**
     * File name sent with every LOAD, SAVE and EXPAND intent to the playlist manager, so loads
     * read what saves wrote.
     */
    private static final String			PLAYLIST_FILE = "Audio272256_playlist.json";
    /**
     * Name passed to the cache service's requestCacheFile as soon as that service connects, before
     * the sync task starts.
     */
    private static final String			CACHE_FILE = "Audio272256_cache.dat";
    /**
     * Named SharedPreferences file that holds only REPEAT_MODE and PLAYLIST_MODE; list scroll
     * state goes to the activity's own getPreferences store instead.
     */
    private static final String         PREFERENCES_NAME = "com.sytabex.musikpopsunda.AudioActivity";

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog; they must stay
     * distinct from each other.
     */
    private static final int            TRACK_INFO_DIALOG_ID = 2;
    private static final int            TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Used both as runtime-permission request codes and as pendingPermissionRequest values;
     * onRequestPermissionsResult and requestFileSave each map them to a RingtoneManager sound
     * type.
     */
    private static final int            REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int            REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int            REQUEST_PERMISSION_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to retry the
     * stored sound request.
     */
    private static final int            WRITE_SETTINGS_REQUEST = 50;

    /**
     * Context-menu group ids; the item id of each entry is the playlist position, so
     * onContextItemSelected knows which track and which action from the group alone.
     */
    private static final int            MENU_GROUP_RINGTONE = 1;
    private static final int            MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int            MENU_GROUP_ALARM_SOUND = 3;
    private static final int            MENU_GROUP_SHARE = 4;
    private static final int            MENU_GROUP_TRACK_INFO = 6;
    private static final int            MENU_GROUP_QUEUE = 11;
    private static final int            MENU_GROUP_DOWNLOAD = 12;
    private static final int            MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int            MENU_GROUP_PLAY = 14;
    private static final int            MENU_GROUP_RESUME = 15;
    private static final int            MENU_GROUP_PAUSE = 16;
    private static final int            MENU_GROUP_STOP_PLAYING = 17;
    private static final int            MENU_GROUP_GO_TO_START = 18;
    private static final int            MENU_GROUP_DELETE_CACHE_FILE = 19;

    private static boolean              isFirstRun = true;

    /**
     * Created when the activity is constructed, so it is tied to that thread's Looper and posted
     * work runs on the UI thread.
     */
    private final Handler               handler = new Handler();
    /**
     * Playlist shown in the list; it may be replaced by the service's copy on connect or by the
     * manager's playlist when a load or expand broadcast arrives.
     */
    private Playlist                    playlist;
    /**
     * True when the track arrays need expansion by the playlist manager; onRestart reloads and
     * onStop saves only in that case, and it survives recreation through the instance state.
     */
    private boolean                     playlistExpandable;
    private int                         lastRotation = -1;
    /**
     * When set, the next service connection or playlist refresh starts track 0; onCreate resets it
     * to false.
     */
    private boolean						refreshPending;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; the receivers compare
     * it with the no_track string before blanking the title.
     */
    private String						statusText;
    /**
     * Remembers a request to show refresh progress made before refreshMenuItem existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean						startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it; saved across
     * recreation.
     */
    private boolean						needRefreshAction;
    private static AndromoActivity.ActivityHelper parentHelper
                                        = new AndromoActivity.ActivityHelper();

    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog and read in onSaveInstanceState for
     * the description scroll position; null until the info dialog is first created.
     */
    private View                        trackInfoView;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; onCreate uses it to
     * load the saved playlist with a max age of 0.
     */
    boolean                             showingTrackInfo;
    /**
     * Track whose info is being fetched; non-null means a fetch is in progress, and it is saved as
     * a Parcelable so a recreated activity can prepare the progress dialog again.
     */
    AudioItem                           gettingTrackInfoItem;
    TrackInfoTask                       trackInfoTask;
    /**
     * Texts for the info dialog rows; a null or empty value hides that row's heading, line and
     * text.
     */
    String                              trackInfoTitle;
    String                              trackInfoArtist;
    String                              trackInfoAlbum;
    String                              trackInfoYear;
    String                              trackInfoShoutcast;
    String                              trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured on save and applied in a posted
     * scrollTo when the dialog is prepared.
     */
    int                                 trackInfoScrollY;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean                     retainingInstance;
    private int                         toolbarColor;

    /**
     * Declared volatile so a write from another thread is seen by the UI thread; isNewBadHtml
     * compares a live-stream uri against it to decide whether to fetch its page again.
     */
    volatile String                     lastBadHtml;
	
    private AudioService				audioService;
    /**
     * serviceBinding stops onStart from calling bindService again while an earlier bind has not
     * yet connected; onStop resets both flags after unbinding.
     */
    private boolean						serviceBound = false;
    private boolean						serviceBinding = false;
    
    private AudioCacheService			audioCacheService;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop, so onStart binds
     * it again only when it is not bound.
     */
    private boolean						cacheServiceBound;
    private CacheSession        cacheServiceConnection;
    /**
     * Sync task started on each cache service connection; onStop cancels it and drops the
     * reference.
     */
    private TrackCacheSyncTask			trackCacheSyncTask;
    
    /**
     * A non-null receiver means it is registered; onStart registers only null ones and onStop
     * unregisters and nulls each, so they never register twice.
     */
    private AudioServiceReceiver		audioServiceReceiver;
    private SetRingtoneReceiver			ringtoneReceiver;
    private PlaylistManagerReceiver		playlistManagerReceiver;
    
    /**
     * View references looked up lazily through findViewById on first use; onStop clears
     * trackTitleText and seekBar so they are looked up again after a restart.
     */
    private TextView					trackTitleText;
    private SeekBar						seekBar;
    private TextView					currentTimeText;
    private TextView					totalTimeText;
    private ImageButton					playButton;
    private ImageButton					pauseButton;

    protected RecyclerView              recyclerView;
    protected LinearLayoutManager       layoutManager;

    /**
     * The refresh action item while the menu has one; null when it was removed, which makes
     * showRefreshAction defer through startProgressWhenReady.
     */
    private MenuItem					refreshMenuItem;
    
    /**
     * pendingPermissionRequest holds a request code and pendingPermissionType holds the playlist
     * position of the chosen track; -1 in either means no sound request is waiting.
     */
    private int							pendingPermissionRequest = -1;
    private int							pendingPermissionType = -1;

    /**
     * -1 means not yet set; onCreate replaces it with the app's default color, which the share
     * fallback passes to getAppName.
     */
    int									themeColor = -1;
    private PlayerType					playerType = PlayerType.STREAM;
    private Toast						toast = null;
    /**
     * Tints for the controls; applyThemeColor recomputes both from the toolbar theme or palette,
     * and the repeat and shuffle indicators use them to show on versus off.
     */
    private int							activeColor = 0xDFFFFFFF;
    private int							inactiveColor = 0xDFFFFFFF;
    /**
     * Each flag gates one context-menu entry and its handler; all are true here, but the ringtone
     * entry also needs telephony.
     */
    private boolean                     ringtoneAllowed = true;
    private boolean                     notificationSoundAllowed = true;
    private boolean                     alarmSoundAllowed = true;
    private boolean                     shareAllowed = true;
    private boolean                     shareMenuEnabled = true;
    /**
     * Visibility the blinker applies on its next tick; it flips after every tick.
     */
    private boolean						blinkVisible = false;

    /**
     * Connection to the playback service; on connect it reconciles the screen's playlist with the
     * service's one before restoring the indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
            // class Audio272256.serviceConnection
    {
        @Override
        public final void onServiceConnected(ComponentName name,
                        IBinder service) {
            // The binder carries a reference to the service itself, so later calls go straight to
            // the object rather than through intents.
            audioService = (AudioService) ((ServiceBinder) service)
                            .serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar, times and buttons now that the service can report the
            // position and duration.
            updateSeekBar();
            // A paused service means the current time should blink, as it does when a Paused
            // broadcast arrives.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // If the service has no tracks it is given this playlist without autoplay; if it
            // already plays the same playlist, the screen adopts the service's instance so both
            // share one current index and state.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    // We have a playlist and service doesn't
                    audioService.setPlaylist(Audio272256.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (Audio272256.this.playlist.isSameAs(playlist)) {
                        // Use the service's copy of the same playlist
                        Audio272256.this.playlist = playlist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Refresh list adapter's playlist
                        PlaylistAdapter adapter
                                        = (PlaylistAdapter) recyclerView
                                        .getAdapter();
                        if (adapter != null) {
                            // The adapter must point at the adopted instance too, or its rows
                            // would show the replaced playlist's selection.
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // A play request that waited for the connection is carried out now and then
                // cleared so it runs once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are read back from preferences rather than from the service, since
            // preferences hold the user's choice.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    }; // /class Audio272256.serviceConnection
    
    /**
     * Connection to the cache service; each connect starts a fresh sync of cache records against
     * the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
            // class cacheConnection
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                        IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service)
                            .serviceReference.get();
            cacheServiceBound = true;
            // The cache file is requested before the sync task is created, and the task then
            // queries the service for every track.
            audioCacheService.requestCacheFile(CACHE_FILE);

            trackCacheSyncTask = new TrackCacheSyncTask();
            // The task reads everything through this field, so it must be set before execute.
            trackCacheSyncTask.activity = Audio272256.this;
            trackCacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheServiceConnection = null;
        }
    }; // /class cacheConnection

    // Blinks the current time display
    private BlinkTimer titleBlinker = new BlinkTimer(
                    new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the display of our time progress indicator
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no known position, so the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track: a title with artist, album and year in parentheses, for
     * example title Song, no artist, album Best, year 2001 gives Song (Best, 2001); a remote track
     * then gets a space and its uri. With no title only the uri is used, and a null track gives an
     * empty part; every result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String result = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with ", " in the order artist, album, year, and the parentheses
                // appear only if at least one exists.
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
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                result = title;
            }
            else {
                String path = track.uri;
                if (path != null && path.length() > 0) {
                    result = track.uri;
                }
            }
        }
        else {
            result = "";
        }
        return getString(R.string.listening_to, result);
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs off the UI thread and checks each playlist track against the cache service: a
     * downloaded flag whose file is gone is cleared, queued tracks start downloading, and playing
     * states are reset or set to match the playback service. It returns whether any record
     * changed.
     */
    final class TrackCacheSyncTask extends AsyncTask {
        Audio272256 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Nothing is checked until both the playlist and the cache service exist; otherwise
            // the result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean queue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The current track only counts when the service plays this same playlist;
                    // otherwise an empty item stands in, and both later uses of isCurrent also
                    // check useCurrentTrack.
                    boolean useCurrentTrack = activity.playlist.isSameAs(
                                    activity.audioService.getPlaylist());
                    AudioItem currentTrack = useCurrentTrack ? activity.
                                    audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // onStop cancels the task, and the loop stops at the next track rather
                        // than finishing the list.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentTrack);

                            // Only tracks the cache service already knows get their stored flags
                            // checked.
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService
                                                .getItem(uri);
                                
                                if (cacheItem.downloaded) {
                                    boolean downloaded = false;

                                    // With caching disabled the file is not checked and downloaded
                                    // stays false, so a stored downloaded flag is cleared.
                                    if (cachingEnabled && activity.audioCacheService != null
                                                    && uri != null && uri.length() > 0) {
                                        File cacheFile = new File(activity.audioCacheService
                                                        .getFilePath(uri));
                                        downloaded = cacheFile.exists();
                                    }

                                    if (!downloaded) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks are downloaded only when auto-download is on, and
                                // never when not cacheable or a live stream.
                                if (queue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri,
                                                        false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                                || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record for any track other than the
                                    // one the service is on is reset to STOPPED.
                                    if (!useCurrentTrack || !isCurrent) {
                                        // Item is playing but should not be
                                        activity.audioCacheService.setStatus(uri,
                                                        CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and it is left alone when
                            // stopped. This runs even if the cache had no record for the uri.
                            if (useCurrentTrack && isCurrent) {
                                // Item is playing and SHOULD be...
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                        CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri,
                                                        CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No player service: only check the cached flags
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)
                                            && activity.audioCacheService.getItem(uri).downloaded) {
                                boolean downloaded = false;
                                if (cachingEnabled && activity.audioCacheService != null
                                                && uri != null && uri.length() > 0) {
                                    File cacheFile = new File(activity.audioCacheService
                                                    .getFilePath(uri));
                                    downloaded = cacheFile.exists();
                                }

                                if (!downloaded) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean wasChanged = (Boolean) result;
            // The list is redrawn only for a finished task that changed something and while the
            // activity still has its RecyclerView.
            if (!isCancelled() && wasChanged && activity.recyclerView != null) {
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
     * Reacts to playlist manager broadcasts: a loaded or expanded playlist replaces the displayed
     * one, a missing saved playlist starts an expansion, and errors or completion hide the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sytabex.musikpopsunda.Audio272256.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it compares the service against the
                // playlist shown until now; true also when the service has no playlist.
                boolean restartPlay = audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                // Saved repeat and shuffle choices override whatever modes the loaded playlist
                // carried.
                Playlist.RepeatMode repeat = loadRepeatMode();
                Playlist.ShuffleMode shuffle = loadShuffleMode();
                Playlist playlist = Audio272256_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio272256.this.playlist = playlist;
                    Audio272256.this.playlist.repeatMode = repeat;
                    Audio272256.this.playlist.shuffleMode = shuffle;
                    // syncPlaylist runs before the view refresh so the new playlist already
                    // carries the service's current track and playback state.
                    syncPlaylist(Audio272256.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded playlist is written back through the manager.
                    savePlaylist();
                    // The service gets the new instance only if it was playing the old shown
                    // playlist or nothing.
                    if (restartPlay) {
                        audioService.setPlaylist(Audio272256.this.playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // After a load, a paused service playing this playlist makes the time blink
                    // again.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.sytabex.musikpopsunda.Audio272256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, one is expanded from the resource arrays.
                expandPlaylist();
            }
            else if ("com.sytabex.musikpopsunda.Audio272256.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.sytabex.musikpopsunda.Audio272256.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restartPlay = audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = loadRepeatMode();
                Playlist.ShuffleMode shuffle = loadShuffleMode();
                Playlist playlist = Audio272256_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio272256.this.playlist = playlist;
                    Audio272256.this.playlist.repeatMode = repeat;
                    Audio272256.this.playlist.shuffleMode = shuffle;
                    syncPlaylist(Audio272256.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (restartPlay) {
                        audioService.setPlaylist(Audio272256.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden whether or not a playlist came back.
                hideRefreshAction();
            }
            else if ("com.sytabex.musikpopsunda.Audio272256.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(
                                    status);
                    switch (plStatus) {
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
    
    public class SetRingtoneReceiver extends BroadcastReceiver
                    // class Audio272256.SetRingtoneReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    } // /class Audio272256.SetRingtoneReceiver
    
    /**
     * Mirrors playback service broadcasts on the controls, but only while the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
                    // class Audio272256.AudioServiceReceiver
    {
        
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored so this screen does not show another
            // screen's track.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
                String oldState = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                int playerTypeCode = intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

                // The state extra holds a PlaybackState constant name, turned back into the enum
                // here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(oldState);
                switch (state) {
                    case Stopped: {
                        // seekBar is null after onStop cleared it, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeText != null) {
                            titleBlinker.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(
                                        R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing already shows the pause button and resets time and progress to
                    // zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeText != null) {
                            titleBlinker.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeText != null) {
                            titleBlinker.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows so each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    } // /class Audio272256.AudioServiceReceiver

    public Audio272256() {}

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and asks it to start at the playlist's
                // current index, or 0 with no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                                    this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop do nothing until the service is bound, since the action names
                // come from it.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Only when the service plays this playlist does prev go to the service; otherwise
                // the local selection moves back and the rows redraw.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode,
                // not the playlist's field.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(
                                    R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                                    R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing
                // its message toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272256_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the string material.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                    Intent data) {
        // Return from the system write-settings screen: if writing is now allowed the stored sound
        // request is retried, otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestFileSave(pendingPermissionRequest, pendingPermissionType);
                }
            }
            else {
                // User didn't grant permission; clear for next try
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the controls, restores saved state, then either builds the playlist at once or
        // asks the manager to load it, and finally applies colors.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio272256_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if( viewStub != null ) {
            // NO_ID makes the inflated root keep the id from its own layout instead of one set on
            // the stub.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View view = viewStub.inflate();
            // Remove placeholder if it can't be inflated
            if(view == null) {
                viewStub.setVisibility(ViewStub.GONE);
            }
        }
        // Get references to the play, pause, prev, next, and
        // repeat/shuffle controls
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip re-measuring itself when its rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppUtils.getDefaultColor(this);
        }

        boolean wasShowingTrackInfo = false;

        // A fetch in progress counts like an open info dialog, so both reload the playlist with a
        // zero max age.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(
                            "ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                wasShowingTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                            "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                            "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                            "PlaylistIsExpandable");
        }

        refreshPending = false;
        // If the manager is not already loading, an expandable playlist is loaded from its saved
        // file, while a plain one is built at once from the four resource arrays and shown.
        if (!Audio272256_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272256_track_types, R.array.Audio272256_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 if an info dialog was open or being fetched, else 24*60*60*1000
                // = 86,400,000 ms.
                long maxAge = showingTrackInfo || wasShowingTrackInfo
                                ? 0
                                : 24*60*60*1000L;   // 24 hrs in mS
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = PLAYLIST_ROOT;
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, 
                                            R.array.Audio272256_track_files, 
                                            R.array.Audio272256_track_titles, 
                                            R.array.Audio272256_track_descriptions, 
                                            R.array.Audio272256_track_types);
                // The built playlist takes the saved shuffle and repeat modes and this activity's
                // class name.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } 
        else {
            // While the manager is loading, the result comes by broadcast; only on a first
            // creation is the expandable flag worked out again, and an expansion in progress shows
            // the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio272256_track_types, R.array.Audio272256_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio272256_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current screen rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        // -1 asks applyThemeColor to take its colors from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the managed dialogs: the info dialog around an inflated layout kept in
        // trackInfoView, and an indeterminate progress dialog shown while a fetch runs.
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info,
                                null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(0).setView(
                                trackInfoView).
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }

            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                                getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch, forgets the item and
                        // removes the dialog, so the next showDialog creates it anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
            }

        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows share as an always-visible action when enabled, and keeps the refresh item only
        // when the playlist can be refreshed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is carried out now that the item is
            // known.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running fetch and drops the service reference once the activity is gone.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();

        // goto_current_track always shows the no-current-track toast here.
        switch (itemId) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before expanding, so the refreshed list can return
                // to it.
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.share: {
                String text = "";
                // Share text comes from the service's now-playing text when it has a track, with
                // the uri appended for remote tracks; otherwise from the playlist's current item;
                // and falls back to the app name when empty.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                                    && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        text = describeTrack(item1);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this,
                            themeColor));
                }
                
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            // Shuffle and repeat menu entries leave handled false, so the superclass also sees the
            // selection after the mode is set.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            
            default: {
                handled = false;
                break;
            }
        }
        // Items handled here return true without reaching the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so a recreated screen can scroll back.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Prepares the progress dialog by starting the right fetch for the track, and fills the
        // info dialog's rows from the trackInfo fields.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    // A live stream's page is fetched only if its uri differs from lastBadHtml;
                    // otherwise the dialog shows at once with empty metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackInfoItem = item;

                            // The callback handed to the fetch task is a helper object built from
                            // this activity and the item.
                            HtmlFetchTask task = new HtmlFetchTask(
                                new Audio272256$16(this, item));
                            trackInfoTask = task;
                            task.execute( new String[] {
                                item.uri
                                });
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        TrackInfoCallback listener = new Audio272256$17(this, item);

                        // Non-asset tracks are read through the stream task; assets are opened
                        // from the APK with the playlist folder as prefix.
                        if (!item.isAsset()) {
                            StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute( new String[] {
                                item.uri
                            });
                        }
                        else {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(
                                            listener);
                            trackInfoTask = task;
                            try {
                                String assetName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // For example folder music and uri a.mp3 open music/a.mp3; a null
                                // or empty folder leaves the uri as it is.
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                AssetFileDescriptor afd = getAssets().
                                                openFd(assetName);
                                task.execute( new AssetFileDescriptor[] {
                                    afd
                                });
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                    
                                // When the asset cannot be opened the fetch state is cleared and
                                // the failure handling is posted to run after this prepare call.
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                
                                if (handler != null) {
                                    handler.post(new Audio272256$18(this, item));
                    
                                }
                            }
                        }
                    }
                } else if(handler != null) {
                    // Nothing to fetch, so the progress dialog is removed and the failure shown,
                    // posted so it isn't torn down while still being prepared.
                    handler.post(new Audio272256$19(this));
                }
                break;
            }
            case TRACK_INFO_DIALOG_ID: {
                // Nothing is filled unless the dialog should be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                
                TextView textView = (TextView) trackInfoView.findViewById(
                                R.id.title_text);
                if (textView != null) {
                    // A missing title shows the no-title string rather than hiding the title row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional row (artist, album, year, stats, description) shows its heading,
                // divider line and text only when its field is non-empty, and hides all three
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.
                            findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text is laid out;
                            // scrolling at once could be cut short by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu entry that matches the saved mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.shuffle_mode_off;

                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }
                
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Any unknown repeat mode checks the off entry.
                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                    String[] permissions, int[] grantResults) {
        // A granted storage permission carries out the waiting sound request for the stored track
        // position with the matching sound type; a denial does nothing.
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE: {
                if (grantResults.length > 0 &&
                                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            
            case REQUEST_PERMISSION_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 &&
                                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            
            case REQUEST_PERMISSION_ALARM_SOUND: {
                if (grantResults.length > 0 &&
                                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                                grantResults);
                break;
            }
        }
        
        // The waiting request is dropped whatever the outcome, including codes passed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On restart an expandable playlist is refreshed by the manager's status: EXPANDED expands
        // again, SAVED reloads with the 24-hour limit, and other states do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus plStatus = Audio272256_PlaylistManager.getStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (plStatus == PlaylistStatus.SAVED) {
                long maxAge = 24*60*60*1000L;   // 24 hrs in mS
                loadPlaylist(maxAge);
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
        // Saves the info-dialog, title and refresh state that onCreate reads back under the same
        // keys.
        super.onSaveInstanceState(outState);
        
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                                gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the open dialog's view at save time; otherwise the last
        // value is not written.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds both services, registers the three receivers, then refreshes the seek bar with
        // whatever the service already knows.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The service is bound with its START action and player type 0; serviceBinding keeps a
        // second bind from starting before the first connects.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if none is registered, with filters for
        // exactly the actions its onReceive checks.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                            "com.sytabex.musikpopsunda.Audio272256.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272256.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272256.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist, cancels the sync task, unbinds both services and
        // unregisters every receiver registered in onStart.
        super.onStop();
        
        // No save is started while the manager is already saving.
        if (playlistExpandable && !Audio272256_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (trackCacheSyncTask != null) {
            trackCacheSyncTask.cancel(true);
            trackCacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Get rid of references to controls we won't access while
        // stopped
        trackTitleText = null;
        seekBar = null;

        // Refresh progress is hidden and the blinking time left visible, so a restarted screen
        // starts in a steady state.
        hideRefreshAction();
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarTextColor,
                    int paletteColorPrimary) {
        // -1 means no toolbar text color, and the controls' background keeps its color.
        if (toolbarTextColor != -1) {
            toolbarColor = toolbarTextColor;
            LinearLayout container = (LinearLayout) findViewById(
                            R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }

        // Palette color -1 falls back to the toolbar theme in applyThemeColor.
        applyThemeColor(paletteColorPrimary);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isTelephonyAvailable()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean success = true;
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        
        switch (groupId) {
            case MENU_GROUP_RINGTONE: {
                if (ringtoneAllowed) {
                    // Sound entries first need permission to write system settings; if missing the
                    // user is sent to that screen, and the storage permission is checked after.
                    if (canWriteSettings()) {
                        requestFileSave(REQUEST_PERMISSION_SET_RINGTONE,
                                        itemId);
                    }
                    else {
                        requestWriteSettingsPermission(
                                        REQUEST_PERMISSION_SET_RINGTONE,
                                        itemId);
                    }
                }
                break;
            }

            case MENU_GROUP_NOTIFICATION_SOUND: {
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestFileSave(REQUEST_PERMISSION_NOTIFICATION_SOUND,
                                        itemId);
                    }
                    else {
                        requestWriteSettingsPermission(
                                        REQUEST_PERMISSION_NOTIFICATION_SOUND,
                                        itemId);
                    }
                }
                break;
            }

            case MENU_GROUP_ALARM_SOUND: {
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestFileSave(REQUEST_PERMISSION_ALARM_SOUND,
                                        itemId);
                    }
                    else {
                        requestWriteSettingsPermission(
                                        REQUEST_PERMISSION_ALARM_SOUND,
                                        itemId);
                    }
                }
                break;
            }
            
            case MENU_GROUP_SHARE: {
                if (shareAllowed) {
                    Intent intent = null;
                    // Share uses the same describeTrack text as the options menu and shows an
                    // error toast when the playlist or item is missing.
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null) {
                            String text = describeTrack(item1);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this,
                                        themeColor));
                            }
                            
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null) {
                        // The progress dialog is shown first; onPrepareDialog then starts the
                        // fetch for gettingTrackInfoItem.
                        item1.type.isLiveStream();
                        gettingTrackInfoItem = item1;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
                break;
            }

            case MENU_GROUP_QUEUE: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null) {
                        boolean isNetStream = item1 != null
                            && item1.type.isLiveStream();
                        // Cacheable, non-live tracks are queued through the bound service, or by a
                        // DOWNLOAD intent with AUTOPLAY true when the service is not bound.
                        if (item1.isCacheable() && !isNetStream) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false,
                                                true);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", 
                                        item1.uri);
                                cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", 
                                                true);
                                startService(cacheIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null) {
                        boolean isNetStream = item1 != null
                            && item1.type.isLiveStream();
                        // Same as queueing, but the intent carries AUTOPLAY false.
                        if (item1.isCacheable() && !isNetStream) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", 
                                        item1.uri);
                                cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", 
                                                false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_CANCEL_DOWNLOAD: {
                // Cancelling a download needs the bound cache service; there is no intent
                // fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            }

            case MENU_GROUP_DELETE_CACHE_FILE: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(itemId);
                    if (item1 != null) {
                        // Deletes the cached file through the bound service, or by a DELETE intent
                        // to the cache service when not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(item1.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.sytabex.musikpopsunda.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item1.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            // Play and resume both restart the track through playTrack.
            case MENU_GROUP_PLAY: {
                playTrack(itemId);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }

            case MENU_GROUP_RESUME: {
                playTrack(itemId);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            
            case MENU_GROUP_PAUSE: {
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(
                                    audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                        this,
                                        audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            
            case MENU_GROUP_STOP_PLAYING: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(
                                    audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                        this,
                                        audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            
            case MENU_GROUP_GO_TO_START: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(
                                    audioService.getPlaylist());
                    // For the playing track the service seeks to 0 and the cached progress is
                    // reset; for any other track only its stored progress is reset, so it starts
                    // from the beginning later.
                    if (isCurrent && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                            playlist.getUri(itemId), 0);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else if (audioCacheService != null) {
                        // Can change start position of other tracks this way
                        audioCacheService.setProgress(
                                        playlist.getUri(itemId), 0);
                        RecyclerView.Adapter adapter = recyclerView.
                                        getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            
            default: {
                success = super.onContextItemSelected(item);
                break;
            }

        }
        return success;
    }

    @Override
    protected void setContentView() {
        // The layout for this screen, loaded when the superclass calls setContentView.
        setContentView(R.layout.audio_main);
    }

    private void savePlaylist() {
        // The playlist is put in the manager's static current playlist before the SAVE intent
        // starts, together with the file name to write.
        Intent saveIntent = new Intent(
                "com.sytabex.musikpopsunda.Audio272256.PlaylistManager.action.SAVE",
                null, this, Audio272256_PlaylistManager.class);
        saveIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILE);
        Audio272256_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the text still survives
        // recreation.
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Selects position pos, hands the playlist to the service and asks it to play that index. If
     * the adapter has no item there, nothing is sent.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null,
                            this,
                            audioService.getClass());
            intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", pos);
            
            startService(intent);
            // Clearing the cached title view makes updateSeekBar set the title from the service
            // again.
            trackTitleText = null;
            // Binding if needed means onServiceConnected will refresh the controls; when already
            // bound they are refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void updateSeekBar() {
        // Always looked up again, since onStop cleared the field and the view may be new.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled when the service plays another playlist or is not bound, so
            // dragging it cannot seek another screen's track.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track's duration, and positions are set in the same
                    // units.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(
                            TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // The progress loop runs only while playing, and progressUpdater keeps
                    // scheduling itself from then on.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                        boolean fromUser) {
                            // Only user drags seek, and only on this playlist; the time text
                            // follows the drag either way.
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {}
                    });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the UI thread swaps the progress dialog for the info
     * dialog filled from the result, scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    setTrackInfoText(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Steps of the track-info helpers ($17, $18): the finished fetch is forgotten (task, then
     * item) so a later rotation won't restart it, and a new result opens scrolled to the top.
     */
    static void clearTrackInfo(Audio272256 activity) {
        // Only the task reference is dropped; the task itself is not cancelled.
        activity.trackInfoTask = null;
    }

    /**
     * Clears the fetching item, so onSaveInstanceState stops saving it.
     */
    static void prepareTrackInfoDialog(Audio272256 activity) {
        activity.gettingTrackInfoItem = null;
    }

    /**
     * Resets the saved scroll offset to 0.
     */
    static void refreshTrackInfoViews(Audio272256 activity) {
        activity.trackInfoScrollY = 0;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service plays this playlist; otherwise the play
        // button shows, so exactly one of them is visible.
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static String getEventKey() {
        // Yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isNewBadHtml(String uri) {
        // A null uri counts as not new, so no page fetch is started for it.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * A missing or empty result leaves only the item title; otherwise the song title follows after
     * two line separators, and a stats block lists online state, current and unique listeners,
     * peak, maximum and bitrate. Artist, album and year are always blank, so those rows stay
     * hidden.
     */
    private void setTrackInfoText(AudioItem item, TrackMetadata result) {
        String lineSep = System.getProperty("line.separator");

        if (result == null || result == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep
                    + result.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // Any non-zero online value counts as online.
            String status = result.online != 0
                ? getString(R.string.metadata_status_online)
                : getString(R.string.metadata_status_offline);
            StringBuilder sb = new StringBuilder();
            sb.append(status).append(lineSep);
            sb.append(getString(R.string.metadata_current_listeners, 
                            result.currentListeners, result.uniqueListeners)).append(lineSep);
            sb.append(getString(R.string.metadata_peak_listeners, 
                            result.peakListeners)).append(lineSep);
            sb.append(getString(R.string.metadata_max_listeners, 
                            result.maxListeners)).append(lineSep);
            sb.append(getString(R.string.metadata_bitrate, result.bitrate));
            trackInfoShoutcast = sb.toString();
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved file only if it is not older than maxAge
        // milliseconds; the outcome arrives as a LOADED or NOT_LOADED broadcast.
        Intent saveIntent = new Intent(
                "com.sytabex.musikpopsunda.Audio272256.PlaylistManager.action.LOAD",
                null, this, Audio272256_PlaylistManager.class);
        saveIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILE);
        saveIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
        startService(saveIntent);
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    // The playback state name and current index are stored only when a playlist
                    // exists; commit writes them synchronously.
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
     * Creates the adapter once and later only gives it the new playlist, then scrolls to the saved
     * row.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, 
                                this, playlist,
                                R.layout.audio_list_row_audio272256));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                int index = sharedPrefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // If we were waiting for a playlist and track selected
            // start playing track
            if (refreshPending && playlist != null &&
                audioService != null)
            {
                // A waiting play request starts track 0 if the service is stopped, or paused on a
                // different playlist; the request is cleared either way.
                boolean alreadyPlayingThisList = playlist.isSameAs(audioService
                    .getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                        !alreadyPlayingThisList))
                {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Gives the service a new playlist that keeps the track the service is on selected. Unless it
     * equals the screen's playlist, a playlist that is not the same as the service's leaves the
     * service unchanged.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist nowPlaying = audioService.getPlaylist();
        if (nowPlaying != null) {
            Playlist.prepare();
            // Both callers set the field to newPlaylist first, so this compares the service's
            // playlist with the new one.
            if (!nowPlaying.isEqualTo(playlist)) {
                if (!nowPlaying.isSameAs(newPlaylist)) {
                    return;
                }
                // If the service's own current index points at the item it is playing, that index
                // is reused; otherwise the item is searched in the new playlist by item, then by
                // uri, giving -1 when not found.
                boolean userSelected = false;
                int index = nowPlaying.getCurrentIndex();
                if (index != -1) {
                    AudioItem item = nowPlaying.getItem(index);
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    userSelected = AudioItem.areSame(item,
                                    nowPlayingItem);
                }

                if (!userSelected) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOf(
                                            currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                // An index of -1 or out of range leaves the new playlist's selection unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    // Keep the current track selected
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new playlist takes over the service's playback state so rows show the right
            // state.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * False while the service is unbound, no playlist is shown, or the service plays a different
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(
                    audioService.getPlaylist());
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, stores the enum name
     * under REPEAT_MODE and shows the message if given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK has its own icon; OFF and ALL_TRACKS share the plain icon and differ by
            // active or inactive tint.
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().
                                    getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                                    PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().
                                    getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor,
                                    PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().
                                    getDrawable(R.drawable.ic_repeat_black_24dp));
                    
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    
                    indicator.setColorFilter(activeColor,
                                    PorterDuff.Mode.SRC_IN);
                    break;
                }
                
                default: {
                    indicator.setImageDrawable(getResources().
                                    getDrawable(R.drawable.ic_repeat_black_24dp));
                    
                    indicator.setColorFilter(inactiveColor,
                                    PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The stored name wins, with OFF as the default when nothing was stored; the playlist, service
     * and OFF fallbacks are used only if the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // Use preferred repeat mode from preferences
        Playlist.RepeatMode repeat = null;

        SharedPreferences sharedPrefs = getSharedPreferences(
            PREFERENCES_NAME, 
            Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            repeat = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", 
                Playlist.RepeatMode.OFF.name()));
        }
        
        if (repeat == null) {
            // Use playlist repeat mode
            if (this.playlist != null) {
                repeat = this.playlist.repeatMode;
            } else if (audioService != null) {
                // Use service playlist repeat mode
                repeat = audioService.getRepeatMode();
            }
            else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same order as loadRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // Use preferred shuffle mode from preferences
        Playlist.ShuffleMode shuffle = null;

        SharedPreferences sharedPrefs = getSharedPreferences(
            PREFERENCES_NAME, 
            Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(sharedPrefs.
                getString("PLAYLIST_MODE", 
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        if (shuffle == null) {
            // Use playlist shuffle mode
            if (this.playlist != null) {
                shuffle = this.playlist.shuffleMode;
            } else if (audioService != null) {
                // Use service playlist shuffle mode
                shuffle = audioService.getShuffleMode();
            }
            else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            // One Toast is created and reused, each call replacing its text and showing it again.
            if (toast == null) {
                toast = Toast.makeText(this, "",
                    Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on both playlists, reshuffles the shown one, and reshuffles the service's one
     * only when its order differs, then saves the mode under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        // Apply the mode to the activity playlist and to the
        // service playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist nowPlaying = audioService != null ? audioService
                        .getPlaylist() : null;
        if (nowPlaying != null) {
            nowPlaying.shuffleMode = shuffle;
            // Only shuffle the service playlist if it doesn't share
            // the order of the displayed one
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null && nowPlaying.hasSameOrder(
                                playlist)) {
                    // Playlist is shuffled, so we can leave
                    // indexes as they are
                }
                else {
                    nowPlaying.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffle);

        SharedPreferences sharedPrefs = getSharedPreferences(
            PREFERENCES_NAME, 
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffle.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE keeps the current drawable and only changes the tint.
            switch (shuffle) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                                    PorterDuff.Mode.SRC_IN);
                    break;
                }
                
                case SHUFFLE: {
                    indicator.setColorFilter(activeColor,
                                    PorterDuff.Mode.SRC_IN);
                    break;
                }
                
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    
                    indicator.setColorFilter(inactiveColor,
                                    PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Hands the manager an empty playlist with this screen's key, modes and class name, plus the
     * resource ids of the four track arrays, asks it to save after expanding, and shows refresh
     * progress until the result broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.sytabex.musikpopsunda.Audio272256.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(), Audio272256_PlaylistManager.class);
        
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = PLAYLIST_ROOT;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();

        Audio272256_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio272256_track_files);
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio272256_track_titles);
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                        R.array.Audio272256_track_descriptions);
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                        R.array.Audio272256_track_types);
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package; declining or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionType = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.sytabex.musikpopsunda");
                        intent.setData(uri);
                        startActivityForResult(intent,
                                        WRITE_SETTINGS_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // Return values
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                    }
                    default: {
                        // Return values
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Return values
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Below Android M the right to write settings is granted with the app, so the check always
        // passes there.
        if (Build.VERSION.SDK_INT  >=  Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void showConfirmDialog(String message,
                    DialogInterface.OnClickListener listener,
                    DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which value.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Sends the track at position to SetRingtoneService with the playlist folder and sound type,
     * after checking that external storage is mounted, the track exists, it is not a live stream
     * and, for ringtones, the device has telephony.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this,
                            SetRingtoneService.class);
                        intent.putExtra(
                            "com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM",
                            item);
                        intent.putExtra(
                            "com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra(
                            "com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE",
                            type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            // External storage not mounted
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE, such as on a
        // Wi-Fi-only tablet, returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager
                        .PHONE_TYPE_NONE;
    }

    private String getSoundTypeName(int type) {
        String result;
        // Every caller here passes one of these three RingtoneManager types, so the throw is not
        // reached from this screen.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return result;
    }

    /**
     * Stores the request, then checks storage permission: if granted, the sound is set at once and
     * the request cleared; if not, the user is asked, with a rationale dialog when the system
     * wants one.
     */
    private void requestFileSave(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionType = position;

        // If storage permission has not yet been granted, display a
        // rationale if one is needed (if the user has declined this
        // request)
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The permission is requested with the stored request code, so
                                // onRequestPermissionsResult can find the sound type.
                                ActivityCompat.requestPermissions(Audio272256.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Return values
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                            default: {
                                // Return values
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Return values
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // The request code picks the sound type, and pendingPermissionType supplies the track
            // position.
            switch (type) {
                case REQUEST_PERMISSION_SET_RINGTONE: {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                
                case REQUEST_PERMISSION_NOTIFICATION_SOUND: {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                
                case REQUEST_PERMISSION_ALARM_SOUND: {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    private void applyThemeColor(int paletteColorPrimary) {
        // -1 takes the active color from the toolbar theme's primary color; a palette color is
        // used as given.
        if (paletteColorPrimary == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(
                                ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeColor = paletteColorPrimary;
        }
        
        // The inactive color falls back to the active one and is replaced by the theme's secondary
        // color when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(
                            ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Buttons and texts get the active color, while the shuffle and repeat indicators start
        // inactive until their update methods run.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    private void showRefreshAction() {
        // Without the menu item the request is remembered, and onCreateOptionsMenu shows it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item and clears any deferred request, so a later menu does not show
     * progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
} // /class Audio272256
