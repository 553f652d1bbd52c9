/*
 * Drives a playlist screen whose list comes either straight from bundled resource arrays or, when
 * those entries need expanding, from a background playlist manager that loads, expands and saves a
 * JSON file. The manager hands its result back through a static current-playlist slot plus a
 * broadcast. Transport buttons, the seek bar and context-menu items become explicit Intents to the
 * audio service, and the service's state broadcasts update the buttons, title, seek bar and
 * blinking elapsed-time label. Shuffle and repeat choices live in one shared-preferences file and
 * are reread on every toggle, menu preparation and playlist arrival, so the stored value rather
 * than the in-memory playlist decides the mode. Bindings and receivers are created in onStart and
 * torn down in onStop. Ringtone requests pass a write-settings check and then a storage-permission
 * check, carrying the pending type and track index in two fields between the asynchronous
 * callbacks.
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
 * Screen for one fixed audio playlist. It keeps a local Playlist and mirrors it into the bound
 * AudioService. It also binds AudioCacheService and listens for broadcasts from the audio service,
 * the ringtone service and this playlist's manager. Playlist.isSameAs() decides whether the service
 * is currently playing this screen's list. Most playback UI reacts only when that is true.
 */
public class Audio272120 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean firstLaunch = true;
  /**
   * Shared across instances; isParentReachable asks it whether the parent screen can be reached
   * under the "material" theme.
   */
  private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
  /**
   * Last swatch colour other than -1 from onToolbarSwatchReady, painted onto the music-control bar
   * background.
   */
  private int toolbarColor;
  /**
   * Last text given to setStatusText. It is saved and restored through the instance bundle, and
   * the service receiver compares it with the no_track string to decide whether to blank the
   * title.
   */
  private String statusText;
  /**
   * Set from the binder in onServiceConnected and cleared only in onDestroy, so nearly every use
   * checks it for null; serviceBound, not this field, tracks whether the binding is live.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True between the cache service connecting and onStop unbinding it; onStart binds again only
   * while this is false.
   */
  private boolean cacheServiceBound;
  /**
   * When null, the download and delete context actions fall back to starting the cache service
   * with an Intent instead of calling it directly.
   */
  private AudioCacheService audioCacheService;
  /**
   * Non-null exactly while registered: onStart creates and registers it only when null, onStop
   * unregisters and nulls it, which keeps register and unregister calls paired.
   */
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Started each time the cache service connects and cancelled in onStop, so a stopped screen does
   * not keep reconciling cache entries.
   */
  private CacheRefreshTask cacheRefreshTask;
  /**
   * Root view of the track-info dialog (id 2), inflated in onCreateDialog and reused by
   * onPrepareDialog to fill fields and by onSaveInstanceState to read the scroll offset.
   */
  private View inflatedView;
  /**
   * Vertical scroll of the description area; reset to 0 whenever new info is shown, saved on
   * rotation and reapplied by a posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * These text fields are what the info dialog renders; an empty or null value hides that whole
   * section. They are written by fillTrackInfo and survive recreation through the bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info lookup is pending. It is set before showDialog(3) and cleared when the lookup
   * finishes or is cancelled, and it is parcelled so a recreated activity can rerun the lookup.
   */
  AudioItem trackInfoItem;
  /**
   * Running lookup task; cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * A stream URL equal to this skips the metadata fetch (see shouldFetchShoutcastInfo); volatile,
   * so reads see the latest write from any thread.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays need expansion by the playlist manager. The list then arrives
   * asynchronously, onStop saves it and onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * Deferred request to play track 0; both onServiceConnected and refreshPlaylistView consume it
   * and reset it to false.
   */
  private boolean startPlaybackOnConnect;
  private boolean retainingInstance;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action whose expanded action view acts as the progress spinner; null until the menu is
   * built or when the refresh item was removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can show the
   * spinner once the refresh item is available.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Whether the refresh item stays in the options menu; true only on the expandable-playlist path.
   */
  private boolean needRefreshAction;
  /**
   * True while the info dialog is open. onPrepareDialog fills the dialog only when it is set, and
   * a restored true value makes onCreate load the playlist with a zero maximum age.
   */
  boolean showingTrackInfo;
  /**
   * This screen's list. On service connect it may be replaced by the service's own instance, after
   * which both sides share one object and its index and state.
   */
  private Playlist playlist;
  private CacheSession audioCache;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Cached lookup that playTrack and onStop deliberately null. updateSeekBar rewrites the status
   * with the service's now-playing text only when this is null, so nulling it forces that refresh.
   */
  private TextView titleTextView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means unset; onCreate fills in the app default, which is later used when building the app
   * name for share text.
   */
  int accentColor = -1;
  /**
   * Together with pendingTrackIndex, the ringtone request carried across permission dialogs, the
   * settings screen and permission results; -1 in either means nothing pending.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playbackMode = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, whose message is swapped with setText before each show.
   */
  private Toast toast = null;
  /**
   * Tint for the transport buttons and time labels, replaced by applyControlColors once the theme
   * or toolbar swatch is known.
   */
  private int controlColor = -536870913;
  /**
   * Tint for the shuffle and repeat icons in their off state, derived from controlColor in
   * applyControlColors.
   */
  private int indicatorColor = -536870913;
  /**
   * serviceBinding is set before bindService and serviceBound when the connection arrives; onStart
   * checks both so a bind still in flight is not requested twice. onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Feature switches that decide which context-menu and options-menu entries appear and whether
   * their handlers act.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareTrackEnabled = true;
  private boolean shareEnabled = true;
  /**
   * Flips on every blink tick so the elapsed-time label alternates between shown and hidden.
   */
  private boolean blinkVisible = false;
  /**
   * Created during construction on the main thread, so posted runnables run there; dialog changes
   * go through it.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * On connect the activity takes the service instance out of the binder and reconciles playlists.
   * A non-empty service list that matches is adopted, a different non-empty one is left playing
   * untouched, and an empty service receives this screen's list.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio272120.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      Audio272120.this.serviceBound = true;
      // Refreshing right away lets a screen reopened during playback show the current position,
      // duration and title.
      Audio272120.this.updateSeekBar();
      // A paused service is shown by blinking the elapsed-time label, matching what the Paused
      // broadcast does.
      if (Audio272120.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      {
        Audio272120.this.startBlinking();
      }
      if (Audio272120.this.playlist != null && Audio272120.this.audioService != null)
      {
        Playlist servicePlaylist = Audio272120.this.audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          // Adopting the service's instance shares one current index and playback state, so list
          // highlighting follows what is actually playing.
          if (Audio272120.this.playlist.isSameAs(servicePlaylist))
          {
            Audio272120.this.playlist = servicePlaylist;
            Audio272120.this.audioService.startIndex = 0;
            Audio272120.this.audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) Audio272120.this.playlistView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // The service had no list, so this one is handed over; playback itself starts only
          // through the play Intents sent by playTrack and onClick.
          Audio272120.this.audioService.setPlaylist(Audio272120.this.playlist);
          Audio272120.this.audioService.startIndex = 0;
          Audio272120.this.audioService.setAutoPlay(false);
        }
        // A pending play request could not run before a service existed; it is honoured here and
        // cleared so it fires once.
        if (Audio272120.this.startPlaybackOnConnect)
        {
          Audio272120.this.playTrack(0);
          Audio272120.this.startPlaybackOnConnect = false;
        }
      }
      // Indicators are drawn from the stored preferences, not from the playlist just adopted.
      Audio272120.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      Audio272120.this.serviceBound = false;
    }
  };
  /**
   * On connect the cache service is pointed at this playlist's cache file, then a CacheRefreshTask
   * reconciles its entries. The file request comes first, so the task's lookups run after it.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio272120.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      Audio272120.this.cacheServiceBound = true;
      Audio272120.this.audioCacheService.requestCacheFile("Audio272120_cache.dat");
      Audio272120.this.cacheRefreshTask = new CacheRefreshTask();
      // The task reads everything through this field, so it must be set before execute.
      Audio272120.this.cacheRefreshTask.activity = Audio272120.this;
      Audio272120.this.cacheRefreshTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio272120.this.cacheServiceBound = false;
      // Also drops the cache session so nothing keeps referring to the departed service.
      Audio272120.this.audioCache = null;
    }
  };
  /**
   * Each timer tick toggles the elapsed-time label between visible and invisible; startBlinking
   * and stopBlinking drive it, and stopBlinking leaves the label visible.
   */
  private BlinkTimer blinkController = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio272120.this.currentTimeView != null)
      {
        if (Audio272120.this.blinkVisible)
        {
          Audio272120.this.currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
          Audio272120.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Audio272120.this.blinkVisible = !Audio272120.this.blinkVisible;
      }
    }
  });
  /**
   * Polls the service once a second and reposts itself only while isPlaying, so polling ends by
   * itself after a pause or stop. A position of -1 shows "0:00", and ProgressBar clamps the -1
   * progress to 0.
   */
  private Runnable seekBarUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio272120.this.audioService != null)
      {
        if (Audio272120.this.seekBar != null)
        {
          int position = Audio272120.this.audioService.getPosition();
          if (position != -1)
          {
            Audio272120.this.seekBar.setProgress(position);
            Audio272120.this.setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            Audio272120.this.seekBar.setProgress(position);
            Audio272120.this.setCurrentTimeText("0:00");
          }
          if (Audio272120.this.audioService.isPlaying())
          {
            Audio272120.this.seekBar.postDelayed(Audio272120.this.seekBarUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share sentence: the title followed by the non-empty artist, album and year in
   * parentheses joined by ", ". For example, title "Song", artist "A", no album and year "1999"
   * give "Song (A, 1999)". Remote items get a space and their uri appended, an untitled item falls
   * back to its uri or empty text, and the result is always wrapped in the listening_to string.
   */
  private String getShareText(AudioItem item)
  {
    String text;
    if (item != null)
    {
      text = item.title;
      if (text != null && text.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Parentheses appear only when at least one detail exists, so a bare title stays bare.
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = text + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
            {
              details = details + ", " + album;
            }
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          else if (hasYear)
          {
            details = details + year;
          }
          text = details + ")";
        }
        // A remote uri is added so recipients receive a playable address; local files add nothing.
        if (item.isRemote())
        {
          if (text.length() > 0)
          {
            text = text + " ";
          }
          text = text + item.uri;
        }
      }
      else
      {
        String url = item.uri;
        if (url != null && url.length() > 0)
        {
          text = item.uri;
        }
        else
        {
          text = "";
        }
      }
    }
    else
    {
      text = "";
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Stores the pending request first, because every asynchronous path below reads it back later.
   * Without storage permission it either explains and asks or asks directly, using requestType (1,
   * 2 or 3) as the request code so onRequestPermissionsResult can tell the kinds apart. With
   * permission it sets the sound at once.
   */
  private void requestStoragePermission(int requestType, int trackIndex)
  {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when storage writing is not yet
    // allowed.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              // The same listener serves both buttons: -1 is BUTTON_POSITIVE, which goes on to the
              // system request, and -2 is BUTTON_NEGATIVE, which drops the pending request like
              // any other value.
              switch (which)
              {
                case -2:
                  Audio272120.this.pendingRequestType = -1;
                  Audio272120.this.pendingTrackIndex = -1;
                  break;
                case -1:
                  ActivityCompat.requestPermissions(Audio272120.this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio272120.this.pendingRequestType);
                  break;
                default:
                  Audio272120.this.pendingRequestType = -1;
                  Audio272120.this.pendingTrackIndex = -1;
                  break;
              }
            }
          }, new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              Audio272120.this.pendingRequestType = -1;
              Audio272120.this.pendingTrackIndex = -1;
            }
          });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
      }
    }
    else
    {
      // Maps the request kind to RingtoneManager sound types: 1 ringtone, 2 notification, 3
      // becomes 4 for the alarm.
      switch (requestType)
      {
        case 1:
          setRingtone(trackIndex, 1);
          break;
        case 2:
          setRingtone(trackIndex, 2);
          break;
        case 3:
          setRingtone(trackIndex, 4);
          break;
        default:
          break;
      }
      // Cleared after the synchronous path because no callback will come back for this request.
      this.pendingRequestType = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved JSON, passing maxAgeMillis as its maximum-age
   * extra. The answer returns as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED,
   * which triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272120.PlaylistManager.action.LOAD", null, this,
      Audio272120_PlaylistManager.class);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272120_playlist.json");
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The metadata is compared by reference, so only the exact object returned by
   * TrackMetadata.empty() counts as "no metadata". With a song title, the info title becomes,
   * for example, "My Radio", two line separators, then "Current Song". serverStatus 0 shows
   * offline, and any other value shows online. Streams give no artist, album or year, so those
   * fields are cleared, which hides their sections in the dialog.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
  {
    if (metadata != null && metadata != TrackMetadata.empty())
    {
      String separator = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0)
      {
        trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
      }
      else
      {
        trackInfoTitle = item.title;
      }
      trackInfoShoutcast = new StringBuilder()
        .append(metadata.online != 0 ? getString(R.string.metadata_status_online)
          : getString(R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners,
          Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
        .append(getString(R.string.metadata_peak_listeners,
          Integer.valueOf(metadata.peakListeners))).append(separator)
        .append(getString(R.string.metadata_max_listeners,
          Integer.valueOf(metadata.maxListeners))).append(separator)
        .append(getString(R.string.metadata_bitrate,
          Integer.valueOf(metadata.bitrate))).toString();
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

  /**
   * Removes both track info dialogs, so the one shown next is created afresh.
   */
  void dismissAllDialogs()
  {
    removeDialog(2);
    removeDialog(3);
  }

  /**
   * Forgets the finished lookup, so a cancel on the progress dialog no longer acts on it.
   */
  void stopTrackInfoLookup()
  {
    trackInfoTask = null;
    trackInfoItem = null;
  }

  /**
   * Clears the lookup fields at once, so a cancel on the progress dialog no longer touches a
   * finished task. The dialog work is posted to the main-thread handler whatever thread calls
   * this.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
  {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Order matters: the progress dialog goes first, then the fields are filled and the
          // scroll reset, and showingTrackInfo must be true before showDialog because
          // onPrepareDialog fills the view only when it is set.
          Audio272120.this.removeDialog(3);
          Audio272120.this.fillTrackInfo(item, metadata);
          Audio272120.this.trackInfoScrollY = 0;
          Audio272120.this.showingTrackInfo = true;
          Audio272120.this.showDialog(2);
          Audio272120.this.shouldFetchShoutcastInfo(item.uri);
        }
      });
    }
  }

  /**
   * The shuffle icon takes controlColor when shuffling is on and the dimmer indicatorColor
   * otherwise.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      switch (shuffleMode)
      {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the local list and to the service's list, redraws the icon, stores it
   * under PLAYLIST_MODE and optionally shows a toast.
   */
  private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // When the service adopted this very playlist object, it has already been shuffled above and
      // hasSameOrder is true, so it is not shuffled a second time; a separate copy with a
      // different order is shuffled on its own.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
      {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences sharedPreferences = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", 0);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so a getSavedShuffleMode read right afterwards sees the new
        // value.
        editor.commit();
      }
    }
    // Options-menu callers pass null, so menu changes are silent while the indicator button
    // toasts.
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * OFF uses the plain repeat icon in indicatorColor, ONE_TRACK the repeat-one icon in
   * controlColor, and ALL_TRACKS the plain icon in controlColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      switch (repeatMode)
      {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Unlike shuffle, repeat is pushed to the service directly with setRepeatMode, then mirrored in
   * the local list, the icon and the REPEAT_MODE preference.
   */
  private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences sharedPreferences = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", 0);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Both buttons share one click listener that tells them apart by the which value, and the cancel
   * listener covers back presses and outside touches, so every way of leaving the dialog reaches a
   * handler.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
    DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when playback is running and the
   * service is playing this screen's list, so while another screen's list plays this screen keeps
   * showing play.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlaylistActive();
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause)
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
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only when the cache service is bound, the url is non-empty and the file at the service's
   * path for that url exists on disk.
   */
  private boolean isCached(String url)
  {
    return audioCacheService != null && url != null && url.length() > 0
      && new File(audioCacheService.getFilePath(url)).exists();
  }

  /**
   * False for a null url or for the url remembered as having produced bad HTML; onPrepareDialog
   * then shows the info without stream metadata instead of fetching.
   */
  private boolean shouldFetchShoutcastInfo(String url)
  {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Explains why the system settings permission is needed. The positive button opens the system
   * write-settings screen for this package with request code 50, and onActivityResult continues
   * from there with the stored pending request. Every other outcome drops it.
   */
  private void requestWriteSettingsPermission(int requestType, int trackIndex)
  {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
            case -2:
              Audio272120.this.pendingRequestType = -1;
              Audio272120.this.pendingTrackIndex = -1;
              break;
            case -1:
            {
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
              Audio272120.this.startActivityForResult(intent, 50);
              break;
            }
            default:
              Audio272120.this.pendingRequestType = -1;
              Audio272120.this.pendingTrackIndex = -1;
              break;
          }
        }
      }, new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Audio272120.this.pendingRequestType = -1;
          Audio272120.this.pendingTrackIndex = -1;
        }
      });
  }

  /**
   * Hands a freshly loaded or expanded list to the service while keeping the service's place in
   * it. Callers assign this.playlist before calling, so the isEqualTo check compares the service's
   * list with the new one. If the service plays an unrelated list, it is left untouched.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo(playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
          {
            return;
          }
          // The service's own index is trusted only if it still points at the item the service
          // reports as current; otherwise the current item is looked up in the new list, first as
          // an item and then by uri. For example, an item playing at index 3 of the old copy and
          // sitting at 5 in the new one gives index 5.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
              {
                index = newPlaylist.indexOf(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list inherits the service's state so row indicators match what the service is
        // doing.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Ignores null or empty messages; otherwise reuses the single Toast, creating it on first use.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", 0);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * A colour of -1 means derive the control colour from the toolbar theme's primary colour;
   * otherwise the given colour is used. If no toolbar theme resolves, controlColor keeps its
   * previous value. indicatorColor is the theme's secondary colour relative to controlColor, or
   * controlColor itself.
   */
  private void applyControlColors(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        this.controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
      }
    }
    else
    {
      this.controlColor = color;
    }
    indicatorColor = this.controlColor;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0)
    {
      indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.controlColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null)
    {
      playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null)
    {
      pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
    {
      trackTitleView.setTextColor(this.controlColor);
    }
    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null)
    {
      timeCurrentView.setTextColor(this.controlColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null)
    {
      prevView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null)
    {
      nextView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
    {
      shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null)
    {
      repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null)
    {
      timeTotalView.setTextColor(this.controlColor);
    }
  }

  /**
   * Every precondition gets its own long toast: external storage must be mounted, a playlist and a
   * valid index must exist, live streams are refused, and ringtone type 1 needs telephony. Only
   * then is SetRingtoneService started with the item, the playlist folder and the type.
   */
  private void setRingtone(int trackIndex, int ringtoneType)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex))
        {
          item = playlist.getItem(trackIndex);
        }
        else
        {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 1)
              .show();
          }
          else if (!isTelephonyAvailable() && ringtoneType == 1)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 1)
        .show();
    }
  }

  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(text);
    }
  }

  /**
   * The local index is set first, so even without an adapter item or a service the list still
   * records the selection. Playback needs both; the index travels in the TRACK_INDEX extra.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", index);
      startService(intent);
      // Nulling the cached title view makes the next updateSeekBar rewrite the status with the new
      // now-playing text.
      titleTextView = null;
      // If the service is not bound yet, the same Intent is bound with BIND_AUTO_CREATE, and the
      // connection callback later refreshes the seek bar; otherwise the refresh happens now.
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, serviceConnection, 1);
      }
      else
      {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }

  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps RingtoneManager types 1, 2 and 4 to user-facing names; any other value throws, so callers
   * must pass only these three.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    String name;
    switch (ringtoneType)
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
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return name;
  }

  /**
   * Records the text even when no title view exists yet, so onSaveInstanceState can keep it.
   */
  private void setStatusText(String text)
  {
    statusText = text;
    if (titleTextView == null)
    {
      titleTextView = (TextView) findViewById(R.id.track_title);
    }
    if (titleTextView != null)
    {
      titleTextView.setText(text);
    }
  }

  /**
   * Parks a playlist built from only the key, source, stored modes and class name in the manager's
   * static slot, then asks the manager to expand it from the four resource arrays and save it as
   * JSON. It shows the spinner, which PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272120.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio272120_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.key = "Audio272120/playlist_755302_544913_272120";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getSavedShuffleMode();
    builder.repeatMode = getSavedRepeatMode();
    builder.className = getClass().getName();
    Audio272120_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272120_track_files);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272120_track_titles);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio272120_track_descriptions);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272120_track_types);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272120_playlist.json");
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * The first call creates the adapter, with this activity as click and context-menu listener;
   * later calls only swap its playlist. The list then scrolls to the row stored by
   * saveListPosition.
   */
  private void refreshPlaylistView()
  {
    if (playlistView != null)
    {
      if (playlistView.getAdapter() == null)
      {
        playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272120));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null)
        {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        int listIndex = preferences.getInt("listIndex", 0);
        if (this.layoutManager != null)
        {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }
      if (startPlaybackOnConnect && playlist != null && audioService != null)
      {
        boolean active = playlist.isSameAs(audioService.getPlaylist());
        // Precedence makes this isStopped() || (isPaused() && !active): a pending play starts
        // track 0 when nothing plays or when another list is paused, but not when this list is
        // paused. The flag is cleared either way.
        if (audioService.isStopped() || audioService.isPaused() && !active)
        {
          playTrack(0);
        }
        startPlaybackOnConnect = false;
      }
    }
  }

  /**
   * The stored value wins. valueOf never returns null and throws on an unknown name, so the
   * fallback chain (playlist, then service, then OFF) runs only when no preferences object is
   * returned.
   */
  private Playlist.RepeatMode getSavedRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", 0);
    if (sharedPreferences != null)
    {
      repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null)
    {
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

  /**
   * Same scheme as getSavedRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL when
   * nothing is stored.
   */
  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", 0);
    if (sharedPreferences != null)
    {
      shuffleMode = Playlist.ShuffleMode.valueOf(
        sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null)
    {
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
   * Stores the first fully visible row, with -1 (none fully visible) becoming 0, together with the
   * playlist's state and current index in this activity's private preferences; refreshPlaylistView
   * reads listIndex back.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePosition == -1)
      {
        firstVisiblePosition = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisiblePosition);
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

  /**
   * The gate for most playback UI: true only when the service's list is this screen's list by
   * isSameAs.
   */
  private boolean isPlaylistActive()
  {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean canWriteSettings()
  {
    // From API 23 the system write-settings permission must be granted explicitly; older versions
    // always allow it.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * Stopping alone could leave the label hidden mid-blink, so it is forced visible.
   */
  private void stopBlinking()
  {
    if (blinkController != null && currentTimeView != null)
    {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private boolean isTelephonyAvailable()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE (0) disables the
    // ringtone option.
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  /**
   * Expands the refresh action view as a spinner, or defers that until onCreateOptionsMenu if the
   * menu item does not exist yet.
   */
  private void showRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenActionReady = false;
    }
    else
    {
      startProgressWhenActionReady = true;
    }
  }

  /**
   * Also clears any deferred request, so a menu built later does not show a stale spinner.
   */
  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenActionReady = false;
  }

  private void resetSeekBar()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Looks the seek bar up every time because onStop nulls it. The bar is enabled only while this
   * screen's list is active: max is the duration, a position or duration of -1 shows as 0 or
   * "0:00", and the one-second poller starts while playing. Otherwise the bar is disabled.
   */
  private void updateSeekBar()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlaylistActive())
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          if (titleTextView == null)
          {
            setStatusText(audioService.getNowPlayingText());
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
            seekBar.postDelayed(seekBarUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags act. The seek reaches the service only if this list is still active,
            // though the time label follows the thumb either way.
            if (fromUser && Audio272120.this.audioService != null)
            {
              if (Audio272120.this.isPlaylistActive())
              {
                Audio272120.this.audioService.seekTo(progress);
              }
              Audio272120.this.setCurrentTimeText(TimeFormatter.format(progress));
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
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * The list must sit in the manager's static slot before the SAVE Intent starts, because the
   * manager reads it from there.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272120.PlaylistManager.action.SAVE", null, this,
      Audio272120_PlaylistManager.class);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272120_playlist.json");
    Audio272120_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking()
  {
    if (blinkController != null)
    {
      blinkController.start();
    }
  }

  /**
   * Both indicators come from the stored preferences, so they agree with the menu checks in
   * onPrepareOptionsMenu.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getSavedShuffleMode());
    updateRepeatIndicator(getSavedRepeatMode());
  }

  @Override
  public final void onItemClick(int index)
  {
    // Negative indexes, such as RecyclerView's NO_POSITION (-1), are ignored.
    if (index >= 0)
    {
      playTrack(index);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
   * and its item id carries the row index, which is how onContextItemSelected finds the track.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int index)
  {
    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching the refusal in setRingtone.
      if (ringtoneEnabled && isTelephonyAvailable())
      {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled)
      {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled)
      {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareTrackEnabled)
      {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio272120_activity_title);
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

  /**
   * Request code 50 comes back from the write-settings screen. The result code is ignored and the
   * permission is rechecked; if granted and a request is pending, flow continues to the
   * storage-permission step, otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingRequestType != -1 && pendingTrackIndex != -1)
        {
          requestStoragePermission(pendingRequestType, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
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
   * Play hands the service this list and starts it at the list's current index, or 0 without a
   * list. Pause and stop just send the service's actions.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        // With this list active, previous and next go to the service; otherwise only the local
        // cursor moves and the list redraws, so the highlight shifts without starting playback.
        if (isPlaylistActive())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlaylistActive())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Toggles from the stored mode rather than the playlist's, so the button and menu agree.
        if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        // Each press cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
        switch (repeatMode)
        {
          case OFF:
            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Dispatches by group id, using the item id as the row index; an item id of -1 goes straight to
   * the superclass. Every listed group reports handled even when its guards skip the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    boolean handled;
    if (itemId != -1)
    {
      switch (item.getGroupId())
      {
        case 1:
          if (ringtoneEnabled)
          {
            // The write-settings permission is checked first; once granted,
            // requestStoragePermission makes the second check. The break inside the if leaves the
            // switch.
            if (canWriteSettings())
            {
              requestStoragePermission(1, itemId);
              break;
            }
            requestWriteSettingsPermission(1, itemId);
          }
          break;
        case 2:
          if (notificationSoundEnabled)
          {
            if (canWriteSettings())
            {
              requestStoragePermission(2, itemId);
              break;
            }
            requestWriteSettingsPermission(2, itemId);
          }
          break;
        case 3:
          if (alarmSoundEnabled)
          {
            if (canWriteSettings())
            {
              requestStoragePermission(3, itemId);
              break;
            }
            requestWriteSettingsPermission(3, itemId);
          }
          break;
        case 4:
          if (shareTrackEnabled)
          {
            Intent intent;
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null)
              {
                String shareText = getShareText(audioItem);
                // Falls back to naming the app when the share text is empty.
                String text = shareText.length() == 0
                  ? getString(R.string.listening_to, AppUtils.getAppName(this, accentColor)) : shareText;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                intent = null;
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, 1).show();
              intent = null;
            }
            if (intent != null)
            {
              startActivity(intent);
            }
          }
          break;
        case 6:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null)
            {
              audioItem.type.isLiveStream();
              // Remembering the item before showDialog(3) matters, because onPrepareDialog starts
              // the lookup from this field.
              trackInfoItem = audioItem;
              showDialog(3);
            }
          }
          break;
        case 11:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
            {
              // A bound cache service is called directly (the third argument differs between
              // groups 11 and 12); otherwise a DOWNLOAD Intent with the matching AUTOPLAY extra
              // starts the service, so the action works before binding completes.
              if (audioCacheService != null)
              {
                audioCacheService.download(audioItem.uri, false, true);
              }
              else
              {
                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                startService(intent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        case 12:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
            {
              if (audioCacheService != null)
              {
                audioCacheService.download(audioItem.uri, false, false);
                break;
              }
              Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
          break;
        case 13:
          if (playlist != null && audioCacheService != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null)
            {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case 14:
          playTrack(itemId);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        case 15:
          playTrack(itemId);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        case 16:
          // Pause and stop act only when the row is the current item of the list the service is
          // playing, so a menu on another row does nothing.
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(itemId))
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        case 17:
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(itemId))
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        case 18:
          if (audioService != null && playlist != null)
          {
            boolean changed;
            // Restart from zero: the current, active row is seeked to 0 and its stored progress
            // reset; any other row only has its stored progress reset, which needs the cache
            // service. The list redraws only when something changed.
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null)
              {
                audioCacheService.setProgress(playlist.getUri(itemId), 0);
              }
              changed = true;
            }
            else if (audioCacheService != null)
            {
              audioCacheService.setProgress(playlist.getUri(itemId), 0);
              changed = true;
            }
            else
            {
              changed = false;
            }
            if (changed)
            {
              RecyclerView.Adapter adapter = playlistView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null)
            {
              // Delete goes directly to a bound cache service or otherwise through a DELETE Intent
              // naming the item's uri.
              if (audioCacheService != null)
              {
                audioCacheService.deleteCacheFile(audioItem.uri);
                break;
              }
              Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      handled = true;
    }
    else
    {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Builds the controls and list, restores dialog and menu state from the bundle, then obtains the
   * playlist. If the manager is busy it waits for its broadcast; otherwise an expandable list is
   * loaded from JSON, and a plain one is built straight from the resource arrays and shown.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    setToolbarTitle(R.string.Audio272120_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
      stub.setInflatedId(-1);
      if (stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
      }
    }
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
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }
    playlistView = (RecyclerView) findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);
    if (accentColor == -1)
    {
      accentColor = AppUtils.getDefaultColor(this);
    }
    boolean restoringTrackInfo;
    if (bundle != null)
    {
      showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      lastBadHtml = bundle.getString("LastBad7Html");
      trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      // Info counts as restoring when a lookup was in flight or the dialog was open.
      restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null)
      {
        setStatusText(statusText);
      }
      startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    startPlaybackOnConnect = false;
    // When the manager is already loading or expanding, no second request is sent; its broadcast
    // will deliver the list.
    if (!Audio272120_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio272120_track_types, R.array.Audio272120_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // Normally saved JSON up to one day old (86,400,000 ms) is accepted; when restoring track
        // info the age limit passed is 0 instead.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio272120/playlist_755302_544913_272120";
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio272120_track_files,
          R.array.Audio272120_track_titles, R.array.Audio272120_track_descriptions, R.array.Audio272120_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getSavedShuffleMode();
        resourceBuilder.repeatMode = getSavedRepeatMode();
        resourceBuilder.className = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // A fresh start while the manager is busy must still work out whether the refresh action
      // belongs in the menu.
      if (bundle == null)
      {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio272120_track_types,
          R.array.Audio272120_track_files);
      }
      if (Audio272120_PlaylistManager.isExpanding(this))
      {
        showRefreshProgress();
      }
    }
    // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change music volume on this
    // screen.
    setVolumeControlStream(3);
    AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null)
    {
      displayRotation = defaultDisplay.getRotation();
    }
    applyControlColors(-1);
  }

  /**
   * Id 2 is the info dialog, whose inflated view is kept for onPrepareDialog; OK and cancel both
   * clear showingTrackInfo. Id 3 is an indeterminate progress dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case 2:
        inflatedView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setIcon(0).setView(inflatedView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            Audio272120.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            Audio272120.this.showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            // Cancelling stops and forgets the lookup, and removing the dialog discards the cached
            // instance so the next showDialog(3) builds a new one.
            if (Audio272120.this.trackInfoTask != null)
            {
              Audio272120.this.trackInfoTask.cancel(true);
              Audio272120.this.trackInfoTask = null;
              Audio272120.this.trackInfoItem = null;
              Audio272120.this.removeDialog(3);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share is pinned to the action bar (2 is SHOW_AS_ACTION_ALWAYS) with its icon, or removed
    // when sharing is off.
    if (shareEnabled)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(2);
        if (item != null)
        {
          item.setShowAsAction(2);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // Refresh stays only on the expandable path; a spinner requested before the menu existed is
    // shown now.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenActionReady)
      {
        showRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Cancels a still-running lookup and drops the service reference as the activity goes away.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, 1).show();
        handled = true;
        break;
      // The scroll position is saved before expanding, so refreshPlaylistView can return to the
      // same row when the expanded list arrives.
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      // The repeat choices act only when a playlist exists; otherwise the item falls through to
      // the superclass.
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          applyRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
      {
        String shareText = "";
        // The service's now-playing text is preferred unless it is empty or the no_track text; a
        // remote current item adds its uri. Without a service track, the list's current item is
        // described instead, and an empty result falls back to the app name.
        if (audioService != null && audioService.hasTrack())
        {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
          {
            shareText = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote())
          {
            if (shareText.length() > 0)
            {
              shareText = shareText + " ";
            }
            shareText = shareText + currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          shareText = getShareText(playlist.getCurrentItem());
        }
        String text = shareText.length() == 0
          ? getString(R.string.listening_to, AppUtils.getAppName(this, accentColor)) : shareText;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", text);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saving on every pause keeps the list position and current track even if the process is later
    // killed.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Each section (heading, divider line, text) appears only when its text is non-empty, so
      // streams, which carry no artist, album or year, show just title, status and description.
      if (this.showingTrackInfo && inflatedView != null)
      {
        TextView titleView = (TextView) inflatedView.findViewById(R.id.title_text);
        if (titleView != null)
        {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
          {
            titleView.setText(trackInfoTitle);
          }
          else
          {
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = inflatedView.findViewById(R.id.artist_heading);
        View artistLine = inflatedView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) inflatedView.findViewById(R.id.artist_text);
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
        View albumHeading = inflatedView.findViewById(R.id.album_heading);
        View albumLine = inflatedView.findViewById(R.id.album_line);
        TextView albumText = (TextView) inflatedView.findViewById(R.id.album_text);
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
        View yearHeading = inflatedView.findViewById(R.id.year_heading);
        View yearLine = inflatedView.findViewById(R.id.year_line);
        TextView yearText = (TextView) inflatedView.findViewById(R.id.year_text);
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
        View shoutcastHeading = inflatedView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = inflatedView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) inflatedView.findViewById(R.id.shoutcast_text);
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
        View descriptionHeading = inflatedView.findViewById(R.id.description_heading);
        View descriptionLine = inflatedView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) inflatedView.findViewById(R.id.description_text);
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
            // The scroll is posted because the new text is not laid out yet; scrolling afterwards
            // restores the offset saved before rotation.
            final ScrollView scrollView = (ScrollView) inflatedView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio272120.this.trackInfoScrollY);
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
    else if (id == 3)
    {
      final AudioItem item = this.trackInfoItem;
      if (item != null)
      {
        // Live streams fetch stream metadata from their uri unless that uri is the remembered bad
        // one, in which case the info shows at once with empty metadata.
        if (item.type.isLiveStream())
        {
          if (shouldFetchShoutcastInfo(item.uri))
          {
            this.trackInfoItem = item;
            HtmlFetchTask shoutcastTask = new HtmlFetchTask(new Audio272120$16(this, item));
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[]{item.uri});
          }
          else
          {
            showTrackInfo(item, TrackMetadata.empty());
          }
        }
        else
        {
          this.trackInfoItem = item;
          TrackInfoCallback tagListener = new Audio272120$17(this, item);
          // Asset tracks are read from a file descriptor; the path is prefixed with the playlist
          // folder when one is set. For example, folder "audio" and uri "a.mp3" give
          // "audio/a.mp3", while a null or empty folder leaves "a.mp3".
          if (item.isAsset())
          {
            AssetTrackInfoTask assetReader = new AssetTrackInfoTask(tagListener);
            trackInfoTask = assetReader;
            try
            {
              String url = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
              assetReader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            }
            catch (IOException e)
            {
              // If the asset cannot be opened, the lookup state is cleared and a follow-up
              // runnable is posted instead of starting the task.
              e.printStackTrace();
              trackInfoTask = null;
              this.trackInfoItem = null;
              if (handler != null)
              {
                handler.post(new Audio272120$18(this, item));
              }
            }
          }
          else
          {
            // Other tracks are read remotely from their uri.
            StreamTrackInfoTask remoteReader = new StreamTrackInfoTask(tagListener);
            trackInfoTask = remoteReader;
            remoteReader.execute(new String[]{item.uri});
          }
        }
      }
      else if (handler != null)
      {
        // No pending item, for example after recreation, so the progress dialog is removed and
        // the failure reported. The removal is posted so it runs after showDialog returns.
        handler.post(new Audio272120$19(this));
      }
    }
  }

  /**
   * Checks the shuffle and repeat submenu entries from the stored modes each time the menu opens,
   * with any unknown repeat mode mapped to off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
          ? R.id.shuffle_mode_off
          : R.id.shuffle_mode_on);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1–3 are the requestType values passed to requestPermissions. A grant (0 is
    // PERMISSION_GRANTED) sets the matching RingtoneManager type for the pending track, and the
    // pending request is cleared whatever the outcome.
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0)
        {
          setRingtone(pendingTrackIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0)
        {
          setRingtone(pendingTrackIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0)
        {
          setRingtone(pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable lists are rechecked. If the manager reports EXPANDED the list is expanded
    // again; if SAVED it is reloaded with a one-day age limit; any other status leaves it alone.
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio272120_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    // The pending item is saved only when a lookup is in flight, so onCreate can tell whether to
    // restore it.
    if (trackInfoItem != null)
    {
      bundle.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    // These keys must match the ones read in onCreate character for character.
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog shows; otherwise the
    // previously stored value is saved.
    if (showingTrackInfo && inflatedView != null)
    {
      View scrollView = inflatedView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service unless a binding exists or is pending, binds the cache service, and
   * registers the three receivers, each only if absent. The seek bar is refreshed last, which
   * leaves it disabled until the service connects.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    playbackMode = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      // The binding Intent carries the START action and player type 0.
      Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, 1);
    }
    if (!cacheServiceBound)
    {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, 1);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
      filter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
      filter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
      filter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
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
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
        "com.sytabex.musikpopsunda.Audio272120.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.sytabex.musikpopsunda.Audio272120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.sytabex.musikpopsunda.Audio272120.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.sytabex.musikpopsunda.Audio272120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.sytabex.musikpopsunda.Audio272120.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }
    updateSeekBar();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable list is saved unless the manager is already saving or expanding, which avoids
    // racing its own write.
    if (playlistExpandable && !Audio272120_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }
    if (cacheRefreshTask != null)
    {
      cacheRefreshTask.cancel(true);
      cacheRefreshTask = null;
    }
    // Unbinding resets both flags so the next onStart binds afresh.
    if (serviceBound)
    {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheServiceBound)
    {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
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
    // Cached views are dropped so the next start looks them up again; blinking stops with the
    // label left visible.
    titleTextView = null;
    seekBar = null;
    hideRefreshProgress();
    if (blinkController != null)
    {
      blinkController.stop();
    }
    if (currentTimeView != null)
    {
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A swatch of -1 leaves the control-bar background unchanged. textColor goes to
   * applyControlColors, where -1 means derive the colour from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    if (swatchColor != -1)
    {
      toolbarColor = swatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
      {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyControlColors(textColor);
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
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Turns the manager's broadcasts into playlist updates. LOADED and EXPANDED install the
   * delivered list with the stored modes and sync it into the service, NOT_LOADED falls back to
   * expanding, and an ERROR_EXPANDING status hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      boolean updateService = true;
      String action = intent.getAction();
      if ("com.sytabex.musikpopsunda.Audio272120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // The service gets the list only if it exists and either has no list or has this same
        // list; when this test fails the service is left alone, so inside the later updateService
        // block audioService is known to be non-null.
        if (Audio272120.this.audioService == null
          || Audio272120.this.audioService.getPlaylist() != null
          && !Audio272120.this.audioService.getPlaylist().isSameAs(Audio272120.this.playlist))
        {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio272120.this.getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio272120.this.getSavedShuffleMode();
        Playlist loadedPlaylist = Audio272120_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio272120.this.playlist = loadedPlaylist;
          // Stored modes override whatever modes the loaded JSON carried.
          Audio272120.this.playlist.repeatMode = repeatMode;
          Audio272120.this.playlist.shuffleMode = shuffleMode;
          Audio272120.this.syncServicePlaylist(Audio272120.this.playlist);
          Audio272120.this.refreshPlaylistView();
          Audio272120.this.updateModeIndicators();
          // The loaded list is written back right away through the manager's save action.
          Audio272120.this.savePlaylist();
          if (updateService)
          {
            Audio272120.this.audioService.setPlaylist(Audio272120.this.playlist);
            Audio272120.this.audioService.startIndex = 0;
          }
          Audio272120.this.updateSeekBar();
          // After a reload, a paused service playing this list resumes the blinking label.
          if (Audio272120.this.audioService != null && Audio272120.this.isPlaylistActive()
            && Audio272120.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          {
            Audio272120.this.startBlinking();
          }
        }
      }
      else if ("com.sytabex.musikpopsunda.Audio272120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved list exists, so it is rebuilt from the resource arrays.
        Audio272120.this.expandPlaylist();
      }
      else if ("com.sytabex.musikpopsunda.Audio272120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (Audio272120.this.audioService == null
          || Audio272120.this.audioService.getPlaylist() != null
          && !Audio272120.this.audioService.getPlaylist().isSameAs(Audio272120.this.playlist))
        {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio272120.this.getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio272120.this.getSavedShuffleMode();
        Playlist expandedPlaylist = Audio272120_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Audio272120.this.playlist = expandedPlaylist;
          Audio272120.this.playlist.repeatMode = repeatMode;
          Audio272120.this.playlist.shuffleMode = shuffleMode;
          Audio272120.this.syncServicePlaylist(Audio272120.this.playlist);
          Audio272120.this.refreshPlaylistView();
          Audio272120.this.updateModeIndicators();
          // No save here: expandPlaylist already asked the manager to save after expanding.
          if (updateService)
          {
            Audio272120.this.audioService.setPlaylist(Audio272120.this.playlist);
            Audio272120.this.audioService.startIndex = 0;
          }
        }
        Audio272120.this.hideRefreshProgress();
      }
      else if (!"com.sytabex.musikpopsunda.Audio272120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.sytabex.musikpopsunda.Audio272120.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws if the status string is not a PlaylistStatus name.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
            case ERROR_EXPANDING:
              Audio272120.this.hideRefreshProgress();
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
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Every service broadcast is ignored unless the service is playing this screen's list, so
   * another screen's playback never changes this screen's controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (Audio272120.this.isPlaylistActive())
      {
        if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action))
        {
          String state = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
          intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
          switch (AudioService.PlaybackState.valueOf(state))
          {
            // Preparing shows the pause button early and resets the bar so the previous track's
            // position does not linger.
            case Preparing:
              if (Audio272120.this.audioService != null)
              {
                Audio272120.this.setStatusText(Audio272120.this.audioService.getNowPlayingText());
              }
              Audio272120.this.updatePlayPauseButtons(true);
              Audio272120.this.stopBlinking();
              if (Audio272120.this.seekBar != null)
              {
                Audio272120.this.seekBar.setProgress(0);
              }
              Audio272120.this.setCurrentTimeText("0:00");
              break;
            case Stopped:
              Audio272120.this.resetSeekBar();
              Audio272120.this.updatePlayPauseButtons(false);
              Audio272120.this.stopBlinking();
              // The title is blanked on stop unless it already shows the no_track text.
              if (Audio272120.this.statusText != null
                && !Audio272120.this.statusText.equals(Audio272120.this.getString(R.string.no_track)))
              {
                Audio272120.this.setStatusText("");
              }
              break;
            case Playing:
              // Playing rereads the duration and position and restarts the one-second poller.
              Audio272120.this.updateSeekBar();
              Audio272120.this.updatePlayPauseButtons(true);
              Audio272120.this.stopBlinking();
              break;
            case Paused:
              Audio272120.this.updatePlayPauseButtons(false);
              Audio272120.this.startBlinking();
              break;
            default:
              break;
          }
          // Rows show per-track state, so the list redraws after any state change.
          RecyclerView.Adapter adapter = Audio272120.this.playlistView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action))
        {
          if (Audio272120.this.seekBar != null)
          {
            int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
            Audio272120.this.seekBar.setProgress(position);
            Audio272120.this.setCurrentTimeText(TimeFormatter.format(position));
          }
        }
        else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String nowPlayingText = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
          if (nowPlayingText != null && nowPlayingText.length() != 0)
          {
            // An incoming title is swapped for "" while the service is stopped and the label does
            // not show no_track, keeping a stopped screen blank; empty text becomes no_track.
            if (Audio272120.this.audioService != null
              && Audio272120.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && Audio272120.this.statusText != null
              && !Audio272120.this.statusText.equals(Audio272120.this.getString(R.string.no_track)))
            {
              nowPlayingText = "";
            }
          }
          else
          {
            nowPlayingText = Audio272120.this.getString(R.string.no_track);
          }
          Audio272120.this.setStatusText(nowPlayingText);
        }
        else if (!"com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)
          && "com.sytabex.musikpopsunda.broadcast.ERROR".equals(action))
        {
          String errorMessage = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
          if (errorMessage != null)
          {
            Audio272120.this.setStatusText(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Runs on a background thread and reconciles the cache service's records with the playlist,
   * returning whether any record changed; onPostExecute then redraws the list. Each loop stops
   * early once the task is cancelled.
   */
  final class CacheRefreshTask extends AsyncTask
  {
    Audio272120 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed;
      if (activity.playlist != null && activity.audioCacheService != null)
      {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When another list is active, an empty item stands in for the current one.
          AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.uri;
              boolean isCurrent = item.matches(currentItem);
              if (activity.audioCacheService.contains(url))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                // A record marked downloaded is unmarked when caching is disabled or its file is
                // missing. For example, downloaded true with caching on and the file present is
                // kept; with the file gone it is set false and changed becomes true.
                if (cacheItem.downloaded && !(cacheEnabled && activity.isCached(url)))
                {
                  activity.audioCacheService.setDownloaded(url, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, queued items start downloading if they are cacheable and
                // not live streams.
                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isCacheable() && !item.type.isLiveStream())
                  {
                    activity.audioCacheService.download(item.uri, false, false);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent))
                {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The active current track's record follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused.
              if (active && isCurrent)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a service only the downloaded flags are reconciled; no play state is touched.
          int size = activity.playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.uri;
              if (activity.audioCacheService.contains(url) && activity.audioCacheService.getItem(url).downloaded
                && !(cacheEnabled && activity.isCached(url)))
              {
                activity.audioCacheService.setDownloaded(url, false);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        if (activity.playlist != null)
        {
          AudioCacheService service = activity.audioCacheService;
        }
        changed = false;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // Skips the redraw when cancelled, when nothing changed or when the list view is gone.
      if (!isCancelled() && changed && activity.playlistView != null)
      {
        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
