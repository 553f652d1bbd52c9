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

import com.sytabex.musikpopsunda.AudioService.PlaybackState;
import com.sytabex.musikpopsunda.CacheItem.CacheState;
import com.sytabex.musikpopsunda.Playlist.RepeatMode;
import com.sytabex.musikpopsunda.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the rows of PlaylistAdapter, so every row tap and long press comes
 * back into onItemClick and onCreateContextMenu below.
 */
public class Audio272127 extends AndromoActivity implements View.OnClickListener,
  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Result broadcast of SetRingtoneService; registered together with the error action for
   * SetRingtoneReceiver in onStart.
   */
  public static final String ACTION_SET_RINGTONE = "com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET";
  public static final String ACTION_SET_RINGTONE_ERROR = "com.sytabex.musikpopsunda.SetRingtoneService.ERROR";
  /**
   * The five PlaylistManager broadcast actions are all registered for PlaylistManagerReceiver in
   * onStart, which branches on them to adopt a loaded or expanded list, start an expansion, or
   * stop the refresh progress.
   */
  public static final String BROADCAST_ACTION_ERROR = "com.sytabex.musikpopsunda.Audio272127.PlaylistManager.broadcast.ERROR";
  public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.sytabex.musikpopsunda.Audio272127.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.sytabex.musikpopsunda.Audio272127.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.sytabex.musikpopsunda.Audio272127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.sytabex.musikpopsunda.Audio272127.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * Name handed to the cache service right after it binds, before CacheSyncTask starts.
   */
  private static final String CACHE_FILENAME = "Audio272127_cache.dat";
  /**
   * Closes the bracketed artist, album and year list that listeningToText opens with " (".
   */
  private static final String ENDING_CONTEXT_MENU_TEXT = ")";
  public static final String INTENT_ACTION_START = "com.sytabex.musikpopsunda.audio.action.START";
  /**
   * The same file name goes into the load, save and expand intents, so all three manager actions
   * work on one stored playlist.
   */
  private static final String PLAYLIST_FILENAME = "Audio272127_playlist.json";
  /**
   * Joined with PLAYLIST_PREFIX to form the key of the playlist built by a PlaylistExpander, both
   * in onCreate and in expandPlaylist.
   */
  public static final String PLAYLIST_IDS = "playlist_755302_544913_272127";
  public static final String PLAYLIST_PREFIX = "Audio272127/";
  /**
   * List scroll position; written by savePlaybackState and read by refreshList, both through
   * getPreferences, the activity's private preferences file rather than the PREF_NAME file.
   */
  private static final String PREF_LISTINDEX = "listIndex";
  /**
   * Named preferences file holding only the shuffle and repeat modes, stored as enum names.
   */
  private static final String PREF_NAME = "com.sytabex.musikpopsunda.AudioActivity";
  /**
   * Player state and current index are written with the scroll position in savePlaybackState
   * through getPreferences.
   */
  private static final String PREF_PLAYER_STATE = "playerState";
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PREF_TRACK_LISTIDX = "currentTrack";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
  /**
   * These action codes are used three ways: as context menu group ids, as pendingRequestCode, and
   * as the request code of the storage permission request, which is why onRequestPermissionsResult
   * switches on the same constants.
   */
  private static final int PREPARE_ACTION_ALARM_SOUND = 3;
  private static final int PREPARE_ACTION_NOTIFICATION_SOUND = 2;
  private static final int PREPARE_ACTION_RINGTONE = 1;
  private static final int PREPARE_ACTION_SHARE_MENU = 4;
  private static final int PREPARE_ACTION_TRACK_INFO = 6;
  /**
   * Group ids that onContextItemSelected dispatches on for transport and cache actions; as with
   * the action codes, the menu item id carries the list position.
   */
  private static final int CONTEXTMENU_GROUP_DOWNLOAD = 11;
  private static final int CONTEXTMENU_GROUP_DOWNLOADONLY = 12;
  private static final int CONTEXTMENU_GROUP_CACHING = 13;
  private static final int CONTEXTMENU_GROUP_QUEUED = 14;
  private static final int CONTEXTMENU_GROUP_UNQUEUED = 15;
  private static final int CONTEXTMENU_GROUP_PLAYING = 16;
  private static final int CONTEXTMENU_GROUP_STOPPED = 17;
  private static final int CONTEXTMENU_GROUP_PAUSED = 18;
  private static final int CONTEXTMENU_GROUP_DELETE = 19;
  /**
   * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS_TRACK_INFO = 3;
  /**
   * Request code for the system write-settings screen, matched in onActivityResult to resume the
   * pending sound action.
   */
  private static final int REQUEST_ACTION_APPLICATION_DETAILS_SETTINGS = 50;

  private static boolean sEnabled = true;

  public static final String EXTENDB_EVENT_OBJECT = "Audio";

  /**
   * Shared by every instance of the activity; only used to answer isParentReachable.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  private int toolbarColor;
  private String statusText;
  /**
   * Filled in when playbackConnection connects and set to null in onDestroy; it stays set after
   * onServiceDisconnected, which only clears serviceBound.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True between the cache service connecting and onStop unbinding it; onStart uses it to avoid
   * binding twice.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * One sync task per cache connection, created in cacheConnection and cancelled in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * The trackInfo fields hold what the track info dialog shows; onSaveInstanceState writes them to
   * the bundle and onCreate reads them back, so the dialog can be rebuilt after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched; a non-null value in the saved state makes onCreate treat
   * the start as a reload of the info dialog.
   */
  AudioItem trackInfoItem;
  /**
   * Running fetch behind the progress dialog; cancelled when that dialog is cancelled or the
   * activity is destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Written by StreamMetadataCallback.onError and compared by isDifferentErrorHtml; volatile so a
   * write from one thread is seen by readers on another.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a playlist the manager must expand; it decides between
   * loading through the service and building the list directly, and whether onStop saves it.
   */
  private boolean playlistExpandable;
  /**
   * Asks for the first track to start once both a playlist and the service are present;
   * onServiceConnected and refreshList each clear it after acting on it.
   */
  private boolean pendingAutoPlay;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action item from the options menu; null until onCreateOptionsMenu runs or when the
   * menu has no refresh entry.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a request to show refresh progress made before the menu item existed;
   * onCreateOptionsMenu honours it.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is meant to be on screen; the dialog buttons clear it and
   * onSaveInstanceState keeps it.
   */
  boolean showingTrackInfo;
  /**
   * The list this activity shows; it may be the same object the playback service plays, after
   * onServiceConnected adopts the service copy.
   */
  private Playlist playlist;
  private CacheSession cacheListener;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not looked up yet; onCreate replaces it with AppUtils.getDefaultColor.
   */
  int defaultColor = -1;
  /**
   * -1 in both pending fields means no sound action is waiting for a permission; every path that
   * finishes or abandons the action resets them to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackPosition = -1;
  private PlayerType streamType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * serviceBound is set on connection, while bindRequested is set as soon as bindService is
   * called, so onStart and playTrack do not issue a second bind while the first is still
   * connecting.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These flags gate both the context menu entries and the handling of their selection.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Whether the next blink tick shows the current time text; flipped on each tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so runnables posted to it run on the thread that created the
   * activity, the UI thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;

  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is expected to be a ServiceBinder whose serviceReference points back to the
      // AudioService; any other binder would fail the cast.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      // Draws the seek bar for whatever the service is doing now, since the activity may bind to a
      // service that is already playing.
      updateSeekBar();
      if  (  audioService.getPlaybackState() == PlaybackState.Paused  ) {
        startTimeBlink();
      }
      // Reconciles the two playlists: a non-empty service list that isSameAs ours replaces ours so
      // both share one object, an empty or missing service list is replaced by ours, and a
      // different non-empty service list is left alone.
      if  (  playlist != null && audioService != null  ) {
        Playlist serviceList = audioService.getPlaylist();
        if  (  serviceList != null && serviceList.size() != 0  ) {
          if  (  playlist.isSameAs(serviceList)  ) {
            // Adopt the service's copy of the same playlist.
            playlist = serviceList;
            // Resets the service's start index and turns autoplay off whenever the activity hands
            // over or adopts a list, here and in the other places that assign the service's
            // playlist.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if  (  adapter != null  ) {
              adapter.setPlaylist(serviceList);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // A start request made before the service connected is carried out here, on the first
        // track.
        if  (  pendingAutoPlay == true  ) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
      // Indicators are refreshed from the stored modes only after binding, as loadShuffleMode and
      // loadRepeatMode could otherwise fall back to service state.
      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // Same binder convention as the playback connection.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      // Points the cache service at this activity's cache file before the sync task reads cache
      // entries.
      cacheService.requestCacheFile(CACHE_FILENAME);
      cacheSyncTask = new CacheSyncTask();
      // The task reads the playlist and both services through owner, so owner must be set before
      // execute.
      cacheSyncTask.owner = Audio272127.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Dropping the listener with the binding flag; cacheService itself keeps its last value.
      cacheBound = false;
      cacheListener = null;
    }
  };

  // Toggles the current time text on and off while playback is paused.
  private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if  (  currentTimeView != null  ) {
        // blinkVisible starts false, so the first tick hides the text, the second shows it, and so
        // on; stopTimeBlink makes it visible again at the end.
        if  (  blinkVisible == true  ) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Builds "audio_event" from the lowercased EXTENDB_EVENT_OBJECT plus "_event".
   */
  private static String getEventName() {
    String eventName = EXTENDB_EVENT_OBJECT.toLowerCase() + "_event";
    return eventName;
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, which the adapter can report for a row no longer bound, start nothing.
    if  (  position >= 0  ) {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    // Nothing is added unless the playlist exists and the position is in range, so each handler in
    // onContextItemSelected receives a valid position from this menu.
    if  (  playlist != null && playlist.isValidIndex(position)  ) {
      // There is a list and the position is within range.
      AudioItem item = playlist.getItem(position);
      if  (  item != null  ) {
        // There is an item at the given position.
        menu.setHeaderTitle(item.title);
        // Each entry uses the action code as its group id and the row position as its item id;
        // onContextItemSelected reads both back to know what to do and to which track.
        menu.add(PREPARE_ACTION_TRACK_INFO, position, 0
          ,R.string.audio_context_menu_track_info
          );
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, as a device without a phone has no ringtone to
      // set.
      if  (  ringtoneEnabled == true && hasTelephony() == true  ) {
        menu.add(PREPARE_ACTION_RINGTONE, position, 0
          ,R.string.audio_context_menu_ringtone
          );
      }
      if  (  notificationEnabled == true  ) {
        menu.add(PREPARE_ACTION_NOTIFICATION_SOUND, position, 0
          ,R.string.audio_context_menu_notification_sound
          );
      }
      if  (  alarmEnabled == true  ) {
        menu.add(PREPARE_ACTION_ALARM_SOUND, position, 0
          ,R.string.audio_context_menu_alarm_sound
          );
      }
      if  (  shareMenuEnabled == true  ) {
        menu.add(PREPARE_ACTION_SHARE_MENU, position, 0
          ,R.string.audio_context_menu_share
          );
      }
    }
  }

  private boolean isDifferentErrorHtml(String html) {
    // Returns true only for a non-null value that differs from lastBadHtml; null gives false, so
    // onPrepareDialog takes its empty-metadata path.
    boolean different = html != null && html.equals(lastBadHtml) == false;
    return different;
  }

  /**
   * Builds the share text for a track. With title "Song", artist "A" and year "1999" the text is
   * "Song (A, 1999)"; with only an album "B" it is "Song (B)"; with no tags it is just "Song". A
   * remote item gets a space and its URI appended, an untitled one uses its URI alone, and the
   * result is wrapped by the listening_to format string.
   */
  private String listeningToText(AudioItem item) {
    String text = "";
    if  (  item != null  ) {
      String title = item.title;
      if  (  title != null && title.length() > 0  ) {
        // The track has a title.
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Tags are joined in the order artist, album, year, with ", " only between tags that are
        // present.
        if  (  hasArtist == true || hasAlbum == true || hasYear == true  ) {
          // There is at least one of these tags.
          String STARTING_CONTEXT_MENU_TEXT = " (";
          text = title + STARTING_CONTEXT_MENU_TEXT;
          if  (  hasArtist == true  ) {
            text += artist;
            if  (  hasAlbum == true  ) {
              text += ", " + album;
            }
            if  (  hasYear == true  ) {
              text += ", " + year;
            }
          } else if  (  hasAlbum == true  ) {
            text += album;
            if  (  hasYear == true  ) {
              text += ", " + year;
            }
          } else if  (  hasYear == true  ) {
            text += year;
          }
          text += ENDING_CONTEXT_MENU_TEXT;
        } else {
          text = title;
        }
        // Remote items add their URI so the receiver of the share can open the stream.
        if  (  item.isRemote() == true  ) {
          if(  text.length() > 0  ) {
            text += " ";
          }
          text += item.uri;
        }
      } else {
        // The item is not titled. Use the URI if there is one.
        String uri = item.uri;
        if  (  uri != null && uri.length() > 0  ) {    
          text = item.uri;
        }
      }
    }
    // Even a null item or an empty text goes through the format string, so the returned text comes
    // from the resource.
    text = getString(R.string.listening_to,text);
    return text;
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts; any type other than ringtone,
   * notification or alarm throws IllegalArgumentException, so callers pass only those three.
   */
  private String getSoundTypeName(int soundType) {
    String name = "";
    switch(  soundType  ) {
      case  RingtoneManager.TYPE_RINGTONE  :
        name = getString(R.string.ringtone);
        break;
      case  RingtoneManager.TYPE_NOTIFICATION  :
        name = getString(R.string.notification_sound);
        break;
      case  RingtoneManager.TYPE_ALARM  :
        name = getString(R.string.alarm_sound);
        break;
      default  :
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return name;
  }

  /**
   * Second permission step for setting a sound: external storage write access. The action and
   * position are stored first so the rationale dialog and onRequestPermissionsResult can finish
   * the job later; when permission is already granted the sound is set at once and the pending
   * state cleared.
   */
  private void handleStorageAction(int action, int trackIndex) {
    pendingRequestCode = action;
    pendingTrackPosition = trackIndex;
    if  (  ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE
           )   != PackageManager.PERMISSION_GRANTED  ) {
      // Permission has not been granted.
      if  (  ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE
             )  ) {
        // Show a dialog explaining why the permission is required.
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener =
          new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // OK asks for the permission with pendingRequestCode as the request code, so
            // onRequestPermissionsResult can tell which sound to set; Cancel and anything else
            // drop the pending action.
            switch(  which  ) {
              case  DialogInterface.BUTTON_POSITIVE  :
                // Request permission to write to external storage.
                ActivityCompat.requestPermissions(Audio272127.this
                  ,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                  ,pendingRequestCode
                  );
                break;
              case  DialogInterface.BUTTON_NEGATIVE  :
              default  :
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
                break;
            }
          }
        };
        // Dismissing the dialog by back or outside tap drops the pending action too.
        DialogInterface.OnCancelListener cancelListener =
          new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
          }
        };
        showConfirmDialog(message,listener
          ,cancelListener
          );
      } else {
        // Request permissions, which shows the system dialog.
        ActivityCompat.requestPermissions(this
          ,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
          ,action
          );
      }
    } else {
      // Permission has already been granted.
      // Take action.
      switch(  action  ) {
        case  PREPARE_ACTION_RINGTONE  :
          setAsSound(trackIndex,RingtoneManager.TYPE_RINGTONE);
          break;
        case  PREPARE_ACTION_NOTIFICATION_SOUND  :
          setAsSound(trackIndex,RingtoneManager.TYPE_NOTIFICATION
            );
          break;
        case  PREPARE_ACTION_ALARM_SOUND  :
          setAsSound(trackIndex,RingtoneManager.TYPE_ALARM
            );
          break;
        default  :
          break;
      }
      pendingRequestCode = -1;
      pendingTrackPosition = -1;
    }
  }

  /**
   * A missing TelephonyManager counts as having telephony; only a manager reporting
   * PHONE_TYPE_NONE makes this false.
   */
  private boolean hasTelephony() {
    TelephonyManager mgr = (TelephonyManager)
       getSystemService(Context.TELEPHONY_SERVICE);
    boolean hasPhone = mgr == null
        || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    return hasPhone;
  }

  /**
   * Asks the playlist manager to read the stored playlist, accepting it only if it is no older
   * than maxAgeMS; onCreate passes one day, or 0 when the info dialog is being restored. The
   * result arrives as a LOADED or NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMS) {
    // Start the SERVICE to load the playlist.
    Intent intent = new Intent(
      "com.sytabex.musikpopsunda.Audio272127.PlaylistManager.action.LOAD"
      ,null,this,Audio272127_PlaylistManager.class
      );
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME"
      ,PLAYLIST_FILENAME
      );
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS"
      ,(  (  long  )   maxAgeMS
      )   );
    startService(intent);
  }

  /**
   * Reads the stored repeat mode, defaulting to OFF when nothing is stored; a stored name that is
   * not a RepeatMode constant makes valueOf throw IllegalArgumentException.
   */
  private RepeatMode loadRepeatMode() {
    RepeatMode mode = null;
    SharedPreferences prefs = getSharedPreferences(PREF_NAME
        ,Context.MODE_PRIVATE
        );
    if  (  prefs != null  ) {
      mode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,RepeatMode.OFF.name()
          ));
    }
    // Fallback order without a preferences object: the activity's playlist, then the service, then
    // OFF.
    if  (  mode == null  ) {
      // There are no preferences.
      if  (  playlist != null  ) {
        mode = playlist.repeatMode;
      } else if  (  audioService != null  ) {
        mode = audioService.getRepeatMode();
      } else {
        mode = RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same scheme as loadRepeatMode, with SEQUENTIAL as the default and the shuffle mode as the
   * value.
   */
  private ShuffleMode loadShuffleMode() {
    ShuffleMode mode = null;
    SharedPreferences prefs = getSharedPreferences(PREF_NAME
        ,Context.MODE_PRIVATE
        );
    if  (  prefs != null  ) {
      mode = ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE
          ,ShuffleMode.SEQUENTIAL.name()
          ));
    }
    if  (  mode == null  ) {
      // There are no preferences.
      if  (  playlist != null  ) {
        mode = playlist.shuffleMode;
      } else if  (  audioService != null  ) {
        mode = audioService.getShuffleMode();
      } else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /** No task is kept once its result is in. */
  static void clearPreviousTrack(Audio272127 owner) {
    owner.trackInfoTask = null;
  }

  /** The track info dialog opens at its top. */
  static void refreshTrackInfoDialog(Audio272127 owner) {
    owner.trackInfoScrollY = 0;
  }

  /** The fetch for the track is over: its item is no longer pending. */
  static void resetTrackInfoState(Audio272127 owner) {
    owner.trackInfoItem = null;
  }

  /**
   * Shows the info dialog for a finished fetch. Task and item are cleared right away; the dialog
   * work is posted to the handler so it runs on the UI thread even when the fetch result comes
   * from elsewhere.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    trackInfoTask = null;
    trackInfoItem = null;
    if  (  handler != null  ) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed, not dismissed, so the next showDialog of it builds a
          // new one and onPrepareDialog starts a new fetch.
          removeDialog(DIALOG_PROGRESS_TRACK_INFO);
          // The comparison with TrackMetadata.empty() is by reference, so only that object or null
          // counts as no metadata.
          if  (  metadata == null || metadata == TrackMetadata.empty(
                )  ) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            String text = System.getProperty("line.separator");
            if  (  metadata.getSongTitle().length() > 0  ) {
              // With a stream song title the dialog title becomes the track title, a blank line,
              // then the song title, using the platform line separator.
              trackInfoTitle = item.title + text + text + metadata.getSongTitle()
                ;
            } else {
              trackInfoTitle = item.title;
            }
            // An online value of 0 shows the offline status; any other value shows online.
            String status = metadata.online == 0 ? getString(R.string.metadata_status_offline
                ) : getString(R.string.metadata_status_online
                );
            trackInfoShoutcast = status + text + getString(R.string.metadata_current_listeners
              ,metadata.currentListeners,metadata.uniqueListeners
              ) + text + getString(R.string.metadata_peak_listeners
              ,metadata.peakListeners
              ) + text + getString(R.string.metadata_max_listeners
              ,metadata.maxListeners
              ) + text + getString(R.string.metadata_bitrate
              ,metadata.bitrate
              );
          }
          // Artist, album and year are emptied, which makes onPrepareDialog hide those three
          // sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isDifferentErrorHtml(item.uri);
        }
      });
    }
  }

  private void updateShuffleIndicator(ShuffleMode mode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if  (  button != null  ) {
      // SEQUENTIAL and unknown modes reset the plain shuffle icon with the inactive tint; SHUFFLE
      // only switches the tint to active.
      switch(  mode  ) {
        case  SEQUENTIAL  :
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp
            ));
          button.setColorFilter(inactiveTint,PorterDuff.Mode.SRC_IN);
          break;
        case  SHUFFLE  :
          button.setColorFilter(activeTint,PorterDuff.Mode.SRC_IN);
          break;
        default  :
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp
            ));
          button.setColorFilter(inactiveTint,PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatIndicator(RepeatMode mode) {
    ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
    if  (  icon != null  ) {
      // OFF uses the plain repeat icon and the inactive tint, ONE_TRACK the repeat-one icon, and
      // ALL_TRACKS the plain icon with the active tint.
      switch(  mode  ) {
        case  OFF  :
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp
            ));
          icon.setColorFilter(inactiveTint,PorterDuff.Mode.SRC_IN);
          break;
        case  ONE_TRACK  :
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp
            ));
          icon.setColorFilter(activeTint,PorterDuff.Mode.SRC_IN);
          break;
        case  ALL_TRACKS  :
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp
            ));
          icon.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
          icon.setColorFilter(activeTint,PorterDuff.Mode.SRC_IN);
          break;
        default  :
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp
            ));
          icon.setColorFilter(inactiveTint,PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Shows the current playlist in the list: the adapter is created on first use and re-pointed at
   * the playlist on later calls. The saved scroll position is then restored, and a pending
   * autoplay request is carried out.
   */
  private void refreshList() {
    if  (  recyclerView != null  ) {
      if  (  recyclerView.getAdapter() == null  ) {
        // Initialize the adapter.
        PlaylistAdapter adapter = new PlaylistAdapter(  this,this,this,playlist
          ,R.layout.audio_list_row_audio272127
          );
        recyclerView.setAdapter(adapter);
      } else {
        // Attach the current playlist to the adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if  (  adapter != null  ) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if  (  prefs != null  ) {
        // Position saved by savePlaybackState; 0 when nothing was saved.
        int firstVisible = prefs.getInt(PREF_LISTINDEX,0);
        if  (  layoutManager != null  ) {
          layoutManager.scrollToPosition(firstVisible);
        }
      }
      if  (  pendingAutoPlay == true && playlist != null
           && audioService != null  ) {
        // Start playing the first track of the reloaded playlist.
        boolean playing = playlist.isSameAs(audioService.getPlaylist());
        // && binds tighter than ||: a stopped service starts track 0, a paused service starts it
        // only when it holds a different list, and a playing service is left alone. The request is
        // cleared in every case.
        if  (  audioService.isStopped()
             || audioService.isPaused() && playing == false  ) {
          playTrack(0);
        }
        pendingAutoPlay = false;
      }
    }
  }

  private void setCurrentTimeText(String text) {
    // The view is looked up lazily and cached; onStop does not clear this one, so it persists for
    // the life of the activity.
    if  (  currentTimeView == null ) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if  (  currentTimeView != null  ) {
      currentTimeView.setText(text);
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button is shown only while the service is playing this activity's own list;
    // otherwise the play button is shown. Exactly one of the two is visible after each call.
    playing = playing && isPlayingCurrentPlaylist();
    if  (  playButton == null  ) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if  (  playButton != null  ) {
      if  (  playing == true  ) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if  (  pauseButton == null  ) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if  (  pauseButton != null  ) {
      if  (  playing == true  ) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  private void savePlaybackState() {
    if  (  layoutManager != null  ) {
      // Uses the first fully visible row; RecyclerView.NO_POSITION, for example on an empty list,
      // is stored as 0.
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition(
        );
      if  (  firstVisible == RecyclerView.NO_POSITION ) {
        firstVisible = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if  (  prefs != null  ) {
        SharedPreferences.Editor ed = prefs.edit();
        if  (  ed != null  ) {
          ed.putInt(PREF_LISTINDEX,firstVisible
            );
          if  (  playlist != null  ) {
            // The player state name and current index are stored only when there is a playlist;
            // the scroll position is stored regardless.
            ed.putString(PREF_PLAYER_STATE,playlist.playbackState.name());
            ed.putInt(PREF_TRACK_LISTIDX,playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk when onPause returns.
          ed.commit();
        }
      }
    }
  }

  /**
   * Applies a shuffle mode to the activity's list and to the service's list, updates the
   * indicator, stores the mode and shows the toast if one is given; menu callers pass null to skip
   * the toast.
   */
  private void setPlaylistMode(ShuffleMode shuffleMode, String toast) {
    if  (  playlist != null  ) {
      playlist.shuffleMode = shuffleMode;
      if  (  shuffleMode == ShuffleMode.SHUFFLE  ) {
        playlist.shuffle();
      }
    }
    Playlist serviceList = null;
    if  (  audioService != null  ) {
      serviceList = audioService.getPlaylist();
    }
    if  (  serviceList != null  ) {
      serviceList.shuffleMode = shuffleMode;
      // The service's list is reshuffled only when there is no local list or hasSameOrder reports
      // a different order, so a list that already has the local order is not shuffled a second
      // time.
      if  (  shuffleMode == ShuffleMode.SHUFFLE
           && (  playlist == null || serviceList.hasSameOrder(playlist) == false  )  ) {
        serviceList.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getSharedPreferences(PREF_NAME
        ,Context.MODE_PRIVATE
        );
    if  (  prefs != null  ) {
      SharedPreferences.Editor ed = prefs.edit();
      if  (  ed != null  ) {
        ed.putString(PREF_PLAYLIST_MODE,shuffleMode.name()
          );
        ed.commit();
      }
    }
    if  (  toast != null && toast.length() > 0  ) {
      showToast(toast);
    }
  }

  /**
   * Updates repeat mode on the service and the local list, then the indicator and the stored
   * value; a null or empty toast is skipped.
   */
  private void setRepeatMode(RepeatMode repeatMode, String toast) {
    if  (  audioService != null  ) {
      audioService.setRepeatMode(repeatMode);
    }
    if  (  playlist != null  ) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getSharedPreferences(PREF_NAME
        ,Context.MODE_PRIVATE
        );
    if  (  prefs != null  ) {
      SharedPreferences.Editor ed = prefs.edit();
      if  (  ed != null  ) {
        ed.putString(PREF_REPEAT_MODE,repeatMode.name()
          );
        ed.commit();
      }
    }
    if  (  toast != null && toast.length() > 0  ) {
      showToast(toast);
    }
  }

/** Saves the current playlist through the playlist manager service. */
  private void savePlaylist() {
    // The intent only names the file; the playlist itself is handed over through the manager's
    // static current playlist, which is set before the service is started.
    Intent intent = new Intent(
      "com.sytabex.musikpopsunda.Audio272127.PlaylistManager.action.SAVE"
      ,null,this,Audio272127_PlaylistManager.class
      );
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME"
      ,PLAYLIST_FILENAME
      );
    Audio272127_PlaylistManager.setCurrentPlaylist(playlist
      );
    startService(intent);
  }

  /** Carries the service's current track and player state over to a newly
        loaded playlist and assigns that playlist to the service. */
  private void applyStateToPlaylist(Playlist parentList) {
    // Nothing happens without a service or a new list. If the service's list is not the same as
    // parentList, the method returns before assigning anything, leaving the service with its own
    // list.
    if  (  audioService != null && parentList != null  ) {
      Playlist serviceList = audioService.getPlaylist();
      if  (  serviceList != null  ) {
        Playlist.prepare();
        if  (  serviceList.isEqualTo(playlist) == false  ) {
          if  (  serviceList.isSameAs(parentList) == false  ) {
            return;
          }
          // Get the position of the current track.
          int currentIndex = serviceList.getCurrentIndex();
          if  (  currentIndex == -1
                 || AudioItem.areSame(serviceList.getItem(currentIndex
                    ),audioService.getCurrentItem()
                    ) == false  ) {
            AudioItem currentItem = audioService.getCurrentItem();
            if  (  currentItem != null  ) {
              currentIndex = parentList.indexOf(currentItem);
              if  (  currentIndex == -1  ) {
                currentIndex = parentList.indexOf(currentItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          // An index of -1 or out of range leaves the new list's current index unchanged.
          if  (  parentList.isValidIndex(currentIndex)  ) {
            parentList.setCurrentIndex(currentIndex);
          }
        }
        // Copies the service's play, pause or stop state so the list rows show it.
        parentList.playbackState = audioService.getPlaybackState();
      }
      // Assign the new playlist to the player.
      audioService.setPlaylist(parentList);
      audioService.startIndex = 0;
    }
  }

  private void setAsSound(int position,int type) {
    // Make sure that there is external storage.
    String external = Environment.getExternalStorageState();
    if  (  Environment.MEDIA_MOUNTED.equals(external) == true  ) {
      // Make sure there is a playlist.
      if  (  playlist != null  ) {
        AudioItem item = null;
        if  (  playlist.isValidIndex(position)  ) {
          item = playlist.getItem(position);
        }
        if  (  item != null  ) {
          // Make sure the track is not streaming.
          if  (  item.type.isLiveStream() == true  ) {
            // The track is a live stream.
            Toast.makeText(Audio272127.this,getString(R.string.unable_to_set_live_stream
              ,getSoundTypeName(type)
              ),Toast.LENGTH_LONG
              ).show();
          } else if  (  hasTelephony() == false
                      && type == RingtoneManager.TYPE_RINGTONE  ) {
            // There is no telephony.
            Toast.makeText(Audio272127.this
              ,R.string.unable_to_set_ringtone_on_wifi
              ,Toast.LENGTH_LONG).show();
          } else {
            // Start the SERVICE that sets the sound.
            Intent intent = new Intent(Audio272127.this
              ,SetRingtoneService.class
              );
            intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM",item
              );
            intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER",playlist.folder
              );
            intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE"
              ,type);
            startService(intent);
          }
        } else {
          Toast.makeText(Audio272127.this
            ,R.string.error_could_not_get_selected_item
            ,Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio272127.this,R.string.error_no_playlist
          ,Toast.LENGTH_LONG
          ).show();
      }
    } else {
      // There is no external storage.
      Toast.makeText(Audio272127.this,getString(R.string.unable_to_set_no_external_storage
        ,getSoundTypeName(type)
        ),Toast.LENGTH_LONG
        ).show();
    }
  }

  /**
   * True only with a bound service whose playlist isSameAs this activity's; most UI updates and
   * broadcasts are gated on it.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean playing = false;
    if  (  audioService != null && playlist != null  ) {
      Playlist playerList = audioService.getPlaylist();
      playing = playlist.isSameAs(playerList);
    }
    return playing;
  }

  /**
   * Needs a bound cache service and a non-empty URI; the file path comes from the cache service
   * and is checked on disk.
   */
  private boolean cachedFileExists(String uri) {
    return cacheService != null && uri != null && uri.length() > 0
        && new File(cacheService.getFilePath(uri)).exists();
  }

  private void startTimeBlink() {
    if  (  blinkController != null  ) {
      blinkController.start();
    }
  }

  private void stopTimeBlink() {
    // Without a time view there is nothing to restore, so the blink keeps running in that case.
    if  (  blinkController != null && currentTimeView != null  ) {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void resetSeekBar() {
    // Resets progress and the current time to the start, looking the seek bar up if onStop dropped
    // it.
    if  (  seekBar == null  ) {
      seekBar = (SeekBar) findViewById(R.id.seekbar
        );
    }
    if  (  seekBar != null  ) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Redraws the player bar for the service's current track. The seek bar is enabled only while the
   * service plays this activity's list; max is the track duration, progress the current position,
   * and a position or duration of -1 shows 0:00.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if  (  seekBar != null  ) {
      boolean playing = audioService != null && isPlayingCurrentPlaylist(
        );
      if  (  playing == true  ) {
        seekBar.setEnabled(true);
        if  (  audioService.hasTrack() == true  ) {
          seekBar.setMax(audioService.getDuration());
          // The title is filled only when the cached title view is null, which playTrack and
          // onStop arrange so the next update refreshes it.
          if  (  trackTitleView == null  ) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          if  (  position != -1  ) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int total = audioService.getDuration();
          if  (  total != -1  ) {
            setTotalTimeText(TimeFormatter.format(total));
          } else {
            setTotalTimeText("0:00");
          }
          // Progress updates start one second later and continue through progressUpdater while the
          // service keeps playing.
          if  (  audioService.isPlaying() == true  ) {
            seekBar.postDelayed(progressUpdater,1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener(
          ) {
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress
                ,boolean fromUser
                ) {
            // Only drags by the user seek, and only when this activity's list is the one playing;
            // programmatic setProgress calls from the updaters reach here with fromUser false.
            if  (  fromUser == true  &&  audioService != null  ) {
              if  (  isPlayingCurrentPlaylist() == true  ) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress
                ));
            }
          }
        };
        seekBar.setOnSeekBarChangeListener(changeListener
          );
        updatePlayPauseButtons(audioService.isPlaying()
          );
      } else {
        // No track is playing.
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Reschedules itself every 1000 ms while the service is playing and stops on its own once
   * playback stops; updateSeekBar or a Playing broadcast starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if  (  audioService != null  ) {
        if  (  seekBar != null  ) {
          int position = audioService.getPosition();
          if  (  position != -1  ) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if  (  audioService.isPlaying() == true  ) {
            seekBar.postDelayed(progressUpdater,1000);
          }
        }
      }
    }
  };

  private void setTrackTitle(String title) {
    // statusText is kept so onSaveInstanceState can restore the title after recreation.
    statusText = title;
    if  (  trackTitleView == null  ) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if  (  trackTitleView != null  ) {
      trackTitleView.setText(title);
    }
  }

  private void setTotalTimeText(String text) {
    if  (  totalTimeView == null  ) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if  (  totalTimeView != null  ) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Plays the track at index: the local list's current index is moved, the item is checked through
   * the adapter, then the service is given this list and started with the index. Nothing is sent
   * to the service when there is no item or no service, though the local index has already moved.
   */
  private void playTrack(int index) {
    if  (  playlist != null  ) {
      playlist.setCurrentIndex(index);
    }
    AudioItem item = null;
    boolean itemSelected = false;
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    PlaylistAdapter mediaAdapter = (PlaylistAdapter) adapter;
    if  (  mediaAdapter != null  ) {
      item = (AudioItem) mediaAdapter.getItem(index);
    }
    if  (  item != null  ) {
      itemSelected = true;
    }
    if  (  itemSelected == true && audioService != null  ) {
      // Start the SERVICE that plays tracks.
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(),null
        ,Audio272127.this,audioService.getClass()
        );
      intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX",index);
      startService(intent);
      // Clearing the cached title view makes updateSeekBar load the new track's title.
      trackTitleView = null;
      // Binding with the same play intent brings the service connection in if it is not there yet;
      // the seek bar is then drawn from onServiceConnected.
      if  (  serviceBound == false  ) {
        bindRequested = true;
        bindService(intent,playbackConnection,Context.BIND_AUTO_CREATE
          );
      } else {
        updateSeekBar();
      }
    }
  }

  private boolean canWriteSettings() {
    boolean allowed = true;
    // Before Android M apps can write system settings without asking, so this is true there.
    if  (  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M  ) {
      allowed = Settings.System.canWrite(this);
    }
    return allowed;
  }

  /**
   * First permission step for setting a sound: sends the user to the system write-settings screen
   * for this package. The pending action waits in the two fields until onActivityResult continues
   * it.
   */
  private void requestWriteSettings(int action, int trackIndex) {
    pendingRequestCode = action;
    pendingTrackPosition = trackIndex;
    String question = getString(R.string.write_settings_permission_request
      );
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(
      ) {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch(  which  ) {
          case  DialogInterface.BUTTON_POSITIVE  :
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS
              );
            intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"
              ));
            // The result comes back to onActivityResult under
            // REQUEST_ACTION_APPLICATION_DETAILS_SETTINGS.
            startActivityForResult(intent,REQUEST_ACTION_APPLICATION_DETAILS_SETTINGS
              );
            break;
          case  DialogInterface.BUTTON_NEGATIVE  :
          default  :
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener =
      new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
      }
    };
    showConfirmDialog(question,listener,cancelListener
      );
  }

  /**
   * One Toast object is reused, so quick repeated toggles replace the message instead of queueing
   * several toasts.
   */
  private void showToast(String message) {
    if  (  message != null && message.length() > 0  ) {
      if  (  toast == null  ) {
        toast = Toast.makeText(this,"",Toast.LENGTH_SHORT
          );
      }
      if  (  toast != null  ) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private int activeTint = -536870913;
  private int inactiveTint = -536870913;

  /**
   * Sets the active tint on the transport buttons, title and times, and the inactive tint on the
   * shuffle and repeat indicators. A color of -1 takes the toolbar theme's primary color; any
   * other value is used as is. The inactive tint is derived from the active one through the
   * theme's secondary color.
   */
  private void applyThemeColors(int color) {
    if  (  color == -1  ) {
      // Use the default color.
      int themeId = ThemeUtils.resolveResourceId(this
        ,R.attr.toolbar_theme
        );
      // Without a toolbar theme the active tint keeps its previous value.
      if  (  themeId != 0  ) {
        activeTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this,themeId));
      }
    } else {
      // Use the passed color.
      activeTint = color;
    }
    inactiveTint = activeTint;
    int themeId = ThemeUtils.resolveResourceId(this
      ,R.attr.toolbar_theme
      );
    if  (  themeId != 0  ) {
      inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this,themeId),activeTint);
    }
    ImageView icon = (ImageView) findViewById(R.id.play);
    if  (  icon != null  ) {
      icon.setColorFilter(activeTint,PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView) findViewById(R.id.pause);
    if  (  icon != null  ) {
      icon.setColorFilter(activeTint,PorterDuff.Mode.SRC_IN);
    }
    TextView view = (TextView) findViewById(R.id.track_title);
    if  (  view != null  ) {
      view.setTextColor(activeTint);
    }
    view = (TextView) findViewById(R.id.time_current);
    if  (  view != null  ) {
      view.setTextColor(activeTint);
    }
    icon = (ImageView) findViewById(R.id.prev);
    if  (  icon != null  ) {
      icon.setColorFilter(activeTint,PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView) findViewById(R.id.next);
    if  (  icon != null  ) {
      icon.setColorFilter(activeTint,PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView) findViewById(R.id.indicator_shuffle);
    if  (  icon != null  ) {
      icon.setColorFilter(inactiveTint,PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView) findViewById(R.id.indicator_repeat);
    if  (  icon != null  ) {
      icon.setColorFilter(inactiveTint,PorterDuff.Mode.SRC_IN);
    }
    view = (TextView) findViewById(R.id.time_total);
    if  (  view != null  ) {
      view.setTextColor(activeTint);
    }
  }

  /**
   * Builds an empty parent playlist with the current modes, passes it through the manager's static
   * slot, and asks the manager to expand it from the resource arrays and save it afterwards. The
   * refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
   */
  private void expandPlaylist() {
    // Start the SERVICE that expands the playlist.
    Intent intent = new Intent(
      "com.sytabex.musikpopsunda.Audio272127.PlaylistManager.action.EXPAND"
      ,null,getApplicationContext(),Audio272127_PlaylistManager.class
      );
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this
      );
    expander.key = PLAYLIST_PREFIX + PLAYLIST_IDS;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.className = getClass().getName();
    Playlist parentList = expander.build();
    Audio272127_PlaylistManager.setCurrentPlaylist(parentList);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID"
      ,R.array.Audio272127_track_files
      );
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID"
      ,R.array.Audio272127_track_titles
      );
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
      ,R.array.Audio272127_track_descriptions
      );
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID"
      ,R.array.Audio272127_track_types
      );
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME"
      ,PLAYLIST_FILENAME
      );
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
      ,true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by the which argument; back or
   * outside taps go to the cancel listener.
   */
  private void showConfirmDialog(String question
        ,DialogInterface.OnClickListener okCanceListener
        ,DialogInterface.OnCancelListener cancelListener
        ) {
    AlertDialog.Builder builder = new AlertDialog.Builder(
        this
        );
    builder.setMessage(question);
    builder.setPositiveButton(android.R.string.ok,okCanceListener);
    builder.setNegativeButton(android.R.string.cancel,okCanceListener);
    builder.setOnCancelListener(cancelListener);
    AlertDialog alert = builder.create();
    alert.show();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio272127_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    String type = EXTENDB_EVENT_OBJECT;
    return type;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    String[] names = getResources().getStringArray(R.array.activity_000_classes
      );
    return names;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Collapsing the action view stops the refresh progress; the deferred request is dropped as
   * well.
   */
  private void hideRefreshAction() {
    if  (  refreshMenuItem != null  ) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Before the options menu exists there is no item to expand, so the request is remembered and
   * onCreateOptionsMenu shows it.
   */
  private void showRefreshAction() {
    if  (  refreshMenuItem != null  ) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  @Override
  protected boolean isParentReachable() {
    boolean reachable = activityHelper.isReachable(this,"material"
      );
    return reachable;
  }

  @Override
  protected boolean isToolbarEnabled() {
    boolean enabled = true;
    return enabled;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode
        ,Intent data
        ) {
    // After returning from the write-settings screen, permission is checked again; if granted, the
    // pending sound action moves on to the storage permission step, otherwise it is dropped.
    switch(  requestCode  ) {
      case  REQUEST_ACTION_APPLICATION_DETAILS_SETTINGS  :
        if  (  canWriteSettings() == true  ) {
          // The permission has been granted. Take action.
          if  (  pendingRequestCode != -1 && pendingTrackPosition != -1
                 ) {
            handleStorageAction(pendingRequestCode,pendingTrackPosition
              );
          }
        } else {
          // The permission must have been denied.
          pendingRequestCode = -1;
          pendingTrackPosition = -1;
        }
        break;
      default  :
        break;
    }
    // The superclass gets every result, including the one handled here.
    super.onActivityResult(requestCode,resultCode,data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if  (  v != null  ) {
      int id = v.getId();
      // Play hands this list to the service and starts it at the list's current index, or 0
      // without a list.
      if  (  id == R.id.play  ) {
        if  (  audioService != null  ) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(),null
            ,this,audioService.getClass()
            );
          int index = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX",index
            );
          intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE",
            0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if  (  id == R.id.pause  ) {
        if  (  audioService != null  ) {
          Intent intent = new Intent(audioService.getPauseAction(),null
            ,this,audioService.getClass()
            );
          startService(intent);
        }
      } else if  (  id == R.id.stop  ) {
        if  (  audioService != null  ) {
          Intent intent = new Intent(audioService.getStopAction(),null
            ,this,audioService.getClass()
            );
          startService(intent);
        }
      } else if  (  id == R.id.prev  ) {
        // Previous and next are sent to the service only when it plays this list; otherwise only
        // the local cursor moves and the rows are redrawn to show it.
        if  (  isPlayingCurrentPlaylist() == true  ) {
          Intent intent = new Intent(audioService.getPreviousAction(),null
            ,this,audioService.getClass()
            );
          startService(intent);
        } else if  (  playlist != null  ) {
          // Just move back to the previous track.
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if  (  adapter != null  ) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio272127.this,R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
        }
      } else if  (  id == R.id.next  ) {
        if  (  isPlayingCurrentPlaylist() == true  ) {
          Intent intent = new Intent(audioService.getNextAction(),null
            ,this,audioService.getClass()
            );
          startService(intent);
        } else if  (  playlist != null  ) {
          // Just advance to the next track.
          playlist.advance(Playlist.AdvanceReason.MANUAL
            );
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if  (  adapter != null  ) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio272127.this,R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
        }
      } else if  (  id == R.id.indicator_shuffle  ) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
        ShuffleMode cur = loadShuffleMode();
        if  (  cur == ShuffleMode.SEQUENTIAL ) {
          setPlaylistMode(ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on
            ));
        } else {
          setPlaylistMode(ShuffleMode.SEQUENTIAL
            ,getString(R.string.audio_shuffle_is_off
            ));
        }
      } else if  (  id == R.id.indicator_repeat  ) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the stored
        // mode.
        RepeatMode cur = loadRepeatMode();
        switch(  cur  ) {
          case  ALL_TRACKS  :
              setRepeatMode(RepeatMode.OFF
                ,getString(R.string.repeat_is_off
                ));
              break;
          case  ONE_TRACK  :
              setRepeatMode(RepeatMode.ALL_TRACKS
                ,getString(R.string.repeating_all_songs
                ));
              break;
          case  OFF  :
              setRepeatMode(RepeatMode.ONE_TRACK
                ,getString(R.string.repeating_current_song
                ));
              break;
          default  :
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;
    // The item id is the row position set in onCreateContextMenu; -1 means the item did not come
    // from that menu and goes to the superclass.
    int position = item.getItemId();
    if  (  position != -1  ) {
      switch(  item.getGroupId()  ) {
        // Remembers the item and shows the progress dialog; onPrepareDialog then starts the fetch
        // for trackInfoItem.
        case  PREPARE_ACTION_TRACK_INFO  :
          if  (  playlist != null  ) {
            AudioItem audioItem = playlist.getItem(position);
            if  (  audioItem != null  ) {
              audioItem.type.isLiveStream();
              trackInfoItem = audioItem;
              showDialog(DIALOG_PROGRESS_TRACK_INFO);
            }
          }
          break;
        case  PREPARE_ACTION_RINGTONE  :
          if  (  ringtoneEnabled == true  ) {
            // Sound actions first need write-settings access and then storage access; either step
            // may send the user to a dialog and resume later.
            if  (  canWriteSettings() == true  ) {
              handleStorageAction(PREPARE_ACTION_RINGTONE,position);
            } else {
              requestWriteSettings(PREPARE_ACTION_RINGTONE,position);
            }
          }
          break;
        case  PREPARE_ACTION_NOTIFICATION_SOUND  :
          if  (  notificationEnabled == true  ) {
            if  (  canWriteSettings() == true  ) {
              handleStorageAction(PREPARE_ACTION_NOTIFICATION_SOUND,position
                );
            } else {
              requestWriteSettings(PREPARE_ACTION_NOTIFICATION_SOUND
                ,position);
            }
          }
          break;
        case  PREPARE_ACTION_ALARM_SOUND  :
          if  (  alarmEnabled == true  ) {
            if  (  canWriteSettings() == true  ) {
              handleStorageAction(PREPARE_ACTION_ALARM_SOUND,position
                );
            } else {
              requestWriteSettings(PREPARE_ACTION_ALARM_SOUND,position
                );
            }
          }
          break;
        case  PREPARE_ACTION_SHARE_MENU  :
          if  (  shareMenuEnabled == true  ) {
            Intent shareIntent = null;
            if  (  playlist != null  ) {
              AudioItem audioItem = playlist.getItem(position
                );
              if  (  audioItem != null  ) {
                String listening = listeningToText(audioItem);
                // Falls back to the app name when the built text is empty.
                if  (  listening.length() == 0  ) {
                  listening = getString(R.string.listening_to
                    ,AppUtils.getAppName(this,defaultColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,listening
                  );
              } else {
                Toast.makeText(Audio272127.this
                  ,R.string.error_could_not_get_selected_item
                  ,Toast.LENGTH_LONG
                  ).show();
              }
            } else {
              Toast.makeText(Audio272127.this,R.string.error_no_playlist
                ,Toast.LENGTH_LONG
                ).show();
            }
            if  (  shareIntent != null  ) {
              startActivity(shareIntent);
            }
          }
          break;
        // Pause, stop and seek-to-start act only when the service plays this list and the row is
        // its current track; seek-to-start also resets the track's cached progress to 0.
        case  CONTEXTMENU_GROUP_PLAYING  :
          if  (  audioService != null && playlist != null  ) {
            boolean playing = playlist.isSameAs(audioService.getPlaylist(
              ));
            if  (  playing == true && 
                   playlist.isCurrentIndex(position)  ) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getPauseAction(),null
                ,Audio272127.this,audioService.getClass()
                );
              startService(intent);
            }
          }
          break;
        case  CONTEXTMENU_GROUP_STOPPED  :
          if  (  audioService != null && playlist != null  ) {
            boolean playing = playlist.isSameAs(audioService.getPlaylist(
              ));
            if  (  playing == true && 
                   playlist.isCurrentIndex(position)  ) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getStopAction(),null
                ,Audio272127.this,audioService.getClass()
                );
              startService(intent);
            }
          }
          break;
        case  CONTEXTMENU_GROUP_PAUSED  :
          // Seek to the beginning.
          if  (  audioService != null && playlist != null  ) {
            boolean playing = playlist.isSameAs(audioService.getPlaylist(
              ));
            boolean refreshList = false;
            if  (  playing == true && 
                   playlist.isCurrentIndex(position)  ) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if  (  cacheService != null  ) {
                cacheService.setProgress(playlist.getUri(position),0);
              }
              refreshList = true;
            } else if  (  cacheService != null  ) {
              cacheService.setProgress(playlist.getUri(position),0);
              refreshList = true;
            }
            if  (  refreshList == true  ) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if  (  adapter != null  ) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case  CONTEXTMENU_GROUP_QUEUED  :
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case  CONTEXTMENU_GROUP_UNQUEUED  :
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        // Downloads are only for cacheable, non-stream items. With the cache service bound it is
        // called directly; otherwise an intent starts it. DOWNLOAD asks for autoplay after the
        // download, DOWNLOADONLY does not.
        case  CONTEXTMENU_GROUP_DOWNLOAD  :
          if  (  playlist != null  ) {
            AudioItem audioItem = playlist.getItem(position);
            if  (  audioItem != null && audioItem.isCacheable(
                    ) == true && audioItem.type.isLiveStream() == false
                ) {
              if  (  cacheService != null  ) {
                cacheService.download(audioItem.uri,false
                  ,true);
              } else {
                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD"
                  ,null,getApplicationContext(),AudioCacheService.class
                  );
                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI"
                  ,audioItem.uri);
                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY"
                  ,true);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        case  CONTEXTMENU_GROUP_DOWNLOADONLY  :
          if  (  playlist != null  ) {
            AudioItem audioItem = playlist.getItem(position);
            if  (  audioItem != null && audioItem.isCacheable(
                    ) == true && audioItem.type.isLiveStream() == false
                ) {
              if  (  cacheService != null  ) {
                cacheService.download(audioItem.uri,false
                  ,false);
              } else {
                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD"
                  ,null,getApplicationContext(),AudioCacheService.class
                  );
                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI"
                  ,audioItem.uri);
                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY"
                  ,false);
                startService(intent);
              }
            }
          }
          break;
        // Cancelling a running download needs the bound cache service; without it the selection
        // does nothing.
        case  CONTEXTMENU_GROUP_CACHING  :
          if  (  playlist != null && cacheService != null  ) {
            AudioItem audioItem = playlist.getItem(position);
            if  (  audioItem != null  ) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case  CONTEXTMENU_GROUP_DELETE  :
          // Delete the cached file.
          if  (  playlist != null  ) {
            AudioItem audioItem = playlist.getItem(position);
            if  (  audioItem != null  ) {
              if  (  cacheService != null  ) {
                cacheService.deleteCacheFile(audioItem.uri
                  );
              } else {
                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE"
                  ,null,getApplicationContext(),AudioCacheService.class
                  );
                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI"
                  ,audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        // Unknown groups return the superclass result directly and skip the handled flag below.
        default  :
          return super.onContextItemSelected(item);
      }
      handled = true;
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Sets up the player bar and list, restores saved dialog and menu state, and picks where the
   * playlist comes from: a load through the manager for expandable playlists, a list built from
   * resources otherwise, or, while the manager is still loading, nothing until its broadcast
   * arrives.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio272127_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls
      );
    if  (  stub != null  ) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      // If the stub inflates nothing it is hidden.
      if  (  stub.inflate() == null  ) {
        stub.setVisibility(View.GONE);
      }
    }
    if  (  playButton == null  ) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if  (  playButton != null  ) {
      playButton.setOnClickListener(this);
    }
    if  (  pauseButton == null  ) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if  (  pauseButton != null  ) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton) findViewById(R.id.prev
      );
    if  (  button != null  ) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next
      );
    if  (  button != null  ) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle
      );
    if  (  button != null  ) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat
      );
    if  (  button != null  ) {
      button.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler
      );
    // Row changes never resize the RecyclerView itself, which lets it skip layout passes on
    // updates.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if  (  defaultColor == -1  ) {
      defaultColor = AppUtils.getDefaultColor(this);
    }
    boolean reloading = false;
    if  (  savedInstanceState != null  ) {
      // Keys read here match the ones written in onSaveInstanceState, including the spelling of
      // "LastBad7Html".
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"
        );
      lastBadHtml = savedInstanceState.getString("LastBad7Html"
        );
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"
        );
      if  (  trackInfoItem != null  ) {
        reloading = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"
        );
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY"
        ,0);
      statusText = savedInstanceState.getString("StatusText");
      if  (  statusText != null  ) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady"
        );
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction"
        );
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"
        );
    }
    // Autoplay is off on every creation; only an explicit request turns it on.
    pendingAutoPlay = false;
    if  (  Audio272127_PlaylistManager.isLoading(this) == false  ) {
      playlistExpandable = Playlist.isExpandable(this
        ,R.array.Audio272127_track_types
        ,R.array.Audio272127_track_files
        );
      if  (  playlistExpandable == true  ) {
        // The playlist should be expandable.
        needRefreshAction = true;
        // Start the SERVICE to get the playlist.
        long timestampMS = TimeUnit.DAYS.toMillis(1);
        if  (  showingTrackInfo == true || reloading == true  ) {
          // The track info dialog is being restored.
          timestampMS = 0l;
        }
        loadPlaylist(timestampMS);
      } else {
        // A playlist that needs no expansion is built at once from the four resource arrays and
        // shown, without the manager service.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
            this);
        String key = PLAYLIST_PREFIX + PLAYLIST_IDS;
        expander.key = key;
        expander = expander.fromResources(this,
            R.array.Audio272127_track_files,
            R.array.Audio272127_track_titles,
            R.array.Audio272127_track_descriptions,
            R.array.Audio272127_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    } else {
      // The loading Service is running. Leave initialization to the Receiver.
      if  (  savedInstanceState == null  ) {
        // Only a fresh start recomputes expandability; a restored one keeps the saved value.
        playlistExpandable = Playlist.isExpandable(this
          ,R.array.Audio272127_track_types
          ,R.array.Audio272127_track_files
          );
        needRefreshAction = playlistExpandable;
      }
      // An expansion already in progress shows the refresh progress, which PLAYLIST_EXPANDED
      // hides.
      if  (  Audio272127_PlaylistManager.isExpanding(this) == true  ) {
        showRefreshAction();
      }
    }
    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.attach(this,(LinearLayout) findViewById(R.id.contentAdLayout
      )   );
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE
      );
    Display display = wm.getDefaultDisplay();
    if  (  display != null  ) {
      displayRotation = display.getRotation();
    }
    // -1 makes applyThemeColors take the theme's primary color; onToolbarSwatchReady later applies
    // the real text color.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch(  id  ) {
      case  DIALOG_TRACK_INFO  :
        // The view is kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState
        // can read its scroll position.
        LayoutInflater inflater = LayoutInflater.from(Audio272127.this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info
            ,null
            );
        DialogInterface.OnClickListener onClickListener =
          new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        };
        DialogInterface.OnCancelListener onCancelListener =
          new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        };
        dialog = new AlertDialog.Builder(Audio272127.this)
            .setIcon(0)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();
        break;
      case  DIALOG_PROGRESS_TRACK_INFO  :
        ProgressDialog progressDialog = new ProgressDialog(Audio272127.this
            );
        String message = getString(R.string.getting_track_info);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling stops the running fetch, forgets the item and removes the dialog so a
            // later request builds a new one; without a running task the dialog just closes.
            if  (  trackInfoTask != null  ) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_PROGRESS_TRACK_INFO);
            }
          }
        };
        progressDialog.setOnCancelListener(cancelListener);
        dialog = progressDialog;
        break;
      default  :
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu,menu);
    // The share item is always shown as an action with its icon, or removed when sharing is off.
    if  (  shareActionEnabled == true  ) {
      MenuItem item = menu.findItem(R.id.share);
      if  (  item != null  ) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if  (  item != null  ) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
            );
          item.setIcon(R.drawable.ic_share_black_24dp
            );
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable playlists, and a deferred progress request is
    // carried out now that the item exists.
    if  (  needRefreshAction == true  ) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if  (  startProgressWhenReady == true  ) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    boolean result = super.onCreateOptionsMenu(inflater,menu,false);
    return result;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A fetch still running is cancelled so its result does not reach a destroyed activity.
    if  (  trackInfoTask != null  ) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch(  item.getItemId()  ) {
      // Returns immediately with the toast.
      case  R.id.goto_current_track  :
        Toast.makeText(Audio272127.this,R.string.no_current_track,Toast.LENGTH_LONG
          ).show();
        return true;
      case  R.id.shuffle_mode_off  :
        setPlaylistMode(ShuffleMode.SEQUENTIAL,null
          );
        // After changing the mode the shuffle items report false, so the superclass also sees
        // them.
        result = false;
        break;
      case  R.id.shuffle_mode_on  :
        setPlaylistMode(ShuffleMode.SHUFFLE,null
          );
        result = false;
        break;
      case  R.id.repeat_mode_off  :
        // Repeat mode changes need a playlist; without one the item is left to the superclass.
        if  (  playlist != null  ) {
          setRepeatMode(RepeatMode.OFF,null);
          result = true;
        } else {
          result = false;
        }
        break;
      case  R.id.repeat_mode_all  :
        if  (  playlist != null  ) {
          setRepeatMode(RepeatMode.ALL_TRACKS,null);
          result = true;
        } else {
          result = false;
        }
        break;
      case  R.id.repeat_mode_single  :
        if  (  playlist != null  ) {
          setRepeatMode(RepeatMode.ONE_TRACK,null
            );
          result = true;
        } else {
          result = false;
        }
        break;
      case  R.id.share  :
        String listeningToShare = "";
        // Share text comes from the service's now playing text, skipped if it is the no_track
        // text, plus the URI of a remote current item; without a track it is built from the list's
        // current item, and with neither it falls back to the app name.
        if  (  audioService != null && audioService.hasTrack(
                )  ) {
          String filename = audioService.getNowPlayingText()
            ;
          if  (  filename != null && filename.length() > 0 &&
                 filename.equals(getString(R.string.no_track
                  )) == false  ) {
            listeningToShare = getString(R.string.listening_to
              ,filename);
          }
          AudioItem item2 = audioService.getCurrentItem(
            );
          if  (  item2 != null && item2.isRemote() == true  ) {
            if  (  listeningToShare.length() > 0  ) {
              listeningToShare += " ";
            }
            listeningToShare += item2.uri;
          }
        } else if  (  playlist != null && playlist.getCurrentIndex(
                     ) != -1  ) {
          AudioItem audioItem = playlist.getCurrentItem(
            );
          listeningToShare = listeningToText(audioItem);
        }
        if  (  listeningToShare.length() == 0  ) {
          listeningToShare = getString(R.string.listening_to
            ,AppUtils.getAppName(this,defaultColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT,listeningToShare
          );
        startActivity(shareIntent);
        break;
      case  R.id.refresh  :
        // The scroll position is saved before the list is rebuilt by the expansion.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case  R.id.stop  :
        if  (  audioService != null  ) {
          Intent intent = new Intent(audioService.getStopAction(),null
            ,this,audioService.getClass()
            );
          startService(intent);
        }
        break;
      default  :
          result = false;
        break;
    }
    // Items not handled here, or handled with false, go to the superclass.
    boolean handled = result || super.onOptionsItemSelected(item
        );
    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Scroll position and playback state are stored each time the activity leaves the foreground.
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * Runs each time a managed dialog is shown: it fills the info dialog from the trackInfo fields,
   * or starts the fetch behind the progress dialog.
   */
  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id,dialog);
    if  (  id == DIALOG_TRACK_INFO  ) {
      if  (  showingTrackInfo == true  && trackInfoView != null  ) {
        TextView titleText = (TextView)  trackInfoView.findViewById(R.id.title_text
          );
        if  (  titleText != null  ) {
          String titleStr=null;
          if  (  trackInfoTitle != null && trackInfoTitle.length() > 0
                 ) {
            titleStr  = trackInfoTitle;
          } else {
            titleStr = getString(R.string.track_has_no_title
              );
          }
          titleText.setText(titleStr);
        }
        View heading = (View) trackInfoView.findViewById(R.id.artist_heading
          );
        View line = (View) trackInfoView.findViewById(R.id.artist_line
          );
        TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text
          );
        // Artist, album, year, stream info and description each have a heading, a line and a text;
        // each set is shown with its text when the value is non-empty and hidden as a whole
        // otherwise.
        if  (  trackInfoArtist != null && trackInfoArtist.length(
                ) > 0  ) {
          if  (  heading != null  ) {
            heading.setVisibility(View.VISIBLE);
          }
          if  (  line != null  ) {
            line.setVisibility(View.VISIBLE);
          }
          if  (  text != null  ) {
            text.setText(trackInfoArtist);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          // Hide the set.
          if  (  heading != null  ) {
            heading.setVisibility(View.GONE);
          }
          if  (  line != null  ) {
            line.setVisibility(View.GONE);
          }
          if  (  text != null  ) {
            text.setVisibility(View.GONE);
          }
        }
        heading = (View) trackInfoView.findViewById(R.id.album_heading
          );
        line = (View) trackInfoView.findViewById(R.id.album_line
          );
        text = (TextView) trackInfoView.findViewById(R.id.album_text
          );
        if  (  trackInfoAlbum != null && trackInfoAlbum.length() > 0
               ) {
          if  (  heading != null  ) {
            heading.setVisibility(View.VISIBLE);
          }
          if  (  line != null  ) {
            line.setVisibility(View.VISIBLE);
          }
          if  (  text != null  ) {
            text.setText(trackInfoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          // Hide the set.
          if  (  heading != null  ) {
            heading.setVisibility(View.GONE);
          }
          if  (  line != null  ) {
            line.setVisibility(View.GONE);
          }
          if  (  text != null  ) {
            text.setVisibility(View.GONE);
          }
        }
        heading = (View) trackInfoView.findViewById(R.id.year_heading
          );
        line = (View) trackInfoView.findViewById(R.id.year_line
          );
        text = (TextView) trackInfoView.findViewById(R.id.year_text
          );
        if  (  trackInfoYear != null && trackInfoYear.length() > 0
               ) {
          if  (  heading != null  ) {
            heading.setVisibility(View.VISIBLE);
          }
          if  (  line != null  ) {
            line.setVisibility(View.VISIBLE);
          }
          if  (  text != null  ) {
            text.setText(trackInfoYear);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          // Hide the set.
          if  (  heading != null  ) {
            heading.setVisibility(View.GONE);
          }
          if  (  line != null  ) {
            line.setVisibility(View.GONE);
          }
          if  (  text != null  ) {
            text.setVisibility(View.GONE);
          }
        }
        heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading
          );
        line = (View) trackInfoView.findViewById(R.id.shoutcast_line
          );
        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text
          );
        if  (  trackInfoShoutcast != null && trackInfoShoutcast.length(
                ) > 0  ) {
          if  (  heading != null  ) {
            heading.setVisibility(View.VISIBLE);
          }
          if  (  line != null  ) {
            line.setVisibility(View.VISIBLE);
          }
          if  (  text != null  ) {
            text.setText(trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        } else {
          // Hide the set.
          if  (  heading != null  ) {
            heading.setVisibility(View.GONE);
          }
          if  (  line != null  ) {
            line.setVisibility(View.GONE);
          }
          if  (  text != null  ) {
            text.setVisibility(View.GONE);
          }
        }
        heading = (View) trackInfoView.findViewById(R.id.description_heading
          );
        line = (View) trackInfoView.findViewById(R.id.description_line
          );
        text = (TextView) trackInfoView.findViewById(R.id.description_text
          );
        if  (  trackInfoDescription != null && trackInfoDescription.length(
                ) > 0  ) {
          if  (  heading != null  ) {
            heading.setVisibility(View.VISIBLE);
          }
          if  (  line != null  ) {
            line.setVisibility(View.VISIBLE);
          }
          if  (  text != null  ) {
            text.setText(trackInfoDescription);
            text.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
              R.id.scrollview);
            if  (  scrollView != null  ) {
              // The scroll is posted so it runs after the dialog has laid out its content;
              // scrolling earlier would have nothing to scroll.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          // Hide the set.
          if  (  heading != null  ) {
            heading.setVisibility(View.GONE);
          }
          if  (  line != null  ) {
            line.setVisibility(View.GONE);
          }
          if  (  text != null  ) {
            text.setVisibility(View.GONE);
          }
        }
      }
    } else if  (  id == DIALOG_PROGRESS_TRACK_INFO  ) {
      final AudioItem audioItem = trackInfoItem
        ;
      if  (  audioItem != null  ) {
        // Live streams fetch their page through HtmlFetchTask only when isDifferentErrorHtml
        // allows it; otherwise the dialog opens at once with empty metadata.
        if  (  audioItem.type.isLiveStream() == true  ) {
          if  (  isDifferentErrorHtml(audioItem.uri
                  )   ) {
            trackInfoItem = audioItem;
            StreamMetadataCallback callback = new StreamMetadataCallback(
                  audioItem);
            HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
            trackInfoTask = htmlTask;
            htmlTask.execute(new String[]{audioItem.uri});
          } else {
            TrackMetadata metadata = TrackMetadata.empty(
                  );
            showTrackInfo(audioItem,metadata);
          }
        } else {
          trackInfoItem = audioItem;
          TrackInfoCallback callback = new TrackInfoCallbackListener(
                this,audioItem);
          // Asset tracks are read from the app's assets, under the playlist folder when one is
          // set: folder "music" and URI "a.mp3" open "music/a.mp3".
          if  (  audioItem.isAsset() == true  ) {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
            trackInfoTask = assetTask;
            try {
              String uri = audioItem.uri;
              String folder = playlist != null ? playlist.folder : null;
              if  (  folder != null && !"".equals(folder) ) {
                uri = folder + "/" + uri;
              }
              AssetFileDescriptor fd = getAssets().openFd(uri);
              assetTask.execute(new AssetFileDescriptor[]{fd});
            } catch  (  IOException e  ) {
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if  (  handler != null  ) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    // Show what is known without the file's tags.
                    showTrackInfo(audioItem,TrackMetadata.empty());
                  }
                });
              }
            }
          } else {
            // Other tracks are read from their URI by StreamTrackInfoTask.
            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
            trackInfoTask = streamTask;
            streamTask.execute(new String[]{audioItem.uri});
          }
        }
      } else {
        // There is no item to get the track info for.
        if  (  handler != null  ) {
          // Posting defers the removal until this method has returned and the dialog has been
          // shown.
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_PROGRESS_TRACK_INFO);
            }
          });
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if  (  shuffleItem != null  ) {
      SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
      if  (  shuffleSubMenu != null  ) {
        // Checks the submenu entry that matches the stored shuffle mode.
        ShuffleMode shuffleMode = loadShuffleMode();
        MenuItem modeItem = shuffleSubMenu.findItem(shuffleMode ==
          ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
          : R.id.shuffle_mode_on);
        if  (  modeItem != null  ) {
          modeItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if  (  repeatItem != null  ) {
      SubMenu repeatSubMenu = repeatItem.getSubMenu();
      if  (  repeatSubMenu != null  ) {
        // OFF is the default checked entry; the switch picks the entry matching the stored repeat
        // mode.
        int modeID = R.id.repeat_mode_off;
        RepeatMode repeatMode = loadRepeatMode();
        switch(  repeatMode  ) {
          case  OFF  :
            modeID = R.id.repeat_mode_off;
            break;
          case  ALL_TRACKS  :
            modeID = R.id.repeat_mode_all;
            break;
          case  ONE_TRACK  :
            modeID = R.id.repeat_mode_single;
            break;
        }
        MenuItem modeItem = repeatSubMenu.findItem(modeID);
        if  (  modeItem != null  ) {
          modeItem.setChecked(true);
        }
      }
    }
    boolean handled = super.onPrepareOptionsMenu(menu);
    return handled;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    // The request code is the action code passed to requestPermissions, and the track is the
    // stored pending position; a denied or empty result sets nothing.
    switch(  requestCode  ) {
      case  PREPARE_ACTION_RINGTONE  :
        if  (  grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED
             ) {
          setAsSound(pendingTrackPosition
            ,RingtoneManager.TYPE_RINGTONE
            );
        }
        break;
      case  PREPARE_ACTION_NOTIFICATION_SOUND  :
        if  (  grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED
             ) {
          setAsSound(pendingTrackPosition
            ,RingtoneManager.TYPE_NOTIFICATION
            );
        }
        break;
      case  PREPARE_ACTION_ALARM_SOUND  :
        if  (  grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED
             ) {
          setAsSound(pendingTrackPosition
            ,RingtoneManager.TYPE_ALARM
            );
        }
        break;
      default  :
        super.onRequestPermissionsResult(requestCode,permissions,grantResults
          );
        break;
    }
    // The pending action is cleared whatever the outcome.
    pendingRequestCode = -1;
    pendingTrackPosition = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists react: a finished expansion is run again, and a saved list is
    // reloaded if it is at most one day old.
    if  (  playlistExpandable == true  ) {
      AdManager.refresh();
      PlaylistStatus status = Audio272127_PlaylistManager.getStatus(this
        );
      if  (  status == PlaylistStatus.EXPANDED ) {
        // Expand the parent playlist and refresh the UI.
        expandPlaylist();
      } else if  (  status == PlaylistStatus.SAVED ) {
        // Reload the saved playlist.
        loadPlaylist(TimeUnit.DAYS.toMillis(1));
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState
        ) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is going through a configuration change; onPause resets it.
    retainingInstance = true;
    Object object = super.onRetainCustomNonConfigurationInstance(
        );
    return object;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The item is saved only while a fetch is pending; its presence makes onCreate treat the next
    // start as a reload.
    if  (  trackInfoItem != null  ) {
      outState.putParcelable("GettingTrackInfo",trackInfoItem
        );
    }
    outState.putString("LastBad7Html",lastBadHtml
      );
    outState.putBoolean("ShowingTrackInfo",showingTrackInfo
      );
    // The scroll position is read from the dialog only while it is shown, so a closed dialog keeps
    // the last stored value.
    if  (  showingTrackInfo == true && trackInfoView != null  ) {
      View view = (View) trackInfoView.findViewById(R.id.scrollview
        );
      if  (  view != null  ) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY",trackInfoScrollY
          );
      }
    }
    outState.putString("TrackInfoTitle",trackInfoTitle
      );
    outState.putString("TrackInfoAlbum",trackInfoAlbum
      );
    outState.putString("TrackInfoArtist",trackInfoArtist
      );
    outState.putString("TrackInfoYear",trackInfoYear
      );
    outState.putString("TrackInfoShoutcast",trackInfoShoutcast
      );
    outState.putString("TrackInfoDescription",trackInfoDescription
      );
    outState.putBoolean("StartProgressWhenActionReady",startProgressWhenReady
      );
    outState.putBoolean("NeedRefreshAction",needRefreshAction
      );
    outState.putBoolean("PlaylistIsExpandable",playlistExpandable
      );
    outState.putString("StatusText",statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The player type is read again on each start.
    streamType = PodcastPreferences.getPlayerType(this
      );
    // The playback service is bound with the START action only if neither bound nor already
    // requested, so an earlier bind from playTrack is not repeated.
    if  (  serviceBound == false && bindRequested == false  ) {
      bindRequested = true;
      Intent intent = new Intent(Audio272127.INTENT_ACTION_START,null,this
        ,AudioService.class
        );
      intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE",
        0);
      bindService(intent,playbackConnection,Context.BIND_AUTO_CREATE
        );
    }
    if  (  cacheBound == false  ) {
      bindService(new Intent(this,AudioCacheService.class),cacheConnection,Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered once per start; onStop unregisters it and sets it
    // back to null so the next onStart registers again.
    if  (  audioServiceReceiver == null  ) {
      IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED"
        );
      filter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED"
        );
      filter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED"
        );
      filter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED"
        );
      filter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR"
        );
      filter.addCategory(Intent.CATEGORY_DEFAULT
        );
      audioServiceReceiver = new AudioServiceReceiver(
        );
      if  (  audioServiceReceiver != null  ) {
        registerReceiver(audioServiceReceiver,filter
        );
      }
    }
    if  (  setRingtoneReceiver == null  ) {
      IntentFilter ringtoneFilter = new IntentFilter(ACTION_SET_RINGTONE
        );
      ringtoneFilter.addAction(ACTION_SET_RINGTONE_ERROR
        );
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT
        );
      setRingtoneReceiver = new SetRingtoneReceiver(
        );
      if  (  setRingtoneReceiver != null  ) {
        registerReceiver(setRingtoneReceiver,ringtoneFilter
        );
      }
    }
    if  (  playlistManagerReceiver == null  ) {
      IntentFilter playlistManagerFilter = new IntentFilter(BROADCAST_ACTION_PLAYLIST_LOADED
        );
      playlistManagerFilter.addAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED
        );
      playlistManagerFilter.addAction(BROADCAST_ACTION_PLAYLIST_SAVED
        );
      playlistManagerFilter.addAction(BROADCAST_ACTION_PLAYLIST_EXPANDED
        );
      playlistManagerFilter.addAction(BROADCAST_ACTION_ERROR
        );
      playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT
        );
      playlistManagerReceiver = new PlaylistManagerReceiver(
        );
      if  (  playlistManagerReceiver != null  ) {
        registerReceiver(playlistManagerReceiver,
          playlistManagerFilter);
      }
    }
    // Draws the seek bar from whatever is already known; onServiceConnected draws it again once
    // the service is there.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Expandable playlists are saved on stop unless the manager is already saving.
    if  (  playlistExpandable == true  ) {
      boolean isSaving = Audio272127_PlaylistManager.isSaving(this);
      if  (  isSaving == false  ) {
        savePlaylist();
      }
    }
    // The sync task is cancelled before unbinding so it stops reading the cache service.
    if  (  cacheSyncTask != null  ) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // bindRequested is reset only together with an active binding, so a bind still in progress is
    // not requested again in onStart.
    if  (  serviceBound == true  ) {
      unbindService(playbackConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if  (  cacheBound == true  ) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if  (  audioServiceReceiver != null  ) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if  (  setRingtoneReceiver != null  ) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if  (  playlistManagerReceiver != null  ) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached views are dropped so updateSeekBar and setTrackTitle look them up again after
    // restart.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
    // Blinking stops and the time text is left visible.
    if  (  blinkController != null  ) {
      blinkController.stop();
    }
    if  (  currentTimeView != null  ) {
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // A swatch of -1 leaves the player bar background unchanged; the text color is applied either
    // way.
    if  (  swatchColor != -1  ) {
      toolbarColor = swatchColor;
      LinearLayout view = (LinearLayout) findViewById(R.id.music_controls
        );
      if  (  view != null  ) {
        view.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the ringtone set and error broadcasts of SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if  (  ACTION_SET_RINGTONE.equals(action) == false  ) {
        ACTION_SET_RINGTONE_ERROR.equals(action);
      }
    }
  }

  /**
   * Handles the playlist manager's results: a loaded or expanded list replaces the activity's
   * list, a failed load starts an expansion, and an expansion error stops the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if  (  BROADCAST_ACTION_PLAYLIST_LOADED.equals(action) == true
           ) {
        // The newly loaded playlist replaces the current one. The service
        // takes it over if it has no playlist or is using the same one.
        boolean usePlayer = audioService != null && (audioService.getPlaylist(
              ) == null || audioService.getPlaylist(
              ).isSameAs(playlist) == true);
        // Get the current shuffle and repeat modes.
        RepeatMode repeatMode = loadRepeatMode();
        ShuffleMode shuffleMode = loadShuffleMode();
        Playlist parentList = Audio272127_PlaylistManager.getCurrentPlaylist(
              );
        if  (  parentList != null  ) {
          // The stored modes are applied to the new list before applyStateToPlaylist copies the
          // service's current track and state into it.
          playlist = parentList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyStateToPlaylist(playlist);
          refreshList();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          // A freshly loaded list is written back through the manager; expanded lists are not, as
          // expandPlaylist already asked for a save after expanding.
          savePlaylist();
          if  (  usePlayer == true  ) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // A paused track of this list restarts the time blink after the list was swapped.
          if  (  audioService != null && isPlayingCurrentPlaylist(
                  ) && audioService.getPlaybackState() == PlaybackState.Paused  ) {
            startTimeBlink();
          }
        }
      } else if  (  BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(action
            ) == true) {
        // Start the Service that expands the playlist.
        expandPlaylist();
      } else if  (  BROADCAST_ACTION_PLAYLIST_EXPANDED.equals(action
            ) == true) {
        // The newly expanded playlist replaces the current one. The service
        // takes it over if it has no playlist or is using the same one.
        boolean usePlayer = audioService != null && (audioService.getPlaylist(
              ) == null || audioService.getPlaylist(
              ).isSameAs(playlist) == true);
        // Get the current shuffle and repeat modes.
        RepeatMode repeatMode = loadRepeatMode();
        ShuffleMode shuffleMode = loadShuffleMode();
        Playlist parentList = Audio272127_PlaylistManager.getCurrentPlaylist(
              );
        if  (  parentList != null  ) {
          playlist = parentList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyStateToPlaylist(playlist);
          refreshList();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          if  (  usePlayer == true  ) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The expansion is over, so the refresh progress is hidden.
        hideRefreshAction();
      } else if  (  BROADCAST_ACTION_PLAYLIST_SAVED.equals(action
            ) == true) {
        // The playlist has been saved. Nothing to do.
      } else if  (  BROADCAST_ACTION_ERROR.equals(action) == true
           ) {
        // There was an error in the playlist manager service.
        String statusTag = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS"
          );
        if  (  statusTag != null  ) {
          // The status extra must be a PlaylistStatus name, or valueOf throws
          // IllegalArgumentException.
          PlaylistStatus status = PlaylistStatus.valueOf(
            statusTag);
          switch(  status  ) {
            case  ERROR_EXPANDING  :
              hideRefreshAction();
              break;
            default  :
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

  /**
   * Turns the playback service's broadcasts into UI updates, but only while the service plays this
   * activity's list; broadcasts for another list are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Make sure that the broadcast is for the currently playing playlist.
      if  (  isPlayingCurrentPlaylist() == true  ) {
        if  (  "com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)
            == true) {
          String stateName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE"
            );
          intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE"
            ,0);
          // The state extra must hold a PlaybackState name; a missing or unknown name makes
          // valueOf throw.
          PlaybackState state = PlaybackState.valueOf(stateName
            );
          switch(  state  ) {
            // Preparing shows the new title, the pause button and 0:00 while the track loads.
            case  Preparing  :
              // Show the track title/meta data text.
              if  (  audioService != null  ) {
                setTrackTitle(audioService.getNowPlayingText()
                  );
              }
              updatePlayPauseButtons(true);
              stopTimeBlink();
              if  (  seekBar != null  ) {
                seekBar.setProgress(  0
                  );
              }
              setCurrentTimeText("0:00");
              break;
            case  Playing  :
              updateSeekBar();
              updatePlayPauseButtons(true);
              stopTimeBlink();
              break;
            // Paused keeps the position and blinks the time; Stopped resets the bar and clears the
            // title unless it already shows the no_track text.
            case  Paused  :
              updatePlayPauseButtons(false);
              startTimeBlink();
              break;
            case  Stopped  :
              resetSeekBar();
              updatePlayPauseButtons(false);
              stopTimeBlink();
              if  (  statusText != null && statusText.equals(getString(R.string.no_track)
                  ) == false ) {
                setTrackTitle("");
              }
              break;
            default  :
              break;
          }
          // Rows are redrawn after every state change so they show the new state of the current
          // track.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if  (  adapter != null  ) {
            adapter.notifyDataSetChanged();
          }
        } else if  (  "com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action
              ) == true) {
          if  (  seekBar != null  ) {
            // A missing position extra reads as 0.
            int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION"
              ,0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        } else if  (  "com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action
              ) == true) {
          String text = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT"
            );
          // An empty text becomes the no_track text; a non-empty text arriving after the player
          // stopped is cleared instead, unless the title already shows no_track.
          if  (  text != null && text.length() != 0  ) {
            if  (  audioService != null &&
                   audioService.getPlaybackState() == PlaybackState.Stopped &&
                   statusText != null &&
                   statusText.equals(getString(R.string.no_track)
                    ) == false  ) {
              // The player has stopped; clear the text.
              text = "";
            }
          } else {
            text = getString(R.string.no_track);
          }
          setTrackTitle(text);
        } else if  (  "com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action
              ) == true) {
          // Nothing to do.
        } else if  (  "com.sytabex.musikpopsunda.broadcast.ERROR".equals(action
            ) == true) {
          // Error messages replace the track title; a broadcast without a message changes nothing.
          String error = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE"
            );
          if  (  error != null  ) {
            setTrackTitle(error);
          }
        }
      }
    }
  }

  /** Receives the metadata of a live stream. */
  final class StreamMetadataCallback implements HtmlFetchTask.LoadCallback {
    private final AudioItem item;

    /**
     * Keeps the item so the result can be shown against the track it was fetched for.
     */
    StreamMetadataCallback(AudioItem item) {
      this.item = item;
    }

    @Override
    public void onLoaded(TrackMetadata metadata) {
      // Goes through showTrackInfo, which posts the dialog work to the UI thread.
      showTrackInfo(item,metadata);
    }

    @Override
    public void onError(String html, int code) {
      // Only codes -3 and -1 keep the html in lastBadHtml.
      if  (  code == -3 || code == -1  ) {
        lastBadHtml = html;
      }
    }
  }

  /**
   * Brings cache entries in line with the playlist and the player in the background, and redraws
   * the list if anything changed. It is run once per cache service connection and cancelled in
   * onStop.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio272127 owner;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean updated = false;
      // Without a playlist or cache service the task does nothing and reports no change.
      if  (  owner.playlist != null && owner.cacheService != null
          )  {
        boolean autoRemove = CacheSettings.isCacheEnabled(
          );
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled(
          );
        if  (  owner.audioService != null  ) {
          boolean playing = owner.playlist.isSameAs(owner.audioService.getPlaylist(
                ));
          AudioItem curItem = null;
          if  (  playing == true  ) {
            curItem = owner.audioService.getCurrentItem(
                  );
          } else {
            // When the service plays another list, a placeholder item stands in for the current
            // one.
            curItem = AudioItem.empty();
          }
          int size = owner.playlist.size();
          // The size is read once, and the loop stops early when the task is cancelled.
          for  (  int i = 0; i < size && isCancelled() == false; i++)
              {
            AudioItem item = owner.playlist.getItem(i
                  );
            if  (  item == null  ) {
              continue;
            }
            String uri = item.uri;
            boolean itemPlaying = item.matches(curItem);
            if  (  owner.cacheService.contains(uri)  ) {
              CacheItem cacheItem = owner.cacheService.getItem(uri);
              // A downloaded entry loses its downloaded flag unless auto-remove is on and the file
              // exists: auto-remove on with the file missing clears it, and auto-remove off clears
              // it as well.
              if  (  cacheItem.downloaded == true
                     && (  autoRemove == true && owner.cachedFileExists(uri)  ) == false  ) {
                owner.cacheService.setDownloaded(uri,false
                  );
                updated = true;
              }
              CacheState state = cacheItem.state;
              // Queued entries start downloading when auto-download is on, but only for cacheable,
              // non-stream items.
              if  (  autoDownload == true && state == CacheState.QUEUED
                  ) {
                if  (  item.isCacheable() == true && item.type.isLiveStream(
                        ) == false  ) {
                  owner.cacheService.download(item.uri,false
                    ,false);
                }
              } else if  (  state == CacheState.PLAYING || state ==
                  CacheState.STREAMING ) {
                // An entry marked as playing or streaming that is not the item actually playing is
                // set back to STOPPED.
                if  (  playing == false || itemPlaying == false  ) {
                  owner.cacheService.setStatus(uri,CacheState.STOPPED
                    );
                  updated = true;
                }
              }
            }
            // The item the service is on gets its real state: STREAMING or PLAYING while playing,
            // PAUSED while paused, and no change when stopped.
            if  (  playing == true && itemPlaying == true  ) {
              if  (  owner.audioService.isPlaying() == true  ) {
                if  (  owner.audioService.isStreaming() == true  ) {
                  owner.cacheService.setStatus(uri,CacheState.STREAMING
                    );
                } else {
                  owner.cacheService.setStatus(uri,CacheState.PLAYING
                    );
                }
                updated = true;
              } else if  (  owner.audioService.isPaused() == true  ) {
                owner.cacheService.setStatus(uri,CacheState.PAUSED
                  );
                updated = true;
              }
            }
          }
        } else {
          // Without a playback service only the downloaded flags are checked.
          int size = owner.playlist.size();
          for  (  int i = 0; i < size && isCancelled() == false; i++)
              {
            AudioItem item = owner.playlist.getItem(i
                  );
            if  (  item != null  ) {
              String uri = item.uri;
              if  (  owner.cacheService.contains(uri)
                     && owner.cacheService.getItem(uri).downloaded == true
                     && (  autoRemove == true && owner.cachedFileExists(uri)  ) == false  ) {
                owner.cacheService.setDownloaded(uri,false
                  );
                updated = true;
              }
            }
          }
        }
      }
      // True when any entry was changed, which makes onPostExecute redraw the rows.
      return updated;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean updated = (Boolean) result;
      // The result is unboxed from the Boolean returned by doInBackground; a cancelled task
      // redraws nothing.
      if  (  isCancelled() == false && updated == true && owner.recyclerView
          != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter(
            );
        if  (  adapter != null  ) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
