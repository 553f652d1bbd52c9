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

public class Audio272217 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * Set when a bind to the audio service has been asked for but not yet connected; together with
     * serviceBound it keeps onStart and playTrack from binding twice, and onStop clears it after
     * unbinding.
     */
    private boolean bindRequested;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper sParentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Background colour from the toolbar swatch, painted behind the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved in onSaveInstanceState and compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Filled in playerConnection.onServiceConnected and cleared in onDestroy; until then control
     * paths fall back to working on the local playlist or do nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection's onServiceConnected and onStop or a disconnect; onStart
     * binds the cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * Filled when the cache service connects; CacheSyncTask and the cache context actions use it,
     * and several actions start the service with an intent instead when it is still null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The reconciliation task started on each cache connection; onStop cancels it so its loop ends
     * early.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved across recreation and reapplied by a posted
     * scroll in onPrepareDialog; reset to 0 when fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog, written by fillTrackInfo and saved in the instance
     * state so a recreated activity can rebuild the dialog; an empty or null field hides that
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null means dialog 3 should start or is running a
     * lookup, and it is saved as a parcelable so a lookup can resume after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * A URI compared by isNewTrackText; when a live stream's URI equals it, onPrepareDialog skips
     * the HTML fetch and shows empty metadata. Declared volatile, so a value written from another
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expanding by the playlist manager; it decides
     * whether onStop saves, onRestart reloads and the refresh action exists.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList with a bound service, or the next player connection, starts
     * playback from track 0 and clears it; onCreate resets it to false.
     */
    private boolean pendingRefresh;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item; null before the options menu exists and when needRefreshAction is
     * false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to start the refresh animation made before the menu existed;
     * onCreateOptionsMenu replays it, and it is saved in the instance state.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is open; its OK button and cancel clear it, and it
     * is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows; it may be replaced by a loaded or expanded playlist, or by
     * the service's own instance when the two are the same list.
     */
    private Playlist playlist;
    private CacheSession adapterHolder;

    /**
     * Views found lazily with findViewById; onStop drops seekBar and titleView so they are looked
     * up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet read; onCreate fills it from AppUtils and the share fallback passes it to
     * AppUtils.getAppName.
     */
    int defaultColor = -1;

    /**
     * Sound request type (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a
     * permission step; -1 means none. They carry the request across the write-settings screen and
     * the permission dialog and are reset once it ends.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick mode changes replace its text instead of queuing new
     * toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the transport buttons, title and times; applyTheme replaces it.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyTheme derives it from
     * the toolbar theme.
     */
    private int accentColor = 0xDFFFFFFF;

    private boolean serviceBound = false;
    /**
     * Feature switches that decide which entries the row context menu and the options menu offer.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the time display blink, flipped on each run of the blinker's runnable.
     */
    private boolean blinkOn = false;
    /**
     * Runs the runnable below, which alternates the current time view between visible and
     * invisible; it is started on Preparing, Stopped and Playing and stopped on Paused, when a
     * paused service connects, and in onDestroy.
     */
    private BlinkTimer blinker;
    /**
     * Used to post dialog work from lookup callbacks and error paths.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service for the play position once a second while it plays.
     */
    private Runnable positionUpdater;

    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * The blinker and position poller are built here rather than in onCreate, since both only
     * touch fields when they run.
     */
    public Audio272217() {
        super();

        blinker = new BlinkTimer(new Runnable() {

            @Override
            public void run() {
                // The time view may not have been looked up yet, so a run before then does nothing
                // and keeps the phase.
                if (currentTimeView != null) {

                    // Shows the view when the phase is on and hides it otherwise, then flips the
                    // phase, so successive runs alternate visible, invisible, visible.
                    if (blinkOn)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);

                    blinkOn = !blinkOn;
                }
            }
        });

        // Each run reads the position, moves the seek bar and time text, then reposts itself 1000
        // ms later through the seek bar only while the service reports playing; a pause ends the
        // loop and updateSeekBar starts it again.
        positionUpdater = new Runnable() {

            @Override
            public void run() {

                if (audioService != null) {

                    if (seekBar != null) {

                        int position = audioService.getPosition();

                        // A position of -1 means the service has no position yet, so the time
                        // reads 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);

                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            seekBar.setProgress(position);

                            setCurrentTimeText("0:00");
                        }

                        // Rescheduling through the seek bar ties the loop to that view; once
                        // playback stops no further run is queued.
                        if (audioService.isPlaying())
                            seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Build the playlist item's now-playing text.
     *
     * @param item The playlist item.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)" with only the parts present: title Song, artist A,
        // no album, year 1999 gives "Song (A, 1999)"; only album B and year 2001 gives "Song (B,
        // 2001)"; none of the three gives just "Song". A remote item then gets a space and its URI
        // appended. A null item leaves the text empty.
        String nowPlayingText = "";

        if (item != null) {
            nowPlayingText = item.title;

            if ((nowPlayingText != null) && (nowPlayingText.length() > 0)) {

                // Append the artist, album and year, if any of those
                // are present.

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // At least one of the metadata fields must be valid, or we
                // leave out the parentheses completely.

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";

                    if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasAlbum)
                            nowPlayingText += ", " + album;

                        if (hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else {
                        if (hasAlbum) {
                            nowPlayingText += album;

                            if (hasYear)
                                nowPlayingText += ", " + year;
                        }
                        else {
                            if (hasYear)
                                nowPlayingText += year;
                        }
                    }

                    nowPlayingText += ")";
                }

                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";

                    nowPlayingText += item.uri;
                }
            }
            else {
                // The track has no title, so use its URI instead.

                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0))
                    nowPlayingText = item.uri;
                else
                    nowPlayingText = "";
            }
        }

        // The built text is the format argument of listening_to, so callers receive the formatted
        // resource string rather than the bare text, even when the text is empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Lowercases the prefix and adds a suffix, returning "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles AudioService broadcasts registered in onStart. Every action is ignored unless the
     * service is playing this activity's playlist, so playback of some other playlist never moves
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {

                if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {

                    String state = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                    intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a PlaybackState constant; Enum.valueOf throws on a
                    // null or unknown name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A track is about to start: show its text, switch to the pause button,
                        // restart the blink and reset the position to 0:00 until the first
                        // position arrives.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updateControls(true);

                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                            break;
                        // onStop nulls seekBar, so a stop arriving after a restart looks it up
                        // again before resetting it.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            updateControls(false);

                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clears the title unless it already shows the no_track text, so that
                            // message survives a stop.
                            if ((statusText != null) &&
                                    (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        // updateSeekBar reads the new duration and position and restarts the
                        // once-a-second position poll.
                        case Playing:
                            updateSeekBar();
                            updateControls(true);

                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused keeps the play button visible and stops the blinker.
                        case Paused:
                            updateControls(false);

                            if (blinker != null)
                                blinker.stop();
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so each one can reflect the new playback
                    // state; recyclerView is set in onCreate and assumed present here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String text =
                            intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");

                    // Clear the title if the audio is stopped rather than
                    // preparing to start playback.

                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) &&
                                (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                            if ((statusText != null) &&
                                    (!statusText.equals(getString(R.string.no_track))))
                                text = "";
                        }
                    }

                    setTrackTitle(text);
                }
                else if (!"com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)
                        && "com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {

                    String message = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }

    }

    /**
     * Handles the playlist manager's results. The playlist itself is not in the intent: it is read
     * from the manager's static current playlist, so that slot must be filled before each
     * broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean functional;
            String action = intent.getAction();

            // Decided before the playlist field is replaced, so it checks whether the service is
            // empty or holds the playlist being replaced; only then does the service get the new
            // one.
            if ("com.sytabex.musikpopsunda.Audio272217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The service's playlist is only replaced if it doesn't hold
                // another playlist.

                functional = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));

                // Save the previous repeat and shuffle modes because
                // they could have been changed before the playlist
                // finished loading.

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // A null result leaves the screen as it was.
                Playlist loadedPlaylist = Audio272217_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and playback state into the new list
                    // before it is shown, so the highlighted row stays on the playing track.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Writes the loaded list back through the manager so the saved copy holds the
                    // current modes.
                    savePlaylist();

                    if (functional) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Rereads position and duration, since the service may now hold the new
                    // playlist.
                    updateSeekBar();

                    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.stop();
                        }
                    }
                }
            }
            else if ("com.sytabex.musikpopsunda.Audio272217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.sytabex.musikpopsunda.Audio272217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                functional = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));

                // Save the current repeat and shuffle modes because
                // they could have been changed before the playlist
                // finished loading.

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Retrieve the expanded playlist.

                Playlist expandedPlaylist = Audio272217_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (functional) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if (!"com.sytabex.musikpopsunda.Audio272217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.sytabex.musikpopsunda.Audio272217.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus statusEnum =
                            PlaylistStatus.valueOf(status);

                    switch (statusEnum) {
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

    /**
     * Reconciles the cache service's records with the playlist and playback state on a background
     * thread and returns true if any record changed. outerActivity must be set before execute, and
     * the activity's fields are read from the worker thread while it runs.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio272217 outerActivity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            // Without both a playlist and a connected cache service nothing is checked and the
            // result is false.
            if ((outerActivity.playlist != null) && (outerActivity.audioCacheService != null)) {
                // With the cache setting off, every downloaded flag in the playlist is cleared,
                // because the test below then treats each file as gone.
                boolean deletionEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (outerActivity.audioService != null) {
                    // When the service plays a different playlist, AudioItem.empty() is used as
                    // the current track and no row's cache status is set to playing.
                    boolean isCurrentPlaylist = outerActivity.playlist.isSameAs(outerActivity.audioService.getPlaylist());
                    AudioItem currentTrack = isCurrentPlaylist
                            ? outerActivity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = outerActivity.playlist.size();
                    changed = false;

                    // The cancel check lets onStop end a long loop between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = outerActivity.playlist.getItem(i);

                        if (playlistItem != null) {
                            String itemUri = playlistItem.uri;
                            boolean isPlayingTrack = playlistItem.matches(currentTrack);

                            if (outerActivity.audioCacheService.contains(itemUri)) {
                                CacheItem cacheItem = outerActivity.audioCacheService.getItem(itemUri);

                                // Clear the downloaded flag of files that are gone.

                                if (cacheItem.downloaded && !(deletionEnabled && outerActivity.isCacheFilePresent(itemUri))) {
                                    outerActivity.audioCacheService.setDownloaded(itemUri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;

                                // With auto-download on, queued items are handed to the
                                // downloader, but only cacheable items that are not live streams.
                                if (queueEnabled && (cacheStatus == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        outerActivity.audioCacheService.download(playlistItem.uri, false, false);
                                    }
                                }
                                else if (((cacheStatus == CacheItem.CacheState.PLAYING) ||
                                        (cacheStatus == CacheItem.CacheState.STREAMING)) &&
                                        ((!isCurrentPlaylist) || (!isPlayingTrack))) {
                                    outerActivity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; a stopped service leaves the record as it
                            // is.
                            if (isCurrentPlaylist && isPlayingTrack) {
                                if (outerActivity.audioService.isPlaying()) {
                                    if (outerActivity.audioService.isStreaming()) {
                                        outerActivity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        outerActivity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (outerActivity.audioService.isPaused()) {
                                    outerActivity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the downloaded flags are checked.
                    int count = outerActivity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = outerActivity.playlist.getItem(i);

                        if (playlistItem != null) {
                            String itemUri = playlistItem.uri;

                            if (outerActivity.audioCacheService.contains(itemUri)
                                    && outerActivity.audioCacheService.getItem(itemUri).downloaded
                                    && !(deletionEnabled && outerActivity.isCacheFilePresent(itemUri))) {
                                outerActivity.audioCacheService.setDownloaded(itemUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (outerActivity.playlist != null) {
                    AudioCacheService service = outerActivity.audioCacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the rows are redrawn only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && (outerActivity.recyclerView != null)) {
                RecyclerView.Adapter adapter = outerActivity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * False for a missing service or an empty URI; otherwise asks the cache service for the file
     * path and checks that the file exists.
     */
    private boolean isCacheFilePresent(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True only with a bound service, a playlist, and isSameAs reporting the service's playlist as
     * this one; most receivers and controls use it to decide whether the service is acting on this
     * screen's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Expands the refresh action view to show progress; if the menu does not exist yet the request
     * is remembered and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else {
            // Start once the menu item exists.
            startProgressPending = true;
        }
    }

    /**
     * Also drops a remembered request, so a menu created later starts without progress.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressPending = false;
    }

    /**
     * The track info lookup is over: its task and item are dropped and a newly filled dialog
     * opens scrolled to the top, as showTrackInfo does.
     */
    void refreshTrackInfoView() {
        metadataTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Looks the seek bar up again each time because onStop drops it. It is enabled only while the
     * service plays this playlist; then its range is the track duration, the time texts are
     * filled, the poll starts if playing, and a drag listener is installed.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if ((audioService != null) && (isPlayingCurrentPlaylist())) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null title view, for example after playTrack reset it, means the title has
                    // to be rewritten from the service.
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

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

                    // A duration of -1 means the length is not known, shown as 0:00.
                    if (duration == -1)
                        setTotalTimeText("0:00");
                    else
                        setTotalTimeText(TimeFormatter.format(duration));

                    if (audioService.isPlaying())
                        seekBar.postDelayed(positionUpdater, 1000);

                } else
                    seekBar.setProgress(0);

                // Only user drags act: they seek the service when it plays this playlist, and the
                // time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                // Any other playlist's playback leaves the seek bar disabled and untouched.
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Shows exactly one of play and pause: pause only when playing and the service is on this
     * playlist. Example: with another playlist playing, updateControls(true) still shows play.
     */
    private void updateControls(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The order matters: the controls stub is inflated before the buttons are looked up, the
     * recycler is ready before refreshList can attach an adapter, and saved state is restored
     * before deciding how to obtain the playlist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Audio272217_activity_title);

        // With View.NO_ID as inflated id, the inflated controls keep the id from their own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler must exist in the layout; later code calls recyclerView.getAdapter()
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
            defaultColor = AppUtils.getDefaultColor(this);

        boolean restoringTrackInfo;

        // Restores the track info, title and menu state written by onSaveInstanceState; the keys
        // must match there.
        if (bundle != null) {
            boolean wasShowingTrackInfo = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // Track info counts as being restored when a lookup was pending or the dialog was
            // open.
            restoringTrackInfo = pendingTrackItem != null ? true : wasShowingTrackInfo;

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        pendingRefresh = false;

        // While the manager is already loading, its broadcast will deliver the playlist, so no new
        // request is made.
        if (!Audio272217_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272217_track_types,
                    R.array.Audio272217_track_files);

            if (playlistExpandable) {
                // The refresh action is kept for expandable lists. The age limit 86400000 ms is 24
                // × 60 × 60 × 1000, one day; 0 is passed while track info is restored.
                needRefreshAction = true;

                // Reload a saved playlist only if it is younger than a day,
                // unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Lists that need no expansion are built right away from the resource arrays with
                // the stored modes, without going through the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio272217/playlist_755302_544913_272217";

                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio272217_track_files,
                        R.array.Audio272217_track_titles,
                        R.array.Audio272217_track_descriptions,
                        R.array.Audio272217_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = getClass().getName();

                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Without saved state the expandable flag is worked out again; with saved state the
            // restored value stays.
            if (bundle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio272217_track_types, R.array.Audio272217_track_files);

            // An expansion already running shows progress again.
            if (Audio272217_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 means take the colours from the toolbar theme instead of a swatch.
        applyTheme(-1);
    }

    /**
     * Binds the audio service with a START intent unless bound or a bind is pending, binds the
     * cache service, registers the three receivers (each field is null after onStop), then
     * refreshes the seek bar for whatever the service is doing.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sytabex.musikpopsunda.Audio272217.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.sytabex.musikpopsunda.Audio272217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.sytabex.musikpopsunda.Audio272217.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.sytabex.musikpopsunda.Audio272217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.sytabex.musikpopsunda.Audio272217.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Coming back from stopped reloads an expandable playlist: an EXPANDED status expands again, a
     * SAVED one loads the file if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio272217_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the playlist unless the manager is already saving, cancels the cache sync, unbinds
     * both services and unregisters the receivers so no broadcast touches the stopped screen, then
     * drops cached views so they are found again after onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio272217_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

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

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata lookup and drops the service reference; the blinker stops so its
     * runnable no longer touches views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        if (blinker != null)
            blinker.stop();
    }

    /**
     * Stores the list scroll position and playlist state each time the screen leaves the front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();

        retainingConfig = false;
    }

    /**
     * Request codes 1, 2 and 3 are the sound types that requestStoragePermission used as request
     * codes; a grant sets the sound for the stored index, and the pending request is cleared in
     * every case, denied or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Code 50 comes back from the system write-settings screen opened by
     * requestWriteSettingsPermission; if the right was granted the stored request moves on to the
     * storage permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestBinaryCode, int resultCode, Intent intent)
    {
        switch (requestBinaryCode) {
            case 50: // Permission for write settings.
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRequestArg != -1))
                        requestStoragePermission(pendingRequestCode, pendingRequestArg);
                } else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                // Falls through so the superclass also gets the result.
            default: {
                super.onActivityResult(requestBinaryCode, resultCode, intent);
            }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and indicator buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Hands this playlist to the service and starts its play action at the playlist's
            // current index, 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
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
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Before Android M (API 23) there is no runtime write-settings right to check, so the answer
     * is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; a missing telephony manager also
     * counts as a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
        boolean isPhone = ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return isPhone;
    }

    /**
     * Save the index of the first completely visible item and the playlist state.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {
            int listIndex = layoutManager
                    .findFirstCompletelyVisibleItemPosition();

            // NO_POSITION means no row is fully visible, so the top is stored; refreshList reads
            // listIndex back to scroll.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the screen
                    // goes further.
                    editor.commit();
                }
            }
        }
    }

    /**
     * On connect it takes the service from the binder, refreshes the seek bar, and reconciles
     * playlists: an empty service gets this playlist without autoplay, and a service already
     * holding the same list keeps its instance, which the activity and adapter then adopt.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            updateSeekBar();

            // A paused service keeps the time display from blinking.
            if (audioService.getPlaybackState() ==
                    AudioService.PlaybackState.Paused)
                if (blinker != null)
                    blinker.stop();

            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);
                }
                else {
                    // The service may still hold an equivalent playlist from
                    // before the activity was recreated.

                    if (playlist.isSameAs(currentPlaylist)) {
                        // Sharing one instance means index and mode changes made by either side
                        // are seen by both.
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        // Update the adapter.

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }

                // A refresh waiting for the service starts track 0 now that it is connected.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the flag changes; the audioService reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Each connection names the cache file this screen uses and starts a fresh CacheSyncTask;
     * onStop cancels it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            audioCacheService.requestCacheFile("Audio272217_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.outerActivity = Audio272217.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            adapterHolder = null;
        }
    };

    /**
     * statusText is updated even when the title view is missing, so the text can still be saved
     * and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Starts the playlist, using the item at position as the index of
     * the track to start playing.
     *
     * @param position The index of the track to begin playback.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is read from the adapter to check that the position maps to a row; without an
        // item or a service only the playlist index moves.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", position);

            startService(intent);

            // Reset the title, so the player will update it.

            titleView = null;

            // The play intent is reused for binding when the service is not bound yet; once
            // connected, onServiceConnected refreshes the seek bar.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Each entry's group selects the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
     * info) and its item id carries the playlist index; onContextItemSelected reads both back. The
     * ringtone entry appears only on devices with phone service.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);

                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                if (ringtoneEnabled)
                    if (hasPhoneService())
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

                if (notificationEnabled)
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

                if (alarmEnabled)
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

                if (shareEnabled)
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /*
     * Make sure the app may write to external storage before the item is set
     * as a ringtone, notification or alarm sound.
     */
    private void requestStoragePermission(int requestType, int index) {

        // Store the request type and the index of the item.

        pendingRequestCode = requestType;
        pendingRequestArg = index;

        // Without the storage permission either a rationale dialog or the system request follows,
        // with the request type as request code so onRequestPermissionsResult can map the answer
        // back; with it the sound is set right away and the pending request cleared.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Only the positive button goes on to the system request; the negative button
                // drops the pending request.
                DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio272217.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                        }
                    }
                };

                // Dismissing the dialog without a button also drops the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        okClickListener, cancelListener);

            } else {
                // No explanation needed -- request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        // If the permission is granted, set the sound of the requested type.

        else {
            switch (requestType) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Stores the request, then explains why the write-settings right is needed; OK opens the
     * system screen with request code 50, handled in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        pendingRequestCode = requestType;
        pendingRequestArg = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings entry for this app.
                                intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /*
     * Hand the playlist item to SetRingtoneService to be set as a ringtone,
     * notification or alarm sound.
     */
    private void setAsSound(int position, int soundType) {
        // Preconditions are checked in order: mounted external storage, a playlist, a valid index,
        // not a live stream, and phone service for a ringtone; any failure shows a toast.
        // Otherwise the item, the playlist folder and the sound type go to SetRingtoneService,
        // whose result arrives as a broadcast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(soundType)
                                ), Toast.LENGTH_LONG).show();
                    } else {
                        // If the ringtone would be set, but there is no phone service, show an error
                        // message and do nothing.

                        if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    getString(R.string.unable_to_set_ringtone_on_wifi),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int soundType) {
        String soundTypeName;

        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    /**
     * Ask the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis The maximum age of a saved playlist that may be used.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
        // PlaylistManagerReceiver; a saved file older than maxAgeMillis counts as not loaded.
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272217.PlaylistManager.action.LOAD", null,
                this, Audio272217_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272217_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ask the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272217.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio272217_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.key = "Audio272217/playlist_755302_544913_272217";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = this.getClass().getName();

        // The manager's static slot gets a playlist carrying the key and the stored modes before
        // the service starts, and the resource array ids follow as extras.
        Audio272217_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272217_track_files);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272217_track_titles);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272217_track_descriptions);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272217_track_types);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
                "Audio272217_playlist.json");

        // Tell the playlist manager to save the playlist after expansion.

        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        // Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * The playlist goes through the manager's static slot; the intent only names the file to
     * write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272217.PlaylistManager.action.SAVE", null,
                this, Audio272217_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272217_playlist.json");
        Audio272217_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Show the playlist in the list and restore the saved scroll position.
     */
    void refreshList() {
        if (recyclerView != null) {
            // The first call attaches an adapter with this activity as its click and context menu
            // listener; later calls only swap the playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio272217));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                // Scrolls back to the row stored by savePlaylistState, 0 when none was stored.
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||, so this reads stopped, or paused on another playlist.
                // Example: a stopped service starts track 0; a service paused on this very list is
                // left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                    playTrack(0);

                pendingRefresh = false;
            }
        }
    }

    /**
     * Hand the newly loaded playlist to the audio service, carrying over the
     * current track and player state of the playlist the service is playing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.prepare();

                // A playlist isEqualTo the service's one needs no remapping; a different list (not
                // isSameAs) returns without handing anything to the service.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(newPlaylist))
                        return;

                    // Get the currently playing playlist's index.

                    int currentIndex = current.getCurrentIndex();

                    // If the currently playing playlist's index is not set or
                    // the track it identifies is incorrect, attempt to fix it.

                    if ((currentIndex == -1) ||
                            (!AudioItem.areSame(current.getItem(currentIndex),
                                    audioService.getCurrentItem()))) {
                        AudioItem currentItem =
                                audioService.getCurrentItem();

                        if (currentItem != null) {
                            // First, attempt to find the current song based on its object
                            // reference, then by its URI.

                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // Make sure the new playlist's state matches
                // the one in the currently playing playlist.

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * -1 takes the text colour from the toolbar theme, any other value uses that colour; the
     * accent is then derived from the theme's secondary colour. Transport buttons, title and times
     * get the text colour, the shuffle and repeat indicators the accent.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0)
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
        } else {
            textColor = color;
        }

        accentColor = textColor;

        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeResId != 0)
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), textColor);

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(textColor);

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(textColor);

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setTextColor(textColor);
    }

    /**
     * Shuffle on is shown in the text colour and off in the duller accent; the default branch
     * treats other values like off.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the repeat icon in the accent colour, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the repeat icon, both in the text colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView =
                (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr
                            .colorPrimary));
                    imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets and applies the mode on the local playlist, then on the service's playlist, stores the
     * mode name under PLAYLIST_MODE, updates the indicator, and shows the toast if any text was
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (playlist.shuffleMode ==
                    Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist playerPlaylist =
                audioService != null ? audioService.getPlaylist() : null;

        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;

            if (playerPlaylist.shuffleMode ==
                    Playlist.ShuffleMode.SHUFFLE) {
                // Don't reshuffle the service's playlist if it holds the
                // same tracks as the playlist shuffled above.

                if ((playlist == null) || !playerPlaylist.hasSameOrder(playlist))
                    playerPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The same preferences file that loadShuffleMode and loadRepeatMode read.
        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Sets the mode on the service and the local playlist, stores its name under REPEAT_MODE,
     * updates the indicator and shows the toast if any.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Null or empty text shows nothing; otherwise the single reused toast gets the new text.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A background swatch of -1 leaves the controls' background as it is; the accent swatch goes
     * to applyTheme, where -1 means use the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundSwatch, int accentSwatch) {
        if (backgroundSwatch != -1) {
            toolbarColor = backgroundSwatch;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyTheme(accentSwatch);
    }

    /**
     * The share item is forced into the toolbar or removed; the refresh item is kept only when
     * needRefreshAction is set, and a remembered progress request is replayed now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem =
                    menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Mark the current shuffle mode as checked.

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                menuItem = subMenu.findItem(loadShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        // Mark the current repeat mode as checked.

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                int resId;

                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem(resId);

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions; the repeat items need a playlist, and the shuffle items leave
     * result false, so they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The scroll position is saved first, so the rebuilt list can scroll back to it.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            // Prefers the service's now-playing text while it has a track, adding the URI for
            // remote items; otherwise uses the playlist's current item, and falls back to the app
            // name when the text is still empty.
            case R.id.share:
                String text = "";

                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem =
                            audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = this.buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppUtils.getAppName(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);

                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                result = true;
                break;
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272217_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The item id is the playlist index set in onCreateContextMenu (-1 goes to the superclass);
     * the group id chooses the action, and unknown groups also go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result;

        if (id != -1) {
            switch (item.getGroupId()) {

                // Sound groups first make sure the write-settings right exists, then go through
                // the storage permission; the index travels with the request.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(1, id);
                        else
                            requestWriteSettingsPermission(1, id);
                    }
                    result = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(2, id);
                        else
                            requestWriteSettingsPermission(2, id);
                    }
                    result = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(3, id);
                        else
                            requestWriteSettingsPermission(3, id);
                    }
                    result = true;
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(id);

                            if (playlistItem != null) {
                                String text = buildNowPlayingText(playlistItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) startActivity(intent);
                    }
                    result = true;
                    break;
                // Stores the item and shows progress dialog 3, whose onPrepareDialog starts the
                // lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(id);

                        if (playlistItem != null) {
                            playlistItem.type.isLiveStream();

                            pendingTrackItem = playlistItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                // Starts a download with the third argument true; without a bound cache service it
                // starts the service with a DOWNLOAD intent whose AUTOPLAY extra is true, while
                // group 12 sends false.
                case 11:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(id);

                        if ((playlistItem != null) && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(playlistItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(id);

                        if ((playlistItem != null) && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(playlistItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                // Cancelling needs a bound cache service; otherwise nothing happens.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem playlistItem = playlist.getItem(id);

                        if (playlistItem != null)
                            audioCacheService.cancelDownload(playlistItem.uri);
                    }
                    result = true;
                    break;
                case 14:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                // Pause acts only when the chosen row is the current track of the playlist the
                // service is playing.
                case 16:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    result = true;
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    result = true;
                    break;
                // For the playing row the service seeks to 0 and the stored progress is reset; for
                // other rows only the stored progress is reset, which needs the cache service. The
                // rows redraw when anything changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean refresh;

                        // Reset the position of the selected track.

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(id), 0);

                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            refresh = true;
                        } else {
                            refresh = false;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    result = true;
                    break;
                // Deletes the cached file directly or, without a bound cache service, through a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(id);

                        if (playlistItem != null) {

                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(playlistItem.uri);
                            } else {
                                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", playlistItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Dialog 2 is filled from the track info fields each time it is shown; dialog 3 starts the
     * lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo) {

                    if (trackInfoView != null) {
                        TextView textView;
                        View textLabel;

                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                        if (textView != null) {
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                textView.setText(trackInfoTitle);
                            else
                                textView.setText(getString(R.string.track_has_no_title));
                        }

                        // Each optional section (heading, rule, text) is shown only when its field
                        // is non-empty, so an empty artist hides all three artist views.
                        textLabel = trackInfoView.findViewById(R.id.artist_heading);
                        View textRule = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (textLabel != null)
                                textLabel.setVisibility(View.VISIBLE);
                            if (textRule != null)
                                textRule.setVisibility(View.VISIBLE);

                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (textLabel != null)
                                textLabel.setVisibility(View.GONE);
                            if (textRule != null)
                                textRule.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        textLabel = trackInfoView.findViewById(R.id.album_heading);
                        textRule = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (textLabel != null)
                                textLabel.setVisibility(View.VISIBLE);
                            if (textRule != null)
                                textRule.setVisibility(View.VISIBLE);

                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (textLabel != null)
                                textLabel.setVisibility(View.GONE);
                            if (textRule != null)
                                textRule.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeadingView != null)
                                yearHeadingView.setVisibility(View.VISIBLE);
                            if (yearLineView != null)
                                yearLineView.setVisibility(View.VISIBLE);

                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null)
                                yearHeadingView.setVisibility(View.GONE);
                            if (yearLineView != null)
                                yearLineView.setVisibility(View.GONE);
                            if (yearTextView != null)
                                yearTextView.setVisibility(View.GONE);
                        }

                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeadingView != null)
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            if (shoutcastLineView != null)
                                shoutcastLineView.setVisibility(View.VISIBLE);

                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null)
                                shoutcastHeadingView.setVisibility(View.GONE);
                            if (shoutcastLineView != null)
                                shoutcastLineView.setVisibility(View.GONE);
                            if (shoutcastTextView != null)
                                shoutcastTextView.setVisibility(View.GONE);
                        }

                        textLabel = trackInfoView.findViewById(R.id.description_heading);
                        textRule = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (textLabel != null)
                                textLabel.setVisibility(View.VISIBLE);
                            if (textRule != null)
                                textRule.setVisibility(View.VISIBLE);

                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position.

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the new text is laid
                                    // out.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (textLabel != null)
                                textLabel.setVisibility(View.GONE);
                            if (textRule != null)
                                textRule.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // A live stream fetches its HTML unless its URI is the one stored in lastBadHtml,
            // which shows the info with empty metadata instead. An asset opens its file descriptor
            // for the asset task; any other item is read by the stream task.
            case 3:
                final AudioItem item = pendingTrackItem;

                if (item != null) {

                    if (item.type.isLiveStream()) {

                        if (isNewTrackText(item.uri)) {
                            pendingTrackItem = item;

                            HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new Audio272217$16(this, item));
                            metadataTask = htmlFetchTask;
                            htmlFetchTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        Audio272217$17 listener = new Audio272217$17(this, item);

                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            metadataTask = assetTask;

                            try {
                                String trackPath = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;

                                // A non-empty playlist folder is prefixed: folder music and URI
                                // a.mp3 give music/a.mp3.
                                if (audioFolder != null && !"".equals(audioFolder))
                                    trackPath = audioFolder + "/" + trackPath;

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                    handler.post(new Audio272217$18(this, item));
                            }
                        } else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                            metadataTask = streamTask;

                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null)
                        handler.post(new Audio272217$19(this));
                }
                break;
        }
    }

    /**
     * Dialog 2 is the track info view; OK or cancel clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the task and removes the dialog so the next
     * showDialog(3) builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {

        Dialog dialog;

        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setIcon(0).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Called when a lookup ends; the dialog work is posted through the handler, where it swaps the
     * progress dialog for the filled info dialog scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    fillTrackInfo(item, metadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewTrackText(item.uri);
                }
            });
        }
    }

    /**
     * With real metadata the title gets the stream's song title two lines below it, and the stream
     * section lists online status, current and unique listeners, peak, maximum and bitrate, one
     * per line. Otherwise only the item title is used. Artist, album and year are cleared every
     * time, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle =
                        item.title + lineSeparator + lineSeparator +
                                metadata.getSongTitle();
            else
                trackInfoTitle = item.title;

            trackInfoShoutcast = getString(
                    metadata.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSeparator +

                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator +

                    getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)) + lineSeparator +

                    getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)) + lineSeparator +

                    getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null URI or one equal to lastBadHtml.
     */
    private boolean isNewTrackText(String uri) {
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * Keys mirror the ones read in onCreate; the scroll offset is taken from the live dialog view
     * only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the stored mode name, OFF when none is stored; valueOf throws on a name that is not a
     * RepeatMode. The playlist, service and OFF fallbacks apply only when the preferences object
     * is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs =
                getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
            repeatMode = Playlist.RepeatMode
                    .valueOf(
                            prefs.getString(
                                    "REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs =
                getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode
                    .valueOf(
                            prefs.getString(
                                    "PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }
}
