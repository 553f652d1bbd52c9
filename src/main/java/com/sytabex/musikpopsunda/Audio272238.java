/*
 * Runs a playlist screen: it builds or loads a list of audio tracks, shows it in a RecyclerView,
 * and drives playback through a bound AudioService, cache state through a bound AudioCacheService,
 * and playlist loading, expansion and saving through Audio272238_PlaylistManager, which answers by
 * broadcast. The playlist field is the shared state: receivers, service connections and click
 * handlers all read or replace it, and the service may hold the same object or a list that
 * isSameAs it. onStart binds both services and registers the receivers, and onStop saves the
 * playlist, cancels the cache sync, unbinds and unregisters, so service-driven updates arrive only
 * between the two. Side flows set ringtones after write-settings and storage permission checks,
 * and fill a track info dialog from background fetch tasks.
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
import android.content.res.Resources;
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

public class Audio272238 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Lower-casing "Audio" gives "audio_event"; getEventName is the only reader.
     */
    private static final String ANALYTICS_EVENT = "Audio".toLowerCase() + "_event";
    private static boolean isFirstLaunch = true;

    /**
     * One static helper for every instance; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();

    /**
     * Hands the base activity the class names listed in the activity_000_classes string-array
     * resource, unchanged and in resource order.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        String[] activityClassNames = res.getStringArray(R.array.activity_000_classes);
        return activityClassNames;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272238_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A color of -1 means no swatch arrived, so the controls bar keeps its background; the theme
     * colors are applied in either case, and applyThemeColors treats a themeColor of -1 as a
     * request to resolve it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int themeColor) {
        if (color != -1) {
            toolbarSwatchColor = color;
            // Null when no view with this id is present, in which case only the field changes.
            LinearLayout lo = (LinearLayout) findViewById(R.id.music_controls);
            if (lo != null) {
                lo.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(themeColor);
    }

    // currently playing
    private TextView titleView;
    /**
     * Last text passed to setTitleText, kept even when no title view exists; saved across
     * recreation and compared with the no_track string by AudioServiceReceiver.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // music controls
    private ImageButton playButton;
    private ImageButton pauseButton;

    // context menu ringtones
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Ringtone request waiting on a permission answer: the request code (1, 2 or 3) and the
     * playlist position. -1 in both means nothing is pending; they are cleared after every answer,
     * refusal, cancel or direct set.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    // playlist
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the track resources must be expanded by the playlist manager instead of being
     * built in place; it gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistIsExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next refreshPlaylistAdapter with a service present, or the next service
     * connection, starts track 0 and clears it; onCreate resets it to false.
     */
    private boolean refreshPending;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made while refreshMenuItem was still null, so
     * onCreateOptionsMenu can expand the action view once the menu exists.
     */
    private boolean startProgressWhenReady;

    // media player
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set by playerConnection, kept after disconnect and after onStop, and nulled only in
     * onDestroy, so nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBinding marks a bindService call not yet answered so onStart does not bind twice;
     * serviceBound turns true in onServiceConnected, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Shuffle and repeat modes go to the shared preferences file named by PREFS_AUDIOACTIVITY,
     * while playback state, position and list index go to the activity's own getPreferences file.
     */
    private static final String PREF_PLAYLIST_STATE = "playerState";
    private static final String PREF_PLAYLIST_POSITION = "currentTrack";
    private static final String PREF_PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_AUDIOACTIVITY = "com.sytabex.musikpopsunda.AudioActivity";

    // context menu
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * One toast reused by showToast, so repeated mode toggles update the same toast's text.
     */
    private Toast toast = null;

    // latest track info
    private static final String BLANK = "";
    /**
     * Bundle keys for the track info dialog, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";

    // Save instance state
    private static final String KEY_SHOW_ACTION_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_PLAYLIST_STATUS_TEXT = "StatusText";

    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be open: set by showTrackInfo, cleared by its OK and
     * cancel, and saved across recreation, where a true value makes onCreate load the playlist
     * file with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; set from the context menu choice, cleared when the fetch
     * reports or is cancelled, and saved as a Parcelable across recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Text for the dialog sections; onPrepareDialog hides any section whose field is null or
     * empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Running fetch for the info dialog, kept so the working dialog's cancel and onDestroy can
     * stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored with the instance state; volatile, so any thread reading it sees the
     * latest write.
     */
    volatile String lastBadHtml;

    // activity
    private int toolbarSwatchColor;
    /**
     * Starting tints, replaced by applyThemeColors during onCreate and again whenever a toolbar
     * swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * -1 until onCreate loads AppUtils.getDefaultColor; it is also passed to AppUtils.getAppName
     * when share text falls back to the app name.
     */
    int defaultColor = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    // audio cache
    private static final String CACHE_FILENAME = "Audio272238_cache.dat";
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Nulled when the cache service disconnects.
     */
    private CacheSession cacheState;
    /**
     * Background reconciliation started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private static String getEventName() {
        return ANALYTICS_EVENT;
    }

    /**
     * Looks the view up lazily and caches it; when the layout has no time_current view the text is
     * dropped without error.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when isPlaying is true and the service holds
     * this screen's playlist. For example, with the service playing a list from another screen,
     * play stays visible here although audio is running.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isOurSound = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isOurSound) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isOurSound) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the button up on every call. SHUFFLE keeps whatever icon is set and tints it active,
     * while SEQUENTIAL and any other mode reset the shuffle icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon and ALL_TRACKS restores the plain repeat icon, both
     * tinted active; OFF and any other mode show the plain icon tinted inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Refreshes the seek bar, time labels and buttons from the service. The seek bar is looked up
     * afresh because onStop nulls the field. Everything is enabled only when the service is
     * connected and holds this screen's playlist; otherwise the bar is simply disabled and nothing
     * else changes.
     */
    private void updatePlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Without a track the bar is zeroed while its max and the labels keep their
                // earlier values.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only while titleView is null, which
                    // playTrackAt and onStop force, so a title set by a broadcast is not
                    // overwritten on every refresh.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means none is known yet, so the bar and label show zero
                    // instead.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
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

                    // Starts the once-a-second progressUpdater loop only while playing; the loop
                    // reschedules itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each refresh. Only user drags act:
                // they seek the service when it holds this playlist and update the time label
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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

                // Buttons follow the service's own play state, filtered by
                // isPlayingCurrentPlaylist inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Attaches an adapter on first use with this activity as item click and context menu listener,
     * or hands the existing adapter the current playlist. It then scrolls to the row
     * savePreferences stored under listIndex, or row 0 when none was stored.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272238));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences restoredPreferences = getPreferences(MODE_PRIVATE);
            if (restoredPreferences != null) {
                int listIndex = restoredPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 only once a playlist and service exist. Because &&
            // binds tighter than ||, the test reads "stopped, or paused on a different list": a
            // paused service on this same list keeps its place, while a stopped one always
            // restarts at 0.
            if (refreshPending && playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                boolean listsMatch = playlist.isSameAs(serviceList);
                if (audioService.isStopped() || audioService.isPaused() && !listsMatch) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml.
     */
    private boolean hasNewStatusHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Receives fetch results: it clears the task and pending item at once, then posts the dialog
     * work to handler so the views are touched on the activity's thread. Null metadata, or the
     * empty instance, gives just the item title with no status section; otherwise the song title
     * is placed under the item title after two line breaks, e.g. "Radio" and "News" become Radio,
     * a blank line, then News.
     */
    void showTrackInfo(final AudioItem gettingTrackInfoItem, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the progress dialog entirely rather than dismissing it, so its next
                    // showDialog goes through onCreateDialog again.
                    removeDialog(DIALOG_TRACK_INFO_WORKING);
                    String nl = System.getProperty("line.separator");
                    // TrackMetadata.empty() is compared by identity, so only that exact instance
                    // counts as empty here.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = gettingTrackInfoItem.title;
                        trackInfoShoutcast = BLANK;
                    } else {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = gettingTrackInfoItem.title + nl + nl + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = gettingTrackInfoItem.title;
                        }
                        // Five status lines joined with the platform line separator: online state,
                        // current and unique listeners, peak, maximum and bitrate.
                        String online =
                                metadata.online != 0 ?
                                        getString(R.string.metadata_status_online) :
                                                getString(R.string.metadata_status_offline);
                        String listeners =
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners =
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners =
                                getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrate =
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = online + nl
                                        + listeners + nl
                                        + peakListeners + nl
                                        + maxListeners + nl
                                        + bitrate;
                    }
                    // Artist, album and year are cleared on every result, so their dialog sections
                    // stay hidden; the description comes from the playlist item and the scroll
                    // goes back to the top.
                    trackInfoArtist = BLANK;
                    trackInfoAlbum = BLANK;
                    trackInfoYear = BLANK;
                    trackInfoDescription = gettingTrackInfoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies these fields into the dialog
                    // views.
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewStatusHtml(gettingTrackInfoItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, shuffling when the mode is
     * SHUFFLE. The service's list is shuffled only when hasSameOrder says it differs from the
     * freshly shuffled activity list, or when the activity has none, so a list object shared by
     * both is not shuffled twice. The mode is then stored by name with a synchronous commit, which
     * getShuffleMode reads back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcList = audioService != null ? audioService.getPlaylist() : null;
        if (svcList != null) {
            svcList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!svcList.hasSameOrder(playlist)) {
                        svcList.shuffle();
                    }
                } else {
                    svcList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_AUDIOACTIVITY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and change the mode silently; the indicator buttons pass the
        // message to show.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist, updates the indicator and
     * stores the name under PREF_PLAYLIST_REPEAT_MODE. Each step skips a missing service or
     * playlist, so the stored preference changes even when neither exists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_AUDIOACTIVITY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Asks the playlist manager service to expand the track resources into a full playlist and
     * save it. The seed playlist, keyed and carrying the current modes and this class name,
     * travels through the manager's static setter rather than the intent, while the intent carries
     * the resource ids and file name. The answer arrives as a PLAYLIST_EXPANDED or ERROR broadcast
     * to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272238.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272238_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio272238/playlist_755302_544913_272238";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio272238_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272238_track_files);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272238_track_titles);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272238_track_descriptions);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272238_track_types);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272238_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Spins the refresh action now, or defers it until the menu exists; the EXPANDED and
        // ERROR_EXPANDING handlers collapse it again.
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge as the maximum age in
     * milliseconds; the answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver turns into expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272238.PlaylistManager.action.LOAD", null, this, Audio272238_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272238_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to write
     * the playlist file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272238.PlaylistManager.action.SAVE", null, this, Audio272238_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272238_playlist.json");
        Audio272238_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, falling back to 0 when no row is fully visible, plus the
     * playlist's playback state and current index. Nothing is stored before onCreate has created
     * the layout manager.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYLIST_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_PLAYLIST_POSITION, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds a one-line text for an item: the title, then artist, album and year in parentheses
     * with empty parts left out, then the uri for remote items. For example, title Song, album
     * Best, year 2010 and no artist give "Song (Best, 2010)". Without a title the uri is used
     * alone. The result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = BLANK;
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlayingText = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText += " (";
                }
                if (haveArtist) {
                    nowPlayingText += artist;
                    if (haveAlbum) {
                        nowPlayingText += ", " + album;
                    }
                    if (haveYear) {
                        nowPlayingText += ", " + year;
                    }
                } else if (haveAlbum) {
                    nowPlayingText += album;
                    if (haveYear) {
                        nowPlayingText += ", " + year;
                    }
                } else if (haveYear) {
                    nowPlayingText += year;
                }
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText += ")";
                }

                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Selects position in the playlist and asks the service to play it. It needs recyclerView from
     * onCreate, an adapter item at that position and a connected service; without the service only
     * the selection changes. The service receives this playlist, and the index travels in the play
     * intent.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Nulling titleView makes updatePlaybackControls take the title from the service.
                titleView = null;
                // An unbound service is bound with the play intent so onServiceConnected refreshes
                // the controls; a bound one refreshes them now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackControls();
                }
            }
        }
    }

    // Moves the service onto the given playlist, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service's playlist is replaced in every case once both are present; the steps before
        // that only carry over the current track and playback state.
        if (audioService != null && newPlaylist != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.prepare();
                // Callers have already made newPlaylist the activity's playlist. When the service
                // list is not equal to it, it must at least be the same list, or nothing changes.
                // The service's index is kept if it still points at the service's current item;
                // otherwise that item is looked up in newPlaylist by item, then by uri, and -1
                // leaves newPlaylist's index alone.
                if (!svcList.isEqualTo(playlist)) {
                    if (!svcList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = svcList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(svcList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = newPlaylist.indexOf(current);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Playback state is copied whenever the service has a list, also when the lists
                // are equal.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False without a bound cache service or for a null or empty uri; otherwise the service maps
     * the uri to a file path that is checked on disk.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Works out the active tint from themeColor or, for -1, from the primary color of the toolbar
     * theme; a theme id of 0 leaves the previous active color. The inactive tint starts equal to
     * active and becomes the theme's secondary color when a toolbar theme exists. Playback buttons
     * and time labels take the active tint, shuffle and repeat the inactive one until their
     * indicator updates retint them.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = themeColor;
        }

        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid position, not a live
     * stream, and for ringtones a phone radio, toasting the first failure. Only then does
     * SetRingtoneService receive the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                AudioItem ringtoneItem = null;
                if (playlist.isValidIndex(position)) {
                    ringtoneItem = playlist.getItem(position);
                }
                if (ringtoneItem != null) {
                    if (ringtoneItem.type.isLiveStream()) {
                        Toast.makeText(Audio272238.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio272238.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        ringtoneIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(Audio272238.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio272238.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio272238.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play pushes this playlist to the service and plays its current
     * index, or 0 without a playlist; pause and stop go straight to the service. Prev and next act
     * through the service only when it holds this playlist, otherwise they just move the selection
     * here and repaint the list. Shuffle toggles its two modes and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // getCurrentIndex can give -1, as the share code checks for, and that value is
                    // passed on unchanged.
                    int playlistPosition = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", playlistPosition);
                    playIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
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
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
            }
        }
    }

    /**
     * From API 23 the write-settings grant is per app and user controlled; earlier releases need
     * no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the request, then asks the user to open the system write-settings screen for this
     * package. onActivityResult picks the pending request up again; refusing or cancelling the
     * dialog clears it.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second permission step: external storage write access is needed before the sound is set. The
     * ringtone request code doubles as the permission request code, so onRequestPermissionsResult
     * knows which type to set, and a rationale dialog comes first when the platform asks for one.
     * When access is already granted the code maps to a RingtoneManager type, e.g.
     * REQUEST_CODE_SET_ALARM_SOUND (3) becomes TYPE_ALARM, and the pending request is cleared.
     */
    private void saveAudioWithPermission(final int ringtoneType, final int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pending code is reused, so the same request code
                                // reaches onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio272238.this, new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case REQUEST_CODE_SET_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener that tells them apart by which; dismissing by back or an
     * outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds the menu for one row, adding entries only for a valid position. The track info entry
     * needs a non-null item, the ringtone entry also needs a phone radio, and the group id of each
     * entry names its action.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_RINGTONES_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUNDS_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUNDS_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retVal;
        // The item id carries the track position set in onCreateContextMenu. Id -1 and
        // unknown groups go to super.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                default:
                    return super.onContextItemSelected(item);

                // Opening the working dialog runs onPrepareDialog, which starts the fetch for
                // gettingTrackInfoItem.
                case CONTEXT_MENU_TRACK_INFO_GROUP_ID:
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(position);
                        if (trackInfoItem != null) {
                            trackInfoItem.type.isLiveStream();
                            gettingTrackInfoItem = trackInfoItem;
                            showDialog(DIALOG_TRACK_INFO_WORKING);
                        }
                    }
                    retVal = true;
                    break;

                // Ringtone, notification and alarm pass through the same two gates: write-settings
                // access first, then the storage permission inside saveAudioWithPermission.
                case CONTEXT_MENU_RINGTONES_GROUP_ID:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveAudioWithPermission(REQUEST_CODE_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
                        }
                    }
                    retVal = true;
                    break;

                case CONTEXT_MENU_NOTIFICATION_SOUNDS_GROUP_ID:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveAudioWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    retVal = true;
                    break;

                case CONTEXT_MENU_ALARM_SOUNDS_GROUP_ID:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveAudioWithPermission(REQUEST_CODE_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, position);
                        }
                    }
                    retVal = true;
                    break;

                // Sends the row's text as plain text through ACTION_SEND without a chooser; with
                // no playlist or no item only an error toast appears.
                case CONTEXT_MENU_SHARE_GROUP_ID:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String shareText = getNowPlayingText(shareItem);
                                // The app name fills in when the item yields no text.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Audio272238.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio272238.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    retVal = true;
                    break;

                // Cacheable, non-live items are downloaded with autoplay on; a bound cache service
                // is called directly, otherwise the service is started with an equivalent DOWNLOAD
                // intent.
                case CONTEXT_MENU_PLAY_OPTION:
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(position);
                        if (playItem != null) {
                            if (playItem.isCacheable() && !playItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(playItem.uri, false, true);
                                } else {
                                    Intent downloadIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", playItem.uri);
                                    downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    retVal = true;
                    break;

                // Same download path as the play entry, with autoplay off.
                case CONTEXT_MENU_DOWNLOAD_OPTION:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null) {
                            if (downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(downloadItem.uri, false, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    retVal = true;
                    break;

                // Cancels the item's download; this needs the cache service bound and has no
                // intent fallback.
                case CONTEXT_MENU_DELETE_OPTION:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem deleteItem = playlist.getItem(position);
                        if (deleteItem != null) {
                            audioCacheService.cancelDownload(deleteItem.uri);
                        }
                    }
                    retVal = true;
                    break;

                // Both entries start the row through playTrackAt.
                case CONTEXT_MENU_PLAY_GROUP_ID:
                case CONTEXT_MENU_RESUME_OPTION:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    retVal = true;
                    break;

                // Pause and stop act only when the service holds this playlist and the row is its
                // current track.
                case CONTEXT_MENU_PAUSE_OPTION:
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    retVal = true;
                    break;

                case CONTEXT_MENU_STOP_OPTION:
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    retVal = true;
                    break;

                // Resets saved progress to 0. For the current track of the service's list it also
                // seeks to the start; for any other row only the cache service's record changes,
                // so nothing happens while it is unbound.
                case CONTEXT_MENU_CLEAR_OPTION:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                // Progress is keyed by the row's uri.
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
                    retVal = true;
                    break;

                // Deletes the cached file through the bound service or, when unbound, by starting
                // the cache service with a DELETE intent.
                case CONTEXT_MENU_DELETE_FILE_OPTION:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(position);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(deleteItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    retVal = true;
                    break;
            }
        } else {
            retVal = super.onContextItemSelected(item);
        }
        return retVal;
    }

    /**
     * Row taps start that track; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sets up the screen: inflates the controls stub, wires the buttons, creates the list and
     * restores saved state. It then picks the playlist source: with the manager idle an expandable
     * list is loaded from file and any other list is built at once from resources; with the
     * manager busy its broadcast delivers the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio272238_activity_title);
        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own id in place instead of renaming it.
            music_controls.setInflatedId(ViewStub.NO_ID);
            View contentView = music_controls.inflate();
            if (contentView == null) {
                music_controls.setVisibility(View.GONE);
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain the recycler view; the calls below assume it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only the first creation loads the default color, while the field still holds -1.
        if (defaultColor == -1) {
            defaultColor = AppUtils.getDefaultColor(this);
        }

        boolean restoringTrackInfo;
        // Track info counts as being restored when a fetch was under way or the dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_TRACK_INFO_SHOWING);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // Read back as a Parcelable, the form onSaveInstanceState wrote.
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO_ITEM);
            restoringTrackInfo = gettingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_PLAYLIST_STATUS_TEXT);
            // A saved status text is shown straight away so the title survives recreation.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_SHOW_ACTION_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        refreshPending = false;
        // With the manager idle, an expandable list is loaded from its file with a one-day maximum
        // age (86400000 ms), or 0 when track info is being restored; a plain list is built from
        // the resource arrays and shown at once.
        if (!Audio272238_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio272238_track_types, R.array.Audio272238_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio272238/playlist_755302_544913_272238";
                // fromResources fills the expander from the parallel files, titles, descriptions
                // and types arrays.
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio272238_track_files, R.array.Audio272238_track_titles, R.array.Audio272238_track_descriptions, R.array.Audio272238_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                // The playlist is ready synchronously here, unlike the expandable path, which
                // waits for PLAYLIST_LOADED.
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Without saved state the chained assignment sets needRefreshAction and
            // playlistIsExpandable to the same result; with saved state both keep their restored
            // values.
            if (savedInstanceState == null) {
                needRefreshAction =
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio272238_track_types, R.array.Audio272238_track_files);
            }
            // A running expansion shows its spinner again, deferred until the menu exists.
            if (Audio272238_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adContent);
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 resolves the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs. The info dialog's OK and cancel both clear showingTrackInfo, so
     * it is not saved as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater trackInfoInflater =  LayoutInflater.from(this);
                // Inflated without a parent; the dialog supplies the container.
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this).setIcon(0)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Cancelling the spinner stops a running fetch, forgets the item and removes the
            // dialog; without a task only the default dismissal happens.
            case DIALOG_TRACK_INFO_WORKING:
                ProgressDialog workingDialog = new ProgressDialog(Audio272238.this);
                dialog = workingDialog;
                workingDialog.setMessage(getString(R.string.getting_track_info));
                workingDialog.setIndeterminate(true);
                workingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WORKING);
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
     * For the info dialog, copies the saved fields into the view, showing artist, album, year,
     * stream status and description each with its heading and divider only when its text is
     * non-empty; an empty title shows track_has_no_title. For the working dialog, starts the fetch
     * that suits the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is applied while showingTrackInfo is false, as after OK or cancel.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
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
                        // Scrolling is posted so it runs after the new text is laid out, restoring
                        // the offset saved in onSaveInstanceState.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
        } else if (id == DIALOG_TRACK_INFO_WORKING) {
            // A local copy keeps the item for the callbacks even if the field is cleared later.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live streams fetch a status page through HtmlFetchTask, reporting to a callback
                // of class Audio272238$16 built from this activity and the item.
                if (item.type.isLiveStream()) {
                    // A live stream is queried only when its uri differs from lastBadHtml.
                    // Otherwise empty metadata is shown at once.
                    if (hasNewStatusHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        HtmlFetchTask.LoadCallback shoutcastListener = new Audio272238$16(this, item);
                        trackInfoTask = new HtmlFetchTask(shoutcastListener);
                        ((HtmlFetchTask) trackInfoTask).execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Other items read their tags in a background task reporting to
                    // Audio272238$17: assets through an asset file descriptor, anything else by
                    // uri.
                    gettingTrackInfoItem = item;
                    TrackInfoCallback listener = new Audio272238$17(this, item);
                    if (item.isAsset()) {
                        trackInfoTask = new AssetTrackInfoTask(listener);
                        String folder;
                        try {
                            String from = item.uri;
                            // Reads the folder from the activity's playlist when one is loaded.
                            folder = playlist != null ? playlist.folder : null;
                            // A non-empty folder is prefixed, e.g. folder audio and uri a.mp3 open
                            // audio/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                from = folder + "/" + from;
                            }
                            ((AssetTrackInfoTask) trackInfoTask).execute(getAssets().openFd(from));
                        } catch (IOException e) {
                            // When the asset cannot be opened the fetch state is cleared and
                            // Audio272238$18 is posted with the item to the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio272238$18(this, item));
                            }
                        }
                    } else {
                        trackInfoTask = new StreamTrackInfoTask(listener);
                        ((StreamTrackInfoTask) trackInfoTask).execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With no item to fetch, Audio272238$19 is posted instead.
                handler.post(new Audio272238$19(this));
            }
        }
    }

    /**
     * Inflates the list menu, keeps or removes share and refresh, and expands refresh now if a
     * progress request was deferred.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Repeat entries count as handled only when a playlist exists; shuffle entries change the mode
     * but stay unhandled, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                // This entry always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Prefers the service's now-playing text unless it is the no_track placeholder, adding
            // the uri for remote items; otherwise uses the playlist's current item, and last the
            // app name.
            case R.id.share:
                {
                    String shareText = BLANK;
                    if (audioService != null && audioService.hasTrack()) {
                        String currentTitle = audioService.getNowPlayingText();
                        if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, currentTitle);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (currentItem.isRemote()) {
                                if (shareText.length() > 0) {
                                    shareText += " ";
                                }
                                shareText += currentItem.uri;
                            }
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getNowPlayingText(playlist.getCurrentItem());
                    }
                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                    }
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                    startActivity(shareIntent);
                    handled = true;
                }
                break;

            // Saves the scroll position first, then starts a fresh expansion.
            case R.id.refresh:
                {
                    savePreferences();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes; an unknown repeat
     * mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectedMenuItemId =
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on;

                MenuItem modeItem = submenu.findItem(selectedMenuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedMenuItemId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        selectedMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedMenuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = submenu.findItem(selectedMenuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage permission request. A grant sets the sound for pendingTrackIndex with
     * the type named by the request code; a refusal does nothing. The pending request is cleared
     * in every case, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE: {
                // An empty results array, as when the request is interrupted, counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(Audio272238.this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The stored preference wins, defaulting to OFF when nothing is stored; valueOf throws on an
     * unknown stored name. The playlist and then the service are consulted only if the preferences
     * object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_AUDIOACTIVITY, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_AUDIOACTIVITY, Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Collapses the refresh action if it exists and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Expands the refresh action when the menu item exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * A missing telephony service counts as a phone, so only PHONE_TYPE_NONE devices lose the
     * ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True when both exist and the service's list isSameAs this one, which may be a distinct
     * object.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Saves the scroll and playlist position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();

        retainingInstance = false;
    }

    /**
     * Coming back to a stopped screen refreshes the ads and, for expandable lists, re-expands an
     * EXPANDED list or reloads a SAVED file with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio272238_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks recreation for a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state. The scroll offset is read from the dialog only while it is
     * showing and a scroll view exists; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO_ITEM, gettingTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_TRACK_INFO_SHOWING, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_SHOW_ACTION_PROGRESS, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(KEY_PLAYLIST_STATUS_TEXT, statusText);
    }

    /**
     * On connect the service is taken from the binder and the controls refreshed. If the service
     * already holds a non-empty list that isSameAs this one, the activity adopts the service's
     * object; if it holds none, it receives this playlist. Autoplay is turned off in both cases,
     * and a pending refresh starts track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlaybackControls();

            // A paused service makes the time label blink.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        // From here the activity and service share one Playlist object, so index
                        // and mode changes on either are seen by both.
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is asked for this screen's cache file, then CacheSyncTask
     * reconciles the list with the cache in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.requestCacheFile(CACHE_FILENAME);

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * Binds the player and cache services unless already bound or binding, and registers the three
     * receivers once each until onStop unregisters them, so broadcasts are handled only while the
     * screen is started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerIntent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The five player actions AudioServiceReceiver handles.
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
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Playlist manager results; PlaylistManagerReceiver branches on the action.
            IntentFilter intentFilter = new IntentFilter("com.sytabex.musikpopsunda.Audio272238.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.sytabex.musikpopsunda.Audio272238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.sytabex.musikpopsunda.Audio272238.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.sytabex.musikpopsunda.Audio272238.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.sytabex.musikpopsunda.Audio272238.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Uses any service reference kept from earlier; a fresh connection refreshes again.
        updatePlaybackControls();
    }

    /**
     * Tears down what onStart set up. The playlist file is saved only for expandable lists while
     * the manager is neither saving nor expanding. Views cached in fields are dropped, the refresh
     * spinner collapses, blinking stops and the time label is left visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio272238_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is reset too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next updates look the views up again; nulling seekBar also ends the
        // progress loop.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back from the system write-settings screen: with access now granted and a request pending,
     * it continues to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Both pending values must be set; a request cleared meanwhile is not resumed.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    saveAudioWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Display rotation recorded in onCreate; -1 before then.
     */
    private int displayRotation = -1;

    /**
     * Context menu group ids; each names the action an entry performs.
     */
    private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
    private static final int CONTEXT_MENU_RINGTONES_GROUP_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUNDS_GROUP_ID = 2;
    private static final int CONTEXT_MENU_ALARM_SOUNDS_GROUP_ID = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
    private static final int CONTEXT_MENU_PLAY_OPTION = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_OPTION = 12;
    private static final int CONTEXT_MENU_DELETE_OPTION = 13;
    private static final int CONTEXT_MENU_PLAY_GROUP_ID = 14;
    private static final int CONTEXT_MENU_RESUME_OPTION = 15;
    private static final int CONTEXT_MENU_PAUSE_OPTION = 16;
    private static final int CONTEXT_MENU_STOP_OPTION = 17;
    private static final int CONTEXT_MENU_CLEAR_OPTION = 18;
    private static final int CONTEXT_MENU_DELETE_FILE_OPTION = 19;

    /**
     * Managed dialog ids for showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_WORKING = 3;

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED both install the new playlist with the
     * stored modes, sync it into the service and refresh the list; LOADED also saves the file and
     * refreshes the controls, while EXPANDED collapses the refresh spinner. NOT_LOADED falls back
     * to expansion, and ERROR collapses the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusCode;
            PlaylistStatus status;
            if ("com.sytabex.musikpopsunda.Audio272238.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced, so a service that held
                // the old list, or none, is moved onto the new one below.
                boolean serviceOnSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist newPlaylist = Audio272238_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list straight back to its file.
                    savePlaylistFile();

                    // This moves the service onto the new list even when syncServicePlaylist
                    // returned early.
                    if (serviceOnSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackControls();

                    // Resumes the pause blink when the service is paused on this list.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.sytabex.musikpopsunda.Audio272238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.sytabex.musikpopsunda.Audio272238.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceOnSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist newPlaylist = Audio272238_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceOnSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager delivered no playlist.
                hideRefreshAction();
            } else if ("com.sytabex.musikpopsunda.Audio272238.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusCode = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant.
                    status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
            if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Each tick flips the time label between visible and invisible; it runs while playback is
     * paused and stops on play, stop, prepare and onStop.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Moves the bar and label to the service's position and reschedules itself every second while
     * playing; it ends when playback stops, the service is gone or onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        // A position of -1 goes to the bar as is while the label shows 0:00.
                        seekBar.setProgress(progress);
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
     * Request codes for the three sounds, also stored in pendingRingtoneType and reused as
     * permission request codes; they are mapped to RingtoneManager types before use. 50 marks the
     * write-settings screen result.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to player broadcasts only while the service holds this playlist. STATE_CHANGED
     * updates buttons, seek bar and blinking per state and repaints the list; POSITION_CHANGED
     * moves the bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                    intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Playing:
                            // Playing refreshes the whole control block, which also restarts the
                            // progress loop.
                            updatePlaybackControls();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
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
                            // On stop the title is blanked unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        // Preparing shows the service's title, the pause button and a zeroed
                        // position before playback starts.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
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
                    }
                    // The list is repainted after every state change so the row indicators follow.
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
                    // Empty text shows no_track. Non-empty text is shown unless the service is
                    // stopped while the title shows something other than no_track, in which case
                    // the title is set to BLANK.
                    String text =
                            intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                    String title = BLANK;
                    if (text != null && text.length() != 0) {
                        boolean pausedOrStopped = false;
                        if (!pausedOrStopped && audioService != null) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Stopped
                                    && statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                pausedOrStopped = true;
                            }
                        }
                        if (!pausedOrStopped) {
                            title = text;
                        }
                    } else {
                        title = getString(R.string.no_track);
                    }
                    setTitleText(title);
                } else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                    String errorMsg = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTitleText(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Records the text as statusText before the lookup, so it is saved across recreation even when
     * the view is missing.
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

    /**
     * Reconciles cache records with the playlist off the main thread. For each item: a downloaded
     * record whose file is missing, or any when caching is off, is marked not downloaded; QUEUED
     * items download when auto-download is on; PLAYING or STREAMING records not for the current
     * track become STOPPED; the current track becomes STREAMING, PLAYING or PAUSED from the
     * service. Without a service only the downloaded check runs.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged;
            if (playlist != null && audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isPlayingNow = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, isPlayingNow is false, so no item is
                    // handled as current whatever AudioItem.empty() matches.
                    AudioItem playing = isPlayingNow ? audioService.getCurrentItem() : AudioItem.empty();
                    final int items = playlist.size();
                    cacheChanged = false;
                    // Checking isCancelled on each turn lets onStop's cancel end the pass early.
                    for (int i = 0; i < items && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(playing);

                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // Caching turned off also clears the flag, even when the file is
                                // still on disk.
                                if (cacheItem.downloaded && !(cacheEnabled && cachedFileExists(uri))) {
                                    audioCacheService.setDownloaded(uri, false);
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingNow || !isCurrent)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current item's state is written on every pass, so the result is
                            // true whenever the service is playing or paused on this list.
                            if (isPlayingNow && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    final int items = playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < items && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && cachedFileExists(uri))) {
                                audioCacheService.setDownloaded(uri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                cacheChanged = false;
            }
            // True when any record changed, so onPostExecute repaints the list.
            return Boolean.valueOf(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task repaints nothing.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
}
