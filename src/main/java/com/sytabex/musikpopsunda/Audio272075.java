/*
 * Runs a music screen: a RecyclerView playlist with play, pause, previous, next, seek, shuffle and
 * repeat controls that drive a bound AudioService, plus a bound AudioCacheService whose per-track
 * cache states a background task reconciles with the list. The playlist is either built at once
 * from resource arrays or, when those arrays need expanding, loaded, expanded and saved by the
 * playlist manager service, which answers through broadcasts that replace the shown playlist and
 * hand it to the player. onStart binds both services and registers three receivers, and onStop
 * undoes each of these, so audioService is null before the player connects and its users check for
 * that. Shuffle and repeat modes live in shared preferences and are copied into both the screen's
 * and the player's playlists. Long-press menus set ringtones after a two-step permission flow,
 * share tracks, manage cached downloads and open a track info dialog filled by asynchronous
 * lookups.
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

import com.sytabex.musikpopsunda.Playlist.RepeatMode;
import com.sytabex.musikpopsunda.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Main UI for the audio template app.
 */
public class Audio272075 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Name of the shared preferences file holding the shuffle and repeat mode names under
   * "PLAYLIST_MODE" and "REPEAT_MODE"; the scroll index and playback state go to the separate
   * getPreferences store instead.
   */
  private static final String PREFS_NAME = "com.sytabex.musikpopsunda.AudioActivity";
  /**
   * Bundle keys from here through PLAYLIST_IS_EXPANDABLE are written by onSaveInstanceState and
   * read back in onCreate, so a key renamed in one place must be renamed in both.
   */
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String LAST_BAD_HTML = "LastBad7Html";
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATUS_TEXT2 = "StatusText";
  private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String NEEDS_REFRESH_ACTION = "NeedRefreshAction";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  /**
   * Passed to loadPlaylist as the maximum age in milliseconds of the saved playlist file;
   * 86,400,000 ms works out to 24 hours.
   */
  private static final long PLAYLIST_REFRESH_INTERVAL = 86400000L;
  /**
   * Managed dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Request code for the system write-settings screen, matched in onActivityResult; it must differ
   * from codes 1 to 3, which requestSaveAndSet uses as storage permission request codes.
   */
  private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
  private static boolean firstLaunch = true;
  /**
   * Static helper shared by every instance; only isParentReachable uses it here.
   */
  private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

  /**
   * -1 means not yet resolved; onCreate fills it from AppUtils, and the share paths pass it to
   * AppUtils.getAppName.
   */
  int defaultColor = -1;
  private int toolbarColor;
  private String statusText;

  /**
   * Ringtone kind (1 ringtone, 2 notification, 3 alarm, matching the context menu group ids) and
   * track position kept while permission dialogs are open; -1 in either means nothing pending, and
   * every grant, refusal or cancel resets both.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;

  /**
   * The screen's copy of the playlist; it may be swapped for the player's own copy in
   * onServiceConnected, or for the manager's result in PlaylistManagerReceiver.
   */
  private Playlist playlist;
  private PlayerType playerType = PlayerType.STREAM;
  private AudioService audioService;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private CacheSession cacheSession;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheUpdateTask cacheUpdateTask;

  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being fetched; it is non-null while the progress dialog is up and is
   * saved in the bundle so a recreated activity can restart the lookup.
   */
  AudioItem gettingTrackInfo;
  /**
   * The running lookup, kept so onDestroy or a cancel on the progress dialog can stop it;
   * showTrackInfo and stopTrackInfoLookup clear it when the lookup ends.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URL compared by hasNewTrackInfo; a live stream whose URL equals it gets an empty info dialog
   * without a new page fetch. It is carried across recreation in the bundle.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource track arrays need expanding; only then does the playlist come from the
   * manager's broadcasts, get saved in onStop and get reloaded in onRestart.
   */
  private boolean playlistExpandable;
  private boolean refreshPending;
  private boolean retainingConfig;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem menuRefresh;
  /**
   * Records that the refresh animation was asked for before the refresh menu item existed;
   * onCreateOptionsMenu replays it once the menu is built.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
   * restored from the bundle.
   */
  private boolean needRefreshAction;

  /**
   * True while the track info dialog should be up; cleared by its OK button or cancel, and saved
   * so onCreate can tell a dialog is being restored.
   */
  boolean showingTrackInfo;
  /**
   * Reused by showToast so a new status message replaces the one on screen instead of queueing
   * behind it.
   */
  private Toast toast = null;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Recomputed by applyToolbarColors: defaultIconColor tints the transport buttons, texts and an
   * active mode indicator, iconColor tints an inactive one.
   */
  private int defaultIconColor = 0xdfffffff;
  private int iconColor = 0xdfffffff;

  /**
   * serviceBindRequested stops onStart from binding a second time while a bind is still waiting
   * for onServiceConnected; onStop resets both flags after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;

  /**
   * Gate the ringtone, notification, alarm and share context menu entries and the toolbar share
   * action; onContextItemSelected checks them again before acting.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  /**
   * Visibility the blink tick applies next to the elapsed time view.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so posted runnables run on the thread that built the UI; used to
   * change dialogs from lookup callbacks.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;

  /**
   * Player connection: on connect it takes the service instance from the binder, syncs the seek
   * bar, resolves which copy of the playlist both sides use, and refreshes the mode indicators.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is this app's ServiceBinder, whose serviceReference yields the AudioService
      // instance used directly from here on.
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioService = (AudioService) serviceBinder.serviceReference.get();
      serviceBound = true;
      updateSeekBar();
      // A paused player is shown by blinking the elapsed time.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      // If the player already holds a non-empty playlist that isSameAs ours, the screen adopts the
      // player's copy so its current index and state show; a different playlist in the player is
      // left alone, and an empty or missing one is replaced by ours.
      if (playlist != null && audioService != null) {
        Playlist pPlaylist = audioService.getPlaylist();
        if (pPlaylist != null && pPlaylist.size() != 0) {
          if (playlist.isSameAs(pPlaylist)) {
            // use the service's copy of this playlist
            playlist = pPlaylist;
            // Resetting startIndex and turning autoplay off hands the playlist over without
            // starting playback.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.setPlaylist(pPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }
      // Runs last so the indicators reflect whichever playlist was settled on above.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy, so later calls
      // may still reach the old instance.
      serviceBound = false;
    }
  };

  /**
   * Cache connection: on connect it names this screen's cache file and starts a CacheUpdateTask to
   * reconcile cache records with the playlist; onStop cancels that task before unbinding.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.requestCacheFile("Audio272075_cache.dat");
      cacheUpdateTask = new CacheUpdateTask();
      cacheUpdateTask.activity = Audio272075.this;
      cacheUpdateTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheSession = null;
    }
  };

  // toggles the elapsed time view on and off
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
  {
    @Override public final void run()
    {
      // Each tick applies blinkVisible and then flips it, so the elapsed time alternates between
      // shown and hidden; stopBlinking and onStop stop the timer and leave the view visible.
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
   * Reschedules itself every 1000 ms only while the player reports playing, so a pause or stop
   * ends the loop until updateSeekBar starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the player has none, and the time label falls back to "0:00".
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Lowercases "Audio", giving "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio272075_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return sharedHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Runs each time the options menu opens, checking the submenu entries that match the stored
   * modes; any shuffle mode other than SEQUENTIAL checks "on", and an unknown repeat mode checks
   * "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
      if (shuffleSubMenu != null) {
        MenuItem shuffleMode;
        ShuffleMode shuffleType = getShuffleMode();
        if (shuffleType == ShuffleMode.SEQUENTIAL) {
          shuffleMode = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
        } else {
          shuffleMode = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
        }
        if (shuffleMode != null) {
          shuffleMode.setChecked(true);
        }
      }
    }
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
      if (repeatSubMenu != null) {
        MenuItem repeatMode;
        RepeatMode repeatType = getRepeatMode();
        switch (repeatType) {
          case OFF:
            repeatMode = repeatSubMenu.findItem(R.id.repeat_mode_off);
            break;
          case ONE_TRACK:
            repeatMode = repeatSubMenu.findItem(R.id.repeat_mode_single);
            break;
          case ALL_TRACKS:
            repeatMode = repeatSubMenu.findItem(R.id.repeat_mode_all);
            break;
          default:
            repeatMode = repeatSubMenu.findItem(R.id.repeat_mode_off);
            break;
        }
        if (repeatMode != null) {
          repeatMode.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * A color of -1 means no swatch colour, so the control bar keeps its background; textColor is
   * forwarded, and applyToolbarColors treats -1 as "use the toolbar theme".
   */
  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    if (color != -1) {
      toolbarColor = color;
      LinearLayout controlView = (LinearLayout) findViewById(R.id.music_controls);
      if (controlView != null) {
        controlView.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(textColor);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio272075_activity_title);
    // Inflates the control bar into its stub before any button lookups below, which would
    // otherwise find nothing.
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout instead of taking one from
      // the stub.
      musicControls.setInflatedId(View.NO_ID);
      View view = musicControls.inflate();
      if (view == null) {
        musicControls.setVisibility(View.GONE);
      }
    }
    // Buttons are looked up once, cached and null-checked, because the inflated layout may lack
    // any of them.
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
    // The recycler view is used without a null check here and in later handlers, so the layout
    // must contain R.id.recycler.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultColor == -1) {
      defaultColor = AppUtils.getDefaultColor(this);
    }

    boolean hasTrackInfo = false;
    // Restores track info and status state; hasTrackInfo is true when a lookup was in progress or
    // the dialog was showing when the state was saved.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
      gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      hasTrackInfo = gettingTrackInfo != null || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT2);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(NEEDS_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }
    refreshPending = false;

    // When the playlist manager is idle, the resource arrays decide the path: expandable playlists
    // are loaded from the saved JSON file and arrive later by broadcast, others are built here at
    // once and shown.
    if (!Audio272075_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio272075_track_types, R.array.Audio272075_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The refresh interval is the allowed file age normally; 0 is passed instead when a track
        // info dialog or lookup is being restored.
        loadPlaylist(!showingTrackInfo && !hasTrackInfo ? PLAYLIST_REFRESH_INTERVAL : 0L);
      } else {
        // The key, source, modes and class name given to the expander are the same ones
        // expandPlaylist uses, so both paths build playlists with the same identity.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio272075/playlist_755302_544913_272075";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
            R.array.Audio272075_track_files, R.array.Audio272075_track_titles, R.array.Audio272075_track_descriptions, R.array.Audio272075_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.className = getClass().getName();
        playlist = resourceExpander.build();
        refreshList();
      }
    } else {
      // The manager is already busy, so its broadcast will deliver the playlist; a fresh start
      // still works out whether the arrays are expandable, and an expansion in progress shows the
      // refresh animation, deferred if the menu is not built yet.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio272075_track_types, R.array.Audio272075_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio272075_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // Uses the toolbar theme's colours until onToolbarSwatchReady supplies others.
    applyToolbarColors(-1);
  }

  /**
   * Binding and registration mirror onStop: each receiver is created and registered only when its
   * field is null, and onStop unregisters and nulls it, so every start pairs with exactly one
   * stop.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      // The START action with PLAYER_TYPE 0 is sent as the bind intent; BIND_AUTO_CREATE creates
      // the player service if it is not running.
      Intent bindIntent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
      bindIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
      bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Receives player state, position, now-playing text, track change and error broadcasts;
    // AudioServiceReceiver ignores them unless the player holds this screen's playlist.
    if (audioServiceReceiver == null) {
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
    // Listens for the ringtone service's success and error actions.
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }
    // Listens for the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts,
    // which drive the expandable playlist flow.
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.Audio272075.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.sytabex.musikpopsunda.Audio272075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.sytabex.musikpopsunda.Audio272075.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.sytabex.musikpopsunda.Audio272075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.sytabex.musikpopsunda.Audio272075.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Until the player connects, audioService is null and this only disables the seek bar;
    // onServiceConnected calls it again.
    updateSeekBar();
  }

  @Override
  protected void onPause() {
    // Persists the list scroll position and playback state each time the screen loses focus.
    super.onPause();
    savePlaybackState();
    retainingConfig = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks a configuration-change restart; onPause clears the flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, then tears
   * down in the reverse of onStart.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio272075_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // The cache task reads audioCacheService, so it is cancelled before the cache service is
    // unbound.
    if (cacheUpdateTask != null) {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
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
    // Nulling the cached title view makes the next updateSeekBar reload the title from the player;
    // the seek bar is looked up again there anyway.
    trackTitleView = null;
    seekBar = null;
    // The refresh animation and time blink stop while the screen is hidden, and the elapsed time
    // is left visible for the next start.
    stopRefreshAnimation();
    if (blinkHelper != null) {
      blinkHelper.stop();
    }
    if (currentTimeView != null) {
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Cancels a pending track lookup so its callback does not act on a destroyed activity, and drops
   * the player reference.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfo = null;
    audioService = null;
  }

  /**
   * The share item is forced into the toolbar when sharing is enabled and removed otherwise; the
   * refresh item is kept only when needRefreshAction is set, and a deferred refresh animation is
   * started once it exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      menuRefresh = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      menuRefresh = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Returns true for the cases that set handled; the shuffle cases leave it false, so the base
   * class also sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    String textToShare = "";
    switch (item.getItemId()) {
      case R.id.share:
        handled = true;
        // Builds the share text from the player when it has a track: the now-playing text, skipped
        // when empty or equal to the "no track" string, then the item's URI for remote items; a
        // title "Song A" on a remote item gives listening_to("Song A") plus a space and the URI.
        if (audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            textToShare = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.isRemote()) {
            if (textToShare.length() > 0) {
              textToShare += " ";
            }
            textToShare += item2.uri;
          }
        } else {
          // With no track in the player, the screen's current playlist item is described through
          // getListeningText.
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item2 = playlist.getCurrentItem();
            textToShare = getListeningText(item2);
          }
        }
        // With nothing to describe, the text names the app instead.
        if (textToShare.length() == 0) {
          textToShare = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
        startActivity(sendIntent);
        break;
      case R.id.goto_current_track:
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        break;
      // Repeat changes count as handled only when a playlist exists; otherwise the base class gets
      // the item.
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      // Stop is sent as a start-service intent carrying the player's stop action.
      case R.id.stop:
        handled = true;
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // Saves the scroll position before the manager re-expands the playlist, whose result arrives
      // as a PLAYLIST_EXPANDED broadcast.
      case R.id.refresh:
        handled = true;
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * The scroll offset is read from the live dialog only while it is showing; otherwise the key is
   * not written and onCreate reads it back as 0.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (gettingTrackInfo != null) {
      savedInstanceState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
    }
    savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
    savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    // Track info fields are saved even when no dialog shows, so a restored dialog shows the same
    // text.
    savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
    savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
    savedInstanceState.putBoolean(NEEDS_REFRESH_ACTION, needRefreshAction);
    savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    savedInstanceState.putString(STATUS_TEXT2, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Transport controls act through intents to the player service; previous and next fall back to
   * moving only the screen's cursor when the player holds another playlist.
   */
  @Override public void onClick(View view)
  {
    if (view == null) return;
    final int iViewId = view.getId();
    // Play hands the screen's playlist to the player and starts at its current index, or at index
    // 0 when there is no playlist.
    if (iViewId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        playIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (iViewId == R.id.pause) {
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
    } else if (iViewId == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    } else if (iViewId == R.id.prev) {
      // While the player holds this playlist the service moves tracks; otherwise only the screen's
      // cursor moves and the list is redrawn, and nothing starts playing.
      if (isPlayingThisPlaylist()) {
        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(prevIntent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
          if (playlistAdapter != null) {
            playlistAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (iViewId == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
      } else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
          if (playlistAdapter != null) {
            playlistAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (iViewId == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
      ShuffleMode shuffleType = getShuffleMode();
      if (shuffleType == ShuffleMode.SEQUENTIAL) {
        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (iViewId == R.id.indicator_repeat) {
      // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting each step.
      RepeatMode repeatType = getRepeatMode();
      switch (repeatType) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override public final void onItemClick(int position)
  {
    // Negative positions, such as the -1 a row reports when it has no adapter position, are
    // ignored.
    if (position >= 0) {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Moves the playlist cursor to the row, then hands the playlist to the player and sends a play
   * intent for that index; nothing is sent unless the adapter has an item there and the player is
   * connected.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", position);
      startService(playIntent);
      // Clearing the cached title view makes updateSeekBar reload the title from the player.
      trackTitleView = null;
      // If the player is not bound yet, the same play intent is used to bind it, and
      // onServiceConnected refreshes the seek bar later.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /**
   * Each entry's group id selects the action and its item id carries the track position, so
   * onContextItemSelected reads the position back from getItemId.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        // Track info is offered only when the row has an item, and the ringtone entry only on
        // devices with telephony.
        contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasTelephony()) {
        contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * The item id is the track position and the group id picks the action; an id of -1 and unknown
   * groups go to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    boolean processed = true;
    int position = menuItem.getItemId();
    if (position != -1) {
      switch (menuItem.getGroupId()) {
        // Groups 1 to 3 first need permission to write system settings, then requestSaveAndSet
        // checks storage permission, so both permissions stand before the ringtone service starts.
        case 1:
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              requestSaveAndSet(1, position);
            } else {
              requestWriteSettingsPermission(1, position);
            }
          }
          break;
        case 2:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              requestSaveAndSet(2, position);
            } else {
              requestWriteSettingsPermission(2, position);
            }
          }
          break;
        case 3:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              requestSaveAndSet(3, position);
            } else {
              requestWriteSettingsPermission(3, position);
            }
          }
          break;
        // Shares the chosen track's listening text, or the app name when that text is empty.
        case 4: {
          if (shareMenuEnabled) {
            Intent sendIntent = null;
            String textToShare = "";
            if (playlist != null) {
              AudioItem item = playlist.getItem(position);
              if (item != null) {
                textToShare = getListeningText(item);
                if (textToShare.length() == 0) {
                  textToShare = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
          break;
        }
        // Remembers the item and opens the progress dialog; onPrepareDialog starts the actual
        // lookup.
        case 6: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              gettingTrackInfo = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        }
        // Group 11 downloads a cacheable, non-live item with autoplay, group 12 without it; with
        // no bound cache service the request goes to AudioCacheService as a download intent
        // carrying the URI.
        case 11: {
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(item.uri, false, true);
              } else {
                Intent cacheIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                    AudioCacheService.class);
                cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item.uri);
                cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                startService(cacheIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        }
        case 12: {
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(item.uri, false, false);
              } else {
                Intent cacheIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                    AudioCacheService.class);
                cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item.uri);
                cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
          break;
        }
        // Cancelling a download needs a bound cache service; without one nothing is done.
        case 13: {
          if (playlist != null && audioCacheService != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              audioCacheService.cancelDownload(item.uri);
            }
          }
          break;
        }
        // Groups 14 and 15 both play the chosen track.
        case 14:
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 15:
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        // Pause and stop act only when the player holds this playlist and the chosen row is its
        // current track.
        case 16:
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
          break;
        case 17: {
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
          break;
        }
        // Rewinds a track: the current track of the playing playlist is also sought to 0 in the
        // player; any other track only has its cached progress reset, which needs a bound cache
        // service. The list is redrawn when something changed.
        case 18: {
          if (audioService != null && playlist != null) {
            boolean changed = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                String uri = playlist.getUri(position);
                audioCacheService.setProgress(uri, 0);
              }
              changed = true;
            } else if (audioCacheService != null) {
              String uri = playlist.getUri(position);
              audioCacheService.setProgress(uri, 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
              if (playlistAdapter != null) {
                playlistAdapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        // Deletes the cached file directly, or through a DELETE intent when the cache service is
        // not bound.
        case 19: {
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCacheFile(item.uri);
              } else {
                Intent cacheIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item.uri);
                startService(cacheIntent);
              }
            }
          }
          break;
        }
        default:
          processed = super.onContextItemSelected(menuItem);
      }
    } else {
      processed = super.onContextItemSelected(menuItem);
    }
    return processed;
  }

  /**
   * Builds "title (artist, album, year)" from whichever parts are non-empty, adding a space and
   * the URI for remote items, and wraps the result in the listening_to string; title "Song",
   * artist "A" and album "B" give "Song (A, B)".
   */
  private String getListeningText(AudioItem item) {
    String listeningText = "";
    if (item != null) {
      String itemTitle = item.title;
      if (itemTitle != null && itemTitle.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length()>0;
        boolean hasAlbum = album != null && album.length()>0;
        boolean hasYear = year != null && year.length()>0;
        if (hasArtist || hasAlbum || hasYear) {
          itemTitle += " (";
          if (hasArtist) {
            itemTitle += artist;
            if (hasAlbum) {
              itemTitle += ", " + album;
            }
            if (hasYear) {
              itemTitle += ", " + year;
            }
          } else if (hasAlbum) {
            itemTitle += album;
            if (hasYear) {
              itemTitle += ", " + year;
            }
          } else if (hasYear) {
            itemTitle += year;
          }
          itemTitle += ")";
        }
        listeningText = itemTitle;
        if (item.isRemote()) {
          if (listeningText.length() > 0) {
            listeningText += " ";
          }
          listeningText += item.uri;
        }
      } else {
        // An item with no title is described by its URI alone; with neither, and also for a null
        // item, the listening_to string wraps an empty text.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          listeningText = item.uri;
        }
      }
    }
    listeningText = getString(R.string.listening_to, listeningText);
    return listeningText;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Managed dialogs are created once and reused until removeDialog drops them; onPrepareDialog
   * fills them each time they are shown.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO:
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setIcon(0)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              // Both OK and cancel clear showingTrackInfo so the dialog is not reopened after
              // recreation.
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
        break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the lookup and removes the dialog so the next
        // request builds a fresh one; it acts only while a task is recorded.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public final void onCancel(DialogInterface dialog)
          {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfo = null;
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
   * Runs on every showDialog, including the automatic reshow after recreation, so track info is
   * rebuilt from the fields and a lookup restarts from gettingTrackInfo.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {

        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          // Each section below shows its heading, divider and text only when its field is
          // non-empty, and hides all three otherwise.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleView.setText(trackInfoTitle);
          } else {
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistDivider = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistDivider != null) {
            artistDivider.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistDivider != null) {
            artistDivider.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumDivider = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumDivider != null) {
            albumDivider.setVisibility(View.VISIBLE);
          }
          if (albumView != null) {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumDivider != null) {
            albumDivider.setVisibility(View.GONE);
          }
          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearDivider = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearDivider != null) {
            yearDivider.setVisibility(View.VISIBLE);
          }
          if (yearView != null) {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearDivider != null) {
            yearDivider.setVisibility(View.GONE);
          }
          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastDivider != null) {
            shoutcastDivider.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null) {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastDivider != null) {
            shoutcastDivider.setVisibility(View.GONE);
          }
          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionDivider != null) {
            descriptionDivider.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null) {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);

            // The saved scroll offset is applied through post so it runs after the dialog's views
            // are laid out; it is only restored when a description is present.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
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
          if (descriptionDivider != null) {
            descriptionDivider.setVisibility(View.GONE);
          }
          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Chooses the lookup by item kind: a live stream fetches its page unless its URL is the last
      // bad one, an asset is read from a file descriptor, and anything else is read as a stream
      // from its URI.
      final AudioItem audioItem = gettingTrackInfo;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          final String url = audioItem.uri;
          // A null URL or one equal to lastBadHtml skips the fetch and opens the info dialog with
          // empty metadata.
          if (hasNewTrackInfo(url)) {
            gettingTrackInfo = audioItem;
            HtmlFetchTask.LoadCallback callback = new Audio272075$16(this, audioItem);
            HtmlFetchTask task = new HtmlFetchTask(callback);
            trackInfoTask = task;
            task.execute(url);
          } else {
            showTrackInfo(audioItem, TrackMetadata.empty());
          }
        } else {
          gettingTrackInfo = audioItem;
          TrackInfoCallback callback = new Audio272075$17(this, audioItem);
          if (audioItem.isAsset()) {
            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
            trackInfoTask = task;
            try {
              String uri = audioItem.uri;
              // A playlist folder is prefixed to the asset path, so folder "music" and URI "a.mp3"
              // open "music/a.mp3".
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                uri = folder + "/" + uri;
              }
              task.execute(getAssets().openFd(uri));
            } catch (IOException e) {
              e.printStackTrace();
              // If the asset cannot be opened, the lookup state is cleared and a callback is
              // posted instead of running the task.
              trackInfoTask = null;
              gettingTrackInfo = null;
              if (handler != null) {
                handler.post(new Audio272075$18(this, audioItem));
              }
            }
          } else {
            // The stream task receives the callback and the item's URI.
            StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
            trackInfoTask = task;
            task.execute(audioItem.uri);
          }
        }
      } else {
        // With no item to look up, the progress dialog is removed and the failure is reported.
        // The removal is posted so it runs after showDialog returns.
        if (handler != null) {
          handler.post(new Audio272075$19(this));
        }
      }
    }
  }

  /**
   * Removes both track info dialogs, so the one shown next is created afresh.
   */
  void dismissAllDialogs() {
    removeDialog(DIALOG_TRACK_INFO);
    removeDialog(DIALOG_GETTING_TRACK_INFO);
  }

  /**
   * Forgets the finished lookup, so a cancel on the progress dialog no longer acts on it.
   */
  void stopTrackInfoLookup() {
    trackInfoTask = null;
    gettingTrackInfo = null;
  }

  /**
   * False for a null URL or one equal to lastBadHtml; callers use it to decide whether a fetch is
   * worth doing.
   */
  private boolean hasNewTrackInfo(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Ends a lookup: clears the task first so a late cancel does nothing, then on the handler
   * removes the progress dialog, fills the track info fields and shows the info dialog.
   */
  void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
    trackInfoTask = null;
    gettingTrackInfo = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          // Metadata counts as present only when it is not the shared TrackMetadata.empty()
          // object; the song title is appended after two line separators, so "Station" and "Song"
          // give Station, a blank line, then Song.
          if (metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = audioItem.title + newLine + newLine + metadata.getSongTitle();
            } else {
              trackInfoTitle = audioItem.title;
            }
            // The stream section lists online or offline status, then current and unique
            // listeners, peak listeners, max listeners and bitrate, one per line.
            trackInfoShoutcast = "";
            trackInfoShoutcast += metadata.online != 0
                ? getString(R.string.metadata_status_online)
                : getString(R.string.metadata_status_offline);
            trackInfoShoutcast +=
                newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            trackInfoShoutcast += newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            trackInfoShoutcast += newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            trackInfoShoutcast += newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
          } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are always blanked here, so their sections stay hidden; the
          // description comes from the item and the scroll offset restarts at 0.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          hasNewTrackInfo(audioItem.uri);
        }
      });
    }
  }

  /**
   * Records the request, then needs storage write permission; the ringtone type doubles as the
   * permission request code so onRequestPermissionsResult can map 1, 2 and 3 back to a
   * RingtoneManager type.
   */
  private void requestSaveAndSet(int type, int trackIndex) {
    pendingRingtoneType = type;
    pendingTrackIndex = trackIndex;
    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // explain why the file save permission is needed
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The positive button requests the permission using the pending type as
                    // request code; the negative button or cancel forgets the request.
                    ActivityCompat.requestPermissions(Audio272075.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                  default:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dialog)
              {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
              }
            }
        );
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      // permission already granted
      switch (type) {
        // With permission already held the sound is set at once and the pending request is
        // cleared.
        case 1:
          setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Checks that external storage is mounted, the position is valid, the item is not a live stream
   * and, for ringtones, that the device has telephony; only then is SetRingtoneService started
   * with the item, playlist folder and RingtoneManager type.
   */
  private void setRingtoneOrSound(int position, int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
            ringtoneIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            ringtoneIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", type);
            startService(ringtoneIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types have a name; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String typeName = null;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return typeName;
  }

  /**
   * Settings.System.canWrite exists from API 23 (M); earlier versions need no runtime grant, so
   * true is returned.
   */
  private boolean canWriteSettings() {
    boolean writeSettings;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      writeSettings = Settings.System.canWrite(this);
    } else {
      writeSettings = true;
    }
    return writeSettings;
  }

  /**
   * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as none.
   */
  private boolean hasTelephony() {
    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Records the request and asks for write-settings access; the positive button opens the system
   * screen for this package, whose result returns to onActivityResult.
   */
  private void requestWriteSettingsPermission(int type, int trackIndex) {
    pendingRingtoneType = type;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
              default:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument;
   * cancelling goes to cancelListener.
   */
  private void showPermissionDialog(String rationalText,
                                    DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(rationalText)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * For expandable playlists, refreshes the ad and follows the manager's status: EXPANDED re-runs
   * expansion, SAVED reloads within the refresh interval, any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio272075_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(PLAYLIST_REFRESH_INTERVAL);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * After the write-settings screen, a granted access continues the pending request into the
   * storage permission step; a refusal drops it.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    switch (requestCode) {
      case WRITE_SETTINGS_REQUEST_CODE:
        if (canWriteSettings()) {
          if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
            requestSaveAndSet(pendingRingtoneType, pendingTrackIndex);
          }
        } else {
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Codes 1 to 3 are the ringtone types used in requestSaveAndSet; the pending request is cleared
   * after every result, including codes handled by the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * The time and title setters look their view up lazily and cache it, doing nothing when the
   * layout has no such view.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * The text is stored even when no view exists, so it is saved in the bundle and reapplied by
   * onCreate.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Pause shows only when the player is playing this screen's playlist; a player busy with
    // another playlist leaves play visible.
    boolean visible = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (visible) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (visible) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Looks the seek bar up again on each call because onStop clears it; it stays disabled unless
   * the player holds this playlist.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // The bar's maximum is the track duration, so progress and seeking use the same units
          // the player reports; -1 position or duration shows "0:00".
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
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          // Starts the once-a-second progress loop only while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A new listener is installed on every call; drags by the user seek the player only while
        // it still holds this playlist.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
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
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Starts the elapsed time blink, used while the player is paused.
   */
  private void startBlinking() {
    if (blinkHelper != null) {
      blinkHelper.start();
    }
  }

  // stops blinking and leaves the elapsed time visible
  private void stopBlinking() {
    if (blinkHelper != null && currentTimeView != null) {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Reads both modes from preferences and redraws their indicators.
   */
  void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * True only when the cache service is bound and the cache file for the URI exists on disk.
   */
  private boolean isCachedFileAvailable(String uri) {
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File(audioCacheService.getFilePath(uri)).exists();
  }

  // hands a freshly loaded playlist to the service, keeping the current track position
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the player's playlist differs from the screen's and is not the same playlist as the
        // new one, the player is left untouched.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // Keeps the player's index when its item still matches the player's current item;
          // otherwise the current item is searched for in the new playlist, first as an item, then
          // by URI.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
          // An index of -1 or one out of range leaves the new playlist's cursor as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes the player's playback state before it is handed over.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Applies the mode to the screen's playlist, shuffling it when turned on, then to the player's
   * playlist, which is reshuffled only when its order does not already match the screen's; the
   * mode name is persisted with commit.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String statusMsg) {
    Playlist playerPlaylist = null;
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    if (audioService != null) {
      playerPlaylist = audioService.getPlaylist();
    }
    if (playerPlaylist != null) {
      playerPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          // When both refer to the same object the orders already match, so it is not shuffled
          // twice.
          if (!playerPlaylist.hasSameOrder(playlist)) {
            playerPlaylist.shuffle();
          }
        } else {
          playerPlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (statusMsg != null && statusMsg.length() > 0) {
      showToast(statusMsg);
    }
  }

  /**
   * The stored name wins over any playlist; the default is SEQUENTIAL, and Enum.valueOf throws
   * IllegalArgumentException for a stored name that is not a ShuffleMode constant.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleType = null;
    SharedPreferences preferences =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      String shuffleMode = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
      shuffleType = ShuffleMode.valueOf(shuffleMode);
    }
    // Falls back to the playlist, then the player, then SEQUENTIAL, only when no preferences
    // object is returned.
    if (shuffleType == null) {
      if (playlist != null) {
        shuffleType = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleType = audioService.getShuffleMode();
      } else {
        shuffleType = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleType;
  }

  /**
   * Pushes the repeat mode to the player and the screen's playlist, redraws the indicator and
   * persists the name.
   */
  private void setRepeatMode(RepeatMode repeatMode, String statusMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (statusMessage != null && statusMessage.length() > 0) {
      showToast(statusMessage);
    }
  }

  /**
   * Reads the stored repeat mode, defaulting to OFF, with the same fallbacks and valueOf rule as
   * getShuffleMode.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = null;
    SharedPreferences preferences =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      String repeatModeName = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
      repeatMode = RepeatMode.valueOf(repeatModeName);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Creates the adapter on first use with this activity as click and context menu listener, later
   * only swaps its playlist, then scrolls to the row saved by savePlaybackState.
   */
  private void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272075);
        recyclerView.setAdapter(playlistAdapter);
      } else {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
          playlistAdapter.setPlaylist(playlist);
        }
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        int index = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }
      // With a pending refresh, the first track plays if the player is stopped, or paused on
      // another playlist.
      if (refreshPending && playlist != null && audioService != null) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
        refreshPending = false;
      }
    }
  }

  /**
   * Asks the playlist manager to expand the resource arrays into a playlist and save it to the
   * JSON file; the outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
   */
  private void expandPlaylist() {
    Intent expanderIntent = new Intent("com.sytabex.musikpopsunda.Audio272075.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio272075_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio272075/playlist_755302_544913_272075";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    // The playlist shell with this screen's key and modes is parked in the manager's static slot
    // rather than put in the intent.
    Audio272075_PlaylistManager.setCurrentPlaylist(expander.build());
    expanderIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272075_track_files);
    expanderIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272075_track_titles);
    expanderIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272075_track_descriptions);
    expanderIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272075_track_types);
    expanderIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272075_playlist.json");
    expanderIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expanderIntent);
    startRefreshAnimation();
  }

  /**
   * Asks the manager to load the saved JSON file no older than maxAge milliseconds; the answer is
   * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent loadIntent = new Intent("com.sytabex.musikpopsunda.Audio272075.PlaylistManager.action.LOAD", null,
        this, Audio272075_PlaylistManager.class);
    loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272075_playlist.json");
    loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }

  /**
   * The playlist travels through the manager's static slot, set before the save intent is sent.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.sytabex.musikpopsunda.Audio272075.PlaylistManager.action.SAVE", null,
        this, Audio272075_PlaylistManager.class);
    saveIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272075_playlist.json");
    Audio272075_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Stores the first fully visible row, with -1 stored as 0, and, when a playlist exists, its
   * playback state name and current index.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (scrollIndex == -1) {
        scrollIndex = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", scrollIndex);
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
   * Expands the refresh item's action view; when the menu is not built yet the request is
   * remembered and replayed by onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (menuRefresh != null) {
      MenuItemCompat.expandActionView(menuRefresh);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (menuRefresh != null) {
      MenuItemCompat.collapseActionView(menuRefresh);
    }
    startProgressWhenReady = false;
  }

  /**
   * "Playing" here only means the player holds this screen's playlist, whatever its playback
   * state.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * A text color of -1 takes the primary color of the toolbar theme when that attribute resolves;
   * the indicator color is the theme's secondary color with defaultIconColor as fallback.
   */
  private void applyToolbarColors(int textColor) {
    if (textColor == -1) {
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        defaultIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
      }
    } else {
      defaultIconColor = textColor;
    }
    iconColor = defaultIconColor;
    int iconColor2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (iconColor2 != 0) {
      iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, iconColor2), defaultIconColor);
    }
    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView) findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(defaultIconColor);
    }
    TextView currentTimeText = (TextView) findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(defaultIconColor);
    }
    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }
    // Mode indicators take iconColor here; updateShuffleIndicator and updateRepeatIndicator
    // recolor an active mode with defaultIconColor.
    ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(defaultIconColor);
    }
  }

  /**
   * Reuses one Toast so rapid mode changes replace its text; empty or null messages show nothing.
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

  private void updateShuffleIndicator(ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        // An active shuffle keeps the current drawable and takes defaultIconColor; other modes
        // reset the drawable and take iconColor.
        case SHUFFLE:
          shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatIndicator(RepeatMode repeatMode) {
    ImageView repeatModeImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatModeImage != null) {
      switch (repeatMode) {
        case OFF:
          repeatModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatModeImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        // ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS keeps the plain repeat drawable
        // with defaultIconColor, and OFF takes iconColor.
        case ONE_TRACK:
          repeatModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatModeImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatModeImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatModeImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatModeImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Registered in onStart for the ringtone service's set and error actions.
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

  /**
   * Handles the manager's answers for expandable playlists, replacing the screen's playlist and
   * keeping the player in step.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean updateService = true;
      String action = intent.getAction();
      if ("com.sytabex.musikpopsunda.Audio272075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The player is updated only when it exists and holds nothing or the same playlist; this
        // is checked before the playlist field is replaced below.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        // The loaded playlist takes the stored modes, is synced into the player, shown, and saved
        // again.
        Playlist loadedPlaylist = Audio272075_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.sytabex.musikpopsunda.Audio272075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No usable saved file, so the playlist is rebuilt by expansion.
        expandPlaylist();
      } else if ("com.sytabex.musikpopsunda.Audio272075.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same handling as a load, minus the save, which the manager already does because
        // SAVE_AFTER_EXPANDING is set; the refresh animation stops either way.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio272075_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
      } else if (!"com.sytabex.musikpopsunda.Audio272075.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)
          && "com.sytabex.musikpopsunda.Audio272075.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING acts, ending the
        // refresh animation.
        String status = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is ignored unless the player holds this screen's playlist.
      boolean isPlaying = isPlayingThisPlaylist();
      if (isPlaying) {
        if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
          intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
          // The state extra names a PlaybackState constant; valueOf throws for a name that is not
          // one.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
          switch (state) {
            // Preparing shows the new title and the pause button and resets the time to 0:00.
            case Preparing:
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
            // Stopped looks the seek bar up again, since it may be null, resets it, shows play and
            // blanks the title unless it already reads "no track".
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              updatePlayPauseButtons(false);
              stopBlinking();
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            // Playing goes through updateSeekBar so the once-a-second progress loop restarts.
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;
            case Paused:
              updatePlayPauseButtons(false);
              startBlinking();
              break;
            default:
              break;
          }
          // The list is redrawn after every state change so row indicators match the player.
          RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
          if (playlistAdapter != null) {
            playlistAdapter.notifyDataSetChanged();
          }
        } else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
          // Position broadcasts move the seek bar only after updateSeekBar has found it.
          if (seekBar != null) {
            int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
        } else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
          if (nowPlayingText != null && nowPlayingText.length() != 0) {
            // Empty text becomes "no track"; non-empty text arriving while stopped is blanked
            // unless the title already reads "no track".
            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          } else {
            nowPlayingText = getString(R.string.no_track);
          }
          setTrackTitle(nowPlayingText);
        } else if (!"com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)
            && "com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
          // Player errors are shown in the title line.
          String errorMessage = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Background reconciliation of the cache service's records with the playlist: it clears stale
   * download flags, starts queued downloads, and sets the playing item's state; onPostExecute
   * redraws the list when anything changed.
   */
  final class CacheUpdateTask extends AsyncTask {
    /**
     * Set before execute; the task reads the playlist, services and recycler view through it.
     */
    Audio272075 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean useCacheCleanup = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem playingItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // The loop checks isCancelled each pass so the cancel in onStop ends it early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isPlayingNow = item.matches(playingItem);
              if (activity.audioCacheService.contains(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // The downloaded flag is cleared when cache cleanup is off or the file is gone
                // from disk; it stays only when cleanup is on and the file exists.
                if (cacheItem.downloaded && !(useCacheCleanup && activity.isCachedFileAvailable(uri))) {
                  activity.audioCacheService.setDownloaded(uri, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading when auto-download is on; items marked playing or
                // streaming that are not the player's current track are set to STOPPED.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.download(item.uri, false, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isPlayingPlaylist || !isPlayingNow)) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track of the playing playlist is marked STREAMING or PLAYING while
              // playing and PAUSED while paused.
              if (isPlayingPlaylist && isPlayingNow) {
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
          // With no player connected only the downloaded flags are reconciled.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
                  && !(useCacheCleanup && activity.isCachedFileAvailable(uri))) {
                activity.audioCacheService.setDownloaded(uri, false);
                changed = true;
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService cacheService = activity.audioCacheService;
        }
        changed = false;
      }
      return new Boolean(changed);
    }

    @Override protected final void onCancelled() {
    }

    @Override protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // A cancelled task or an unchanged result leaves the list as it is.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();
        if (playlistAdapter != null) {
          playlistAdapter.notifyDataSetChanged();
        }
      }
    }
  }

}
