/*
 * Shows one fixed set of audio tracks as a list and drives their playback through a bound
 * AudioService, with a control bar of play, pause, previous, next, shuffle, repeat and a seek bar.
 * The track list is either built straight from resource arrays or, when Playlist.isExpandable says
 * so, produced by Audio272186_PlaylistManager, which is reached by intents; its results come back
 * as broadcasts to PlaylistManagerReceiver, and the list itself is passed through the manager's
 * static current playlist. The activity keeps its own playlist, pushes it into the service before
 * playing, and compares the two with isSameAs, so buttons, the seek bar and service broadcasts act
 * on the service only while it plays this list. A second bound service, AudioCacheService, feeds a
 * CacheSyncTask on each connection and serves the cache actions of the context menu. Services are
 * bound and receivers registered in onStart and released in onStop, and the shuffle and repeat
 * modes are kept in one shared preferences file.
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
 * Acts as the listener for every control bar button through onClick(View), and for row taps and
 * row context menus through the two PlaylistAdapter callbacks, so the adapter and the buttons all
 * report back into this one instance.
 */
public class Audio272186 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {


    private static boolean firstRunDone = true;

    /**
     * Holds the list's scroll position: saveListPosition reads the first fully visible row from
     * it, and refreshList scrolls it back to the stored "listIndex".
     */
    private LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Static, so one helper serves every instance of this screen; only isParentReachable consults
     * it.
     */
    private static AndromoActivity.ActivityHelper navigationHelper =
            new AndromoActivity.ActivityHelper();
    /**
     * Refreshed from PodcastPreferences at every onStart, before the player service is bound.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The activity's own track list. It is replaced whole whenever the playlist manager delivers a
     * loaded or expanded list, and it may be a different object from the service's list, which is
     * why isSameAs comparisons guard the calls that act on the service.
     */
    private Playlist playlist;
    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy, so any code that
     * can run before the first bind has to check it for null.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; while it is null, the context menu cache actions fall
     * back to intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private CacheSession playlistLoader;

    /**
     * True when Playlist.isExpandable says the track list has to be built by the playlist manager
     * service. It decides whether onCreate loads through the manager, whether onStop saves the
     * list and whether onRestart reloads or re-expands it, and it is carried across recreation in
     * the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Read by refreshList and by the player connection, each of which starts track 0 and then
     * clears it; onCreate resets it to false on every creation.
     */
    private boolean refreshPending;

    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Item whose info the progress dialog (id 3) is fetching. It is non-null only while a fetch is
     * pending, and it is saved in the instance state so a recreated activity counts as restoring
     * track info.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch, kept so that cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog is meant to be visible; its OK button and its cancel clear it,
     * and showTrackInfo sets it before showing the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog, saved across recreation and re-applied after
     * layout in onPrepareDialog; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * Section texts of the info dialog, saved and restored with the instance state. A null or
     * empty value hides that section's heading, rule and text in onPrepareDialog; only the title
     * falls back to a "no title" string instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a live stream's uri in hasNewHtml: when the two are equal no HTML fetch is
     * started and empty metadata is shown instead. Declared volatile, so a write from another
     * thread becomes visible to the UI thread; it is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * The refresh item of the options menu; its expanded action view marks a playlist expansion in
     * progress. It is null until onCreateOptionsMenu runs and stays null when the menu drops the
     * refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * expand the item once it is built; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set true only for playlists that need the
     * manager.
     */
    private boolean needRefreshAction;

    /**
     * Gates for the context menu entries and the share action. All of them start true and no code
     * in this class changes them, so an entry is left out only by a runtime check such as
     * hasPhoneService.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * The request code (1 ringtone, 2 notification sound, 3 alarm) and the list position waiting
     * on a permission answer; -1 in either means nothing is pending. Every end of the permission
     * flow, whether granted, refused or cancelled, sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so none is ever registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * serviceBound turns true when the player connects; bindRequested marks a bind call already
     * made, so onStart and playTrack don't issue a second one before the first connects. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Guards the cache service bind in onStart and the unbind in onStop.
     */
    private boolean cacheServiceBound;
    
    /**
     * One Toast reused by showToast, which only changes its text before showing it again.
     */
    private Toast toast = null;

    /**
     * Views cached on first lookup by their setters. titleView is nulled in playTrack and onStop,
     * which makes the next updateSeekBar with a track write the now-playing text again; seekBar is
     * nulled in onStop.
     */
    private TextView titleView;
    /**
     * Last text written to the title view, kept even when the view is missing so that it can be
     * saved and restored.
     */
    private String statusText;
    /**
     * Starts as white with alpha 0xDF, which is 223 of 255, until applyColorScheme replaces it.
     * The main buttons, the title and the times use it, and so do shuffle and repeat when active.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat in their inactive state; applyColorScheme derives it from
     * textColor.
     */
    private int iconColor = textColor;
    /**
     * Last swatch colour passed to onToolbarSwatchReady, painted onto the control bar.
     */
    private int toolbarColor;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Phase of the paused-time blink: each tick shows the time when this is true and hides it when
     * false, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, which happens on the main thread, so runnables
     * posted to it run there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Cache sync started on each cache service connection; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 marks the colour as unset; onCreate replaces that with AppUtils.getDefaultColor, and the
     * share actions pass it to AppUtils.getAppName.
     */
    int appColor = -1;


    /**
     * Connection to the player service; all list hand-over decisions for an existing playback are
     * made here once the bind completes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from its reference,
            // which works only when the binder comes from a service in this same process.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Refreshes the seek bar, the times and the play/pause buttons for whatever the
            // service is doing right now.
            updateSeekBar();

            // Playback that was paused before this bind gets the blinking time straight away.
            if (audioService.getPlaybackState() ==
                    AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Two cases. If the service already holds a non-empty list with the same tracks, the
            // activity adopts the service's instance, so both share one current index and state,
            // and the adapter shows it. If the service holds no list or an empty one, ours is
            // handed over. A non-empty list with other tracks is left in place, so unrelated
            // playback carries on.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        // Resets the start index and turns auto-play off on the service, so
                        // adopting the list does not start playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter plAdapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (plAdapter != null) {
                            plAdapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh that asked for playback before the service was ready starts track 0
                // now.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The shuffle and repeat icons read the stored preferences, so they can be set
            // whichever list ended up in use.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };


    /**
     * Connection to the cache service; it names this screen's cache file and then starts a cache
     * sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The file name is fixed per screen, so each audio screen keeps its own cache records.
            audioCacheService.requestCacheFile("Audio272186_cache.dat");

            // A new task is made per bind. Its activity field must be set before execute, because
            // doInBackground reads the activity's playlist and services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio272186.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            
            // playlistLoader is dropped together with the cache service binding.
            playlistLoader = null;
        }
    };


    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // With blinkOn false at the start, the first tick hides the time, the second shows it,
            // and so on; nothing happens until currentTimeView has been looked up.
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
     * Polls the service once a second while it plays: it copies the position into the bar and the
     * time text, then reposts itself. Once isPlaying is false it is not reposted, so the loop ends
     * by itself, and updateSeekBar starts it again later.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    // -1 means the service has no position; the bar is given -1 as it is, and the
                    // time text shows 0:00.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    }
                    else {
                        seekBar.setProgress(time);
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
     * Asks the playlist manager service to load this screen's saved JSON list, with
     * staleMilliseconds as its maximum-age extra. onCreate passes one day (86400000 ms = 24 × 3600
     * × 1000) normally and 0 while track info is shown or being restored; onRestart passes one
     * day. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     */
    private void loadPlaylistIfStale(long staleMilliseconds) {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272186.PlaylistManager.action.LOAD",
                null, Audio272186.this, Audio272186_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272186_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", staleMilliseconds);
        startService(intent);
    }


    /**
     * The playlist itself does not travel in the intent: it is parked in the manager's static
     * current playlist, so that call has to come before startService. onStop and every
     * PLAYLIST_LOADED broadcast call this.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272186.PlaylistManager.action.SAVE",
                null, Audio272186.this, Audio272186_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272186_playlist.json");
        Audio272186_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Builds a playlist carrying only this screen's key, the stored shuffle and repeat modes and
     * the class name, and parks it as the manager's current playlist. It then sends the ids of the
     * four track resource arrays so the manager can fill that list and save it afterwards. The
     * result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast, and the progress display stays
     * on until one of them ends it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272186.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio272186_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio272186/playlist_755302_544913_272186";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Playlist tempList = expander.build();
        Audio272186_PlaylistManager.setCurrentPlaylist(tempList);

        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272186_track_files);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272186_track_titles);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272186_track_descriptions);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272186_track_types);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272186_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }


    /**
     * Creates the adapter on the first call and afterwards only gives the existing one the new
     * playlist, so the RecyclerView keeps one adapter for its whole life. Nothing happens before
     * onCreate has found the RecyclerView.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio272186);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls back to the first row saved by saveListPosition, or to row 0 when nothing
            // was saved.
            SharedPreferences tempPrefs = getPreferences(MODE_PRIVATE);
            if (tempPrefs != null) {
                int firstIndex = tempPrefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstIndex);
                }
            }

            // Playback starts only when the service is stopped, or paused on another list. For
            // example, a service playing or paused on this list, or playing another list, is left
            // alone. refreshPending is cleared either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isPlayingThisList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisList)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272186_activity_title);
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
     * Chooses the text colour, then the icon colour, and tints the control bar views with them. A
     * swatch of -1 means none was found: textColor then comes from the primary colour of the
     * toolbar theme, or keeps its current value when that theme attribute doesn't resolve. Each
     * lookup is null-checked, so layouts that lack some controls are tolerated.
     */
    private void applyColorScheme(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            textColor = swatchColor;
        }

        iconColor = textColor;

        // The icon colour is the theme's secondary colour worked out against textColor; without a
        // toolbar theme it simply equals textColor.
        int toolbarThemeId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            iconColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId), textColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView trackText = (TextView) findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(textColor);
        }
        
        TextView currentTimeText = (TextView)
                findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(textColor);
        }
        
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat are tinted with iconColor here whatever their mode; only
        // updateShuffleIcon and updateRepeatIcon pick textColor for active modes.
        ImageView shuffleIcon = (ImageView)
                findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)
                findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(textColor);
        }
    }


    /**
     * A real swatch (anything but -1) paints the control bar background and is kept in
     * toolbarColor. Text and icons are then recoloured from statusBackgroundColor, where -1 again
     * falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int statusBackgroundColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControlsBar = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (musicControlsBar != null) {
                musicControlsBar.setBackgroundColor(toolbarColor);
            }
        }

        applyColorScheme(statusBackgroundColor);
    }


    /**
     * Stores the text first and finds the view lazily, so a title set before the controls exist is
     * still saved in the instance state.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }


    /**
     * Looks the view up once and keeps it; the blink timer and stopBlinking work on this same
     * cached view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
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


    /**
     * Builds the text shared for one track: the title, then artist, album and year in parentheses,
     * each left out when empty, then the uri for remote items. For example, title "Song", artist
     * "A", no album, year "1999" and remote uri U give "Song (A, 1999) U". Without a title only
     * the uri is used and nothing else is appended, and a null item gives an empty string. The
     * result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                nowPlaying = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistStored = ((artist != null) && (artist.length() > 0));
                boolean albumStored = ((album != null) && (album.length() > 0));
                boolean yearStored = ((year != null) && (year.length() > 0));
                // The parentheses appear only when at least one of the three is set, so a bare
                // title never gets an empty "()".
                if (artistStored || albumStored || yearStored) {
                    nowPlaying += " (";

                    if (artistStored) {
                        nowPlaying += artist;
                        if (albumStored) {
                            nowPlaying += ", " + album;
                        }
                        if (yearStored) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (albumStored) {
                        nowPlaying += album;
                        if (yearStored) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (yearStored) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                // This sits inside the title branch, so a title-less remote item doesn't get its
                // uri twice.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }


    /**
     * Applies the mode to both the activity's list and the service's list, updates the icon,
     * stores the mode under "PLAYLIST_MODE", and toasts the message when one is given; the options
     * menu passes null, so it stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
            String toastMessage) {
        if (playlist != null) {

            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service list is shuffled only when its order differs from ours after ours was
        // shuffled. When both fields point to one list, as after the service connection adopted
        // the service's list, hasSameOrder holds and a second shuffle is skipped.
        if (serviceList != null) {

            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleService = true;
                if (playlist != null) {
                    if (serviceList.hasSameOrder(playlist)) {
                        shuffleService = false;
                    }
                }
                if (shuffleService) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value at once.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }
    

    /**
     * Shuffle on keeps the current drawable and tints it with textColor; sequential, and any other
     * mode, resets the drawable and tints it with iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * The stored preference decides, with SEQUENTIAL when nothing is stored; a stored name that is
     * not a ShuffleMode constant makes valueOf throw IllegalArgumentException. Since valueOf never
     * returns null, the fallback chain below runs only when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
           if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }


    /**
     * Each mode sets its own drawable and tint: repeat-one with textColor, repeat-all with
     * textColor, and off with iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    // This tint is replaced at once by the next call, so the icon ends up tinted
                    // with textColor.
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Sets the mode on the service, then on our list, then updates the icon and stores the mode
     * under "REPEAT_MODE" in the same preferences file as the shuffle mode; a non-empty
     * toastMessage is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
            String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }


    /**
     * Same pattern as getShuffleMode: the stored "REPEAT_MODE" wins with OFF as its default, and
     * an unknown stored name throws in valueOf.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }


    /**
     * Both icons follow the stored preferences, not the lists, so they can be refreshed before any
     * list is loaded.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }


    /**
     * True only when the service exists and holds a list that isSameAs ours; with no playlist or
     * no service it is false. Buttons, the seek bar and service broadcasts use it to decide
     * whether the service's state belongs to this screen.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThis = false;
        if ((audioService != null) && (playlist != null)) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                isPlayingThis = true;
            }
        }
        return isPlayingThis;
    }


    /**
     * Marks index as current in our list. Then, only if the adapter has an item there and the
     * service is known, it hands the list to the service and sends the play action with
     * TRACK_INDEX. Without a service the list cursor moves but nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // The service is started, not only bound, so playback carries on after onStop
                // unbinds.
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio272186.this, audioService.getClass());
                intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes updateSeekBar write the new track's
                // now-playing text.
                titleView = null;

                // Before the connection exists, the same play intent is used to bind, and the
                // connection's callback then refreshes the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }


    // Brings the service's playlist in line with a freshly loaded one before handing it over.
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // A service list equal to ours needs no remapping. Otherwise only a service list
                // with the same tracks as newList is synced; any other makes the method return
                // without handing newList over, so unrelated playback keeps its list.
                if (! serviceList.isEqualTo(playlist)) {
                    if (! serviceList.isSameAs(newList)) {
                        return;
                    }
                    // The service list's index counts only when the item there is the one the
                    // service reports as current. Otherwise the current item is looked up in
                    // newList, first as an item and then by uri, so an item that moved from index
                    // 3 to index 5 leaves newList at 5. No current item gives -1.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 ||
                            ! AudioItem.areSame(serviceList.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid, such as -1, leaves newList's own current index
                    // untouched.
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }

                // newList takes over the service's playback state, so the rows show the same state
                // after the swap.
                newList.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service holds no list; newList is then handed over without any
            // index mapping.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }


    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }


    /**
     * The candidate parent class names come from a resource array rather than being fixed in code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * A phone is assumed when there is no TelephonyManager; only PHONE_TYPE_NONE, as on devices
     * without telephony, counts as none. A false result hides the ringtone entry and makes
     * setItemAsSound refuse ringtones.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }
        return hasPhoneService;
    }


    /**
     * Before API 23 the WRITE_SETTINGS permission was granted at install, so true is returned;
     * from API 23 on, Settings.System.canWrite gives the real answer.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Audio272186.this);
        }
        return canWrite;
    }


    /**
     * -1 (no row fully visible, as with an empty list) is stored as 0. playlist.playbackState must
     * not be null here, since name() is called on it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int scrollIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1) {
                scrollIndex = 0;
            }

            SharedPreferences tempPrefs = getPreferences(MODE_PRIVATE);
            if (tempPrefs != null) {
                SharedPreferences.Editor editor = tempPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Starts the blink timer; the check keeps a null timer from throwing.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }


    /**
     * Stops the blink and forces the time visible, since the last tick may have hidden it. Nothing
     * happens before currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Used when playback stops, so the bar and the current time both go back to the start.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }


    /**
     * Collapses the refresh action view to end the progress display, and drops any request still
     * waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    /**
     * With the menu built, the action view is expanded now; otherwise the request waits in
     * startProgressWhenReady until onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }


    /**
     * Always looks the bar up again, since onStop drops it. The bar is enabled only when the
     * service plays this list: max is then the service's duration and progress its position, so a
     * duration of 200 and a position of 50 put the thumb a quarter along, and both time texts are
     * written. While playing it schedules progressUpdater. Otherwise the bar is disabled and left
     * as it is.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is written only when the cached view was cleared or never found,
                    // which playTrack and onStop arrange.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // While playing, a progressUpdater run is scheduled one second later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call. Only user drags count, and a seek reaches
                // the service only while this list still plays; the time text follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                    boolean fromUser) {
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
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // The play/pause state is set only on this branch; with a disabled bar the buttons
                // keep their state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }


    /**
     * Shows exactly one of the two buttons: pause only when asked for and this list is the one
     * playing, so a different list's playback leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Maps the three RingtoneManager types to their display names for the error toasts; any other
     * type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName = null;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundTypeName;
    }


    /**
     * Checks in order that external storage is mounted, that there is a playlist, a valid index
     * and no live stream, and that a ringtone has a phone. Only after all of these pass is
     * SetRingtoneService started with the item, the playlist folder and the sound type; its answer
     * comes back to SetRingtoneReceiver. Each failed check shows a long toast naming the problem.
     */
    private void setItemAsSound(int itemId, int soundType) {
        boolean externalMounted =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (externalMounted) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    // Checked before the phone test, so a live stream is refused with its own
                    // message whatever the sound type.
                    if (item.type.isLiveStream()) {
                        String soundTypeName = getSoundTypeName(soundType);

                        Toast.makeText(Audio272186.this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName),
                                Toast.LENGTH_LONG).show();
                    }
                    else if ((! hasPhoneService()) &&
                            (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio272186.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Audio272186.this,
                                SetRingtoneService.class);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Audio272186.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio272186.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            String soundTypeName = getSoundTypeName(soundType);

            Toast.makeText(Audio272186.this,
                    getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Stores the request first, since the permission answer reaches onRequestPermissionsResult
     * later with only the request code, and the row must then come from pendingItemId. When the
     * permission is already held, the sound is set at once, mapping 1, 2 and 3 to ringtone,
     * notification and alarm, and the pending pair is cleared.
     */
    private void requestWriteStorageAndSet(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        int permissionStatus = ContextCompat.checkSelfPermission(
                Audio272186.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal a rationale dialog comes first: OK asks for the permission
            // with the stored code, while Cancel or dismissing clears the pending pair. Otherwise
            // the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Audio272186.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio272186.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(Audio272186.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }


    /**
     * WRITE_SETTINGS is granted on a system settings screen, not through a runtime prompt, so OK
     * opens that screen for this package with request code 50. onActivityResult then checks the
     * grant and continues into the storage permission step with the stored request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package in this uri has to match the application's own
                                // package for the settings screen to refer to this app.
                                i.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                                startActivityForResult(i, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    
    /**
     * Empty or null messages are ignored, so callers can pass an optional message without checking
     * it.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
              toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Both buttons share one click listener, which tells them apart by its which argument; a
     * cancel goes to cancelListener.
     */
    private void showPermissionDialog(String rationale,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(rationale).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }


    /**
     * Saves what onCreate needs to rebuild the info dialogs and the refresh state. The pending
     * item goes in only while a fetch is running. The scroll offset is read from the live view
     * only while the info dialog shows; otherwise its key is missing and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setToolbarTitle(R.string.Audio272186_activity_title);

        // The control bar starts as a ViewStub and is swapped for the music_controls layout here.
        // NO_ID keeps whatever id the inflated root declares, and if inflation yields nothing the
        // stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // All control buttons report to onClick(View), which tells them apart by id.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: unlike the buttons it is used without a null
        // check, here and later in playTrack and the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unset colour, and only that case asks AppUtils for the default.
        if (appColor == -1) {
            appColor = AppUtils.getDefaultColor(this);
        }

        boolean restoringTrackInfo;
        if (savedState != null) {
            boolean wasShowing = showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // Track info counts as being restored when a fetch was pending or the info dialog was
            // showing; either one makes the load below ask for a maximum age of 0 instead of a
            // day.
            restoringTrackInfo = trackInfoItem != null ? true : wasShowing;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // The title view may not hold the saved text yet, so it is written back here.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // When no load is running, the list is set up here: an expandable list goes through the
        // manager with the one-day or 0 age, and any other list is built at once from the four
        // resource arrays and shown. While a load is already running, as after a rotation during
        // loading, nothing new is started and the manager's broadcast delivers the list.
        refreshPending = false;
        if (! Audio272186_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272186_track_types,
                    R.array.Audio272186_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio272186/playlist_755302_544913_272186";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio272186_track_files,
                        R.array.Audio272186_track_titles,
                        R.array.Audio272186_track_descriptions,
                        R.array.Audio272186_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }
        else {
            // After recreation these flags came from the saved state; on a fresh creation during a
            // running load they are recomputed. An expansion that is still running gets its
            // progress display back.
            if (savedState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio272186_track_types, R.array.Audio272186_track_files);
            }
            if (Audio272186_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyColorScheme(-1);
    }


    /**
     * Binds the player and cache services and registers the three receivers; onStop undoes all of
     * it, so broadcasts reach the screen only between onStart and onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio272186.this);
        // bindRequested keeps a second bind from being issued while the first is still connecting.
        if ((! serviceBound) && (! bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.sytabex.musikpopsunda.audio.action.START", null,
                    Audio272186.this, AudioService.class);
            intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (! cacheServiceBound) {
            // BIND_AUTO_CREATE creates the cache service if it is not running; its connection then
            // starts the cache sync.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // State, position, title, track and error broadcasts from the player, all handled by
            // AudioServiceReceiver.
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
            IntentFilter filter = new IntentFilter(
                    "com.sytabex.musikpopsunda.Audio272186.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272186.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272186.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the first connection audioService is null and the bar is disabled; on a restart
        // audioService still holds the previous instance, which this call uses until the new
        // connection replaces it.
        updateSeekBar();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Runs before each showing of the options menu and checks the radio items that match the
     * stored modes, so the menu reflects changes made through the control bar buttons. Any shuffle
     * mode other than SEQUENTIAL checks "on", and an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem =
                menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int shuffleModeItemId = R.id.shuffle_mode_off;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItemId = R.id.shuffle_mode_off;
                }
                else {
                    shuffleModeItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeItem = shuffleMenu.findItem(shuffleModeItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatModeItem = repeatMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Request code 50 is the return from the write-settings screen. With the grant and a pending
     * request, the flow moves on to the storage permission; without the grant, the pending pair is
     * dropped. super receives the result as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestWriteStorageAndSet(pendingRequestCode, pendingItemId);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * The scroll position and list state are saved at every pause, so refreshList can restore them
     * later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }


    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on the way out unless the manager is already saving it.
        if (playlistExpandable) {
            if (! Audio272186_PlaylistManager.isSaving(Audio272186.this)) {
                savePlaylist();
            }
        }

        // Cancelled before the cache service is unbound, since the task reads that service through
        // the activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so the next onStart binds again; audioService keeps its old
        // value.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // The cached views are dropped so that lookups after a restart find them afresh.
        titleView = null;
        seekBar = null;

        // Progress and blinking are reset so they don't outlive the visible screen, and the time
        // is left visible.
        hideRefreshAction();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * On return from the background, an expandable list is brought up to date from the manager's
     * last status: EXPANDED starts a new expansion, SAVED a load with a one-day maximum age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio272186_PlaylistManager.
                    readStatus(Audio272186.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }


    /**
     * Cancels a running fetch and drops the service reference; unbinding and the receivers were
     * already handled in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    
    /**
     * Always yields "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Each entry carries the row position as its item id and its action as its group id: 6 track
     * info, 1 ringtone, 2 notification sound, 3 alarm, 4 share; onContextItemSelected reads them
     * back. A position outside the list gets no entries, and a missing item gets a generic header
     * and no track info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);

                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a device with telephony as well as its gate flag.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Pins the share action to the bar with its icon, or removes it when disabled. The refresh
     * item is kept and remembered only when needRefreshAction holds, and a progress request that
     * arrived before the menu existed is replayed now. The base class's three-argument overload
     * finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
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
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        switch (item.getItemId()) {
            // This screen always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(Audio272186.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                success = true;
                break;

            case R.id.refresh:
                // The position is saved first, so the list comes back to the same place when the
                // expanded list arrives.
                saveListPosition();

                expandPlaylist();

                getAudioEventName();
                getActivityTitleForAnalytics();

                success = true;
                break;

            // Each repeat item does nothing and falls through to super when no playlist is loaded.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                    break;
                }
                success = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                    break;
                }
                success = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                    break;
                }
                success = false;
                break;

            case R.id.share:
                // The shared text is built in order: the service's now-playing text, unless it is
                // empty or the no_track text, plus the uri of a remote current item; otherwise our
                // list's current track through getNowPlayingText; and if it is still empty, the
                // app name.
                String nowPlaying = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        if (! title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentItem.uri;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    String appTitle = AppUtils.getAppName(Audio272186.this, appColor);
                    nowPlaying = getString(R.string.listening_to, appTitle);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);

                success = true;
                break;

            // success stays false for both shuffle items, so super also receives them after the
            // mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;

            // The stop action is sent only when the service is known, but the item counts as
            // handled either way.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio272186.this, audioService.getClass()));
                }
                success = true;
                break;

            default:
                success = false;
                break;
        }

        return success || super.onOptionsItemSelected(item);
    }


    /**
     * The menu item id is the list position and the group id selects the action, as set up in
     * onCreateContextMenu. Item id -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;

        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                // Where the platform gates WRITE_SETTINGS, the settings screen comes first;
                // otherwise the flow goes straight to the storage permission. The ringtone,
                // notification and alarm cases differ only in their code.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorageAndSet(1, position);
                            break;
                        }
                        requestWriteSettingsAndSet(1, position);
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorageAndSet(2, position);
                            break;
                        }
                        requestWriteSettingsAndSet(2, position);
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorageAndSet(3, position);
                            break;
                        }
                        requestWriteSettingsAndSet(3, position);
                    }
                    break;

                // Builds the share text for the chosen row; a missing playlist or item shows a
                // toast and nothing is sent.
                case 4:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String nowPlaying = getNowPlayingText(item);
                                if (nowPlaying.length() == 0) {
                                    String appTitle = AppUtils.getAppName(Audio272186.this, appColor);
                                    nowPlaying = getString(R.string.listening_to, appTitle);
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(Audio272186.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio272186.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Remembers the row and opens the progress dialog; onPrepareDialog then starts the
                // actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isLiveStream();
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads a cacheable, non-live item with auto-play, through the bound cache
                // service when it is available and otherwise by a DOWNLOAD intent; the third
                // download argument matches the AUTOPLAY extra of that intent.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isCacheable() && ! item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        item.uri, false, true);
                            }
                            else {
                                Intent tempIntent = new Intent(
                                        "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                tempIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI",
                                        item.uri);
                                tempIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                                startService(tempIntent);
                            }

                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as the previous case, without auto-play.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isCacheable() && ! item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        item.uri, false, false);
                                break;
                            }
                            Intent tempIntent = new Intent(
                                    "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            tempIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI",
                                    item.uri);
                            tempIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
                            startService(tempIntent);
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Both of these entries simply play the chosen row.
                case 14:
                    playTrack(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;

                // The pause goes to the service only when the row is the current track of the list
                // it is playing; any other row is ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                        if (isSameList && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    Audio272186.this, audioService.getClass()));
                        }
                    }
                    break;

                // Same check as for pause, sending the stop action.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isSameList =
                                playlist.isSameAs(audioService.getPlaylist());
                        if (isSameList && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    Audio272186.this, audioService.getClass()));
                        }
                    }
                    break;

                // Rewinds the current track of this list to 0 and resets its stored cache
                // progress; any other row only has its cache progress reset, which needs the cache
                // service. The rows are redrawn when anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        boolean isSameList =
                                playlist.isSameAs(audioService.getPlaylist());
                        if (isSameList && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the row's cached file through the bound service, or by a DELETE intent
                // when the service isn't bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(item.uri);
                                break;
                            }
                            Intent tempIntent = new Intent(
                                    "com.sytabex.musikpopsunda.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            tempIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item.uri);
                            startService(tempIntent);
                        }
                    }
                    break;

                default:
                    // Unknown groups return super's answer directly.
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }


    /**
     * Creates the two managed dialogs on first request: id 2 shows the collected track info and
     * clears showingTrackInfo on OK or cancel, and id 3 is the indeterminate progress shown during
     * a fetch. The platform reuses a created dialog and calls onPrepareDialog before each showing,
     * which is where both get their content.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).
                        setIcon(0).setView(trackInfoView).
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
                        }).
                        create();
                break;

            case 3:
                ProgressDialog trackBuilder = new ProgressDialog(this);
                dialog = trackBuilder;

                trackBuilder.setMessage(getString(R.string.getting_track_info));
                trackBuilder.setIndeterminate(true);
                trackBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a fetch runs: it cancels the task, forgets
                        // the item and removes the dialog, so the next showing creates a fresh
                        // one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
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
     * For id 2 it fills the info sections from the trackInfo fields; for id 3 it starts the fetch
     * for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {

            // Nothing is filled unless the dialog is meant to show and its view has been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistRule = trackInfoView.findViewById(R.id.artist_line);
                TextView artistContent = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // A section's heading, rule and text are shown together when its text is set and
                // hidden together otherwise; the same pattern repeats for album, year, the stream
                // status block and the description.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistRule != null) {
                        artistRule.setVisibility(View.VISIBLE);
                    }
                    if (artistContent != null) {
                        artistContent.setText(trackInfoArtist);
                        artistContent.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistRule != null) {
                        artistRule.setVisibility(View.GONE);
                    }
                    if (artistContent != null) {
                        artistContent.setVisibility(View.GONE);
                    }
                }
                
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumRule = trackInfoView.findViewById(R.id.album_line);
                TextView albumContent = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumRule != null) {
                        albumRule.setVisibility(View.VISIBLE);
                    }
                    if (albumContent != null) {
                        albumContent.setText(trackInfoAlbum);
                        albumContent.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumRule != null) {
                        albumRule.setVisibility(View.GONE);
                    }
                    if (albumContent != null) {
                        albumContent.setVisibility(View.GONE);
                    }
                }
                
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearRule = trackInfoView.findViewById(R.id.year_line);
                TextView yearContent = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearRule != null) {
                        yearRule.setVisibility(View.VISIBLE);
                    }
                    if (yearContent != null) {
                        yearContent.setText(trackInfoYear);
                        yearContent.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearRule != null) {
                        yearRule.setVisibility(View.GONE);
                    }
                    if (yearContent != null) {
                        yearContent.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastContent = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastContent != null) {
                        shoutcastContent.setText(trackInfoShoutcast);
                        shoutcastContent.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.GONE);
                    }
                    if (shoutcastContent != null) {
                        shoutcastContent.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionContent = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionRule != null) {
                        descriptionRule.setVisibility(View.VISIBLE);
                    }
                    if (descriptionContent != null) {
                        descriptionContent.setText(trackInfoDescription);
                        descriptionContent.setVisibility(View.VISIBLE);
                        
                        // The saved offset is restored only in the description section, and it is
                        // posted so it applies after the scroll view has laid out its new content.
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
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionRule != null) {
                        descriptionRule.setVisibility(View.GONE);
                    }
                    if (descriptionContent != null) {
                        descriptionContent.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == 3) {
            // The pending item is read once. A live stream gets an HTML fetch unless its uri
            // equals lastBadHtml, in which case empty metadata is shown right away. Assets are
            // read through an opened file descriptor and other items by uri. A missing item posts
            // a runnable to the handler instead of acting inside this call.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        // The task is stored before execute, so a cancel of the progress dialog
                        // can reach it.
                        HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio272186$16(this, item));
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoCallback respond = new Audio272186$17(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(respond);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder joined to the uri when a
                            // folder is set: folder "audio" and uri "a.mp3" give "audio/a.mp3",
                            // and a null or empty folder gives "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException e) {
                            // A file that can't be opened clears the pending fetch, so the item is
                            // not kept.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // Posted rather than called directly: the runnable removes dialog
                                // 3, which is still being prepared at this point.
                                handler.post(new Audio272186$18(this, item));
                            }
                        }
                    }
                    else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(respond);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Audio272186$19(this));
            }
        }
    }


    /**
     * True for a non-null uri that differs from lastBadHtml; with lastBadHtml null, any non-null
     * uri counts as new.
     */
    private boolean hasNewHtml(String iconToParse) {
        boolean hasNew = iconToParse != null && ! iconToParse.equals(lastBadHtml);
        return hasNew;
    }


    /**
     * True when the cache service gives a path for the uri and a file exists there; a missing
     * service or an empty uri gives false without touching the disk.
     */
    private boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }


    /**
     * Real metadata, meaning anything other than TrackMetadata.empty() compared by reference, adds
     * the song title under the item title after a blank line, so "Station" and "Tune" give
     * "Station", an empty line, then "Tune". It also builds the status block with one line each
     * for online state, listeners, peak, maximum and bitrate. Otherwise only the item title is
     * used and the status block is empty. Artist, album and year are always cleared, so those
     * sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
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
     * Lets code that holds only an activity reference reach the private showTrackInfo.
     */
    static void access$3100(Audio272186 activity, AudioItem item, TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    // The steps Audio272186$17 and $18 take around filling the fields: the task is done, the
    // dialog starts at the top, and no item is pending any more.
    static void access$5100(Audio272186 activity) {
        activity.trackInfoTask = null;
    }

    static void access$4900(Audio272186 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void access$5300(Audio272186 activity) {
        activity.trackInfoItem = null;
    }

    /**
     * Clears the pending fetch at once, then posts the dialog swap to the handler, so the swap
     * runs on the main thread whatever thread calls this. The posted step removes the progress
     * dialog, fills the info fields, starts scrolled to the top and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * Dispatches the control bar buttons by view id. Play, pause and stop need a known service;
     * previous and next move the service only while it plays this list, and otherwise just move
     * our list's cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Our list is handed to the service and played from its current index, or from 0
                // when there is no list, so play always switches playback to this screen's list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio272186.this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", index);

                    intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio272186.this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio272186.this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev) {
                // audioService is non-null here, since isPlayingThisPlaylist requires it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio272186.this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without playback of this list, only the highlighted position changes: the
                    // list steps back and the rows redraw.
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio272186.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio272186.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio272186.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and toasts the new state.
                if (getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * The row comes from pendingItemId, stored before the request, because this callback carries
     * only the code. Only a grant of the first permission sets the sound, and a refusal does
     * nothing further. Unknown codes go to super, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch(requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }


    /**
     * Receives the ringtone service's success and error broadcasts; neither one is acted on.
     */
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
     * Applies the playlist manager's results. Loaded and expanded lists are taken from the
     * manager's static current playlist, given the stored modes, synced with the service and
     * shown; a list that could not be loaded is expanded instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sytabex.musikpopsunda.Audio272186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before our list is replaced, so it compares the service with the old
                // list. No service makes it false, while a service without a list counts as the
                // same.
                boolean prevIsSameList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist)) {
                    prevIsSameList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist workingList =
                        Audio272186_PlaylistManager.getCurrentPlaylist();
                if (workingList != null) {
                    playlist = workingList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before the list is saved and handed over, so the
                    // service's current track and state are carried into the new list first.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    // The freshly loaded list is written straight back through the manager.
                    savePlaylist();

                    // prevIsSameList being true implies a service exists, so audioService is
                    // non-null here.
                    if (prevIsSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.sytabex.musikpopsunda.Audio272186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                expandPlaylist();
            }
            else if ("com.sytabex.musikpopsunda.Audio272186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                // Same steps as for a load, except that the list is not saved again, since
                // expandPlaylist asked the manager to save after expanding. Progress ends even
                // when no list came back.
                boolean isSameList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist)) {
                    isSameList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist workingList =
                        Audio272186_PlaylistManager.getCurrentPlaylist();
                if (workingList != null) {
                    playlist = workingList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.sytabex.musikpopsunda.Audio272186.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)) {
            }
            else if ("com.sytabex.musikpopsunda.Audio272186.PlaylistManager.broadcast.ERROR".
                    equals(action)) {
                // The status travels as an enum name; only ERROR_EXPANDING ends the progress
                // display, and an unknown name makes valueOf throw.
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
     * Not registered in onStart, so no broadcast reaches it there.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Updates the controls from the player service's broadcasts. Every broadcast is ignored while
     * the service plays a list other than ours, so another screen's playback never drives these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean relevant = isPlayingThisPlaylist();
            if (relevant) {
                if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                    intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    // The state arrives as an enum name; a missing or unknown name makes valueOf
                    // throw.
                    AudioService.PlaybackState playbackState =
                            AudioService.PlaybackState.valueOf(stateString);
                    switch (playbackState) {
                        // Preparing shows the new title and the pause button, stops any blink and
                        // starts the bar and the time at zero.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            
                            updatePlayPauseButtons(true);

                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;
                        // Stopped resets the bar, shows play and blanks the title unless it
                        // already reads no_track.
                        case Stopped:
                            resetSeekBar();

                            updatePlayPauseButtons(false);

                            stopBlinking();

                            if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        // Playing rereads everything through updateSeekBar, which also restarts
                        // the once-a-second poller.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            stopBlinking();
                            break;
                        // Paused shows play and starts the blink.
                        case Paused:
                            updatePlayPauseButtons(false);

                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // The rows are redrawn after every state change so each one can show the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the thumb and the time without a full seek bar
                    // refresh.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                    // An empty title becomes no_track. A real title that arrives while the service
                    // is stopped is blanked unless the screen already shows no_track, matching
                    // what the Stopped case shows.
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null &&
                                    ! statusText.equals(getString(R.string.no_track))) {
                                    title = "";
                                }
                            }
                        }
                    }
                    setTitleText(title);
                }
                else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without one changes
                    // nothing.
                    String errorMessage =
                            intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }


    // Brings the cache states of the playlist's tracks in line with the player and the files on disk.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist, its services
         * and isCached through it from the background thread.
         */
        Audio272186 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // For each track the cache knows, a downloaded flag is cleared unless file checks are
            // on and the file exists, so with checks off every downloaded flag is cleared. With
            // auto-download on, a QUEUED, cacheable, non-live track is downloaded. A PLAYING or
            // STREAMING mark on any track that is not the current one of this list becomes
            // STOPPED. The current track then gets STREAMING, PLAYING or PAUSED from the service.
            // The loop stops early once cancelled.
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean verifyFiles = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, isCurrent has no effect, since each use
                    // of it is paired with playingThisList.
                    AudioItem currentItem = playingThisList
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded && !(verifyFiles && activity.isCached(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisList && isCurrent) {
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
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(verifyFiles && activity.isCached(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The result tells onPostExecute whether any cache state changed.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled; onStop
         * cancels the task, so a stopped screen is not redrawn.
         */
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
    }
}
