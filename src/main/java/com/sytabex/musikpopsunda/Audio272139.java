/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService. The list is either built at once from resource
 * arrays or, for expandable lists, loaded, expanded and saved by a playlist manager service that
 * answers by broadcast. onStart binds the player and cache services and registers the receivers,
 * and onStop undoes all of it. The playlist field is shared by the adapter, the service callbacks
 * and the receivers, and the controls follow playback only while isPlayingCurrentPlaylist holds.
 * Shuffle and repeat modes are kept in shared preferences.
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

/**
 * Acts as the click listener for the control buttons wired in onCreate and as both listener
 * interfaces of PlaylistAdapter. refreshPlaylistView passes this activity three times when it
 * creates the adapter, so item clicks arrive in onItemClick and context-menu requests in
 * onCreateContextMenu.
 */
public class Audio272139 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean alwaysShowImageTouchedMessage = true;
    /**
     * Static, so one helper object serves every instance of this activity; isParentReachable asks
     * it about this activity with the key "material".
     */
    private static AndromoActivity.ActivityHelper sParentHelper = new AndromoActivity.ActivityHelper();
    /**
     * Ids for the managed dialogs that onCreateDialog creates and onPrepareDialog fills: 2 is the
     * finished track-info dialog and 3 the indeterminate progress dialog shown while a lookup
     * runs.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * onStart creates and registers a receiver only while its field is null, and onStop
     * unregisters it and sets the field back to null, so each start registers one of each.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * A value of -1 in both fields means no permission flow is waiting. Otherwise they hold the
     * request code (1 ringtone, 2 notification, 3 alarm) and the list position to act on once the
     * write-settings screen or the storage permission prompt returns.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * True when the track resources describe a list that the playlist manager has to expand. It
     * decides whether onCreate loads or builds the list, whether the refresh item is kept, and
     * whether onRestart reloads and onStop saves.
     */
    private boolean playlistIsExpandable;
    /**
     * Cleared in onCreate. When true, onServiceConnected or refreshPlaylistView starts track 0
     * once and then clears it.
     */
    private boolean resumePlaybackPending;
    /**
     * Set while the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean activityRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only when needRefreshAction is set. It stays null until
     * onCreateOptionsMenu runs, which is why showRefreshItem may have to defer through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it survives recreation through the saved
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * Track-info dialog contents and scroll offset are held in fields so onSaveInstanceState can
     * store them and onPrepareDialog can rebuild the dialog after a configuration change.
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
     * Track whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown and
     * saved as a Parcelable, so a recreated activity can start the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata lookup, kept so that cancelling the progress dialog can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write on one thread is seen by others. A live-stream item whose uri equals
     * this value is not fetched; onPrepareDialog shows the dialog with an empty result instead.
     */
    volatile String lastBadHtml;
    /**
     * Set from the binder in onServiceConnected. Most handlers test it for null because the
     * connection arrives asynchronously.
     */
    private AudioService audioService;
    /**
     * -1 marks the value as not yet computed; onCreate fills it once from
     * AppUtils.getDefaultColor, and the share text passes it to AppUtils.getAppName.
     */
    int defaultColor = -1;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBinding is set as soon as
     * bindService is called, so onStart and playTrack do not issue a second bind while the first
     * is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * Switches for context-menu entries; each both hides its entry in onCreateContextMenu and
     * blocks the action in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blinker tick to alternate the elapsed-time text between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Background cache check, started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * The list shown by this activity. A loaded list, or the service's own instance in
     * onServiceConnected, can replace it, so code should not hold on to an older reference.
     */
    private Playlist playlist;
    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
     * the metadata error paths use it to reach the UI from worker threads.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Bound cache service, null until cacheConnection connects. Several context actions fall back
     * to sending intents to the service while it is null.
     */
    private AudioCacheService audioCacheService;
    private CacheSession pendingCacheListener;

    @Override
    protected String getActivityTitleForAnalytics() {
       return getString(com.sytabex.musikpopsunda.R.string.Audio272139_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
       return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
       return getResources().getStringArray(com.sytabex.musikpopsunda.R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
       return false;
    }

    @Override
    protected boolean isParentReachable() {
       return sParentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
       return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
       return true;
    }

    /**
     * Updates the seek bar and elapsed time once and, while the service reports playing, posts
     * itself on the seek bar again 1000 ms later, so the ticker stops by itself after pause or
     * stop. updateSeekBar starts it.
     */
    private final Runnable progressUpdater = new Runnable() {
       @Override
       public final void run() {
          if (audioService == null) {
             return;
          }
          if (seekBar != null) {
             int position = audioService.getPosition();
             // A position of -1 means the service has none; ProgressBar clamps the value into its
             // range, and the text shows 0:00 instead of a formatted time.
             if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
             } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
             }
             if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
             }
          }
       }
    };

    @Override
    public void onBackPressed() {
       super.onBackPressed();
    }

    /**
     * Reads PLAYLIST_MODE from the shared "AudioActivity" preferences, defaulting to SEQUENTIAL
     * when the key is missing. valueOf throws IllegalArgumentException for a stored name that
     * matches no constant. The playlist and service fallbacks are reached only when no preferences
     * object comes back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        if (mode == null) {
            mode = (playlist != null) ? playlist.shuffleMode : (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode but for REPEAT_MODE, defaulting to OFF; setRepeatMode writes
     * the key, so the saved choice outlives the activity.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        if (mode == null) {
            mode = (playlist != null) ? playlist.repeatMode : (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Stores the scroll position and, when a list exists, its playback state name and current
     * index in this activity's private preferences. refreshPlaylistView reads listIndex back to
     * scroll the list. Nothing is stored before layoutManager exists, and commit writes
     * synchronously before returning.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example in an empty list, so row 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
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
     * Builds "audio_event" by lower-casing the type name and adding a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as the -1 RecyclerView reports for a row that is no longer bound,
     * are ignored; any other position starts that track through playTrack.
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
     * Builds the menu for one row. The group id names the action and the item id carries the row
     * position, which onContextItemSelected reads back: group 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. A missing playlist or an invalid position leaves
     * the menu empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            // A null item still gets the sound and share entries, but a generic header and no
            // track-info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.sytabex.musikpopsunda.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.sytabex.musikpopsunda.R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; see hasTelephony for how a missing
            // telephony service is counted.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, com.sytabex.musikpopsunda.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, com.sytabex.musikpopsunda.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, com.sytabex.musikpopsunda.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, com.sytabex.musikpopsunda.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Asks the playlist manager service to load this activity's saved JSON file, passing
     * maxAgeMillis as the accepted age; 86400000 ms is 24 hours, and onCreate passes 0 when fresh
     * track data is needed. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272139.PlaylistManager.action.LOAD", null, this, Audio272139_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272139_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Content view of the track-info dialog: inflated in onCreateDialog, filled in onPrepareDialog
     * and read by onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;

    /**
     * False for null and for a uri equal to lastBadHtml, true otherwise; onPrepareDialog uses it
     * to decide whether a live stream is fetched.
     */
    private boolean isNewStatusHtml(final String theHtml) {
       return (theHtml != null) && !theHtml.equals(Audio272139.this.lastBadHtml);
    }

    /**
     * Clears the task and the pending item at once, then posts the dialog work to the main-thread
     * handler, because dialogs are shown from the main thread. A null result or the shared empty
     * instance gives a dialog with only the title and the description.
     */
    void showTrackInfo(final AudioItem theAudioItem, final TrackMetadata theTrackResult) {
        // call this from worker thread to display track info in an AlertDialog
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // creates a fresh one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // TrackMetadata.empty() is compared by reference, so only that shared instance
                    // counts as no result.
                    if ((theTrackResult != null) && (theTrackResult != TrackMetadata.empty())) {
                        final String newline = System.getProperty("line.separator");
                        final String description = theTrackResult.getSongTitle();
                        // The song title goes below the item title after a blank line: item "Radio
                        // One" with song "Tune" reads "Radio One", two line separators, then
                        // "Tune".
                        if (description.length() > 0) {
                            trackInfoTitle = theAudioItem.title + newline + newline + description;
                        } else {
                            trackInfoTitle = theAudioItem.title;
                        }
                        String listenerStatus;
                        // Any non-zero online value counts as online.
                        if (theTrackResult.online != 0) {
                            listenerStatus = getString(com.sytabex.musikpopsunda.R.string.metadata_status_online);
                        } else {
                            listenerStatus = getString(com.sytabex.musikpopsunda.R.string.metadata_status_offline);
                        }
                        // Five lines: online status, current and unique listeners, peak, maximum
                        // and bitrate, each formatted through a string resource.
                        trackInfoShoutcast = listenerStatus + newline
                                + getString(com.sytabex.musikpopsunda.R.string.metadata_current_listeners, theTrackResult.currentListeners, theTrackResult.uniqueListeners) + newline
                                + getString(com.sytabex.musikpopsunda.R.string.metadata_peak_listeners, theTrackResult.peakListeners) + newline
                                + getString(com.sytabex.musikpopsunda.R.string.metadata_max_listeners, theTrackResult.maxListeners) + newline
                                + getString(com.sytabex.musikpopsunda.R.string.metadata_bitrate, theTrackResult.bitrate);
                    } else {
                        // Without a result the statistics text is empty, which makes
                        // onPrepareDialog hide that section.
                        trackInfoTitle = theAudioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty on every path, so those dialog sections
                    // stay hidden for a lookup made here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = theAudioItem.description;
                    // The offset is reset so a new dialog opens at the top; showingTrackInfo has
                    // to be true before showDialog, or onPrepareDialog leaves the view unfilled.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first show creates the dialog through onCreateDialog; each show runs
                    // onPrepareDialog, which copies the fields above into the view.
                    showDialog(DIALOG_TRACK_INFO);
                    Audio272139.this.isNewStatusHtml(theAudioItem.uri);
                }
            });
        }
    }

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle; saved in the instance state and compared with the
     * no_track text when playback stops.
     */
    private String statusText;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Created on first use and then reused, so repeated mode changes update one toast rather than
     * stacking several.
     */
    private Toast statusToast = null;
    // theme-related fields
    private int toolbarColor;
    /**
     * Mostly opaque white until applyThemeColors replaces them. Primary tints the transport
     * controls and time texts; secondary tints the shuffle and repeat indicators in their inactive
     * state.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    private void updatePlayPauseButtons(boolean showPause) {
        // only show the pause button if this activity's playlist is the one being played
        showPause = showPause && isPlayingCurrentPlaylist();
        // Exactly one of the two buttons is visible afterwards; each view is looked up once,
        // cached in its field, and skipped when the layout lacks it.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.sytabex.musikpopsunda.R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.sytabex.musikpopsunda.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks the view up on first use and caches it; a layout without the view makes the call do
     * nothing.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(com.sytabex.musikpopsunda.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(com.sytabex.musikpopsunda.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the receiver's
     * no_track checks see the latest text. playTrack and onStop null trackTitleView to force a
     * fresh lookup here.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(com.sytabex.musikpopsunda.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Builds share text for one item inside the listening_to string. A titled item gets its
     * non-empty artist, album and year in parentheses, comma separated: "Song", "Band", "1999"
     * gives "Song (Band, 1999)". Remote items then get their uri after a space. Without a title
     * the uri alone is used, and a null item or one with neither gives an empty argument.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlaying;
        if (item != null) {
            nowPlaying = item.title;
            if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean gotArtist = (artist != null) && (artist.length() > 0);
                final boolean gotAlbum = (album != null) && (album.length() > 0);
                final boolean gotYear = (year != null) && (year.length() > 0);
                if (gotArtist || gotAlbum || gotYear) {
                    // we have some metadata for this track, so show it in parentheses after the title
                    String trackCredits = nowPlaying + " (";
                    if (gotArtist) {
                        trackCredits += artist;
                        if (gotAlbum) {
                            trackCredits += ", " + album;
                        }
                        if (gotYear) {
                            trackCredits += ", " + year;
                        }
                    } else if (gotAlbum) {
                        trackCredits += album;
                        if (gotYear) {
                            trackCredits += ", " + year;
                        }
                    } else if (gotYear) {
                        trackCredits += year;
                    }
                    nowPlaying = trackCredits + ")";
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                final String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            }
        } else {
            nowPlaying = "";
        }
        return getString(com.sytabex.musikpopsunda.R.string.listening_to, nowPlaying);
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the cache service gives for it.
     */
    private boolean isCacheFilePresent(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Reconciles the cache service's records with the playlist off the main thread. The activity
     * field has to be set before execute, and the task reads the activity's fields directly.
     * doInBackground returns whether any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio272139 activity;

        @Override
        protected final Object doInBackground(Object[] objParams) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // a downloaded item keeps its flag only while the cache is available and its file exists
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                // queued items are downloaded automatically when this is set
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With a bound player, the current item is looked up only when the service
                    // plays this same list; otherwise every row is compared against
                    // AudioItem.empty().
                    boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playlistIsCurrent) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on each pass, so the cancel(true) in onStop ends the
                    // loop early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded loses the flag when caching is
                                // disabled or its file no longer exists.
                                if (cacheItem.downloaded) {
                                    boolean fileFound = cacheAvailable && activity.isCacheFilePresent(uri);
                                    if (!fileFound) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued items start downloading unless
                                // they are not cacheable or are live streams; the arguments are
                                // the same as those of the download-only context action.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    if (!playlistIsCurrent || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's record follows the live service state, streaming,
                            // playing or paused; changed is set even when the state was already
                            // the same, so the list is redrawn.
                            if (playlistIsCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileFound = cacheAvailable && activity.isCacheFilePresent(uri);
                                    if (!fileFound) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; nothing is redrawn after cancellation or when no record
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Moves the local current index; then, if the adapter has the row and the service is
     * connected, hands the whole list to the service and sends its play action with the row index.
     * If not yet bound it binds with the same intent so onServiceConnected refreshes the UI; if
     * bound, updateSeekBar does it now. recyclerView has to be set, as onCreate does.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", position);
            startService(intent);
            // clear the trackTitleView so it will be refreshed
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Takes the service from the binder's reference and refreshes the seek bar. When the
        // service's non-empty list isSameAs this one, the activity adopts the service's object so
        // both share one current index and state; when the service has no list it gets this one; a
        // different list is left alone. Pending playback and the mode indicators follow.
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder iservice) {
            ServiceBinder binder = (ServiceBinder)iservice;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A connection made while paused starts the blinking elapsed time again.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        // Replacing the field also swaps the adapter's list, so the rows show the
                        // service's current track.
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // the service has no playlist yet, so give it this one
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (resumePlaybackPending) {
                    playTrack(0);
                    resumePlaybackPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the download cache. On connect it names this activity's cache file and starts
     * a fresh CacheSyncTask; onStop cancels that task and unbinds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder iservice) {
            ServiceBinder binder = (ServiceBinder)iservice;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestCacheFile("Audio272139_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio272139.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clearing the flag lets onStart bind again; any pending cache listener is dropped.
            cacheServiceBound = false;
            pendingCacheListener = null;
        }
    };

    /**
     * Registered in onStart for five actions and unregistered in onStop; broadcasts that arrive
     * while the service plays another list change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                // this is the currently selected playlist, so update the UI from the audio service broadcast
                if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                    intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    // The STATE extra has to hold the name of a PlaybackState constant; valueOf
                    // throws for any other string and for a missing extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                      // Preparing shows pause early, stops blinking, makes the time text visible
                      // and resets progress to 0:00 for the new track.
                      case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                      case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(com.sytabex.musikpopsunda.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the no_track text, so a
                        // stopped player does not keep showing the last track.
                        if ((statusText != null) && !statusText.equals(getString(com.sytabex.musikpopsunda.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                      // updateSeekBar sets maximum and position and restarts the one-second
                      // ticker.
                      case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                      // Paused keeps the position and starts blinking the elapsed time.
                      case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                      default:
                        break;
                    }
                    // Each state change redraws all rows so they are rebound against the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(com.sytabex.musikpopsunda.R.string.no_track);
                    } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(com.sytabex.musikpopsunda.R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)
                        && "com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Moves the service's playback position onto a newly loaded list and hands that list to the
     * service. Callers assign playlist first, so the isEqualTo test compares the service's list
     * with the new one. When the service's list is neither equal to nor isSameAs the new one, the
     * method returns and the service keeps its list.
     */
    private void transferPlaylistState(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            // if the service is playing a similar playlist, carry its current track and state over to the new one
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // -1, or an index whose item differs from the service's current item, means
                    // the old index cannot be reused; the playing item is then searched by object
                    // and then by uri, so a track that moved from row 3 to row 5 ends with index
                    // 5.
                    if ((index == -1) || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // find the playing track in the new playlist, first by item, then by url
                        AudioItem currentPlayingItem = audioService.getCurrentItem();
                        if (currentPlayingItem != null) {
                            index = newPlaylist.indexOf(currentPlayingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentPlayingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // isValidIndex guards against -1 when neither search finds the item; the new
                    // list then keeps its own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied whenever the service has a list, including when the
                // lists are equal and no index is searched.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no list at all also receives the new one here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the playlist manager's answers: LOADED and EXPANDED install the new list, NOT_LOADED
     * falls back to expanding from resources, and ERROR with ERROR_EXPANDING stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sytabex.musikpopsunda.Audio272139.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // list shown until now; a service with no list counts as listening.
                boolean listeningToThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap and copied onto the loaded list, so a reload
                // keeps the user's shuffle and repeat choices.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio272139_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // transferPlaylistState runs before the view refresh so the adapter already
                    // sees the carried-over current index.
                    transferPlaylistState(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only this branch saves explicitly; expansion asks the manager to save
                    // through SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (listeningToThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // The time text blinks when this list is the service's and playback is paused.
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.sytabex.musikpopsunda.Audio272139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so one is rebuilt from the resource arrays;
                // PLAYLIST_EXPANDED or ERROR follows.
                expandPlaylist();
            } else if ("com.sytabex.musikpopsunda.Audio272139.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean listeningToThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio272139_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    transferPlaylistState(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (listeningToThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress stops whether or not a list came back.
                hideRefreshItem();
            } else if (!"com.sytabex.musikpopsunda.Audio272139.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.sytabex.musikpopsunda.Audio272139.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
     * Inflates the controls stub, wires the buttons, sets up the list and restores saved fields,
     * then obtains the playlist. When the manager service is idle, expandable lists are requested
     * from it and others are built at once from four resource arrays; when it is busy, its
     * broadcast will deliver the list and only the refresh progress is restored. Binding and
     * receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(com.sytabex.musikpopsunda.R.string.Audio272139_activity_title);
        ViewStub stub = (ViewStub)findViewById(com.sytabex.musikpopsunda.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.sytabex.musikpopsunda.R.layout.music_controls);
            // View.NO_ID as the inflated id leaves the inflated layout's own id in place instead
            // of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons missing from the layout are skipped, so a layout without some controls still
        // works.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.sytabex.musikpopsunda.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.sytabex.musikpopsunda.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(com.sytabex.musikpopsunda.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(com.sytabex.musikpopsunda.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(com.sytabex.musikpopsunda.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(com.sytabex.musikpopsunda.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // playTrack, the broadcast receivers and several menu actions call
        // recyclerView.getAdapter() without a null check, so the layout has to provide this view.
        recyclerView = (RecyclerView)findViewById(com.sytabex.musikpopsunda.R.id.recycler);
        // Fixed size lets RecyclerView skip resizing itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppUtils.getDefaultColor(this);
        }
        boolean needNewData;
        if (savedInstanceState != null) {
            // Track-info, title and refresh fields come back from the keys written in
            // onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup or dialog in progress before recreation means the list should be loaded
            // fresh; see the max age below.
            needNewData = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Going through setTrackTitle also puts the restored title back into the view.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needNewData = false;
        }
        resumePlaybackPending = false;
        // When no manager job is running, this activity starts one or builds the list itself;
        // otherwise it waits for the running job's broadcast.
        if (!Audio272139_PlaylistManager.isLoading(this)) {
            // check whether this is an expandable playlist
            playlistIsExpandable = Playlist.isExpandable(this, com.sytabex.musikpopsunda.R.array.Audio272139_track_types, com.sytabex.musikpopsunda.R.array.Audio272139_track_files);

            if (playlistIsExpandable) {
                // needRefreshAction keeps the refresh item in the menu. The max age is 0 instead
                // of one day when a track-info dialog was open or pending before recreation.
                needRefreshAction = true;
                // default cache time: 1 day
                loadPlaylist(!showingTrackInfo && !needNewData ? 86400000L : 0L);
            } else {
                // not an expandable playlist, so we can just create the playlist from the static string arrays
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same key, so both builders name the same list.
                builder.key = "Audio272139/playlist_755302_544913_272139";
                builder = builder.fromResources(this,
                    com.sytabex.musikpopsunda.R.array.Audio272139_track_files,
                    com.sytabex.musikpopsunda.R.array.Audio272139_track_titles,
                    com.sytabex.musikpopsunda.R.array.Audio272139_track_descriptions,
                    com.sytabex.musikpopsunda.R.array.Audio272139_track_types
                );
                // Builder modes come from the saved preferences, so a new list starts with the
                // last chosen shuffle and repeat modes.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                // refreshPlaylistView creates the adapter now; resumePlaybackPending is false at
                // this point, so nothing starts playing.
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // the playlist manager is already running
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; after recreation the restored values stay.
                playlistIsExpandable = Playlist.isExpandable(this, com.sytabex.musikpopsunda.R.array.Audio272139_track_types, com.sytabex.musikpopsunda.R.array.Audio272139_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // showRefreshItem defers the progress to onCreateOptionsMenu when the menu does not
            // exist yet.
            if (Audio272139_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)findViewById(com.sytabex.musikpopsunda.R.id.contentAdLayout));
        WindowManager windowMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 takes the primary color from the toolbar theme; onToolbarSwatchReady may apply a
        // swatch color later.
        applyThemeColors(-1);
    }

    /**
     * Drops the share item when sharing is off and the refresh item when needRefreshAction is
     * false. A kept refresh item becomes refreshMenuItem, and a progress request made before the
     * menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.sytabex.musikpopsunda.R.menu.audio_list_options_menu, menu);
        if (!shareMenuEnabled) {
            menu.removeItem(com.sytabex.musikpopsunda.R.id.share);
        } else {
            MenuItem shareMenuItem = menu.findItem(com.sytabex.musikpopsunda.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.sytabex.musikpopsunda.R.drawable.ic_share_black_24dp);
                }
            }
        }
        boolean superCalled = false;
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.sytabex.musikpopsunda.R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.sytabex.musikpopsunda.R.id.refresh);
        }
        // The superclass receives the inflater, the menu and the flag, and its answer is what the
        // framework gets back.
        superCalled = super.onCreateOptionsMenu(menuInflater, menu, superCalled);
        return superCalled;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being carried across a configuration change; onPause resets
        // it.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores each track-info field, the title text and the refresh flags. The scroll offset is
     * written only while the dialog is showing and its scroll view exists; otherwise onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.scrollview);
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Shuffle choices leave processed false, so the superclass also receives those items; repeat
     * choices count as handled only when a list exists. Any item not handled here falls through to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case com.sytabex.musikpopsunda.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.sytabex.musikpopsunda.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.sytabex.musikpopsunda.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case com.sytabex.musikpopsunda.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case com.sytabex.musikpopsunda.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            // Stop sends the service's stop action without touching the list, and is reported
            // handled even when no service is connected.
            case com.sytabex.musikpopsunda.R.id.stop:
                if (audioService != null) {
                    Intent stopService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopService);
                }
                processed = true;
                break;
            // The scroll position is stored first because refreshPlaylistView scrolls back to it
            // when the expanded list arrives.
            case com.sytabex.musikpopsunda.R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            // Jumping to the current track shows the no_current_track toast in every case.
            case com.sytabex.musikpopsunda.R.id.goto_current_track:
                Toast.makeText(this,
                        com.sytabex.musikpopsunda.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // Share text prefers the service's now-playing text, skipping the no_track text, plus
            // the uri of a remote current item; with no loaded track it describes the list's
            // current item. An empty result falls back to listening_to with the app name, sent as
            // plain text through ACTION_SEND.
            case com.sytabex.musikpopsunda.R.id.share:
                String trackTitle = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(com.sytabex.musikpopsunda.R.string.no_track))) {
                        trackTitle = getString(com.sytabex.musikpopsunda.R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    // fall back to "Listening to" with the app name
                    trackTitle = getString(com.sytabex.musikpopsunda.R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(sendIntent);
                processed = true;
                break;
            default:
                break;
        }
        // at the very least we should do what the superclass would do
        processed = processed || super.onOptionsItemSelected(item);
        return processed;
    }

    /**
     * Decodes entries whose item id is a row position and whose group id is the action. Groups 1
     * to 4 and 6 come from onCreateContextMenu; groups 11 to 19 run cache and playback actions.
     * Unknown groups and id -1 go to the superclass, and every known group returns true even when
     * its action was skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retCode;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // set as ringtone
                    if (ringtoneEnabled) {
                        // The write-settings grant is checked first; when it is present the flow
                        // goes straight to the storage permission, otherwise it goes through the
                        // settings screen and continues in onActivityResult.
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_PERMISSIONS_REQUEST_S, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSIONS_REQUEST_S, position);
                        }
                    }
                    break;
                case 2:
                    // set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_PERMISSIONS_REQUEST_S, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSIONS_REQUEST_S, position);
                        }
                    }
                    break;
                case 3:
                    // set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_PERMISSIONS_REQUEST_S, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSIONS_REQUEST_S, position);
                        }
                    }
                    break;
                case 4:
                    // share
                    if (shareEnabled) {
                        Intent sendIntent;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                String trackTitle = buildNowPlayingText(item1);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(com.sytabex.musikpopsunda.R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, com.sytabex.musikpopsunda.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        } else {
                            Toast.makeText(this, com.sytabex.musikpopsunda.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            // Setting pendingTrackItem before showDialog lets onPrepareDialog
                            // start the lookup for this row.
                            pendingTrackItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download-then-play goes through the bound cache service, or through a DOWNLOAD
                // intent with AUTOPLAY true when unbound; uncacheable items and live streams are
                // skipped.
                case 11:
                    // download and play when done
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if ((item1 != null) && item1.isCacheable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // download without playing
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if ((item1 != null) && item1.isCacheable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, false);
                                // With the service bound, break leaves the switch here, so no
                                // intent is sent.
                                break;
                            }
                            Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; nothing happens while it is unbound.
                case 13:
                    // cancel download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // play track
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this list and the row is its
                // current index, so the same entries on another row do nothing.
                case 16:
                    // pause track
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseService);
                    }
                    break;
                case 17:
                    // stop track
                    if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopService);
                    }
                    break;
                // Replay seeks the service to 0 when the row is the one playing, and resets the
                // stored progress for the row's uri whenever the cache service is bound; the list
                // is redrawn only when one of these happened.
                case 18:
                    // replay track from the beginning
                    if ((audioService != null) && (playlist != null)) {
                        boolean refresh;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            refresh = true;
                        } else {
                            refresh = false;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletion goes through the bound cache service, or a DELETE intent when unbound.
                case 19:
                    // delete cached file
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(item1.uri);
                                break;
                            }
                            final Intent deleteIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item1.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            retCode = true;
        } else {
            retCode = super.onContextItemSelected(item);
        }
        return retCode;
    }

    /**
     * Creates the adapter on the first call and later only swaps its list. It then scrolls to the
     * row saved by savePlaylistState, 0 if none. With resumePlaybackPending set and a connected
     * service, track 0 starts when the service is stopped or is paused on another list, and the
     * flag is cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.sytabex.musikpopsunda.R.layout.audio_list_row_audio272139));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (resumePlaybackPending && (playlist != null) && (audioService != null)) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                resumePlaybackPending = false;
            }
        }
    }

    /**
     * The list is published through setCurrentPlaylist before the SAVE action is sent; the
     * receiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.sytabex.musikpopsunda.Audio272139.PlaylistManager.action.SAVE", null, this, Audio272139_PlaylistManager.class);
        serviceIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272139_playlist.json");
        Audio272139_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Builds a list from the key, source, modes and class name without reading the track arrays,
     * and publishes it; the resource ids travel in the intent, and the manager is told to save
     * after expanding. The refresh progress runs until PLAYLIST_EXPANDED or an ERROR status
     * arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.sytabex.musikpopsunda.Audio272139.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272139_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio272139/playlist_755302_544913_272139";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // make sure the playlist manager has access to this playlist while creating its copy
        Audio272139_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", com.sytabex.musikpopsunda.R.array.Audio272139_track_files);
        serviceIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", com.sytabex.musikpopsunda.R.array.Audio272139_track_titles);
        serviceIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.sytabex.musikpopsunda.R.array.Audio272139_track_descriptions);
        serviceIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.sytabex.musikpopsunda.R.array.Audio272139_track_types);
        serviceIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272139_playlist.json");
        serviceIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshItem();
    }

    /**
     * Expands the refresh item's action view; when the menu is not built yet,
     * startProgressWhenReady asks onCreateOptionsMenu to do it later.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // called too early; start it once the menu is created
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and drops any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The framework creates each managed dialog once and reuses it until removeDialog. Both OK and
     * cancel on the info dialog clear showingTrackInfo, so onSaveInstanceState stops recording it
     * as open. Cancelling the progress dialog cancels the running lookup and drops the pending
     * item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(com.sytabex.musikpopsunda.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setIcon(0)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(com.sytabex.musikpopsunda.R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Without a running task the cancel leaves pendingTrackItem as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Runs before each show. For the info dialog it copies the stored fields into the view,
     * showing each section's heading, divider and text only when its text is non-empty. For the
     * progress dialog it starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title text.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(com.sytabex.musikpopsunda.R.string.track_has_no_title));
                    }
                }
                View headerView = trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.artist_heading);
                View lineView = trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.artist_text);
                // Heading, divider and text switch together, so an empty field leaves no empty
                // heading behind.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.album_heading);
                lineView = trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.album_text);
                // Album uses the same visible-or-gone rule; showTrackInfo sets this field empty.
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.year_heading);
                lineView = trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.year_text);
                // Year uses the same rule and is likewise set empty by showTrackInfo.
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.shoutcast_text);
                // The statistics section only has text after a live-stream lookup that returned a
                // result.
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.description_heading);
                lineView = trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.description_text);
                // The description comes from the item itself, so it can show even when the lookup
                // found nothing.
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the pending layout, restoring
                            // the offset saved before recreation; it is restored only when a
                            // description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup that ends in showTrackInfo or an error toast. Streams use
            // HtmlFetchTask, unless the URL is the one recorded as bad, in which case the
            // dialog opens at once with an empty result. Other tracks read their metadata from the
            // asset or the file.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewStatusHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        final HtmlFetchTask.LoadCallback callback = new Audio272139$16(this, trackItem);
                        HtmlFetchTask remoteTrackInfoTask = new HtmlFetchTask(callback);
                        trackInfoTask = remoteTrackInfoTask;
                        // The task gets the stream uri as its only argument and reports through
                        // the callback built with this activity and the item.
                        remoteTrackInfoTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    // pendingTrackItem stays set until showTrackInfo or the error path clears it.
                    pendingTrackItem = trackItem;
                    TrackInfoCallback callback = new Audio272139$17(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String url = trackItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Asset paths get the list's folder as a prefix when it has one:
                            // folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                            // openFd throws IOException when the asset is missing or stored
                            // compressed, and the catch below turns that into an error post.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // The lookup state is cleared before the error runnable is posted to
                            // the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio272139$18(this, trackItem));
                            }
                        }
                    } else {
                        StreamTrackInfoTask fileInfoTask = new StreamTrackInfoTask(callback);
                        trackInfoTask = fileInfoTask;
                        // Items that are neither live streams nor assets are read by
                        // StreamTrackInfoTask with the uri as argument.
                        fileInfoTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else if (handler != null) {
                // A null pending item posts a runnable built with this activity instead of
                // starting any lookup.
                handler.post(new Audio272139$19(this));
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the inactive color; SHUFFLE only
     * changes the tint to the primary color and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton ib = (ImageButton) findViewById(com.sytabex.musikpopsunda.R.id.indicator_shuffle);
        if (ib != null) {
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(com.sytabex.musikpopsunda.R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(com.sytabex.musikpopsunda.R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Switching to SHUFFLE shuffles the local list, then the service's list, which gets the mode
     * too; the service's list is shuffled only when its order differs from the local one or there
     * is no local list. Switching back to SEQUENTIAL only sets the mode fields. The mode is saved
     * under PLAYLIST_MODE and a non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = (playlist != null) ? !serviceList.hasSameOrder(playlist) : true;
                if (needShuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showStatusToast(message);
        }
    }

    private void showStatusToast(String message) {
        // display the playlist mode change
        if ((message != null) && (message.length() > 0)) {
            // One toast object is reused, so repeated taps update its text.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive color; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both tinted with the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(com.sytabex.musikpopsunda.R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(com.sytabex.musikpopsunda.R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(com.sytabex.musikpopsunda.R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(com.sytabex.musikpopsunda.R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, com.sytabex.musikpopsunda.R.attr.colorPrimary));
                    iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(com.sytabex.musikpopsunda.R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike setShuffleMode, the service gets the mode through setRepeatMode rather than a field
     * on its list. The mode is saved under REPEAT_MODE and announced by toast when a message is
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showStatusToast(message);
        }
    }

    /**
     * Counts the device as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a
     * missing manager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Request codes for both permission flows, also stored in pendingPermissionType. They map to
     * sound types 1, 2 and 4, so alarm request code 3 becomes sound type 4.
     */
    private static final int RINGTONE_PERMISSIONS_REQUEST_S = 1;
    private static final int NOTIFICATION_PERMISSIONS_REQUEST_S = 2;
    private static final int ALARM_PERMISSIONS_REQUEST_S = 3;

    // soundType: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setItemAsSound(int position, int soundType) {
        // Checks in order: external storage mounted, a playlist, a valid row, not a live stream,
        // and telephony for ringtones, each failure with its own toast. On success
        // SetRingtoneService receives the item, the list folder and the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.sytabex.musikpopsunda.R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (soundType == 1)) {
                        Toast.makeText(this, com.sytabex.musikpopsunda.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, com.sytabex.musikpopsunda.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.sytabex.musikpopsunda.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.sytabex.musikpopsunda.R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to display names; any other value, such as request code 3,
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String result;
        switch (soundType) {
            case 1:
                result = getString(com.sytabex.musikpopsunda.R.string.ringtone);
                break;
            case 2:
                result = getString(com.sytabex.musikpopsunda.R.string.notification_sound);
                break;
            case 4:
                result = getString(com.sytabex.musikpopsunda.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }

    /**
     * Before Build.VERSION_CODES.M no grant is checked, so true is returned there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues the flow;
     * cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int i) {
        this.pendingPermissionType = requestCode;
        this.pendingPermissionItem = i;
        String message = getString(com.sytabex.musikpopsunda.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };
        showConfirmDialog(message, dialogListener, cancelListener);
    }

    /**
     * Records the pending request and goes straight to setItemAsSound when storage write
     * permission is already granted. Otherwise it first shows a rationale dialog when the platform
     * asks for one, then requests the permission; the answer reaches onRequestPermissionsResult
     * with the same request code.
     */
    private void requestStoragePermission(int requestCode, int itemPosition) {
        this.pendingPermissionType = requestCode;
        this.pendingPermissionItem = itemPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean provideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (provideRationale) {
                final String message = getString(com.sytabex.musikpopsunda.R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio272139.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio272139.this.pendingPermissionType = -1;
                                Audio272139.this.pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio272139.this.pendingPermissionType = -1;
                        Audio272139.this.pendingPermissionItem = -1;
                    }
                };
                showConfirmDialog(message, dialogListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // permission has been granted. continue as usual.
            switch (requestCode) {
                case RINGTONE_PERMISSIONS_REQUEST_S:
                    setItemAsSound(itemPosition, 1);
                    break;
                case NOTIFICATION_PERMISSIONS_REQUEST_S:
                    setItemAsSound(itemPosition, 2);
                    break;
                case ALARM_PERMISSIONS_REQUEST_S:
                    setItemAsSound(itemPosition, 4);
                    break;
                default:
                    break;
            }
            // The pending request is cleared once the sound action has been started.
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; closing by back
     * or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(final String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Acts on the pending row only when the first result is a grant. The pending fields are
     * cleared afterwards in every case, including request codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSIONS_REQUEST_S:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingPermissionItem, 1);
                }
                break;
            case NOTIFICATION_PERMISSIONS_REQUEST_S:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingPermissionItem, 2);
                }
                break;
            case ALARM_PERMISSIONS_REQUEST_S:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used to open the write-settings screen. The result code is not
        // read; the grant is checked again with canWriteSettings instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // the user allowed writing settings, so continue with the pending request
                if ((pendingPermissionType != -1) && (pendingPermissionItem != -1)) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Scroll position and playback state are stored each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        activityRetained = false;
    }

    /**
     * Returning to an expandable list refreshes the ad and, by manager status, expands the list
     * again on EXPANDED or reloads the saved file with a one-day age on SAVED; other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272139_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // default cache time: 1 day
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reloads the player type, binds the player and cache services unless already bound or
     * binding, registers the three receivers removed by onStop, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // refresh the current player type settings
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // bind to the player service, if we aren't bound or binding already
            Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 0 goes with the START action, the same value the play button sends.
            intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter(
                    "com.sytabex.musikpopsunda.Audio272139.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.sytabex.musikpopsunda.Audio272139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.sytabex.musikpopsunda.Audio272139.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.sytabex.musikpopsunda.Audio272139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.sytabex.musikpopsunda.Audio272139.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Without a connected service this disables the bar; onServiceConnected calls it again
        // once the service arrives.
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless a save is running, cancels the cache task, unbinds both
     * services, unregisters the three receivers and drops cached views so the next start looks
     * them up again. The time text is made visible because the blinker may have left it hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // don't save the playlist while a save is already in progress
        if (this.playlistIsExpandable && !Audio272139_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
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
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A color of -1 leaves the controls' background unchanged; the text color is still passed on,
     * and a text color of -1 makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(com.sytabex.musikpopsunda.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    // themeColor of -1 means: take the primary color from the toolbar theme, if any
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, com.sytabex.musikpopsunda.R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            this.primaryColor = themeColor;
        }
        // Secondary starts equal to primary and is replaced by the theme's secondary color,
        // derived from primary, only when a toolbar theme exists.
        this.secondaryColor = this.primaryColor;
        final int themeResId = ThemeUtils.resolveResourceId(this, com.sytabex.musikpopsunda.R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
        }
        // Transport buttons and time texts take the primary color and the shuffle and repeat
        // indicators the secondary one; updateShuffleIndicator and updateRepeatIndicator later
        // retint the indicators by mode.
        ImageView iv = (ImageView) findViewById(com.sytabex.musikpopsunda.R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(com.sytabex.musikpopsunda.R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.sytabex.musikpopsunda.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(com.sytabex.musikpopsunda.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        iv = (ImageView) findViewById(com.sytabex.musikpopsunda.R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(com.sytabex.musikpopsunda.R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(com.sytabex.musikpopsunda.R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(com.sytabex.musikpopsunda.R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(com.sytabex.musikpopsunda.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Looks the seek bar up on every call because onStop clears it. The bar is enabled only while
     * the service plays this list: maximum, position, times and title then come from the service,
     * the ticker starts if playing, a user drag seeks, and the play or pause button follows.
     * Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(com.sytabex.musikpopsunda.R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null trackTitleView, forced by playTrack and onStop, means the title is
                    // taken from the service again.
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
                    // A duration of -1 shows as 0:00.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Setting the listener replaces the previous one, so only one is active.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // only react when the slider was moved by the user
                        if (fromUser && (audioService != null)) {
                            // A drag while another list plays moves only the local bar and time
                            // text.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The single test that ties the UI to playback: true only with a connected service whose list
     * isSameAs this activity's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected void setContentView() {
        setContentView(com.sytabex.musikpopsunda.R.layout.audio_main);
    }

    /**
     * Checks the submenu entries matching the saved modes before each display; any shuffle mode
     * other than SEQUENTIAL checks the on entry, and an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(com.sytabex.musikpopsunda.R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int checkedItem = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? com.sytabex.musikpopsunda.R.id.shuffle_mode_off : com.sytabex.musikpopsunda.R.id.shuffle_mode_on;
                MenuItem checkItem = subMenu.findItem(checkedItem);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(com.sytabex.musikpopsunda.R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedItem;
                switch (mode) {
                    case OFF:
                        checkedItem = com.sytabex.musikpopsunda.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItem = com.sytabex.musikpopsunda.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItem = com.sytabex.musikpopsunda.R.id.repeat_mode_all;
                        break;
                    default:
                        checkedItem = com.sytabex.musikpopsunda.R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkItem = subMenu.findItem(checkedItem);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        boolean superPrepared = super.onPrepareOptionsMenu(menu);
        return superPrepared;
    }

    // blinks the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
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
     * Handles the control buttons wired in onCreate; a null view does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case com.sytabex.musikpopsunda.R.id.play:
                    if (audioService != null) {
                        // Play hands this list to the service and plays its current index, or 0
                        // without a list, so pressing play moves the service over from any other
                        // list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent service = new Intent(audioService.getPlayAction(), null, Audio272139.this, audioService.getClass());
                        service.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        service.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                        startService(service);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case com.sytabex.musikpopsunda.R.id.pause:
                    if (audioService != null) {
                        Intent pauseService = new Intent(audioService.getPauseAction(), null, Audio272139.this, audioService.getClass());
                        startService(pauseService);
                    }
                    break;
                case com.sytabex.musikpopsunda.R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio272139.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case com.sytabex.musikpopsunda.R.id.prev:
                    // While the service plays this list, previous and next go to the service;
                    // otherwise only the local index moves and the rows are redrawn, without
                    // starting playback.
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevService = new Intent(audioService.getPreviousAction(), null, Audio272139.this, audioService.getClass());
                        startService(prevService);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio272139.this,
                                com.sytabex.musikpopsunda.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case com.sytabex.musikpopsunda.R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextService = new Intent(audioService.getNextAction(), null, Audio272139.this, audioService.getClass());
                        startService(nextService);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio272139.this,
                                com.sytabex.musikpopsunda.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case com.sytabex.musikpopsunda.R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE and announces the new state.
                    Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                    if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.sytabex.musikpopsunda.R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.sytabex.musikpopsunda.R.string.audio_shuffle_is_off));
                    }
                    break;
                case com.sytabex.musikpopsunda.R.id.indicator_repeat:
                    Playlist.RepeatMode currentMode = getRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
                    switch (currentMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.sytabex.musikpopsunda.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.sytabex.musikpopsunda.R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.sytabex.musikpopsunda.R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
