/*
 * Drives a music player screen that lists a playlist in a RecyclerView, offers play, pause,
 * previous, next, shuffle and repeat controls, and mirrors the state of a bound AudioService. The
 * playlist is either built once from resource arrays or, when it is expandable, obtained through
 * Audio272123_PlaylistManager, which this activity drives with LOAD, EXPAND and SAVE intents and
 * whose broadcasts swap in the new playlist and pass it on to the service. onStart binds the
 * player and cache services and registers three receivers, and onStop unbinds and unregisters them
 * again. A per-track context menu sets ringtones, notification or alarm sounds after a chain of
 * permission checks, shares, downloads, rewinds or shows track details through a progress dialog
 * followed by a details dialog, while CacheStateTask brings the cache service's per-track states
 * in line with what the player is doing.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as the click listener for its own control buttons and as the row click and context menu
 * listener handed to PlaylistAdapter, so all user actions on the screen arrive at methods of this
 * class.
 */
public class Audio272123 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, computed in int arithmetic (well
   * inside the int range) and widened to long. It is the maximum playlist age passed with the
   * manager's LOAD request.
   */
  private static final long ONE_DAY = 1000 * 60 * 60 * 24;
  /**
   * Ids for the managed dialog calls: TRACK_INFO_DIALOG shows the gathered details and
   * GET_TRACK_INFO_DIALOG is the indeterminate progress shown while a lookup runs. onCreateDialog
   * and onPrepareDialog both switch on these values.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int GET_TRACK_INFO_DIALOG = 3;

  private static boolean enabledFlag = true;
  /**
   * Static helper shared by every instance; in this class it is only used by isParentReachable,
   * with the "material" argument.
   */
  private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
  private int toolbarColor;
  /**
   * Last text given to setTitleText, kept even when the title view is missing so it can be saved,
   * restored, and compared against the no_track string when playback stops.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True from the cache service connection until its disconnect or onStop, so onStart does not
   * bind the cache service a second time.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheStateTask cacheStateTask;
  private View trackInfoView;
  /**
   * Details dialog state. fillTrackInfo writes these, onCreate restores them, onPrepareDialog
   * reads them and onSaveInstanceState stores them, so the dialog is rebuilt with the same
   * contents after the activity is recreated.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched. It is set before GET_TRACK_INFO_DIALOG is shown and
   * cleared when the lookup ends or is cancelled; a non-null value is saved so a recreated
   * activity knows a lookup was under way.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Uri compared in isNewTrackInfoHtml: a live stream whose uri equals it gets the details dialog
   * straight away with empty metadata instead of a new fetch. volatile makes a write from another
   * thread visible here.
   */
  volatile String lastTrackInfoHtml;
  /**
   * Whether the track list goes through the playlist manager (load, expand, save) rather than
   * being built once from resources; it gates saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or refreshPlaylistView may start track 0 and then
   * clears the flag; onCreate sets it to false.
   */
  private boolean scrollToCurrentPending;
  private boolean retainingInstance;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh animation asked for before the options menu existed, so
   * onCreateOptionsMenu can start it once the refresh item has been found.
   */
  private boolean refreshAnimating;
  /**
   * Whether the refresh action stays in the options menu; it is set for expandable playlists, and
   * when false onCreateOptionsMenu removes the item.
   */
  private boolean needRefreshAction;
  /**
   * True while the details dialog should be visible; its OK button and cancel clear it, and
   * onSaveInstanceState reads the dialog's scroll position only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * The activity's own playlist. When the service already holds a playlist that isSameAs this one,
   * the service's instance replaces it, so both sides then share one object.
   */
  private Playlist playlist;
  private CacheSession cacheSession;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate fills it from AppUtils.getDefaultColor; it is passed to AppUtils.getAppName
   * when the share text falls back to the app name.
   */
  int defaultColor = -1;
  /**
   * A sound request parked while a permission is asked for: the type (1 ringtone, 2 notification,
   * 3 alarm) and the playlist position. Both go back to -1 once the request is carried out or
   * dropped.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionItem = -1;
  /**
   * Replaced in onStart by the value from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Tints for the controls and indicators; these starting values hold only until applyColorTheme
   * runs at the end of onCreate and again from onToolbarSwatchReady.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  private boolean serviceBound = false;
  /**
   * Set when a bind to the player is issued and cleared in onStop after unbinding, so onStart does
   * not issue a second bind while one is still pending.
   */
  private boolean serviceStarting = false;
  /**
   * Switches for the context menu and share entries; each is checked both when the menu is built
   * and again when an entry is chosen.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareTrackEnabled = true;
  private boolean shareActionEnabled = true;
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so runnables posted to it from lookup callbacks run on the
   * activity's thread, where the dialogs are removed and shown.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Player service connection. On connect it reconciles the two playlists: an identical service
   * playlist is adopted, a missing or empty one receives the activity's playlist, and a different
   * non-empty one is left untouched.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is cast to ServiceBinder and the service is taken from its reference, so the
      // bound service must hand out that binder type.
      Audio272123.this.audioService = (AudioService)(((ServiceBinder)binder).serviceReference.get());
      Audio272123.this.serviceBound = true;
      // Refreshing right away makes the seek bar, times and buttons match the service before any
      // state broadcast arrives.
      Audio272123.this.updateSeekBar();
      // A paused track keeps its time label steady instead of blinking.
      if (Audio272123.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
        Audio272123.this.stopTimeBlinker();
      if ((Audio272123.this.playlist != null) && (Audio272123.this.audioService != null))
      {
        Playlist servicePlaylist = Audio272123.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          // Adopting the service's instance makes later changes such as shuffling or the current
          // index visible on both sides, and the adapter is pointed at it so rows show the
          // service's state.
          if (Audio272123.this.playlist.isSameAs(servicePlaylist))
          {
            Audio272123.this.playlist = servicePlaylist;
            // startIndex 0 with autoplay off is set at each hand-off here, so binding alone never
            // starts playback.
            Audio272123.this.audioService.startIndex = 0;
            Audio272123.this.audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)Audio272123.this.playlistView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          // The service has no usable playlist, so it takes the activity's; a non-empty service
          // playlist that is not isSameAs the local one is left as it is.
          Audio272123.this.audioService.setPlaylist(Audio272123.this.playlist);
          Audio272123.this.audioService.startIndex = 0;
          Audio272123.this.audioService.setAutoPlay(false);
        }
        if (Audio272123.this.scrollToCurrentPending)
        {
          Audio272123.this.playTrackAt(0);
          Audio272123.this.scrollToCurrentPending = false;
        }
      }
      Audio272123.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio272123.this.serviceBound = false;
    }
  };
  /**
   * Cache service connection: on connect it asks the service for this screen's cache file and
   * starts a CacheStateTask to sync per-track cache states; on disconnect the session is dropped.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio272123.this.cacheService = (AudioCacheService)(((ServiceBinder)binder).serviceReference.get());
      Audio272123.this.cacheBound = true;
      Audio272123.this.cacheService.requestCacheFile("Audio272123_cache.dat");
      Audio272123.this.cacheStateTask = new CacheStateTask();
      Audio272123.this.cacheStateTask.activity = Audio272123.this;
      // The activity reference is set before execute because doInBackground reads the playlist and
      // both services through it.
      Audio272123.this.cacheStateTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio272123.this.cacheBound = false;
      Audio272123.this.cacheSession = null;
    }
  };
  // Toggles the visibility of the current time label on each tick.
  private BlinkTimer blinkController = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio272123.this.currentTimeView != null)
      {
        if (Audio272123.this.blinkVisible)
          Audio272123.this.currentTimeView.setVisibility(View.VISIBLE);
        else
          Audio272123.this.currentTimeView.setVisibility(View.INVISIBLE);
        // Flipping after each tick alternates visible and invisible, so two ticks make one blink
        // of the current time label.
        Audio272123.this.blinkVisible = !Audio272123.this.blinkVisible;
      }
    }
  });

  /**
   * Polls the service while it plays and copies the position onto the seek bar and time label once
   * a second; it stops rescheduling itself as soon as isPlaying is false, and updateSeekBar posts
   * it again later.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio272123.this.audioService != null)
      {
        if (Audio272123.this.seekBar != null)
        {
          int position = Audio272123.this.audioService.getPosition();
          // -1 from getPosition means there is no position; the bar still receives -1 as progress
          // and the label reads 0:00.
          if (position != -1)
          {
            Audio272123.this.seekBar.setProgress(position);
            Audio272123.this.setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            Audio272123.this.seekBar.setProgress(position);
            Audio272123.this.setCurrentTimeText("0:00");
          }
          // Rescheduling only while playing lets a pause or stop end the loop without any explicit
          // cancel.
          if (Audio272123.this.audioService.isPlaying())
            Audio272123.this.seekBar.postDelayed(Audio272123.this.progressUpdater, 1000L);
        }
      }
    }
  };

  public Audio272123()
  {
  }

  /**
   * Builds the analytics event name: "Audio" lowercased plus "_event" gives "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Builds share text for one track. With a title, any artist, album and year follow in brackets,
   * joined by commas in that order: title T, artist A and album B give "T (A, B)". Remote items
   * then get a space and their uri appended. Without a title the uri alone is used, and a null
   * item or empty uri gives an empty string. Every path ends by passing the text through the
   * listening_to string.
   */
  private String describeNowPlaying(AudioItem item)
  {
    String text;
    if (item != null)
    {
      text = item.title;
      if ((text != null) && (text.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = text + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (hasYear)
          {
            details = details + year;
          }
          text = details + ")";
        }
        // Remote items carry their uri so the shared text points at the online source; the length
        // check keeps a stray leading space off.
        if (item.isRemote())
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + item.uri;
        }
      }
      else
      {
        String url = item.uri;
        if ((url != null) && (url.length() > 0))
          text = item.uri;
        else
          text = "";
      }
    }
    else
    {
      text = "";
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Second stage before setting a sound. It parks the request, then either asks for
   * WRITE_EXTERNAL_STORAGE (through a rationale dialog when the platform says one is due) using
   * the type as request code, which onRequestPermissionsResult answers, or, when already granted,
   * sets the sound at once. Types map to sound kinds as 1 to 1, 2 to 2 and 3 to 4; any other type
   * does nothing.
   */
  private void ensureStoragePermissionThenSet(int type, int position)
  {
    this.pendingPermissionType = type;
    this.pendingPermissionItem = position;
    // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while the permission is not yet
    // held.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE; only the positive
            // button goes on to the system request, using the pending type as request code, and
            // every other answer drops the parked request.
            switch (which)
            {
              case -2:
                Audio272123.this.pendingPermissionType = -1;
                Audio272123.this.pendingPermissionItem = -1;
                break;
              case -1:
                ActivityCompat.requestPermissions(Audio272123.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio272123.this.pendingPermissionType);
                break;
              default:
                Audio272123.this.pendingPermissionType = -1;
                Audio272123.this.pendingPermissionItem = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio272123.this.pendingPermissionType = -1;
            Audio272123.this.pendingPermissionItem = -1;
          }
        };
        showPermissionDialog(message, clickListener, cancelListener);
      }
      else
      {
        // No rationale is due, so the system prompt is shown directly; the pending fields stay set
        // for onRequestPermissionsResult to use.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      }
    }
    else
    {
      switch (type)
      {
        case 1:
          setAsSound(position, 1);
          break;
        case 2:
          setAsSound(position, 2);
          break;
        case 3:
          setAsSound(position, 4);
          break;
        default:
          break;
      }
      // Cleared after acting so a later permission result cannot repeat this request.
      this.pendingPermissionType = -1;
      this.pendingPermissionItem = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist no older than the given age.
   * PlaylistManagerReceiver handles PLAYLIST_LOADED by adopting the playlist and
   * PLAYLIST_NOT_LOADED by expanding it from resources.
   */
  private void loadPlaylistIfStale(long maxAgeMillis)
  {
    Intent loadIntent = new Intent("com.sytabex.musikpopsunda.Audio272123.PlaylistManager.action.LOAD", null, this, Audio272123_PlaylistManager.class);
    loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272123_playlist.json");
    loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Fills the details fields from a finished lookup. With real metadata the title gets the
   * stream's song title below an empty line, and a five-line block of online state, current and
   * unique listeners, peak, maximum and bitrate fills the stream section; otherwise only the item
   * title is kept and that section is empty. Artist, album and year are always emptied, so
   * onPrepareDialog hides those three sections.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
  {
    // TrackMetadata.empty() is compared by reference, so only that exact instance counts as having
    // no result.
    if ((metadata != null) && (metadata != TrackMetadata.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      // For example item title "Station" and song title "Song" give "Station", an empty line, then
      // "Song".
      if (metadata.getSongTitle().length() > 0)
        this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
      else
        this.trackInfoTitle = item.title;
      this.trackInfoShoutcast = new StringBuilder()
          .append(metadata.online != 0 ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(metadata.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      this.trackInfoShoutcast = "";
    }
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Removes both track info dialogs, so the one shown next is created afresh.
   */
  void dismissAllDialogs()
  {
    removeDialog(TRACK_INFO_DIALOG);
    removeDialog(GET_TRACK_INFO_DIALOG);
  }

  /**
   * Forgets the finished lookup, so a cancel on the progress dialog no longer acts on it.
   */
  void stopTrackInfoLookup()
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
  }

  /**
   * Takes a lookup's result. The lookup fields are cleared at once; the dialog work is posted to
   * the handler, which removes the progress dialog, fills the fields, scrolls back to the top and
   * shows the details dialog, in that order so the details appear only after the progress dialog
   * is gone.
   */
  void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio272123.this.removeDialog(GET_TRACK_INFO_DIALOG);
          Audio272123.this.fillTrackInfo(item, metadata);
          Audio272123.this.trackInfoScrollY = 0;
          Audio272123.this.showingTrackInfo = true;
          Audio272123.this.showDialog(TRACK_INFO_DIALOG);
          Audio272123.this.isNewTrackInfoHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies a shuffle mode to the local and the service playlist, updates the indicator, stores
   * the mode's name under PLAYLIST_MODE and shows the message when it is non-empty. Choosing
   * SHUFFLE reshuffles even when shuffle was already on.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist servicePlaylist;
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service copy is shuffled only when hasSameOrder does not report a match with the local
      // list, so a playlist shared with the service, or already in the same order, is not shuffled
      // a second time.
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!servicePlaylist.hasSameOrder(this.playlist))))
        servicePlaylist.shuffle();
    }
    updateShuffleIndicator(shuffleMode);
    // 0 is Context.MODE_PRIVATE. getShuffleModeSetting reads this same file, and the toggle, menus
    // and indicators all go by that stored value.
    SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so the stored mode is current before the toast appears or
        // the menu is next prepared.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * SEQUENTIAL and unknown modes set the plain shuffle icon in the secondary color; SHUFFLE only
   * retints with the primary color and keeps whatever icon is already set.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      switch (shuffleMode)
      {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * OFF and unknown modes show the plain repeat icon in the secondary color, ONE_TRACK the
   * repeat-one icon in the primary color, and ALL_TRACKS the plain icon in the primary color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      switch (repeatMode)
      {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the repeat mode to the service and the local playlist, refreshes the icon and stores
   * the name under REPEAT_MODE; the options menu passes a null message, so only a tap on the
   * indicator shows a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(repeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Both buttons share one listener that switches on which button was pressed; back or a touch
   * outside goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only while the service plays and its playlist isSameAs this one;
   * otherwise play shows, so a screen whose list differs from the service's always offers play.
   * Both views are looked up once and cached.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingCurrentPlaylist();
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (showPause)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True only when the cache service is bound, the url is non-empty, and a file exists at the path
   * the cache service gives for that url.
   */
  private boolean isCachedFileAvailable(String url)
  {
    return (this.cacheService != null) && (url != null) && (url.length() > 0)
        && new File(this.cacheService.getFilePath(url)).exists();
  }

  /**
   * A null url is never new, and any non-null url differs from a null last value, so the first
   * live-stream lookup after start always fetches.
   */
  private boolean isNewTrackInfoHtml(String url)
  {
    return (url != null) && (!url.equals(this.lastTrackInfoHtml));
  }

  /**
   * First stage before setting a sound on API 23 and later: the dialog's positive button opens the
   * system write-settings screen for this package with request code 50, and onActivityResult
   * carries on from there. The negative button, any other answer and cancel drop the parked
   * request.
   */
  private void requestWriteSettingsPermission(int type, int position)
  {
    this.pendingPermissionType = type;
    this.pendingPermissionItem = position;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case -2:
            Audio272123.this.pendingPermissionType = -1;
            Audio272123.this.pendingPermissionItem = -1;
            break;
          case -1:
            Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            settingsIntent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
            Audio272123.this.startActivityForResult(settingsIntent, 50);
            break;
          default:
            Audio272123.this.pendingPermissionType = -1;
            Audio272123.this.pendingPermissionItem = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio272123.this.pendingPermissionType = -1;
        Audio272123.this.pendingPermissionItem = -1;
      }
    };
    showPermissionDialog(message, clickListener, cancelListener);
  }

  // Hands the given playlist to the service, keeping the service's current track selected when it belongs to the same playlist.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Needs both a bound service and a new playlist; otherwise nothing is handed over.
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // When the service's playlist is neither equal to the activity's nor the same as the new
        // one, the service keeps its own and the method returns without handing anything over.
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;
          // The service's index is reused only if it is set and still points at the service's
          // current item; otherwise the current item is looked up in the new playlist, first as an
          // item, then by uri. Example: index 3 holding the current item sets index 3 in the new
          // list; index -1 with the item found at 5 uses 5. An index isValidIndex rejects leaves
          // the new playlist's current index as it was.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOf(currentItem.uri);
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // Copying the playback state lets the new playlist's rows show the play or pause state the
        // service is already in.
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }

  /**
   * One Toast is made lazily and reused by updating its text, so repeated messages go through a
   * single toast; null or empty messages are ignored.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Works out control colors. -1 means take the primary color from the toolbar theme, leaving it
   * unchanged when no such theme is set; any other value is used as given. The secondary color
   * starts equal to the primary and is derived from the themed context when a toolbar theme
   * exists. Play, pause, previous, next, the title and both time labels get the primary; the
   * shuffle and repeat indicators get the secondary.
   */
  private void applyColorTheme(int color)
  {
    if (color == -1)
    {
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
        this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
    }
    else
    {
      this.primaryColor = color;
    }
    this.secondaryColor = this.primaryColor;
    int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0)
      this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null)
      playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null)
      pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    TextView titleLabel = (TextView)findViewById(R.id.track_title);
    if (titleLabel != null)
      titleLabel.setTextColor(this.primaryColor);
    TextView currentTimeLabel = (TextView)findViewById(R.id.time_current);
    if (currentTimeLabel != null)
      currentTimeLabel.setTextColor(this.primaryColor);
    ImageView prevImage = (ImageView)findViewById(R.id.prev);
    if (prevImage != null)
      prevImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView nextImage = (ImageView)findViewById(R.id.next);
    if (nextImage != null)
      nextImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
      shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
      repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    TextView totalTimeLabel = (TextView)findViewById(R.id.time_total);
    if (totalTimeLabel != null)
      totalTimeLabel.setTextColor(this.primaryColor);
  }

  /**
   * Asks SetRingtoneService to set a track as a system sound, passing the item, the playlist
   * folder and the kind. It shows a toast instead when external storage is not mounted, there is
   * no playlist, the position is invalid, the item is a live stream, or a ringtone is requested on
   * a device without telephony.
   */
  private void setAsSound(int position, int kind)
  {
    // "mounted" is Environment.MEDIA_MOUNTED. getSoundTypeName throws for any kind other than 1, 2
    // or 4, so callers must stick to those.
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(position))
          item = this.playlist.getItem(position);
        else
          item = null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(kind)), Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && (kind == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
            ringtoneIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            ringtoneIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", kind);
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(kind)), Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTimeText(String text)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(text);
  }

  /**
   * Starts a track by index: marks it current, hands the whole playlist to the service and sends
   * the play action with TRACK_INDEX. The adapter's item only confirms the row exists; with no
   * item or no service nothing starts. playlistView must already be set up by onCreate.
   */
  private void playTrackAt(int position)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(position);
    PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
      item = (AudioItem) adapter.getItem(position);
    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      playIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", position);
      startService(playIntent);
      // Clearing the cached title view makes updateSeekBar take the title from the service again.
      this.titleView = null;
      // When not bound yet, the same intent is used to bind, and the connection callback then
      // calls updateSeekBar itself.
      if (!this.serviceBound)
      {
        this.serviceStarting = true;
        bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  /**
   * Names the sound kind for messages: 1 ringtone, 2 notification sound, 4 alarm sound; any other
   * value throws IllegalArgumentException.
   */
  private String getSoundTypeName(int kind)
  {
    String name;
    switch (kind)
    {
      case 1:
        name = getString(R.string.ringtone);
        break;
      case 2:
        name = getString(R.string.notification_sound);
        break;
      case 4:
        name = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + kind);
    }
    return name;
  }

  /**
   * Storing the text before touching the view keeps statusText right even when the title view
   * cannot be found.
   */
  private void setTitleText(String text)
  {
    this.statusText = text;
    if (this.titleView == null)
      this.titleView = ((TextView)findViewById(R.id.track_title));
    if (this.titleView != null)
      this.titleView.setText(text);
  }

  /**
   * Rebuilds the playlist from the resource arrays through the manager service. A fresh playlist
   * carrying this screen's key, the stored modes and this class name is set as the manager's
   * current playlist first; the EXPAND intent then passes the array ids, the file name and
   * SAVE_AFTER_EXPANDING. PlaylistManagerReceiver stops the refresh animation on PLAYLIST_EXPANDED
   * or an ERROR_EXPANDING status.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.sytabex.musikpopsunda.Audio272123.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272123_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio272123/playlist_755302_544913_272123";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleModeSetting();
    expander.repeatMode = getRepeatModeSetting();
    expander.className = getClass().getName();
    Audio272123_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272123_track_files);
    expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272123_track_titles);
    expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272123_track_descriptions);
    expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272123_track_types);
    expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272123_playlist.json");
    expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use or gives the existing one the current playlist, then scrolls
   * to the row saved by savePlaybackState (0 when none). With scrollToCurrentPending set, track 0
   * starts when the service is stopped, or paused on a different playlist, and the flag is cleared
   * either way.
   */
  private void refreshPlaylistView()
  {
    if (this.playlistView != null)
    {
      if (this.playlistView.getAdapter() == null)
      {
        this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio272123));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
        if (adapter != null)
          adapter.setPlaylist(this.playlist);
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
        int listIndex = prefs.getInt("listIndex", 0);
        if (this.layoutManager != null)
          this.layoutManager.scrollToPosition(listIndex);
      }
      if ((this.scrollToCurrentPending) && (this.playlist != null) && (this.audioService != null))
      {
        boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isCurrentPlaylist)))
          playTrackAt(0);
        this.scrollToCurrentPending = false;
      }
    }
  }

  /**
   * Reads the stored REPEAT_MODE, OFF when absent. Enum.valueOf throws on an unknown name and
   * never returns null, so the fallback to the playlist's mode, the service's mode or OFF runs
   * only if getSharedPreferences returned null.
   */
  private Playlist.RepeatMode getRepeatModeSetting()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", 0);
    if (prefs != null)
    {
      String storedName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(storedName);
    }
    if (repeatMode == null)
    {
      if (this.playlist != null)
        repeatMode = this.playlist.repeatMode;
      else if (this.audioService != null)
        repeatMode = this.audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same rules as getRepeatModeSetting for PLAYLIST_MODE, with SEQUENTIAL as the default and the
   * final fallback.
   */
  private Playlist.ShuffleMode getShuffleModeSetting()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", 0);
    if (prefs != null)
    {
      String storedName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(storedName);
    }
    if (shuffleMode == null)
    {
      if (this.playlist != null)
        shuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        shuffleMode = this.audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row (0 when none is fully visible) in the activity's own
   * preferences as listIndex, plus the playlist's playback state and current index; nothing is
   * saved before the layout manager exists.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
        listIndex = 0;
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True when a service is bound and its playlist isSameAs the activity's; most controls use it to
   * choose between acting on the service and acting on the local list only.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist());
  }

  /**
   * Before API 23 no separate write-settings grant exists, so the check passes.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= 23)
      canWrite = Settings.System.canWrite(this);
    return canWrite;
  }

  /**
   * Starts the blinker and makes the label visible so blinking begins from a shown time; needs the
   * time view to have been looked up already.
   */
  private void startTimeBlinker()
  {
    if ((this.blinkController != null) && (this.currentTimeView != null))
    {
      this.blinkController.start();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * 0 is TelephonyManager.PHONE_TYPE_NONE, so any phone radio type returns true; a missing
   * TelephonyManager is also treated as having telephony.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  /**
   * Expands the refresh item's action view as a busy indicator. Without the menu item yet, the
   * request is kept in refreshAnimating and replayed by onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.refreshAnimating = false;
    }
    else
    {
      this.refreshAnimating = true;
    }
  }

  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null)
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    this.refreshAnimating = false;
  }

  private void resetProgress()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  /**
   * Full refresh from the service: looks the bar up again, enables it only when the service plays
   * this playlist, sets max to the duration, restores the title when the cached title view was
   * cleared, shows position and total (0:00 for -1), posts progressUpdater while playing, installs
   * the seek listener and sets the play and pause buttons. Otherwise the bar is only disabled.
   */
  private void updateSeekBar()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          if (this.titleView == null)
            setTitleText(this.audioService.getNowPlayingText());
          int position = this.audioService.getPosition();
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = this.audioService.getDuration();
          if (duration != -1)
            setTotalTimeText(TimeFormatter.format(duration));
          else
            setTotalTimeText("0:00");
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only when the service plays this playlist; the time label
            // follows the thumb in both cases, so on another playlist the label moves without any
            // seek.
            if (fromUser && (Audio272123.this.audioService != null))
            {
              if (Audio272123.this.isPlayingCurrentPlaylist())
                Audio272123.this.audioService.seekTo(progress);
              Audio272123.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
      }
      else
      {
        this.seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Publishes the playlist to the manager's static slot before sending SAVE, because the intent
   * itself carries only the file name.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.sytabex.musikpopsunda.Audio272123.PlaylistManager.action.SAVE", null, this, Audio272123_PlaylistManager.class);
    saveIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272123_playlist.json");
    Audio272123_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(saveIntent);
  }

  private void stopTimeBlinker()
  {
    if (this.blinkController != null)
      this.blinkController.stop();
  }

  /**
   * The indicators follow the stored settings, not the playlist fields.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleModeSetting());
    updateRepeatIndicator(getRepeatModeSetting());
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position >= 0)
    {
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Group ids encode the action and item ids encode the row position, which onContextItemSelected
   * decodes. The track info entry needs an existing item, and the ringtone entry needs telephony
   * as well as the switch.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.ringtoneEnabled && hasTelephony())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationSoundEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmSoundEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareTrackEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio272123_activity_title);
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
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return themeChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
    // access now granted and a request parked, the storage permission stage runs for it; without
    // access, the request is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingPermissionType != -1) && (this.pendingPermissionItem != -1))
          ensureStoragePermissionThenSet(this.pendingPermissionType, this.pendingPermissionItem);
      }
      else
      {
        this.pendingPermissionType = -1;
        this.pendingPermissionItem = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play hands the playlist to the service and plays its current index (0 without a playlist).
   * Previous and next go to the service only when it plays this playlist; otherwise they move the
   * local current index and redraw rows. The shuffle indicator toggles, and the repeat indicator
   * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the stored setting.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;
    int viewId = view.getId();
    if (viewId == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        playIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        // PLAYER_TYPE 0 matches the value sent when onStart binds the service.
        playIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (viewId == R.id.pause)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
    }
    else if (viewId == R.id.stop)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    }
    else if (viewId == R.id.prev)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (viewId == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (viewId == R.id.indicator_shuffle)
    {
      if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (viewId == R.id.indicator_repeat)
    {
      Playlist.RepeatMode repeatMode = getRepeatModeSetting();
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
        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // The item id is the row position set in onCreateContextMenu; -1 and unknown groups go to the
    // superclass. Groups 1 to 3 set sounds through the two permission stages, 4 shares, 6 fetches
    // details, 11 and 12 download with and without autoplay, 13 cancels a download, 14 and 15
    // play, 16 and 17 pause or stop the service's current row, 18 rewinds and 19 deletes the
    // cached file.
    int position = menuItem.getItemId();
    boolean handled;
    if (position != -1)
    {
      switch (menuItem.getGroupId())
      {
        case 1:
          if (this.ringtoneEnabled)
          {
            // With write-settings access the storage permission is checked straight away; without
            // it, that access is requested first and onActivityResult continues later.
            if (canWriteSettings())
            {
              ensureStoragePermissionThenSet(1, position);
              break;
            }
            requestWriteSettingsPermission(1, position);
          }
          break;
        case 2:
          if (this.notificationSoundEnabled)
          {
            if (canWriteSettings())
            {
              ensureStoragePermissionThenSet(2, position);
              break;
            }
            requestWriteSettingsPermission(2, position);
          }
          break;
        case 3:
          if (this.alarmSoundEnabled)
          {
            if (canWriteSettings())
            {
              ensureStoragePermissionThenSet(3, position);
              break;
            }
            requestWriteSettingsPermission(3, position);
          }
          break;
        case 4:
          if (this.shareTrackEnabled)
          {
            Intent shareIntent;
            if (this.playlist != null)
            {
              AudioItem item = this.playlist.getItem(position);
              if (item != null)
              {
                String description = describeNowPlaying(item);
                // An empty description falls back to listening_to with the app name.
                String shareText = description.length() == 0
                    ? getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultColor)) : description;
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                shareIntent = null;
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              shareIntent = null;
            }
            if (shareIntent != null)
              startActivity(shareIntent);
          }
          break;
        case 6:
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
              item.type.isLiveStream();
              // Stored before showing the dialog because onPrepareDialog for GET_TRACK_INFO_DIALOG
              // reads it to start the lookup.
              this.trackInfoItem = item;
              showDialog(GET_TRACK_INFO_DIALOG);
            }
          }
          break;
        case 11:
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(position);
            // Only cacheable, non-live items are downloaded. With the cache service bound the call
            // is direct; otherwise a DOWNLOAD intent starts the service, here with AUTOPLAY true
            // and in group 12 with false.
            if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream()))
            {
              if (this.cacheService != null)
              {
                this.cacheService.download(item.uri, false, true);
              }
              else
              {
                Intent downloadIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        case 12:
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(position);
            if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream()))
            {
              if (this.cacheService != null)
              {
                this.cacheService.download(item.uri, false, false);
                break;
              }
              Intent downloadIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
          break;
        case 13:
          if ((this.playlist != null) && (this.cacheService != null))
          {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
              this.cacheService.cancelDownload(item.uri);
          }
          break;
        case 14:
          playTrackAt(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 15:
          playTrackAt(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 16:
          // Pauses only when this row is the current track of the service's own playlist, so
          // another row cannot pause whatever is playing.
          if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
          {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          }
          break;
        case 17:
          if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
          {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          }
          break;
        case 18:
          // Rewinds a row: the service's current track is sought to 0 and its cached progress
          // reset; any other row only has its cached progress reset, which needs the cache
          // service. Rows are redrawn only when something changed.
          if ((this.audioService != null) && (this.playlist != null))
          {
            boolean changed;
            if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
            {
              this.audioService.startIndex = 0;
              this.audioService.setAutoPlay(false);
              this.audioService.seekTo(0);
              if (this.cacheService != null)
                this.cacheService.setProgress(this.playlist.getUri(position), 0);
              changed = true;
            }
            else if (this.cacheService != null)
            {
              this.cacheService.setProgress(this.playlist.getUri(position), 0);
              changed = true;
            }
            else
            {
              changed = false;
            }
            if (changed)
            {
              RecyclerView.Adapter adapter = this.playlistView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;
        case 19:
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
              if (this.cacheService != null)
              {
                this.cacheService.deleteCacheFile(item.uri);
                break;
              }
              Intent deleteIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item.uri);
              startService(deleteIntent);
            }
          }
          break;
        default:
          return super.onContextItemSelected(menuItem);
      }
      handled = true;
    }
    else
    {
      handled = super.onContextItemSelected(menuItem);
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio272123_activity_title);
    // The control bar lives in a ViewStub; setInflatedId(-1), View.NO_ID, keeps the inflated
    // layout's own id, and a failed inflate hides the stub.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(-1);
      if (controlsStub.inflate() == null)
        controlsStub.setVisibility(View.GONE);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
      shuffleIndicator.setOnClickListener(this);
    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
      repeatIndicator.setOnClickListener(this);
    // Used without a null check here and later in playTrackAt and the receivers, so audio_main
    // must contain the recycler view.
    this.playlistView = ((RecyclerView)findViewById(R.id.recycler));
    this.playlistView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.playlistView.setLayoutManager(this.layoutManager);
    if (this.defaultColor == -1)
      this.defaultColor = AppUtils.getDefaultColor(this);
    boolean restoringTrackInfo;
    // Restores the details and title state; restoringTrackInfo is true when a saved lookup item
    // exists or the details dialog was showing.
    if (savedInstanceState != null)
    {
      boolean showing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      restoringTrackInfo = this.trackInfoItem != null ? true : showing;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        setTitleText(this.statusText);
      this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    this.scrollToCurrentPending = false;
    // When the manager is not already loading, an expandable list turns on the refresh action and
    // requests a load, and a plain list is built here from the four resource arrays and shown at
    // once. When a load is running, PlaylistManagerReceiver handles its result; a fresh start
    // still works out expandability, and a running expansion restarts the animation.
    if (!Audio272123_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio272123_track_types, R.array.Audio272123_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // While details are shown or being restored the maximum age is 0 rather than ONE_DAY.
        loadPlaylistIfStale((!this.showingTrackInfo) && (!restoringTrackInfo) ? ONE_DAY : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio272123/playlist_755302_544913_272123";
        Playlist.PlaylistExpander loadedExpander = expander.fromResources(this, R.array.Audio272123_track_files,
            R.array.Audio272123_track_titles,
            R.array.Audio272123_track_descriptions,
            R.array.Audio272123_track_types);
        loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        loadedExpander.shuffleMode = getShuffleModeSetting();
        loadedExpander.repeatMode = getRepeatModeSetting();
        loadedExpander.className = getClass().getName();
        this.playlist = loadedExpander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      if (savedInstanceState == null)
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio272123_track_types, R.array.Audio272123_track_files);
      if (Audio272123_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
    setVolumeControlStream(3);
    AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null)
      this.lastRotation = display.getRotation();
    // -1 makes applyColorTheme take colors from the toolbar theme until onToolbarSwatchReady
    // supplies one.
    applyColorTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Called once per id until removeDialog. The details view is kept in trackInfoView for
    // onPrepareDialog and onSaveInstanceState, and OK or cancel clear showingTrackInfo. Cancelling
    // the progress dialog stops a running lookup, clears it and removes the dialog so the next one
    // is built anew.
    Dialog dialog;
    switch (id)
    {
      case TRACK_INFO_DIALOG:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setIcon(0).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            Audio272123.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            Audio272123.this.showingTrackInfo = false;
          }
        }).create();
        break;
      case GET_TRACK_INFO_DIALOG:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            if (Audio272123.this.trackInfoTask != null)
            {
              Audio272123.this.trackInfoTask.cancel(true);
              Audio272123.this.trackInfoTask = null;
              Audio272123.this.trackInfoItem = null;
              Audio272123.this.removeDialog(GET_TRACK_INFO_DIALOG);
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Share is pinned as an action (2 is SHOW_AS_ACTION_ALWAYS) or removed when disabled. Refresh
    // stays only when needRefreshAction is set, and a deferred animation request is replayed now
    // that the item exists.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareActionEnabled)
    {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null)
      {
        menuItem.setShowAsAction(2);
        if (menuItem != null)
        {
          menuItem.setShowAsAction(2);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshAnimating)
        startRefreshAnimation();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Stops a running lookup and the blinker so neither touches the activity after it is
    // destroyed.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    if (this.blinkController != null)
    {
      this.blinkController.stop();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    // goto_current_track only shows a toast. Refresh saves the list position and re-expands. The
    // repeat entries need a playlist and return false without one. Share uses the service's now
    // playing text (skipping no_track) plus a remote uri, else the playlist's current item, else
    // the app name. The shuffle entries return false, so the superclass also receives them.
    switch (menuItem.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
        String description = "";
        if ((this.audioService != null) && (this.audioService.hasTrack()))
        {
          String nowPlaying = this.audioService.getNowPlayingText();
          if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
            description = getString(R.string.listening_to, nowPlaying);
          AudioItem currentItem = this.audioService.getCurrentItem();
          if ((currentItem != null) && (currentItem.isRemote()))
          {
            if (description.length() > 0)
              description = description + " ";
            description = description + currentItem.uri;
          }
        }
        else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
        {
          description = describeNowPlaying(this.playlist.getCurrentItem());
        }
        String shareText = description.length() == 0
            ? getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultColor)) : description;
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(shareIntent);
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (this.audioService != null)
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(menuItem);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saving here lets refreshPlaylistView scroll back to the same row the next time the list is
    // built.
    savePlaybackState();
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // For the details dialog, each of title, artist, album, year, stream stats and description
    // shows its heading, divider and text when non-empty and hides all three otherwise; an empty
    // title shows track_has_no_title. For the progress dialog it starts the lookup for
    // trackInfoItem.
    super.onPrepareDialog(id, dialog);
    if (id == TRACK_INFO_DIALOG)
    {
      if (this.showingTrackInfo && (this.trackInfoView != null))
      {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
            titleText.setText(this.trackInfoTitle);
          else
            titleText.setText(getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Posting defers the scroll until the view has been laid out; the saved offset is
              // restored only when a description is shown.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio272123.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == GET_TRACK_INFO_DIALOG)
    {
      final AudioItem item = this.trackInfoItem;
      if (item != null)
      {
        // Live streams fetch the page for their uri only when it differs from lastTrackInfoHtml; a
        // repeat shows the details dialog at once with empty metadata.
        if (item.type.isLiveStream())
        {
          if (isNewTrackInfoHtml(item.uri))
          {
            this.trackInfoItem = item;
            HtmlFetchTask.LoadCallback streamListener = new Audio272123$16(this, item);
            HtmlFetchTask streamTask = new HtmlFetchTask(streamListener);
            this.trackInfoTask = streamTask;
            streamTask.execute(new String[] { item.uri });
          }
          else
          {
            showTrackInfoDialog(item, TrackMetadata.empty());
          }
        }
        else
        {
          this.trackInfoItem = item;
          TrackInfoCallback metadataListener = new Audio272123$17(this, item);
          // Asset items are opened as file descriptors relative to the playlist folder; all other
          // items are read from their uri by StreamTrackInfoTask.
          if (item.isAsset())
          {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataListener);
            this.trackInfoTask = assetTask;
            try
            {
              String url = item.uri;
              String folder = this.playlist != null ? this.playlist.folder : null;
              // Folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder uses the
              // uri alone.
              String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            }
            catch (IOException e)
            {
              e.printStackTrace();
              this.trackInfoTask = null;
              this.trackInfoItem = null;
              if (this.handler != null)
              {
                // Falls back to the item's own details when the asset cannot be opened.
                this.handler.post(new Audio272123$18(this, item));
              }
            }
          }
          else
          {
            StreamTrackInfoTask urlTask = new StreamTrackInfoTask(metadataListener);
            this.trackInfoTask = urlTask;
            urlTask.execute(new String[] { item.uri });
          }
        }
      }
      else if (this.handler != null)
      {
        this.handler.post(new Audio272123$19(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the submenu entries that match the stored modes each time the menu is about to be
    // shown, so the checks follow changes made through the indicators.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null)
      {
        MenuItem checkedShuffleItem = shuffleMenu.findItem(getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (checkedShuffleItem != null)
          checkedShuffleItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatModeSetting();
        int checkedId;
        switch (repeatMode)
        {
          case OFF:
            checkedId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            checkedId = R.id.repeat_mode_off;
            break;
        }
        MenuItem checkedRepeatItem = repeatMenu.findItem(checkedId);
        if (checkedRepeatItem != null)
          checkedRepeatItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes are the types from ensureStoragePermissionThenSet; a grant (0) sets the parked
    // position as kind 1, 2 or 4. The pending request is cleared afterwards whether or not the
    // permission was granted.
    switch (requestCode)
    {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == 0))
          setAsSound(this.pendingPermissionItem, 1);
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == 0))
          setAsSound(this.pendingPermissionItem, 2);
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == 0))
          setAsSound(this.pendingPermissionItem, 4);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingPermissionType = -1;
    this.pendingPermissionItem = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // For expandable lists only: ads are refreshed, then a stored EXPANDED status re-expands and
    // SAVED reloads if older than a day; any other status does nothing.
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio272123_PlaylistManager.getStoredStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylistIfStale(ONE_DAY);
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
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Writes the keys onCreate reads back. The scroll offset is read only while the details dialog
    // is showing; otherwise no offset is saved and onCreate restores 0.
    super.onSaveInstanceState(outState);
    if (this.trackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    outState.putString("LastBad7Html", this.lastTrackInfoHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Binds the player unless it is bound or a bind is pending, binds the cache service unless
    // bound, registers any of the three receivers not yet registered, then refreshes the seek bar.
    this.playerType = PodcastPreferences.getPlayerType(this);
    if (!this.serviceBound && !this.serviceStarting)
    {
      this.serviceStarting = true;
      Intent startIntent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
      bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheBound)
    {
      bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter audioFilter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        registerReceiver(this.audioServiceReceiver, audioFilter);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        registerReceiver(this.ringtoneReceiver, ringtoneFilter);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        registerReceiver(this.playlistReceiver, playlistFilter);
    }
    updateSeekBar();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Saves the playlist unless a save is already running, cancels the cache task, unbinds,
    // unregisters, forgets the cached title view and seek bar so they are looked up again, and
    // stops the refresh animation.
    if (this.playlistExpandable && !Audio272123_PlaylistManager.isSaving(this))
      savePlaylist();
    if (this.cacheStateTask != null)
    {
      this.cacheStateTask.cancel(true);
      this.cacheStateTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceStarting = false;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.audioServiceReceiver != null)
    {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.titleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    // A background of -1 leaves the control bar's background alone; the text color goes to
    // applyColorTheme, where -1 means the toolbar theme.
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(this.toolbarColor);
    }
    applyColorTheme(textColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action);
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      // 1 means the new playlist is also handed to the service directly; the branches below set it
      // to 0 under the stated conditions.
      int pushToService = 1;
      String action = intent.getAction();
      if ("com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // This decides whether the loaded playlist is pushed to the service afterwards. It is
        // computed before this.playlist is replaced, so it compares against the old playlist. The
        // push happens only when a service exists and it either holds no playlist or holds one
        // that isSameAs the old one. A nonzero pushToService therefore guarantees audioService was
        // non-null at this point.
        if ((Audio272123.this.audioService == null)
            || (Audio272123.this.audioService.getPlaylist() != null) && (!Audio272123.this.audioService.getPlaylist().isSameAs(Audio272123.this.playlist)))
          pushToService = 0;
        // Stored modes are read before the swap and applied to the loaded playlist, so loading
        // never changes the user's shuffle or repeat choice.
        Playlist.RepeatMode repeatMode = Audio272123.this.getRepeatModeSetting();
        Playlist.ShuffleMode shuffleMode = Audio272123.this.getShuffleModeSetting();
        Playlist loadedPlaylist = Audio272123_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio272123.this.playlist = loadedPlaylist;
          Audio272123.this.playlist.repeatMode = repeatMode;
          Audio272123.this.playlist.shuffleMode = shuffleMode;
          Audio272123.this.syncServicePlaylist(Audio272123.this.playlist);
          Audio272123.this.refreshPlaylistView();
          Audio272123.this.updateModeIndicators();
          // The loaded playlist is saved back after being adopted.
          Audio272123.this.savePlaylist();
          if (pushToService != 0)
          {
            Audio272123.this.audioService.setPlaylist(Audio272123.this.playlist);
            Audio272123.this.audioService.startIndex = 0;
          }
          Audio272123.this.updateSeekBar();
          if ((Audio272123.this.audioService != null) && (Audio272123.this.isPlayingCurrentPlaylist())
              && (Audio272123.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            Audio272123.this.stopTimeBlinker();
        }
      }
      else if ("com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
        Audio272123.this.expandPlaylist();
      }
      else if ("com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same rule as for a load, evaluated against the playlist about to be replaced.
        if ((Audio272123.this.audioService == null)
            || (Audio272123.this.audioService.getPlaylist() != null) && (!Audio272123.this.audioService.getPlaylist().isSameAs(Audio272123.this.playlist)))
          pushToService = 0;
        Playlist.RepeatMode repeatMode = Audio272123.this.getRepeatModeSetting();
        Playlist.ShuffleMode shuffleMode = Audio272123.this.getShuffleModeSetting();
        Playlist loadedPlaylist = Audio272123_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio272123.this.playlist = loadedPlaylist;
          Audio272123.this.playlist.repeatMode = repeatMode;
          Audio272123.this.playlist.shuffleMode = shuffleMode;
          Audio272123.this.syncServicePlaylist(Audio272123.this.playlist);
          Audio272123.this.refreshPlaylistView();
          Audio272123.this.updateModeIndicators();
          if (pushToService != 0)
          {
            Audio272123.this.audioService.setPlaylist(Audio272123.this.playlist);
            Audio272123.this.audioService.startIndex = 0;
          }
        }
        // The animation stops even when no playlist was delivered.
        Audio272123.this.stopRefreshAnimation();
      }
      else if (!"com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // Only ERROR_EXPANDING stops the animation; PlaylistStatus.valueOf throws on a name the
        // enum does not contain.
        String status = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          switch (PlaylistStatus.valueOf(status))
          {
            case ERROR_EXPANDING:
              Audio272123.this.stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Everything is ignored unless the service plays this playlist, so broadcasts about another
      // playlist leave this screen alone.
      String action = intent.getAction();
      if (Audio272123.this.isPlayingCurrentPlaylist())
      {
        if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action))
        {
          String state = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
          intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
          // Preparing shows the service title, the pause button and a blinking 0:00; Stopped
          // zeroes the bar, shows play, blinks and clears the title unless it already reads
          // no_track; Playing does a full refresh; Paused shows play with a steady label. valueOf
          // throws on a null or unknown state.
          switch (AudioService.PlaybackState.valueOf(state))
          {
            case Preparing:
              if (Audio272123.this.audioService != null)
                Audio272123.this.setTitleText(Audio272123.this.audioService.getNowPlayingText());
              Audio272123.this.updatePlayPauseButtons(true);
              Audio272123.this.startTimeBlinker();
              if (Audio272123.this.seekBar != null)
                Audio272123.this.seekBar.setProgress(0);
              Audio272123.this.setCurrentTimeText("0:00");
              break;
            case Stopped:
              Audio272123.this.resetProgress();
              Audio272123.this.updatePlayPauseButtons(false);
              Audio272123.this.startTimeBlinker();
              if ((Audio272123.this.statusText != null)
                  && (!Audio272123.this.statusText.equals(Audio272123.this.getString(R.string.no_track))))
                Audio272123.this.setTitleText("");
              break;
            case Playing:
              Audio272123.this.updateSeekBar();
              Audio272123.this.updatePlayPauseButtons(true);
              Audio272123.this.startTimeBlinker();
              break;
            case Paused:
              Audio272123.this.updatePlayPauseButtons(false);
              Audio272123.this.stopTimeBlinker();
              break;
            default:
              break;
          }
          // Rows are redrawn so their per-track state follows the new playback state.
          RecyclerView.Adapter adapter = Audio272123.this.playlistView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action))
        {
          if (Audio272123.this.seekBar != null)
          {
            int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
            Audio272123.this.seekBar.setProgress(position);
            Audio272123.this.setCurrentTimeText(TimeFormatter.format(position));
          }
        }
        else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String text = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
          // Non-empty text becomes "" when the service is stopped and the title does not read
          // no_track; empty or missing text shows no_track.
          if ((text != null) && (text.length() != 0))
          {
            if ((Audio272123.this.audioService != null) && (Audio272123.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                && (Audio272123.this.statusText != null)
                && (!Audio272123.this.statusText.equals(Audio272123.this.getString(R.string.no_track))))
              text = "";
          }
          else
          {
            text = Audio272123.this.getString(R.string.no_track);
          }
          Audio272123.this.setTitleText(text);
        }
        else if (!"com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)
            && "com.sytabex.musikpopsunda.broadcast.ERROR".equals(action))
        {
          // An error message, when present, replaces the title.
          String message = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
          if (message != null)
            Audio272123.this.setTitleText(message);
        }
      }
    }
  }

  // Brings the cache service's per-track state in line with the playlist and the player.
  final class CacheStateTask extends AsyncTask<Void, Void, Boolean>
  {
    /**
     * Must be set before execute; doInBackground reads the activity's playlist and services
     * through it on a background thread.
     */
    Audio272123 activity;

    CacheStateTask()
    {
    }

    @Override
    protected final Boolean doInBackground(Void... params)
    {
      boolean changed;
      // Needs both a playlist and a bound cache service; otherwise it reports no change.
      if ((this.activity.playlist != null) && (this.activity.cacheService != null))
      {
        boolean cacheAvailable = CacheSettings.isCacheEnabled();
        boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // Outside the service's playlist, matches is tested against AudioItem.empty() instead of
          // a real current item.
          AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          // isCancelled is checked per item, so the cancel from onStop ends the loop early.
          for (int i = 0; (i < count) && !isCancelled(); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.uri;
              boolean isCurrentTrack = item.matches(currentItem);
              if (this.activity.cacheService.contains(url))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                // An entry marked downloaded while caching is disabled, or whose file no longer
                // exists, is marked not downloaded.
                if (cacheItem.downloaded && !(cacheAvailable && this.activity.isCachedFileAvailable(url)))
                {
                  this.activity.cacheService.setDownloaded(url, false);
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued entries start downloading when auto-download is allowed; otherwise
                // entries marked playing or streaming that are not the service's current track
                // become STOPPED.
                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED))
                {
                  if (item.isCacheable() && !item.type.isLiveStream())
                    this.activity.cacheService.download(item.uri, false, false);
                }
                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!isCurrentPlaylist || !isCurrentTrack))
                {
                  this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track takes STREAMING, PLAYING or PAUSED from the service; a stopped
              // service leaves its state unchanged.
              if (isCurrentPlaylist && isCurrentTrack)
              {
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (this.activity.audioService.isPaused())
                {
                  this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a player service only the downloaded flags are corrected.
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && !isCancelled(); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.uri;
              if (this.activity.cacheService.contains(url) && this.activity.cacheService.getItem(url).downloaded
                  && !(cacheAvailable && this.activity.isCachedFileAvailable(url)))
              {
                this.activity.cacheService.setDownloaded(url, false);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        changed = false;
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Boolean changed)
    {
      // Rows are redrawn only when something changed and the task was not cancelled.
      if (!isCancelled() && changed.booleanValue() && (this.activity.playlistView != null))
      {
        RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
