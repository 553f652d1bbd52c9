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

public class Audio272123 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * 1000 × 60 × 60 × 24 = 86,400,000 ms. The product is computed in int but stays well under
   * Integer.MAX_VALUE (2,147,483,647), so it widens to long without overflow.
   */
  private static final long ONE_DAY = 1000 * 60 * 60 * 24;
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int GET_TRACK_INFO_DIALOG = 3;

  private static boolean enabledFlag = true;
  private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
  private int toolbarColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheStateTask cacheStateTask;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  volatile String lastTrackInfoHtml;
  private boolean playlistExpandable;
  private boolean scrollToCurrentPending;
  private boolean retainingInstance;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  private boolean refreshAnimating;
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheSession cacheSession;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  int defaultColor = -1;
  /**
   * A value of -1 in both pending fields means no sound assignment is waiting on a permission. The
   * type is 1 for ringtone, 2 for notification and 3 for alarm. The item is a playlist position.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionItem = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareTrackEnabled = true;
  private boolean shareActionEnabled = true;
  private boolean blinkVisible = false;
  /**
   * The handler is created with the activity on the main thread, so everything posted to it runs
   * on the UI thread.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder must be a ServiceBinder; any other binder type throws ClassCastException here.
      Audio272123.this.audioService = (AudioService)(((ServiceBinder)binder).serviceReference.get());
      Audio272123.this.serviceBound = true;
      Audio272123.this.updateSeekBar();
      if (Audio272123.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
        Audio272123.this.stopTimeBlinker();
      // Reconciles the two playlists once bound. If the service holds a non-empty playlist that
      // isSameAs ours, the activity adopts the service's instance, so its index and state win. If
      // the service holds none or an empty one, it receives ours. A non-empty, different service
      // playlist is left alone.
      if ((Audio272123.this.playlist != null) && (Audio272123.this.audioService != null))
      {
        Playlist localPlaylist = Audio272123.this.audioService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          if (Audio272123.this.playlist.isSameAs(localPlaylist))
          {
            Audio272123.this.playlist = localPlaylist;
            Audio272123.this.audioService.startIndex = 0;
            // Autoplay is switched off so that handing a playlist to the service never starts
            // playback by itself.
            Audio272123.this.audioService.setAutoPlay(false);
            PlaylistAdapter localAudioListAdapter = (PlaylistAdapter)Audio272123.this.playlistView.getAdapter();
            if (localAudioListAdapter != null)
              localAudioListAdapter.setPlaylist(localPlaylist);
          }
        }
        else
        {
          Audio272123.this.audioService.setPlaylist(Audio272123.this.playlist);
          Audio272123.this.audioService.startIndex = 0;
          Audio272123.this.audioService.setAutoPlay(false);
        }
        // A scroll-to-current request made before the bind completed is honoured here by starting
        // track 0. It is then cleared so it runs only once.
        if (Audio272123.this.scrollToCurrentPending)
        {
          Audio272123.this.playTrackAt(0);
          Audio272123.this.scrollToCurrentPending = false;
        }
      }
      Audio272123.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      Audio272123.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio272123.this.cacheService = (AudioCacheService)(((ServiceBinder)binder).serviceReference.get());
      Audio272123.this.cacheBound = true;
      // The cache service is asked for this screen's own cache file as soon as it connects.
      Audio272123.this.cacheService.requestCacheFile("Audio272123_cache.dat");
      Audio272123.this.cacheStateTask = new CacheStateTask();
      Audio272123.this.cacheStateTask.activity = Audio272123.this;
      Audio272123.this.cacheStateTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      Audio272123.this.cacheBound = false;
      // The session is dropped on disconnect so nothing keeps using a cache from a dead service.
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
        Audio272123.this.blinkVisible = !Audio272123.this.blinkVisible;
      }
    }
  });

  /**
   * This runnable reschedules itself every 1000 ms for as long as the service reports playing. The
   * chain ends by itself once playback stops. A position of -1 means the service has none and is
   * shown as 0:00.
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
          int i = Audio272123.this.audioService.getPosition();
          if (i != -1)
          {
            Audio272123.this.seekBar.setProgress(i);
            Audio272123.this.setCurrentTimeText(TimeFormatter.format(i));
          }
          else
          {
            Audio272123.this.seekBar.setProgress(i);
            Audio272123.this.setCurrentTimeText("0:00");
          }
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
   * Yields "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Builds the share text. It starts with the title, adds whichever of artist, album and year are
   * present in parentheses joined by ", ", then appends the URL. Example: title "T", artist "A",
   * year "Y" and URL "u" give "T (A, Y) u", wrapped in listening_to. With no title, only the URL
   * is used. With a null item, the wrapped text is empty.
   */
  private String describeNowPlaying(AudioItem paramAudioItem)
  {
    String str;
    if (paramAudioItem != null)
    {
      str = paramAudioItem.title;
      if ((str != null) && (str.length() > 0))
      {
        String str2 = paramAudioItem.artist;
        String str3 = paramAudioItem.album;
        String str4 = paramAudioItem.year;
        boolean hasArtist = (str2 != null) && (str2.length() > 0);
        boolean hasAlbum = (str3 != null) && (str3.length() > 0);
        boolean hasYear = (str4 != null) && (str4.length() > 0);
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = str + " (";
          if (hasArtist)
          {
            details = details + str2;
            if (hasAlbum)
              details = details + ", " + str3;
            if (hasYear)
              details = details + ", " + str4;
          }
          else if (hasAlbum)
          {
            details = details + str3;
            if (hasYear)
              details = details + ", " + str4;
          }
          else if (hasYear)
          {
            details = details + str4;
          }
          str = details + ")";
        }
        if (paramAudioItem.isRemote())
        {
          if (str.length() > 0)
            str = str + " ";
          str = str + paramAudioItem.uri;
        }
      }
      else
      {
        String url = paramAudioItem.uri;
        if ((url != null) && (url.length() > 0))
          str = paramAudioItem.uri;
        else
          str = "";
      }
    }
    else
    {
      str = "";
    }
    return getString(R.string.listening_to, str);
  }

  /**
   * Finishes a sound assignment once storage write permission is held, or asks for it first. Both
   * pending fields are set before any request so the later result callback knows which item and
   * kind to apply.
   */
  private void ensureStoragePermissionThenSet(int paramInt1, int paramInt2)
  {
    this.pendingPermissionType = paramInt1;
    this.pendingPermissionItem = paramInt2;
    // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs only while storage write is not
    // granted.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        String str = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener local2 = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. Only the positive
            // button keeps the pending request alive. It passes the type as the request code,
            // which onRequestPermissionsResult maps back to a sound kind.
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
        DialogInterface.OnCancelListener local3 = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
            Audio272123.this.pendingPermissionType = -1;
            Audio272123.this.pendingPermissionItem = -1;
          }
        };
        showPermissionDialog(str, local2, local3);
      }
      else
      {
        // The type doubles as the permission request code, here as in the dialog path.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      }
    }
    else
    {
      // With permission already held, the work runs at once. Types 1, 2 and 3 map to sound kinds
      // 1, 2 and 4, the only values getSoundTypeName accepts.
      switch (paramInt1)
      {
        case 1:
          setAsSound(paramInt2, 1);
          break;
        case 2:
          setAsSound(paramInt2, 2);
          break;
        case 3:
          setAsSound(paramInt2, 4);
          break;
        default:
          break;
      }
      // The pending request is cleared after running so a later onActivityResult cannot repeat it.
      this.pendingPermissionType = -1;
      this.pendingPermissionItem = -1;
    }
  }

  /**
   * Asks the manager to load the saved JSON playlist, subject to the given maximum age in ms. Its
   * load broadcasts are handled by PlaylistManagerReceiver.
   */
  private void loadPlaylistIfStale(long paramLong)
  {
    Intent localIntent = new Intent("com.sytabex.musikpopsunda.Audio272123.PlaylistManager.action.LOAD", null, this, Audio272123_PlaylistManager.class);
    localIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272123_playlist.json");
    localIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }

  /**
   * Fills the dialog fields for a stream or a failed lookup.
   */
  private void fillTrackInfo(AudioItem paramAudioItem, TrackMetadata paramTrackResult)
  {
    // TrackMetadata.empty() is compared by reference, so only that exact instance counts as having
    // no result.
    if ((paramTrackResult != null) && (paramTrackResult != TrackMetadata.empty()))
    {
      String str1 = System.getProperty("line.separator");
      // The now-playing text goes below the title after a blank line, made of two line separators.
      if (paramTrackResult.getSongTitle().length() > 0)
        this.trackInfoTitle = paramAudioItem.title + str1 + str1 + paramTrackResult.getSongTitle();
      else
        this.trackInfoTitle = paramAudioItem.title;
      this.trackInfoShoutcast = new StringBuilder()
          .append(paramTrackResult.online != 0 ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline)).append(str1)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(paramTrackResult.currentListeners), Integer.valueOf(paramTrackResult.uniqueListeners))).append(str1)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(paramTrackResult.peakListeners))).append(str1)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(paramTrackResult.maxListeners))).append(str1)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(paramTrackResult.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = paramAudioItem.title;
      this.trackInfoShoutcast = "";
    }
    // Artist, album and year are always cleared here, so the dialog hides those rows on this path.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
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

  void showTrackInfoDialog(final AudioItem paramAudioItem, final TrackMetadata paramTrackResult)
  {
    // These are cleared first so the progress dialog's cancel listener finds no task and
    // onSaveInstanceState no longer saves the item.
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null)
    {
      // Posting through the main-thread handler keeps the dialog calls on the UI thread, whichever
      // thread delivered the result.
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio272123.this.removeDialog(GET_TRACK_INFO_DIALOG);
          Audio272123.this.fillTrackInfo(paramAudioItem, paramTrackResult);
          Audio272123.this.trackInfoScrollY = 0;
          Audio272123.this.showingTrackInfo = true;
          Audio272123.this.showDialog(TRACK_INFO_DIALOG);
          Audio272123.this.isNewTrackInfoHtml(paramAudioItem.uri);
        }
      });
    }
  }

  /**
   * Applies the mode to the local playlist and to the service's playlist, updates the indicator
   * and stores it.
   */
  private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist localPlaylist;
    if (this.audioService != null)
      localPlaylist = this.audioService.getPlaylist();
    else
      localPlaylist = null;
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramShuffleMode;
      // The service's playlist is reshuffled only when its content differs from the local one just
      // shuffled.
      if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!localPlaylist.hasSameOrder(this.playlist))))
        localPlaylist.shuffle();
    }
    updateShuffleIndicator(paramShuffleMode);
    SharedPreferences localSharedPreferences = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        // The mode is stored by enum name and read back with valueOf, so renaming a constant makes
        // old stored values throw. commit() writes synchronously.
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * In SHUFFLE mode only the tint changes; the drawable already set stays.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode paramShuffleMode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
    {
      switch (paramShuffleMode)
      {
        case SEQUENTIAL:
          localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          localImageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          localImageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          localImageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null)
    {
      switch (paramRepeatMode)
      {
        case OFF:
          localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          localImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          localImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          localImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          localImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          localImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(paramRepeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = paramRepeatMode;
    updateRepeatIndicator(paramRepeatMode);
    SharedPreferences localSharedPreferences = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only when playing and the service holds this playlist. Exactly one of
   * the two buttons is visible.
   */
  private void updatePlayPauseButtons(boolean paramBoolean)
  {
    boolean showPause = paramBoolean && isPlayingCurrentPlaylist();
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
   * Requires a bound cache service and a non-empty URL, then checks that the file exists at the
   * service's path for that URL.
   */
  private boolean isCachedFileAvailable(String paramString)
  {
    return (this.cacheService != null) && (paramString != null) && (paramString.length() > 0)
        && new File(this.cacheService.getFilePath(paramString)).exists();
  }

  /**
   * True only for a non-null URL that differs from lastTrackInfoHtml.
   */
  private boolean isNewTrackInfoHtml(String paramString)
  {
    return (paramString != null) && (!paramString.equals(this.lastTrackInfoHtml));
  }

  /**
   * Opens the system write-settings screen for this package. The outcome comes back through
   * onActivityResult with request code 50, and the pending fields carry the request across.
   */
  private void requestWriteSettingsPermission(int paramInt1, int paramInt2)
  {
    this.pendingPermissionType = paramInt1;
    this.pendingPermissionItem = paramInt2;
    String str = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener local5 = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        switch (paramAnonymousInt)
        {
          case -2:
            Audio272123.this.pendingPermissionType = -1;
            Audio272123.this.pendingPermissionItem = -1;
            break;
          case -1:
            Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            localIntent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
            Audio272123.this.startActivityForResult(localIntent, 50);
            break;
          default:
            Audio272123.this.pendingPermissionType = -1;
            Audio272123.this.pendingPermissionItem = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener local6 = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramAnonymousDialogInterface)
      {
        Audio272123.this.pendingPermissionType = -1;
        Audio272123.this.pendingPermissionItem = -1;
      }
    };
    showPermissionDialog(str, local5, local6);
  }

  // Hands the given playlist to the service, keeping the service's current track selected when it belongs to the same playlist.
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      // A null service playlist skips all matching, and the given playlist is handed over directly
      // below.
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.prepare();
        // If the service already holds this exact instance, no index transfer is needed. If it
        // holds a playlist that is not isSameAs the new one, the method returns without touching
        // the service, so another playlist keeps playing.
        if (!localPlaylist.isEqualTo(this.playlist))
        {
          if (!localPlaylist.isSameAs(paramPlaylist))
            return;
          int m = localPlaylist.getCurrentIndex();
          // The service's own index is trusted only while it still points at the track the service
          // reports as current. Otherwise the current item is looked up in the new playlist, first
          // as an item and then by URL. A result of -1 fails isValidIndex and leaves the new
          // playlist's index as it was.
          if ((m == -1) || (!AudioItem.areSame(localPlaylist.getItem(m), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              m = paramPlaylist.indexOf(localAudioItem);
              if (m == -1)
                m = paramPlaylist.indexOf(localAudioItem.uri);
            }
            else
            {
              m = -1;
            }
          }
          if (paramPlaylist.isValidIndex(m))
            paramPlaylist.setCurrentIndex(m);
        }
        // The playback state is copied so the new instance reports what the service is actually
        // doing.
        paramPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(paramPlaylist);
      // Every setPlaylist call in this class is followed by trackIndex = 0. Keep the two together.
      this.audioService.startIndex = 0;
    }
  }

  /**
   * A single Toast is reused so quick successive messages do not stack.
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
   * A colour of -1 derives the primary colour from toolbar_theme. If that attribute is 0, the
   * previous primary colour stays. The secondary colour is the primary blended with the toolbar
   * theme. Controls use the primary colour and the mode indicators the secondary.
   */
  private void applyColorTheme(int color)
  {
    if (color == -1)
    {
      int i = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (i != 0)
        this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, i));
    }
    else
    {
      this.primaryColor = color;
    }
    this.secondaryColor = this.primaryColor;
    int j = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (j != 0)
      this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, j), this.primaryColor);
    ImageView localImageView1 = (ImageView)findViewById(R.id.play);
    if (localImageView1 != null)
      localImageView1.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView2 = (ImageView)findViewById(R.id.pause);
    if (localImageView2 != null)
      localImageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    TextView localTextView1 = (TextView)findViewById(R.id.track_title);
    if (localTextView1 != null)
      localTextView1.setTextColor(this.primaryColor);
    TextView localTextView2 = (TextView)findViewById(R.id.time_current);
    if (localTextView2 != null)
      localTextView2.setTextColor(this.primaryColor);
    ImageView localImageView3 = (ImageView)findViewById(R.id.prev);
    if (localImageView3 != null)
      localImageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView4 = (ImageView)findViewById(R.id.next);
    if (localImageView4 != null)
      localImageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView5 = (ImageView)findViewById(R.id.indicator_shuffle);
    if (localImageView5 != null)
      localImageView5.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView6 = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView6 != null)
      localImageView6.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    TextView localTextView3 = (TextView)findViewById(R.id.time_total);
    if (localTextView3 != null)
      localTextView3.setTextColor(this.primaryColor);
  }

  /**
   * Arguments are position and kind. Checks run in order: storage mounted, playlist present, valid
   * position, not live, and telephony for a ringtone. The kind must be 1, 2 or 4, or the error
   * toasts throw in getSoundTypeName.
   */
  private void setAsSound(int paramInt1, int paramInt2)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem;
        if (this.playlist.isValidIndex(paramInt1))
          localAudioItem = this.playlist.getItem(paramInt1);
        else
          localAudioItem = null;
        if (localAudioItem != null)
        {
          if (localAudioItem.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(paramInt2)), Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && (paramInt2 == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent localIntent = new Intent(this, SetRingtoneService.class);
            localIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", localAudioItem);
            localIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            localIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", paramInt2);
            startService(localIntent);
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(paramInt2)), Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTimeText(String paramString)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(paramString);
  }

  /**
   * Selects the track at this position and asks the service to play it, binding first if needed.
   */
  private void playTrackAt(int paramInt)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(paramInt);
    PlaylistAdapter localAudioListAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
    AudioItem localAudioItem = null;
    // The item is read from the adapter. If there is no adapter, no item or no service, nothing is
    // started.
    if (localAudioListAdapter != null)
      localAudioItem = (AudioItem) localAudioListAdapter.getItem(paramInt);
    if ((localAudioItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      // The cached title view is dropped so the next updateSeekBar re-reads the now-playing title.
      this.titleView = null;
      if (!this.serviceBound)
      {
        // serviceStarting keeps onStart from binding a second time before the connection arrives.
        this.serviceStarting = true;
        bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTimeText(String paramString)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(paramString);
  }

  /**
   * Accepts only 1, 2 and 4; anything else throws IllegalArgumentException.
   */
  private String getSoundTypeName(int paramInt)
  {
    String str;
    switch (paramInt)
    {
      case 1:
        str = getString(R.string.ringtone);
        break;
      case 2:
        str = getString(R.string.notification_sound);
        break;
      case 4:
        str = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + paramInt);
    }
    return str;
  }

  private void setTitleText(String paramString)
  {
    // The text is kept in statusText so it survives recreation through the saved state.
    this.statusText = paramString;
    if (this.titleView == null)
      this.titleView = ((TextView)findViewById(R.id.track_title));
    if (this.titleView != null)
      this.titleView.setText(paramString);
  }

  /**
   * The expander is registered with the manager before the EXPAND intent is sent. The expanded
   * result is saved to the same JSON file and arrives as PLAYLIST_EXPANDED.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.sytabex.musikpopsunda.Audio272123.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272123_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.key = "Audio272123/playlist_755302_544913_272123";
    localPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    localPlaylistExpander.shuffleMode = getShuffleModeSetting();
    localPlaylistExpander.repeatMode = getRepeatModeSetting();
    localPlaylistExpander.className = getClass().getName();
    Audio272123_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    localIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272123_track_files);
    localIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272123_track_titles);
    localIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272123_track_descriptions);
    localIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272123_track_types);
    localIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272123_playlist.json");
    localIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    startRefreshAnimation();
  }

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
        PlaylistAdapter localAudioListAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
        if (localAudioListAdapter != null)
          localAudioListAdapter.setPlaylist(this.playlist);
      }
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        // The scroll is restored to the listIndex saved by savePlaybackState, or 0 when none was
        // saved.
        int i = localSharedPreferences.getInt("listIndex", 0);
        if (this.layoutManager != null)
          this.layoutManager.scrollToPosition(i);
      }
      if ((this.scrollToCurrentPending) && (this.playlist != null) && (this.audioService != null))
      {
        boolean bool = this.playlist.isSameAs(this.audioService.getPlaylist());
        // A pending scroll-to-current plays track 0 when the service is stopped, or paused on
        // another playlist. The flag is cleared either way.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool)))
          playTrackAt(0);
        this.scrollToCurrentPending = false;
      }
    }
  }

  private Playlist.RepeatMode getRepeatModeSetting()
  {
    Playlist.RepeatMode localRepeatMode = null;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", 0);
    if (localSharedPreferences != null)
    {
      String str = localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      // valueOf throws IllegalArgumentException for an unknown stored name. The fallback chain
      // below runs only when no preferences object is returned.
      localRepeatMode = Playlist.RepeatMode.valueOf(str);
    }
    if (localRepeatMode == null)
    {
      if (this.playlist != null)
        localRepeatMode = this.playlist.repeatMode;
      else if (this.audioService != null)
        localRepeatMode = this.audioService.getRepeatMode();
      else
        localRepeatMode = Playlist.RepeatMode.OFF;
    }
    return localRepeatMode;
  }

  private Playlist.ShuffleMode getShuffleModeSetting()
  {
    Playlist.ShuffleMode localShuffleMode = null;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", 0);
    if (localSharedPreferences != null)
    {
      String str = localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      // Same rule as the repeat setting: valueOf of the stored name, defaulting to SEQUENTIAL.
      localShuffleMode = Playlist.ShuffleMode.valueOf(str);
    }
    if (localShuffleMode == null)
    {
      if (this.playlist != null)
        localShuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        localShuffleMode = this.audioService.getShuffleMode();
      else
        localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localShuffleMode;
  }

  /**
   * Saves the first completely visible row, using 0 when no row is fully visible (-1), plus the
   * playlist's state and current index. Nothing is saved without a layout manager.
   */
  private void savePlaybackState()
  {
    if (this.layoutManager != null)
    {
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1)
        i = 0;
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (this.playlist != null)
          {
            localEditor.putString("playerState", this.playlist.playbackState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }

  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist());
  }

  /**
   * Before API 23 there is no runtime write-settings check, so the answer is always true.
   */
  private boolean canWriteSettings()
  {
    boolean bool = true;
    if (Build.VERSION.SDK_INT >= 23)
      bool = Settings.System.canWrite(this);
    return bool;
  }

  private void startTimeBlinker()
  {
    if ((this.blinkController != null) && (this.currentTimeView != null))
    {
      this.blinkController.start();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A missing manager is treated as having
   * telephony.
   */
  private boolean hasTelephony()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }

  /**
   * Without a refresh menu item yet, the flag records the request. onCreateOptionsMenu sees it and
   * calls back in once the item exists.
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
   * The seek bar is enabled only while the service is playing this playlist. Its maximum is the
   * track duration, and a missing position or duration shows as 0:00.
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
          int i = this.audioService.getPosition();
          if (i != -1)
          {
            this.seekBar.setProgress(i);
            setCurrentTimeText(TimeFormatter.format(i));
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int j = this.audioService.getDuration();
          if (j != -1)
            setTotalTimeText(TimeFormatter.format(j));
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
          public final void onProgressChanged(SeekBar paramAnonymousSeekBar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only on this playlist. Programmatic progress updates never
            // reach the service.
            if (fromUser && (Audio272123.this.audioService != null))
            {
              if (Audio272123.this.isPlayingCurrentPlaylist())
                Audio272123.this.audioService.seekTo(progress);
              Audio272123.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar paramAnonymousSeekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar paramAnonymousSeekBar)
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

  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.sytabex.musikpopsunda.Audio272123.PlaylistManager.action.SAVE", null, this, Audio272123_PlaylistManager.class);
    localIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272123_playlist.json");
    // The playlist is set on the manager before the SAVE intent is sent.
    Audio272123_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }

  private void stopTimeBlinker()
  {
    if (this.blinkController != null)
      this.blinkController.stop();
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleModeSetting());
    updateRepeatIndicator(getRepeatModeSetting());
  }

  /**
   * Negative positions are ignored.
   */
  @Override
  public final void onItemClick(int paramInt)
  {
    if (paramInt >= 0)
    {
      playTrackAt(paramInt);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * The group ids added here must match those handled in onContextItemSelected: 6 track info, 1
   * ringtone, 2 notification, 3 alarm, 4 share. The item id is the playlist position. The ringtone
   * entry appears only on devices with telephony.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem localAudioItem = this.playlist.getItem(position);
      if (localAudioItem != null)
      {
        menu.setHeaderTitle(localAudioItem.title);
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

  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. On
   * return, the storage step runs only if the user granted the setting and a full request is still
   * pending. Otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    if (paramInt1 == 50)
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
    // The superclass still sees every result, including code 50.
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View paramView)
  {
    if (paramView == null)
      return;
    int i = paramView.getId();
    if (i == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        // Playback starts at the playlist's current index, or at 0 when there is no playlist.
        localIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        localIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
        startService(localIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (i == R.id.pause)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
    }
    else if (i == R.id.stop)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    }
    else if (i == R.id.prev)
    {
      // While this playlist is playing, prev and next go to the service. Otherwise only the local
      // cursor moves and the list is redrawn.
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter localAdapter = this.playlistView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (i == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter localAdapter = this.playlistView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (i == R.id.indicator_shuffle)
    {
      // Toggles between the two shuffle modes based on the stored setting, not on the playlist's
      // field.
      if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (i == R.id.indicator_repeat)
    {
      Playlist.RepeatMode localRepeatMode = getRepeatModeSetting();
      // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
      switch (localRepeatMode)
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

  /**
   * The menu group id selects the action and the item id carries the playlist position. An item id
   * of -1 goes straight to the superclass. Every handled group returns true, even when its
   * conditions stop it from doing anything.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getItemId();
    boolean bool;
    if (i != -1)
    {
      switch (paramMenuItem.getGroupId())
      {
        case 1:
          // Sound groups need write-settings access first and storage permission second. Without
          // the former, the system screen is opened and the rest continues in onActivityResult.
          if (this.ringtoneEnabled)
          {
            if (canWriteSettings())
            {
              ensureStoragePermissionThenSet(1, i);
              break;
            }
            requestWriteSettingsPermission(1, i);
          }
          break;
        case 2:
          if (this.notificationSoundEnabled)
          {
            if (canWriteSettings())
            {
              ensureStoragePermissionThenSet(2, i);
              break;
            }
            requestWriteSettingsPermission(2, i);
          }
          break;
        case 3:
          if (this.alarmSoundEnabled)
          {
            if (canWriteSettings())
            {
              ensureStoragePermissionThenSet(3, i);
              break;
            }
            requestWriteSettingsPermission(3, i);
          }
          break;
        case 4:
          if (this.shareTrackEnabled)
          {
            Intent localIntent;
            if (this.playlist != null)
            {
              AudioItem localAudioItem1 = this.playlist.getItem(i);
              if (localAudioItem1 != null)
              {
                String str6 = describeNowPlaying(localAudioItem1);
                // If the description comes back empty, the text falls back to listening_to with
                // the app name.
                String str7 = str6.length() == 0
                    ? getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultColor)) : str6;
                localIntent = new Intent("android.intent.action.SEND");
                localIntent.setType("text/plain");
                localIntent.putExtra("android.intent.extra.TEXT", str7);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                localIntent = null;
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              localIntent = null;
            }
            if (localIntent != null)
              startActivity(localIntent);
          }
          break;
        case 6:
          if (this.playlist != null)
          {
            AudioItem localAudioItem1 = this.playlist.getItem(i);
            if (localAudioItem1 != null)
            {
              localAudioItem1.type.isLiveStream();
              this.trackInfoItem = localAudioItem1;
              showDialog(GET_TRACK_INFO_DIALOG);
            }
          }
          break;
        case 11:
          if (this.playlist != null)
          {
            AudioItem localAudioItem2 = this.playlist.getItem(i);
            if ((localAudioItem2 != null) && (localAudioItem2.isCacheable()) && (!localAudioItem2.type.isLiveStream()))
            {
              if (this.cacheService != null)
              {
                // Groups 11 and 12 download a cacheable, non-live track with and without autoplay.
                // They go through the bound cache service when present, otherwise through a
                // DOWNLOAD intent to it.
                this.cacheService.download(localAudioItem2.uri, false, true);
              }
              else
              {
                Intent localIntent2 = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                localIntent2.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", localAudioItem2.uri);
                localIntent2.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                startService(localIntent2);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        case 12:
          if (this.playlist != null)
          {
            AudioItem localAudioItem3 = this.playlist.getItem(i);
            if ((localAudioItem3 != null) && (localAudioItem3.isCacheable()) && (!localAudioItem3.type.isLiveStream()))
            {
              if (this.cacheService != null)
              {
                this.cacheService.download(localAudioItem3.uri, false, false);
                break;
              }
              Intent localIntent1 = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent1.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", localAudioItem3.uri);
              localIntent1.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
              startService(localIntent1);
            }
          }
          break;
        case 13:
          // Cancelling a download works only through a bound cache service. There is no intent
          // fallback here.
          if ((this.playlist != null) && (this.cacheService != null))
          {
            AudioItem localAudioItem5 = this.playlist.getItem(i);
            if (localAudioItem5 != null)
              this.cacheService.cancelDownload(localAudioItem5.uri);
          }
          break;
        case 14:
          playTrackAt(i);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 15:
          playTrackAt(i);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 16:
          // Pause and stop act only when the service is playing this playlist and the item is
          // selectable.
          if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
          {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          }
          break;
        case 17:
          if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
          {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          }
          break;
        case 18:
          if ((this.audioService != null) && (this.playlist != null))
          {
            boolean bool2;
            if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
            {
              this.audioService.startIndex = 0;
              this.audioService.setAutoPlay(false);
              // Rewinds the playing track and resets the stored progress for that URL. If the
              // service is playing another playlist, only the stored progress is reset, and only
              // when the cache service is bound.
              this.audioService.seekTo(0);
              if (this.cacheService != null)
                this.cacheService.setProgress(this.playlist.getUri(i), 0);
              bool2 = true;
            }
            else if (this.cacheService != null)
            {
              this.cacheService.setProgress(this.playlist.getUri(i), 0);
              bool2 = true;
            }
            else
            {
              bool2 = false;
            }
            if (bool2)
            {
              RecyclerView.Adapter localAdapter = this.playlistView.getAdapter();
              if (localAdapter != null)
                localAdapter.notifyDataSetChanged();
            }
          }
          break;
        case 19:
          if (this.playlist != null)
          {
            AudioItem localAudioItem4 = this.playlist.getItem(i);
            if (localAudioItem4 != null)
            {
              if (this.cacheService != null)
              {
                // Deleting a cached file uses the bound service if present, otherwise a DELETE
                // intent.
                this.cacheService.deleteCacheFile(localAudioItem4.uri);
                break;
              }
              Intent localIntent5 = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              localIntent5.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", localAudioItem4.uri);
              startService(localIntent5);
            }
          }
          break;
        default:
          return super.onContextItemSelected(paramMenuItem);
      }
      bool = true;
    }
    else
    {
      bool = super.onContextItemSelected(paramMenuItem);
    }
    return bool;
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setToolbarTitle(R.string.Audio272123_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own id.
      localViewStub.setInflatedId(-1);
      if (localViewStub.inflate() == null)
        localViewStub.setVisibility(View.GONE);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton localImageButton1 = (ImageButton)findViewById(R.id.prev);
    if (localImageButton1 != null)
      localImageButton1.setOnClickListener(this);
    ImageButton localImageButton2 = (ImageButton)findViewById(R.id.next);
    if (localImageButton2 != null)
      localImageButton2.setOnClickListener(this);
    ImageButton localImageButton3 = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton3 != null)
      localImageButton3.setOnClickListener(this);
    ImageButton localImageButton4 = (ImageButton)findViewById(R.id.indicator_repeat);
    if (localImageButton4 != null)
      localImageButton4.setOnClickListener(this);
    this.playlistView = ((RecyclerView)findViewById(R.id.recycler));
    this.playlistView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.playlistView.setLayoutManager(this.layoutManager);
    if (this.defaultColor == -1)
      this.defaultColor = AppUtils.getDefaultColor(this);
    boolean restoringTrackInfo;
    if (paramBundle != null)
    {
      // Track info counts as being restored if its dialog was open or a metadata fetch was in
      // progress when the state was saved.
      boolean showing = this.showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      this.lastTrackInfoHtml = paramBundle.getString("LastBad7Html");
      this.trackInfoItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      restoringTrackInfo = this.trackInfoItem != null ? true : showing;
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null)
        setTitleText(this.statusText);
      this.refreshAnimating = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    this.scrollToCurrentPending = false;
    // If the manager is already loading, its broadcast will deliver the playlist. Only a fresh
    // start recomputes expandability, and a running expansion resumes its animation.
    if (!Audio272123_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio272123_track_types, R.array.Audio272123_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // While track info is being restored, the maximum age is 0 instead of one day.
        loadPlaylistIfStale((!this.showingTrackInfo) && (!restoringTrackInfo) ? ONE_DAY : 0L);
      }
      else
      {
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.key = "Audio272123/playlist_755302_544913_272123";
        // A non-expandable playlist is built synchronously from the resource arrays, with no
        // manager round trip.
        Playlist.PlaylistExpander localLoadedExpander = localPlaylistExpander.fromResources(this, R.array.Audio272123_track_files,
            R.array.Audio272123_track_titles,
            R.array.Audio272123_track_descriptions,
            R.array.Audio272123_track_types);
        localLoadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        localLoadedExpander.shuffleMode = getShuffleModeSetting();
        localLoadedExpander.repeatMode = getRepeatModeSetting();
        localLoadedExpander.className = getClass().getName();
        this.playlist = localLoadedExpander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      if (paramBundle == null)
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio272123_track_types, R.array.Audio272123_track_files);
      if (Audio272123_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music on this screen.
    setVolumeControlStream(3);
    AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null)
      this.lastRotation = localDisplay.getRotation();
    // -1 means take the colours from the toolbar theme until onToolbarSwatchReady supplies one.
    applyColorTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    Dialog localDialog;
    switch (paramInt)
    {
      case TRACK_INFO_DIALOG:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        // Both closing and cancelling clear showingTrackInfo, so a closed dialog is not brought
        // back after recreation.
        localDialog = new AlertDialog.Builder(this).setIcon(0).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
          {
            Audio272123.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
            Audio272123.this.showingTrackInfo = false;
          }
        }).create();
        break;
      case GET_TRACK_INFO_DIALOG:
        ProgressDialog localProgressDialog = new ProgressDialog(this);
        localDialog = localProgressDialog;
        localProgressDialog.setMessage(getString(R.string.getting_track_info));
        localProgressDialog.setIndeterminate(true);
        localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
            // Cancelling the progress dialog stops the running fetch and forgets the item. With no
            // task, the dialog is simply dismissed.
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
        localDialog = super.onCreateDialog(paramInt);
        break;
    }
    return localDialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    if (this.shareActionEnabled)
    {
      MenuItem menuItem = paramMenu.findItem(R.id.share);
      if (menuItem != null)
      {
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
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
      paramMenu.removeItem(R.id.share);
    }
    // The refresh item exists only for expandable playlists. Otherwise it is removed and its
    // reference cleared.
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (this.refreshAnimating)
        startRefreshAnimation();
    }
    else
    {
      this.refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }

  /**
   * Any running metadata fetch is cancelled so its listener cannot act on a destroyed activity.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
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
    boolean bool;
    switch (menuItem.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        bool = true;
        break;
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        bool = true;
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          bool = true;
          break;
        }
        bool = false;
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          bool = true;
          break;
        }
        bool = false;
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          bool = true;
          break;
        }
        bool = false;
        break;
      case R.id.share:
        String str3 = "";
        if ((this.audioService != null) && (this.audioService.hasTrack()))
        {
          String str2 = this.audioService.getNowPlayingText();
          // The service's title is used unless it is the no_track placeholder, followed by the
          // current track's URL. Without a current service track, the playlist's current item is
          // described instead.
          if ((str2 != null) && (str2.length() > 0) && (!str2.equals(getString(R.string.no_track))))
            str3 = getString(R.string.listening_to, str2);
          AudioItem localAudioItem = this.audioService.getCurrentItem();
          if ((localAudioItem != null) && (localAudioItem.isRemote()))
          {
            if (str3.length() > 0)
              str3 = str3 + " ";
            str3 = str3 + localAudioItem.uri;
          }
        }
        else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
        {
          str3 = describeNowPlaying(this.playlist.getCurrentItem());
        }
        String str4 = str3.length() == 0
            ? getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultColor)) : str3;
        Intent localIntent = new Intent("android.intent.action.SEND");
        localIntent.setType("text/plain");
        localIntent.putExtra("android.intent.extra.TEXT", str4);
        startActivity(localIntent);
        bool = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        bool = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        bool = false;
        break;
      case R.id.stop:
        if (this.audioService != null)
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        bool = true;
        break;
      default:
        bool = false;
        break;
    }
    return bool || super.onOptionsItemSelected(menuItem);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaybackState();
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == TRACK_INFO_DIALOG)
    {
      // Each optional section, together with its heading and divider, is hidden when its text is
      // null or empty.
      if (this.showingTrackInfo && (this.trackInfoView != null))
      {
        TextView localTextView1 = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (localTextView1 != null)
        {
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
            localTextView1.setText(this.trackInfoTitle);
          else
            localTextView1.setText(getString(R.string.track_has_no_title));
        }
        View localView1 = this.trackInfoView.findViewById(R.id.artist_heading);
        View localView2 = this.trackInfoView.findViewById(R.id.artist_line);
        TextView localTextView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (localView1 != null)
            localView1.setVisibility(View.VISIBLE);
          if (localView2 != null)
            localView2.setVisibility(View.VISIBLE);
          if (localTextView2 != null)
          {
            localTextView2.setText(this.trackInfoArtist);
            localTextView2.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView1 != null)
            localView1.setVisibility(View.GONE);
          if (localView2 != null)
            localView2.setVisibility(View.GONE);
          if (localTextView2 != null)
            localTextView2.setVisibility(View.GONE);
        }
        View localView3 = this.trackInfoView.findViewById(R.id.album_heading);
        View localView4 = this.trackInfoView.findViewById(R.id.album_line);
        TextView localTextView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (localView3 != null)
            localView3.setVisibility(View.VISIBLE);
          if (localView4 != null)
            localView4.setVisibility(View.VISIBLE);
          if (localTextView3 != null)
          {
            localTextView3.setText(this.trackInfoAlbum);
            localTextView3.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView3 != null)
            localView3.setVisibility(View.GONE);
          if (localView4 != null)
            localView4.setVisibility(View.GONE);
          if (localTextView3 != null)
            localTextView3.setVisibility(View.GONE);
        }
        View localView5 = this.trackInfoView.findViewById(R.id.year_heading);
        View localView6 = this.trackInfoView.findViewById(R.id.year_line);
        TextView localTextView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (localView5 != null)
            localView5.setVisibility(View.VISIBLE);
          if (localView6 != null)
            localView6.setVisibility(View.VISIBLE);
          if (localTextView4 != null)
          {
            localTextView4.setText(this.trackInfoYear);
            localTextView4.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView5 != null)
            localView5.setVisibility(View.GONE);
          if (localView6 != null)
            localView6.setVisibility(View.GONE);
          if (localTextView4 != null)
            localTextView4.setVisibility(View.GONE);
        }
        View localView7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View localView8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView localTextView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (localView7 != null)
            localView7.setVisibility(View.VISIBLE);
          if (localView8 != null)
            localView8.setVisibility(View.VISIBLE);
          if (localTextView5 != null)
          {
            localTextView5.setText(this.trackInfoShoutcast);
            localTextView5.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView7 != null)
            localView7.setVisibility(View.GONE);
          if (localView8 != null)
            localView8.setVisibility(View.GONE);
          if (localTextView5 != null)
            localTextView5.setVisibility(View.GONE);
        }
        View localView9 = this.trackInfoView.findViewById(R.id.description_heading);
        View localView10 = this.trackInfoView.findViewById(R.id.description_line);
        TextView localTextView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (localView9 != null)
            localView9.setVisibility(View.VISIBLE);
          if (localView10 != null)
            localView10.setVisibility(View.VISIBLE);
          if (localTextView6 != null)
          {
            localTextView6.setText(this.trackInfoDescription);
            localTextView6.setVisibility(View.VISIBLE);
            final ScrollView localScrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null)
            {
              // The scroll is posted so it applies after the dialog lays out its content. Only the
              // description branch restores it.
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  localScrollView.scrollTo(0, Audio272123.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (localView9 != null)
            localView9.setVisibility(View.GONE);
          if (localView10 != null)
            localView10.setVisibility(View.GONE);
          if (localTextView6 != null)
            localTextView6.setVisibility(View.GONE);
        }
      }
    }
    else if (paramInt == GET_TRACK_INFO_DIALOG)
    {
      // The metadata fetch starts when the progress dialog is prepared. The item comes from the
      // context menu or from restored state.
      final AudioItem localAudioItem = this.trackInfoItem;
      if (localAudioItem != null)
      {
        if (localAudioItem.type.isLiveStream())
        {
          // A live stream is queried again only when its URL differs from lastTrackInfoHtml.
          // Otherwise the dialog opens with an empty result.
          if (isNewTrackInfoHtml(localAudioItem.uri))
          {
            this.trackInfoItem = localAudioItem;
            HtmlFetchTask.LoadCallback localStreamListener = new Audio272123$16(this, localAudioItem);
            HtmlFetchTask localStreamTask = new HtmlFetchTask(localStreamListener);
            this.trackInfoTask = localStreamTask;
            localStreamTask.execute(new String[] { localAudioItem.uri });
          }
          else
          {
            showTrackInfoDialog(localAudioItem, TrackMetadata.empty());
          }
        }
        else
        {
          this.trackInfoItem = localAudioItem;
          TrackInfoCallback localMetadataListener = new Audio272123$17(this, localAudioItem);
          if (localAudioItem.isAsset())
          {
            AssetTrackInfoTask localAssetTask = new AssetTrackInfoTask(localMetadataListener);
            this.trackInfoTask = localAssetTask;
            try
            {
              String str1 = localAudioItem.uri;
              String str2 = this.playlist != null ? this.playlist.folder : null;
              // Asset paths are resolved under the playlist folder when it is set. Example: folder
              // "f" and url "a.mp3" give "f/a.mp3".
              String str3 = (str2 != null) && (!"".equals(str2)) ? str2 + "/" + str1 : str1;
              localAssetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(str3) });
            }
            catch (IOException localIOException)
            {
              localIOException.printStackTrace();
              this.trackInfoTask = null;
              this.trackInfoItem = null;
              if (this.handler != null)
              {
                // Falls back to the item's own details when the asset cannot be opened.
                this.handler.post(new Audio272123$18(this, localAudioItem));
              }
            }
          }
          else
          {
            StreamTrackInfoTask localUrlTask = new StreamTrackInfoTask(localMetadataListener);
            this.trackInfoTask = localUrlTask;
            localUrlTask.execute(new String[] { localAudioItem.uri });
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
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem localMenuItem1 = paramMenu.findItem(R.id.shuffle_mode);
    if (localMenuItem1 != null)
    {
      SubMenu localSubMenu1 = localMenuItem1.getSubMenu();
      if (localSubMenu1 != null)
      {
        MenuItem localMenuItem2 = localSubMenu1.findItem(getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (localMenuItem2 != null)
          localMenuItem2.setChecked(true);
      }
    }
    MenuItem localMenuItem3 = paramMenu.findItem(R.id.repeat_mode);
    if (localMenuItem3 != null)
    {
      SubMenu localSubMenu2 = localMenuItem3.getSubMenu();
      if (localSubMenu2 != null)
      {
        Playlist.RepeatMode localRepeatMode = getRepeatModeSetting();
        int i;
        switch (localRepeatMode)
        {
          case OFF:
            i = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            i = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            i = R.id.repeat_mode_all;
            break;
          default:
            i = R.id.repeat_mode_off;
            break;
        }
        MenuItem localMenuItem4 = localSubMenu2.findItem(i);
        if (localMenuItem4 != null)
          localMenuItem4.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }

  /**
   * Request codes 1–3 are the pending types set in ensureStoragePermissionThenSet and are mapped
   * to sound kinds 1, 2 and 4. A denial or an empty result array does nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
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
    // The pending request is cleared in every case, including unrelated request codes, so only one
    // outstanding request is ever tracked.
    this.pendingPermissionType = -1;
    this.pendingPermissionItem = -1;
  }

  /**
   * Only expandable playlists react. An EXPANDED status triggers another expansion, and SAVED
   * reloads with a one-day maximum age.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus localPlaylistStatus = Audio272123_PlaylistManager.getStoredStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (localPlaylistStatus == PlaylistStatus.SAVED)
        loadPlaylistIfStale(ONE_DAY);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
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

  /**
   * These keys must match those read in onCreate. The dialog's scroll position is captured only
   * while it is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (this.trackInfoItem != null)
      paramBundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
    paramBundle.putString("LastBad7Html", this.lastTrackInfoHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // The START intent binds with PLAYER_TYPE 0. serviceStarting stays set until onStop unbinds,
    // blocking duplicate binds.
    if (!this.serviceBound && !this.serviceStarting)
    {
      this.serviceStarting = true;
      Intent localIntent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheBound)
    {
      bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered once per start. onStop unregisters and nulls them so the next
    // start registers them again.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
      localIntentFilter1.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter1.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
      localIntentFilter1.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
      localIntentFilter1.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        registerReceiver(this.audioServiceReceiver, localIntentFilter1);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter localIntentFilter2 = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
      localIntentFilter2.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        registerReceiver(this.ringtoneReceiver, localIntentFilter2);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter localIntentFilter3 = new IntentFilter("com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter3.addAction("com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter3.addAction("com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter3.addAction("com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter3.addAction("com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        registerReceiver(this.playlistReceiver, localIntentFilter3);
    }
    updateSeekBar();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving.
    if (this.playlistExpandable && !Audio272123_PlaylistManager.isSaving(this))
      savePlaylist();
    if (this.cacheStateTask != null)
    {
      this.cacheStateTask.cancel(true);
      this.cacheStateTask = null;
    }
    // serviceStarting is reset only together with an actual unbind.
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
    // Views cached by lookup are dropped so the next start finds them again.
    this.titleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    // A first swatch of -1 leaves the controls' background alone. The second is passed to
    // applyColorTheme, where -1 means use the theme default.
    if (paramInt1 != -1)
    {
      this.toolbarColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null)
        localLinearLayout.setBackgroundColor(this.toolbarColor);
    }
    applyColorTheme(paramInt2);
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
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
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
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      int j = 1;
      String str = paramIntent.getAction();
      if ("com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str))
      {
        // This decides whether the loaded playlist is pushed to the service afterwards. It is
        // computed before this.playlist is replaced, so it compares against the old playlist. The
        // push happens only when a service exists and it either holds no playlist or holds one
        // that isSameAs the old one. A nonzero j therefore guarantees audioService was non-null at
        // this point.
        if ((Audio272123.this.audioService == null)
            || (Audio272123.this.audioService.getPlaylist() != null) && (!Audio272123.this.audioService.getPlaylist().isSameAs(Audio272123.this.playlist)))
          j = 0;
        // Repeat and shuffle come from the stored settings and override whatever the loaded
        // playlist carried, so the user's last choice wins over the saved file.
        Playlist.RepeatMode localRepeatMode = Audio272123.this.getRepeatModeSetting();
        Playlist.ShuffleMode localShuffleMode = Audio272123.this.getShuffleModeSetting();
        Playlist localPlaylist = Audio272123_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          Audio272123.this.playlist = localPlaylist;
          Audio272123.this.playlist.repeatMode = localRepeatMode;
          Audio272123.this.playlist.shuffleMode = localShuffleMode;
          Audio272123.this.syncServicePlaylist(Audio272123.this.playlist);
          Audio272123.this.refreshPlaylistView();
          Audio272123.this.updateModeIndicators();
          // A freshly loaded playlist is saved straight back through the manager. The EXPANDED
          // branch below does not save here, since expansion is started with SAVE_AFTER_EXPANDING.
          Audio272123.this.savePlaylist();
          if (j != 0)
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
      else if ("com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str))
      {
        Audio272123.this.expandPlaylist();
      }
      else if ("com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str))
      {
        if ((Audio272123.this.audioService == null)
            || (Audio272123.this.audioService.getPlaylist() != null) && (!Audio272123.this.audioService.getPlaylist().isSameAs(Audio272123.this.playlist)))
          j = 0;
        Playlist.RepeatMode localRepeatMode = Audio272123.this.getRepeatModeSetting();
        Playlist.ShuffleMode localShuffleMode = Audio272123.this.getShuffleModeSetting();
        Playlist localPlaylist = Audio272123_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          Audio272123.this.playlist = localPlaylist;
          Audio272123.this.playlist.repeatMode = localRepeatMode;
          Audio272123.this.playlist.shuffleMode = localShuffleMode;
          Audio272123.this.syncServicePlaylist(Audio272123.this.playlist);
          Audio272123.this.refreshPlaylistView();
          Audio272123.this.updateModeIndicators();
          if (j != 0)
          {
            Audio272123.this.audioService.setPlaylist(Audio272123.this.playlist);
            Audio272123.this.audioService.startIndex = 0;
          }
        }
        // The refresh animation stops even when the manager hands back no playlist, so a failed
        // expansion does not leave it running.
        Audio272123.this.stopRefreshAnimation();
      }
      else if (!"com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str)
          && "com.sytabex.musikpopsunda.Audio272123.PlaylistManager.broadcast.ERROR".equals(str))
      {
        // Among error statuses only ERROR_EXPANDING is acted on, by stopping the refresh
        // animation. PLAYLIST_SAVED and TRACK_CHANGED-style notices fall through with no effect.
        String localStringExtra = paramIntent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
        if (localStringExtra != null)
        {
          switch (PlaylistStatus.valueOf(localStringExtra))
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
      String action = intent.getAction();
      // Every broadcast is ignored unless the service is playing this activity's playlist, so
      // another screen's playback never updates these controls.
      if (Audio272123.this.isPlayingCurrentPlaylist())
      {
        if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action))
        {
          String localStringExtra2 = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
          intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
          switch (AudioService.PlaybackState.valueOf(localStringExtra2))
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
              // On stop the title is cleared, unless it already shows the no_track placeholder.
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
          // Any state change redraws the list so the row markers follow the player.
          RecyclerView.Adapter localAdapter = Audio272123.this.playlistView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        }
        else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action))
        {
          if (Audio272123.this.seekBar != null)
          {
            int k = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
            Audio272123.this.seekBar.setProgress(k);
            Audio272123.this.setCurrentTimeText(TimeFormatter.format(k));
          }
        }
        else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String str1 = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
          if ((str1 != null) && (str1.length() != 0))
          {
            // While stopped, incoming title text is replaced by an empty title unless the no_track
            // placeholder is showing. Empty or missing text becomes no_track.
            if ((Audio272123.this.audioService != null) && (Audio272123.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                && (Audio272123.this.statusText != null)
                && (!Audio272123.this.statusText.equals(Audio272123.this.getString(R.string.no_track))))
              str1 = "";
          }
          else
          {
            str1 = Audio272123.this.getString(R.string.no_track);
          }
          Audio272123.this.setTitleText(str1);
        }
        else if (!"com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)
            && "com.sytabex.musikpopsunda.broadcast.ERROR".equals(action))
        {
          // An error message replaces the title. A missing message leaves the title as it is.
          String str3 = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
          if (str3 != null)
            Audio272123.this.setTitleText(str3);
        }
      }
    }
  }

  // Brings the cache service's per-track state in line with the playlist and the player.
  final class CacheStateTask extends AsyncTask<Void, Void, Boolean>
  {
    /**
     * This field is not set by the constructor; it must be assigned before execute, or
     * doInBackground fails on first access.
     */
    Audio272123 activity;

    CacheStateTask()
    {
    }

    /**
     * Runs off the UI thread and reads the activity's playlist and services directly. It returns
     * whether any cache state changed so onPostExecute can decide on a redraw. Both loops stop
     * early once cancelled.
     */
    @Override
    protected final Boolean doInBackground(Void... paramArrayOfVoid)
    {
      boolean changed;
      if ((this.activity.playlist != null) && (this.activity.cacheService != null))
      {
        boolean cacheAvailable = CacheSettings.isCacheEnabled();
        boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() is compared instead of the
          // service's current item.
          AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && !isCancelled(); i++)
          {
            AudioItem localAudioItem = this.activity.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String url = localAudioItem.uri;
              boolean isCurrentTrack = localAudioItem.matches(currentItem);
              if (this.activity.cacheService.contains(url))
              {
                CacheItem localCacheItem = this.activity.cacheService.getItem(url);
                // A track marked downloaded is unmarked when the cache is unavailable or its file
                // is gone from disk.
                if (localCacheItem.downloaded && !(cacheAvailable && this.activity.isCachedFileAvailable(url)))
                {
                  this.activity.cacheService.setDownloaded(url, false);
                  changed = true;
                }
                CacheItem.CacheState status = localCacheItem.state;
                // Queued entries are started only when downloads are allowed, and never for
                // non-cacheable or live tracks.
                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED))
                {
                  if (localAudioItem.isCacheable() && !localAudioItem.type.isLiveStream())
                    this.activity.cacheService.download(localAudioItem.uri, false, false);
                }
                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!isCurrentPlaylist || !isCurrentTrack))
                {
                  // A PLAYING or STREAMING mark on any track other than the one the service is on
                  // is reset to STOPPED.
                  this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's status mirrors the player: STREAMING or PLAYING while playing,
              // PAUSED while paused. A stopped player leaves it unchanged.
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
          // Without a player, only the downloaded flags are checked.
          int count = this.activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && !isCancelled(); i++)
          {
            AudioItem localAudioItem = this.activity.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String url = localAudioItem.uri;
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
    protected final void onPostExecute(Boolean paramBoolean)
    {
      // The list is redrawn only when something changed and the task was not cancelled.
      if (!isCancelled() && paramBoolean.booleanValue() && (this.activity.playlistView != null))
      {
        RecyclerView.Adapter localAdapter = this.activity.playlistView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }
}
