/*
 * Shows a list of audio tracks, plays them through a bound AudioService, and reconciles per-track
 * download state with a bound AudioCacheService. The playlist comes from a PlaylistManager service
 * (load or expand) or is built directly from resource arrays, and PlaylistManagerReceiver installs
 * each result and hands it to the audio service. onStart binds both services and registers three
 * broadcast receivers; onStop saves the playlist, unbinds and unregisters, so every bind and
 * register happens again on the next start. Shuffle and repeat modes are kept in shared
 * preferences and copied onto both the activity's playlist and the service's playlist. A long
 * press on a row can share a track, show its info dialog, or set it as a ringtone, notification or
 * alarm sound after the needed permissions are granted.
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
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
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
import android.text.format.DateUtils;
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
import com.sytabex.musikpopsunda.Playlist.AdvanceReason;
import com.sytabex.musikpopsunda.Playlist.RepeatMode;
import com.sytabex.musikpopsunda.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio272134 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
  /**
   * Stays -1 until onCreate replaces it with the app's default color; that color is later passed
   * to AppUtils.getAppName when share text is built.
   */
  int accentColor = -1;
  private int toolbarColor;
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or refreshPlaylistView starts track 0. onCreate resets
   * it to false before any playlist is loaded.
   */
  private boolean pendingPlaylistRefresh;
  private static boolean initialized = true;
  private static ActivityHelper parentChecker = new ActivityHelper();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when a refresh animation is requested before the options menu exists, so
   * onCreateOptionsMenu can start it once refreshMenuItem is found. It is saved across recreation
   * under "StartProgressWhenActionReady".
   */
  private boolean refreshSpinning;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for playlists that
   * can be expanded.
   */
  private boolean refreshNeeded;
  /**
   * True while the track info dialog (id 2) is open. OK and cancel clear it, so a recreated
   * activity reopens the dialog only if it was still showing.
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
   * Track whose info the progress dialog (id 3) is fetching. It is saved as a parcelable, so after
   * recreation onPrepareDialog can start the fetch again for the same item.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * URL for which hasChangedHtml returns false, so a live stream at this URL shows empty metadata
   * instead of being fetched. It is saved and restored under the key "LastBad7Html".
   */
  volatile String lastBadHtml;
  private boolean retainingInstance;
  private Playlist playlist;
  private CacheSession cacheController;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Last text passed to setTrackTitle. It is restored in onCreate and compared against the
   * no_track string when playback stops.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheStatusTask cacheStatusTask;
  private View trackInfoView;
  /**
   * Sound type (1, 2 or 3) waiting for a permission answer; -1 means nothing is pending. It
   * survives the rationale dialog, the system write-settings screen and the permission prompt, and
   * every branch that ends the flow resets it to -1.
   */
  private int pendingType = -1;
  /**
   * Playlist row waiting to be set as a sound, paired with pendingType; -1 means none.
   */
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Both tint colors start as the same translucent white and are replaced by applyColors, which
   * onCreate and onToolbarSwatchReady call.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;
  /**
   * serviceBound is set once the audio service has connected, and serviceBinding once a bind has
   * been requested. onStart checks both so that it never issues a second bind while the first is
   * still pending.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareMenuVisible = true;
  private boolean currentTimeHidden = false;
  private final Handler handler = new Handler();
  private int lastRotation = -1;

  /**
   * Receives the AudioService instance when binding completes. It then reconciles the two
   * playlists: if the service already holds an equivalent non-empty playlist, the activity adopts
   * the service's instance. If the service has no playlist, it is given the activity's. A service
   * that holds a different non-empty playlist is left alone.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder carries the service through serviceReference; every later call in this activity
      // goes through the audioService field set here.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      updateSeekBar();
      isSeekLoggingEnabled();

      // The current-time label starts blinking when the service is paused at connect time,
      // matching what the Paused broadcast does later.
      if (audioService.getPlaybackState() == PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // Switching to the service's own object makes both sides share one current index and
          // playback state. The adapter is pointed at the same object so row highlighting follows
          // the service.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(isCacheUpdateEnabled());
            isCacheUpdateEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(isCacheUpdateEnabled());
        }

        isCacheUpdateEnabled();

        // A pending refresh starts the first track only once a service exists to play it, then
        // clears the flag so it fires at most once.
        if (pendingPlaylistRefresh) {
          playTrack(0);
          pendingPlaylistRefresh = false;
        }
      }

      updateModeIndicators();
    }

    @Override public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Once the cache service connects, it is told which cache file to use, and then a
   * CacheStatusTask scans the playlist against the cache. A disconnect clears the bound flag and
   * cacheController.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      cacheService.requestCacheFile("Audio272134_cache.dat");
      isCacheUpdateEnabled();
      cacheStatusTask = new CacheStatusTask();
      cacheStatusTask.execute();
    }

    @Override public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheController = null;
      isCacheUpdateEnabled();
    }
  };

  // Toggles the current time view on and off while playback is paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override public final void run() {
      if (currentTimeView != null) {
        if (currentTimeHidden) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }

        currentTimeHidden = !currentTimeHidden;
      }
    }
  });

  /**
   * Refreshes the seek bar and the current-time label from the service's position, then schedules
   * itself again 1000 ms later as long as the service is playing, so updates stop by themselves
   * after a pause or stop. A position of -1 shows "0:00".
   */
  private Runnable seekBarUpdater = new Runnable() {
    @Override public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();

          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(formatTime(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(seekBarUpdater, 1000L);
          }
        } else {
          isSeekLoggingEnabled();
        }
      }
    }
  };

  /**
   * Builds share text from a track's fields. Example: title "Song", artist "A", empty album, year
   * "1999" gives "Song (A, 1999)". A remote item gets its uri appended after a space. An item
   * without a title falls back to its uri, or to "" if that is empty too. The result is always
   * passed through the listening_to format string, so a null item still yields that string with
   * "".
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";

    if (item != null) {
      text = item.title;

      if (text != null && text.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasArtist || hasAlbum || hasYear) {
          text += " (";

          if (hasArtist) {
            text += artist;

            if (hasAlbum) {
              text += ", " + album;
            }

            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasAlbum) {
            text += album;

            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasYear) {
            text += year;
          }

          text += ")";
        }

        if (item.isRemote()) {
          if (text.length() > 0) {
            text += " ";
          }

          text += item.uri;
        }
      } else {
        String path = item.uri;

        if (path != null && path.length() > 0) {
          text = item.uri;
        } else {
          text = "";
        }
      }
    }

    return getString(R.string.listening_to, new Object[] {text});
  }

  /**
   * Second step of setting a sound. Menu types 1, 2 and 3 map to sound types 1 (ringtone), 2
   * (notification) and 4 (alarm), so choosing Alarm on row 5 ends in setAsSound(5, 4). If storage
   * permission is already granted, it acts at once and clears the pending state. Otherwise it
   * shows a rationale or asks the system directly. The menu type is used as the request code, and
   * onRequestPermissionsResult maps it the same way.
   */
  private void requestStoragePermission(int type, int trackIndex) {
    pendingType = type;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
                                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED) {
      switch (type) {
        case 1:
          Audio272134.this.setAsSound(trackIndex, 1);

          break;

        case 2:
          Audio272134.this.setAsSound(trackIndex, 2);

          break;

        case 3:
          Audio272134.this.setAsSound(trackIndex, 4);

          break;
      }

      pendingType = -1;
      pendingTrackIndex = -1;
    } else if (
        ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      showPermissionDialog(getString(R.string.file_save_permission_request),
                                   new DialogInterface.OnClickListener() {
                                     @Override public final void onClick(DialogInterface dialog, int which) {
                                       switch (which) {
                                         case DialogInterface.BUTTON_POSITIVE:
                                           // pendingType was set on entry to this method, so the
                                           // request code here equals the menu type, just as in
                                           // the direct request below.
                                           ActivityCompat.requestPermissions(Audio272134.this,
                                                                                         new String[] {
                                                                                             Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                                         }, pendingType);

                                           break;

                                         case DialogInterface.BUTTON_NEGATIVE:
                                           pendingType = -1;
                                           pendingTrackIndex = -1;

                                           break;

                                         default:
                                           pendingType = -1;
                                           pendingTrackIndex = -1;

                                           break;
                                       }
                                     }
                                   }, new DialogInterface.OnCancelListener() {
                                     @Override public final void onCancel(DialogInterface dialog) {
                                       pendingType = -1;
                                       pendingTrackIndex = -1;
                                     }
                                   });
    } else {
      // request the permission.
      ActivityCompat.requestPermissions(this, new String[] {
          Manifest.permission.WRITE_EXTERNAL_STORAGE
      }, type);
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist and passes maxAgeMillis
   * along. onCreate passes one day normally and 0 when track info is being shown or restored. The
   * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent(
        "com.sytabex.musikpopsunda.Audio272134.PlaylistManager.action.LOAD", null,
        this, Audio272134_PlaylistManager.class);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra" + ".FILENAME",
                    "Audio272134_" + "playlist.json");
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra" + ".MAX_AGE_MILLISECS",
                    maxAgeMillis);
    startService(intent);
  }

  /**
   * False for a null URL or for the URL held in lastBadHtml, true otherwise.
   */
  private boolean hasChangedHtml(final String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Completion path for both info fetches. It clears the task and pending item, then posts to the
   * handler (created on the main thread with the activity) so it can remove the progress dialog
   * and show dialog 2. Without metadata, the title is just the item title. With metadata, the
   * stream's song title goes under two line breaks, and a status block lists online state,
   * listeners, peak, maximum and bitrate. Artist, album and year are reset to empty, so
   * onPrepareDialog hides those sections.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override public final void run() {
          removeDialog(3);

          String lineSeparator = System.getProperty("line.separator");

          if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }

            trackInfoShoutcast = (metadata.online != 0 ? getString(R.string
                                                                          .metadata_status_online) : getString(R.string
                .metadata_status_offline)) + lineSeparator
                                     + getString(R.string.metadata_current_listeners,
                                                            new Object[] {
                                                                Integer.valueOf(
                                                                    metadata.currentListeners),
                                                                Integer.valueOf(
                                                                    metadata.uniqueListeners)
                                                            })
                                     + lineSeparator
                                     + getString(R.string.metadata_peak_listeners,
                                                            new Object[] {
                                                                Integer.valueOf(
                                                                    metadata.peakListeners)
                                                            })
                                     + lineSeparator
                                     + getString(R.string.metadata_max_listeners,
                                                            new Object[] {
                                                                Integer.valueOf(
                                                                    metadata.maxListeners)
                                                            })
                                     + lineSeparator + getString(
                R.string.metadata_bitrate, new Object[] {Integer.valueOf(metadata.bitrate)});
          }

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showDialog(2) makes onPrepareDialog copy the trackInfo fields prepared above into the
          // dialog views.
          showDialog(2);
          hasChangedHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies the mode to the activity's playlist and to the service's playlist, then persists it
   * under PLAYLIST_MODE for getShuffleMode. When both fields point to the same object,
   * hasSameOrder is already true after the first shuffle, so the list is not shuffled twice. A
   * non-empty message is shown as a toast; the options menu passes null to stay silent.
   */
  private void setShuffleMode(ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;

      if (mode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist playlist = null;

    if (audioService != null) {
      playlist = audioService.getPlaylist();
    }

    if (playlist != null) {
      playlist.shuffleMode = mode;

      if (mode == ShuffleMode.SHUFFLE
          && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
        playlist.shuffle();
      }
    }

    updateShuffleIndicator(mode);
    SharedPreferences prefs = getSharedPreferences("com.sytabex" + ".musikpopsunda" +
                                                               ".AudioActivity", MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * SHUFFLE only tints the existing icon with the active color; the other cases reset the icon and
   * tint it inactive.
   */
  private void updateShuffleIndicator(ShuffleMode mode) {
    ImageButton playlistButton = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (playlistButton != null) {
      switch (mode) {
        case SHUFFLE:
          playlistButton.setColorFilter(activeColor, Mode.SRC_IN);

          break;

        case SEQUENTIAL:
          playlistButton.setImageDrawable(getResources().getDrawable(R.drawable
                                                                                 .ic_shuffle_black_24dp));
          playlistButton.setColorFilter(inactiveColor, Mode.SRC_IN);

          break;

        default:
          playlistButton.setImageDrawable(getResources().getDrawable(R.drawable
                                                                                 .ic_shuffle_black_24dp));
          playlistButton.setColorFilter(inactiveColor, Mode.SRC_IN);

          break;
      }
    }
  }

  /**
   * Sends the mode to the service and the activity playlist, persists it under REPEAT_MODE, and
   * redraws the indicator. The service call is skipped while unbound, and the stored preference
   * still wins on the next getRepeatMode.
   */
  private void setRepeatMode(RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);
    SharedPreferences prefs = getSharedPreferences("com.sytabex" + ".musikpopsunda" +
                                                               ".AudioActivity", MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * ONE_TRACK uses the repeat-one icon; the other modes use the plain repeat icon, tinted active
   * for ALL_TRACKS and inactive for OFF.
   */
  private void updateRepeatIndicator(RepeatMode mode) {
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatButton != null) {
      switch (mode) {
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
                                                                               .ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(activeColor, Mode.SRC_IN);

          break;

        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(activeColor, Mode.SRC_IN);

          break;

        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, Mode.SRC_IN);

          break;

        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, Mode.SRC_IN);

          break;
      }
    }
  }

  /**
   * The same click listener serves both buttons and tells them apart by the which argument.
   * Back-button dismissal goes to cancelListener instead.
   */
  private void showPermissionDialog(String message,
                                               DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * The pause button is shown only when playback is running and the service is playing this
   * activity's playlist; in every other case the play button is shown. Buttons are looked up
   * lazily because the fields may still be null when this runs.
   */
  private void updatePlayControls(boolean playing) {
    boolean playingQueue = playing && isServicePlayingPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) this.findViewById(R.id.play);
    }

    if (playButton != null) {
      if (playingQueue) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (playingQueue) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only when the cache service is bound, the path is non-empty, and the file the service
   * maps it to exists on disk.
   */
  private boolean isCachedFilePresent(String path) {
    return cacheService != null && path != null && path.length() > 0
        && new File(cacheService.getFilePath(path)).exists();
  }

  private static String formatTime(int millis) {
    return TimeFormatter.format(millis);
  }

  /**
   * One Toast instance is reused, so a new message replaces the one on screen instead of queuing
   * behind it. Null or empty messages are ignored.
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

  /**
   * First step for users without WRITE_SETTINGS. The positive button opens the system settings
   * page for this package with request code 50. onActivityResult then continues with
   * requestStoragePermission, using the saved pendingType and pendingTrackIndex.
   */
  private void requestWriteSettingsPermission(int type, int trackIndex) {
    pendingType = type;
    pendingTrackIndex = trackIndex;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
                                 new DialogInterface.OnClickListener() {
                                   @Override public final void onClick(DialogInterface dialog, int which) {
                                     switch (which) {
                                       case DialogInterface.BUTTON_POSITIVE:
                                         Intent intent = new Intent(
                                             Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                         intent.setData(Uri.parse("package:com.sytabex" + ".musikpopsunda"));
                                         startActivityForResult(intent, 50);

                                         break;

                                       case DialogInterface.BUTTON_NEGATIVE:
                                         pendingType = -1;
                                         pendingTrackIndex = -1;

                                         break;

                                       default:
                                         pendingType = -1;
                                         pendingTrackIndex = -1;

                                         break;
                                     }
                                   }
                                 }, new DialogInterface.OnCancelListener() {
                                   @Override public final void onCancel(DialogInterface dialog) {
                                     pendingType = -1;
                                     pendingTrackIndex = -1;
                                   }
                                 });
  }

  // Makes the service use the reloaded playlist, keeping its current track where possible.
  private void syncServicePlaylist(Playlist updated) {
    if (audioService != null && updated != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.prepare();

        // If the service's playlist is neither equal to the activity's old playlist nor the same
        // list as the update, the service is playing something else and keeps it untouched.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameAs(updated)) {
            return;
          }

          // The service's index is trusted only when it still points at the item the service is
          // actually playing. Otherwise the current item is looked up in the update, first by item
          // and then by uri. Example: if the service is playing a track now at position 7 of the
          // update, index becomes 7. An index of -1 fails isValidIndex, so the update keeps its
          // own current index.
          int index = servicePlaylist.getCurrentIndex();

          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                                                        audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null) {
              index = updated.indexOf(currentItem);

              if (index == -1) {
                index = updated.indexOf(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }

          if (updated.isValidIndex(index)) {
            updated.setCurrentIndex(index);
          }
        }

        // Copying the state keeps UI that reads playlist.playbackState in step with the service
        // after the swap.
        updated.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(updated);
      audioService.startIndex = 0;
    }
  }

  private static boolean isSeekLoggingEnabled() {
    return false;
  }

  private void setTotalTime(final String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) this.findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private static boolean isNowPlayingLoggingEnabled() {
    return true;
  }

  /**
   * Color.WHITE means no usable swatch was provided, so the active color comes from the toolbar
   * theme's primary color. The inactive color defaults to the active one and is softened through
   * the theme only when the toolbar_theme attribute resolves to a non-zero id. Transport buttons
   * and time labels get the active color; shuffle and repeat start out inactive until their
   * indicators are updated.
   */
  private void applyColors(int color) {
    int themeAttr;

    if (color == Color.WHITE) {
      themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (themeAttr != 0) {
        activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
      }
    } else {
      activeColor = color;
    }

    inactiveColor = activeColor;
    themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

    if (themeAttr != 0) {
      inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), activeColor);
    }

    ImageView playButton = (ImageView) this.findViewById(R.id.play);

    if (playButton != null) {
      playButton.setColorFilter(activeColor, Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);

    if (pauseButton != null) {
      pauseButton.setColorFilter(activeColor, Mode.SRC_IN);
    }

    TextView titleView = (TextView) this.findViewById(R.id.track_title);

    if (titleView != null) {
      titleView.setTextColor(activeColor);
    }

    TextView timeView = (TextView) this.findViewById(R.id.time_current);

    if (timeView != null) {
      timeView.setTextColor(activeColor);
    }

    ImageView prevButton = (ImageView) this.findViewById(R.id.prev);

    if (prevButton != null) {
      prevButton.setColorFilter(activeColor, Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView) this.findViewById(R.id.next);

    if (nextButton != null) {
      nextButton.setColorFilter(activeColor, Mode.SRC_IN);
    }

    ImageView shuffleButton = (ImageView) this.findViewById(R.id.indicator_shuffle);

    if (shuffleButton != null) {
      shuffleButton.setColorFilter(inactiveColor, Mode.SRC_IN);
    }

    ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);

    if (repeatButton != null) {
      repeatButton.setColorFilter(inactiveColor, Mode.SRC_IN);
    }

    TextView totalView = (TextView) this.findViewById(R.id.time_total);

    if (totalView != null) {
      totalView.setTextColor(activeColor);
    }
  }

  /**
   * Checks run in this order: external storage mounted, playlist present, valid row, track not a
   * live stream, and telephony present when the type is ringtone (1). Each failure shows a long
   * toast. On success, SetRingtoneService receives the item, the playlist folder and the type (1,
   * 2 or 4). Its result broadcasts reach SetRingtoneReceiver.
   */
  private void setAsSound(int index, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream,
                                                     new Object[] {getSoundTypeName(type)}), Toast.LENGTH_LONG)
                .show();
          } else if (!hasTelephony() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService" + ".AUDIO_ITEM",
                            item);
            intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService" + ".AUDIO_FOLDER",
                            playlist.folder);
            intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService" + ".RINGTONE_TYPE",
                            type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                 Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
                             getString(R.string.unable_to_set_no_external_storage, new Object[] {
                                 getSoundTypeName(type)
                             }), Toast.LENGTH_LONG).show();
    }
  }

  private static boolean isPlaybackLoggingEnabled() {
    return true;
  }

  private void setCurrentTime(final String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) this.findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Marks the row current and reads the item through the adapter; it returns early if the adapter
   * has no item at that index. With a bound service, it hands over the playlist with autoplay off
   * and sends a play intent carrying TRACK_INDEX. Clearing trackTitleView makes the next
   * updateSeekBar look up the title again and fill it from the service. If the service is not yet
   * bound, binding is requested with the same intent.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;

    if (adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    }

    if (item == null) {
      return;
    }

    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;

      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private static boolean isCacheUpdateEnabled() {
    return false;
  }

  /**
   * Yields "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps sound types to display names: 1 ringtone, 2 notification, 4 alarm. Any other value
   * throws, so callers must pass a type already converted from a menu type.
   */
  private String getSoundTypeName(int type) {
    String name;

    switch (type) {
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
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return name;
  }

  private void setTrackTitle(String name) {
    statusText = name;

    if (trackTitleView == null) {
      trackTitleView = (TextView) this.findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(name);
    }
  }

  /**
   * Registers an empty expander playlist as the manager's current playlist, carrying the key,
   * persisted modes and this class name. It then asks the manager service to expand it from the
   * four track resource arrays and save it to JSON afterwards. The result arrives as
   * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop the animation started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.sytabex.musikpopsunda.Audio272134.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio272134_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio272134/playlist_755302_544913_272134";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    Audio272134_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio272134_track_files);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio272134_track_titles);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio272134_track_descriptions);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio272134_track_types);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
                    "Audio272134_playlist.json");
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter the first time and later only swaps its playlist. It then scrolls to the
   * row that savePlaybackState stored as listIndex. A pending refresh plays track 0 if the service
   * is stopped, or if it is paused on a different playlist; a paused service on this same playlist
   * keeps its place.
   */
  private void refreshPlaylistView() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                    R.layout.audio_list_row_audio272134));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);

      if (preferences != null) {
        int listIndex = preferences.getInt("listIndex", 0);

        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      if (pendingPlaylistRefresh && playlist != null && audioService != null) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }

        pendingPlaylistRefresh = false;
      }
    }
  }

  /**
   * The stored preference wins, with OFF as its default. Enum.valueOf never returns null, so the
   * fallbacks to the playlist, the service and OFF run only when prefs itself is null. A stored
   * string that is not a RepeatMode name makes valueOf throw.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity",
                                                   MODE_PRIVATE);

    if (prefs != null) {
      mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = RepeatMode.OFF;
      }
    }

    return mode;
  }

  /**
   * Same lookup as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode mode = null;
    SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity",
                                                   MODE_PRIVATE);

    if (prefs != null) {
      mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Stores the first fully visible row as listIndex, which refreshPlaylistView scrolls back to,
   * using 0 when no row is fully visible (-1). With a playlist it also records its playback state
   * name and current index. Nothing is written before the layout manager exists.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (position == -1) {
        position = 0;
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);

      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();

        if (editor != null) {
          editor.putInt("listIndex", position);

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
   * Central gate for UI updates: true only when the service is bound and holds an equivalent
   * playlist. Broadcasts, seek drags and prev/next delegation depend on it.
   */
  private boolean isServicePlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Before API 23 there is no separate write-settings grant, so the check always passes there.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Only a device that reports PHONE_TYPE_NONE counts as lacking telephony. A missing
   * TelephonyManager is treated as having it.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null
        || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * If the menu item exists, its action view is expanded now; otherwise refreshSpinning records
   * the request for onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    refreshSpinning = false;
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }

    setCurrentTime("0:00");
  }

  /**
   * Looks the seek bar up again each time because onStop drops the cached view. The bar is enabled
   * only when the service plays this playlist. In that case the max is the track duration,
   * position and total time use "0:00" for -1, and the 1 s updater starts if audio is playing.
   * User drags seek only while this playlist is the service's, but the time label follows the
   * thumb either way.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isServicePlayingPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // The title is filled in only after playTrack or onStop cleared the view reference, so
          // this does not overwrite a title set by a broadcast.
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

          if (audioService.isPlaying()) {
            seekBar.postDelayed(seekBarUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isServicePlayingPlaylist()) {
                audioService.seekTo(progress);
              }

              setCurrentTime(formatTime(progress));
            }
          }

          @Override public final void onStartTrackingTouch(SeekBar bar) {
          }

          @Override public final void onStopTrackingTouch(SeekBar bar) {
          }
        });
        updatePlayControls(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * The manager service saves whatever playlist is registered as current, so the activity's
   * playlist is registered right before SAVE is sent.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.sytabex.musikpopsunda.Audio272134.PlaylistManager.action.SAVE", null, this,
        Audio272134_PlaylistManager.class);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
                    "Audio272134_playlist.json");
    Audio272134_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Negative positions, such as a row no longer in the adapter, are ignored.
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
   * The menu item id carries the row position, and the group id selects the action in
   * onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone
   * entry is offered only on devices with telephony.
   */
  @Override public final void onCreateContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, Menu.NONE, R.string
            .audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, position, Menu.NONE, R.string
            .audio_context_menu_ringtone);
      }

      if (notificationMenuEnabled) {
        menu.add(2, position, Menu.NONE, R.string
            .audio_context_menu_notification_sound);
      }

      if (alarmMenuEnabled) {
        menu.add(3, position, Menu.NONE, R.string
            .audio_context_menu_alarm_sound);
      }

      if (shareMenuEnabled) {
        menu.add(4, position, Menu.NONE, R.string
            .audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio272134_activity_title);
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
    return Audio272134.this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request 50 returns from the system write-settings screen. If the grant is still missing, the
   * pending request is dropped; otherwise the flow continues to the storage-permission step with
   * the saved type and row.
   */
  @Override protected void onActivityResult(int request, int result, Intent data) {
    if (request == 50) {
      if (!canWriteSettings()) {
        pendingType = -1;
        pendingTrackIndex = -1;
      } else if (pendingType != -1 && pendingTrackIndex != -1) {
        requestStoragePermission(pendingType, pendingTrackIndex);
      }
    }

    super.onActivityResult(request, result, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Prev and next are delegated to the service while it plays this playlist. Otherwise they only
   * move the activity playlist's current index and redraw the list, without starting playback.
   * Play sends the current index, or 0 without a playlist. Repeat cycles OFF, then ONE_TRACK, then
   * ALL_TRACKS, then back to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    int id = view.getId();

    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", playlist != null ?
            playlist.getCurrentIndex() : 0);
        intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      if (isServicePlayingPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.previous();

        @SuppressWarnings("rawtypes")
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isServicePlayingPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.advance(AdvanceReason.MANUAL);

        @SuppressWarnings("rawtypes")
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      ShuffleMode mode = getShuffleMode();

      if (mode == ShuffleMode.SEQUENTIAL) {
        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      RepeatMode repeatMode = getRepeatMode();

      switch (repeatMode) {
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

          break;

        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));

          break;

        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string
                                                                    .repeating_current_song));

          break;

        default:
          break;
      }
    }
  }

  /**
   * The item id is the row position set in onCreateContextMenu. Groups 1 to 3 go through
   * write-settings and then storage permission before setAsSound. Every listed group counts as
   * handled even when its feature flag is off, so only other groups reach the superclass.
   */
  @Override public boolean onContextItemSelected(MenuItem item) {
    boolean handled = false;

    int position = item.getItemId();

    if (position != -1) {
      switch (item.getGroupId()) {
        // Users with write access skip straight to the storage step; others first visit the system
        // settings page, and onActivityResult resumes from there.
        case 1: // Ringtone
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              Audio272134.this.requestStoragePermission(1, position);
            } else {
              requestWriteSettingsPermission(1, position);
            }
          }

          handled = true;

          break;

        case 2: // Notification
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              Audio272134.this.requestStoragePermission(2, position);
            } else {
              requestWriteSettingsPermission(2, position);
            }
          }

          handled = true;

          break;

        case 3: // Alarm
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              Audio272134.this.requestStoragePermission(3, position);
            } else {
              requestWriteSettingsPermission(3, position);
            }
          }

          handled = true;

          break;

        case 4: // Share
          if (shareMenuEnabled) {
            Intent intent = null;

            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);

              if (audioItem != null) {
                String nowPlayingText = buildNowPlayingText(audioItem);

                // If the built text is empty, the share falls back to the listening_to string
                // filled with the app name.
                if (nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.listening_to,
                                                     new Object[] {
                                                         AppUtils.getAppName(this,
                                                                                   accentColor)
                                                     });
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
            }

            if (intent != null) {
              startActivity(intent);
            }
          }

          handled = true;

          break;

        case 6: // Track info
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);

            // Showing the progress dialog is what starts the fetch: onPrepareDialog for id 3 reads
            // pendingTrackInfoItem and launches the matching task.
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              pendingTrackInfoItem = audioItem;
              showDialog(3);
            }
          }

          handled = true;

          break;

        // Downloads a cacheable non-live track: 11 sets autoplay and 12 does not. A bound cache
        // service is called directly; otherwise a DOWNLOAD intent starts the service with the same
        // uri and flag.
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true);
              } else {
                Intent intent = new Intent("com.sytabex" + ".musikpopsunda" +
                                                       ".AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class
                );
                intent.putExtra("com.sytabex.musikpopsunda.extra" + ".FROM_URI",
                                audioItem.uri);
                intent.putExtra("com.sytabex.musikpopsunda.extra" + ".AUTOPLAY",
                                true);
                startService(intent);
              }

              getEventName();
              getActivityTitleForAnalytics();
            }
          }

          handled = true;

          break;

        case 12:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, false);
              } else {
                Intent intent = new Intent("com.sytabex" + ".musikpopsunda" +
                                                       ".AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class
                );
                intent.putExtra("com.sytabex.musikpopsunda.extra" + ".FROM_URI",
                                audioItem.uri);
                intent.putExtra("com.sytabex.musikpopsunda.extra" + ".AUTOPLAY",
                                false);
                startService(intent);
              }
            }
          }

          handled = true;

          break;

        case 13:
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }

          handled = true;

          break;

        case 14:
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          handled = true;

          break;

        case 15:
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          handled = true;

          break;

        // Pause (16) and stop (17) act only when the row is the current track of the playlist the
        // service is playing.
        case 16:
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
              && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(
                new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }

          handled = true;

          break;

        case 17:
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
              && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(
                new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }

          handled = true;

          break;

        // Rewinds a track's saved progress to 0. For the track the service is currently on, it
        // also seeks the player to 0. The list is redrawn only if something was actually reset.
        case 18:
          if (audioService != null && playlist != null) {
            boolean reset = false;

            if (playlist.isSameAs(audioService.getPlaylist())
                && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);

              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(position), 0);
              }

              reset = true;
            } else {
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(position), 0);
                reset = true;
              }
            }

            if (reset) {
              @SuppressWarnings("rawtypes")
              RecyclerView.Adapter adapter = recyclerView.getAdapter();

              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }

          handled = true;

          break;

        // Deletes the cached file through the bound service, or by starting the cache service with
        // a DELETE intent.
        case 19:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCacheFile(audioItem.uri);
              } else {
                Intent intent = new Intent
                    ("com.sytabex.musikpopsunda.AudioCache" + ".action.DELETE",
                     null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.sytabex.musikpopsunda.extra" + ".FROM_URI",
                                audioItem.uri);
                startService(intent);
              }
            }
          }

          handled = true;

          break;
      }
    }

    if (!handled) {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  /**
   * Inflates the music controls stub, wires the buttons to onClick, and restores the track info
   * and refresh state saved by onSaveInstanceState. The playlist then comes from one of three
   * paths: a load request if the track list is expandable, a synchronous build from resource
   * arrays if not, or nothing if the manager is already busy, in which case the receiver installs
   * the result later. The controls are tinted with the theme color until onToolbarSwatchReady
   * supplies a swatch.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio272134_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();

      if (inflated == null) {
        stub.setVisibility(View.GONE);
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

    recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = AppUtils.getDefaultColor(this);
    }

    boolean restoringTrackInfo = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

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

      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    pendingPlaylistRefresh = false;

    // While the manager service is still loading, for example after a rotation, no new request is
    // sent; only the expandable flag is recomputed on a fresh start, and the spinner is restored
    // if expanding.
    if (!Audio272134_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
                                                  R.array.Audio272134_track_types, R.array.Audio272134_track_files);

      if (playlistExpandable) {
        refreshNeeded = true;
        // A max age of 0 is passed while track info is shown or being restored, and one day
        // otherwise.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio272134/playlist_755302_544913_272134";
        Playlist.PlaylistExpander loaded = expander.fromResources(this,
                                   R.array.Audio272134_track_files, R.array
                           .Audio272134_track_titles,
                           R.array.Audio272134_track_descriptions, R.array
                               .Audio272134_track_types);
        loaded.source = Playlist.PlaylistSource.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.className = getClass().getName();
        playlist = loaded.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
                                                    R.array.Audio272134_track_types, R.array.Audio272134_track_files);
        refreshNeeded = playlistExpandable;
      }

      if (Audio272134_PlaylistManager.isExpanding(this)) {
        this.startRefreshAnimation();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (d != null) {
      lastRotation = d.getRotation();
    }

    applyColors(Color.WHITE);
  }

  /**
   * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it and
   * onSaveInstanceState can read its scroll position. Cancelling dialog 3 cancels the running task
   * and removes the dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case 2: // track info
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setIcon(0).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override public final void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();

        break;

      case 3: // fetching track info
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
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
   * The refresh item is kept only when refreshNeeded is set; a spin requested before the menu
   * existed is started here. When the share item is visible it is pinned to the action bar.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    boolean handled = false;

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);

      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (refreshSpinning) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    handled = super.onCreateOptionsMenu(inflater, menu, false);

    return handled;
  }

  /**
   * Any running track info fetch is cancelled, so its callback does not run after the activity is
   * gone.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackInfoItem = null;
    audioService = null;
  }

  /**
   * The repeat items are handled only when a playlist exists, and the shuffle items never set
   * handled, so both can also reach the superclass. Refresh stores the scroll row before starting
   * a new expansion. Share prefers the service's now-playing text unless it equals no_track and
   * appends the uri for remote items. Otherwise it builds text from the playlist's current item,
   * and falls back to the app name.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean handled = false;

    if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }

      handled = true;
    } else if (id == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
        handled = true;
      }
    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        handled = true;
      }
    } else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
    } else if (id == R.id.shuffle_mode_off) {
      setShuffleMode(ShuffleMode.SEQUENTIAL, null);
    } else if (id == R.id.shuffle_mode_on) {
      setShuffleMode(ShuffleMode.SHUFFLE, null);
    } else if (id == R.id.refresh) {
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
    } else if (id == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
    } else if (id == R.id.share) {
      String nowPlayingText = "";

      if (audioService != null && audioService.hasTrack()) {
        String name = audioService.getNowPlayingText();

        if (name != null && name.length() > 0 && !name.equals(getString(R.string
                                                                                    .no_track))) {
          nowPlayingText = getString(R.string.listening_to, new Object[] {name});
        }

        AudioItem audioItem = audioService.getCurrentItem();

        if (audioItem != null && audioItem.isRemote()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }

          nowPlayingText += audioItem.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
      }

      if (nowPlayingText.length() == 0) {
        nowPlayingText = getString(R.string.listening_to, new Object[] {
            AppUtils.getAppName(this, accentColor)
        });
      }

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
      startActivity(intent);
      handled = true;
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  /**
   * Saves the list position and current track on every pause, so refreshPlaylistView can scroll
   * back even after the process is killed.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * For dialog 2, each optional section (artist, album, year, stream status, description) is shown
   * only when its text is non-empty. The saved scroll offset is applied in a post, after layout
   * has run. For dialog 3, the fetch starts here. Live streams go to HtmlFetchTask unless
   * hasChangedHtml is false. Assets are opened by file descriptor, and other tracks are read by
   * uri. Every path ends in showTrackInfo or a posted callback.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (titleView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleView.setText(trackInfoTitle);
          } else {
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }

          if (artistView != null) {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }

          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }

          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }

        View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
        View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }

          if (albumView != null) {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }

          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }

          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }
        }

        View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
        View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }

          if (yearView != null) {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }

          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }

          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }

          if (shoutcastView != null) {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }

          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }

          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }

          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }

          if (descriptionView != null) {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);

            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null) {
              scroll.post(new Runnable() {
                @Override public final void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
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

          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      AudioItem item = pendingTrackInfoItem;

      if (item != null) {
        if (item.type.isLiveStream()) {
          if (hasChangedHtml(item.uri)) {
            pendingTrackInfoItem = item;
            HtmlFetchTask.LoadCallback callback = new Audio272134$16(this, item);
            HtmlFetchTask task = new HtmlFetchTask(callback);
            trackInfoTask = task;
            task.execute(new String[] {item.uri});
          } else {
            showTrackInfo(item, TrackMetadata.empty());
          }
        } else {
          pendingTrackInfoItem = item;
          TrackInfoCallback callback = new Audio272134$17(this, item);

          if (item.isAsset()) {
            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
            trackInfoTask = task;

            try {
              String filename = item.uri;
              String folder = playlist != null ? playlist.folder : null;

              // Asset tracks live under the playlist folder when one is set: folder "songs" with
              // uri "a.mp3" opens "songs/a.mp3".
              if (folder != null && !"".equals(folder)) {
                filename = folder + "/" + filename;
              }

              task.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;

              if (handler != null) {
                handler.post(new Audio272134$18(this, item));
              }
            }
          } else {
            StreamTrackInfoTask task;
            task = new StreamTrackInfoTask(callback);
            trackInfoTask = task;
            task.execute(new String[] {item.uri});
          }
        }
      } else {
        if (handler != null) {
          handler.post(new Audio272134$19(this));
        }
      }
    }
  }

  /**
   * Checks the submenu entries for the shuffle and repeat modes read from preferences; an unknown
   * repeat mode checks OFF.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    boolean handled = false;
    MenuItem mode = menu.findItem(R.id.shuffle_mode);

    if (mode != null) {
      SubMenu subMenu = mode.getSubMenu();

      if (subMenu != null) {
        ShuffleMode shuffleMode = getShuffleMode();
        int id = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                                                    : R.id.shuffle_mode_on;
        MenuItem item = subMenu.findItem(id);

        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    mode = menu.findItem(R.id.repeat_mode);

    if (mode != null) {
      SubMenu subMenu = mode.getSubMenu();

      if (subMenu != null) {
        RepeatMode repeatMode = getRepeatMode();
        int id;

        switch (repeatMode) {
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;

            break;

          case OFF:
            id = R.id.repeat_mode_off;

            break;

          case ONE_TRACK:
            id = R.id.repeat_mode_single;

            break;

          default:
            id = R.id.repeat_mode_off;

            break;
        }

        MenuItem item = subMenu.findItem(id);

        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    handled = super.onPrepareOptionsMenu(menu);

    return handled;
  }

  /**
   * Request codes 1, 2 and 3 come from requestStoragePermission and map to sound types 1, 2 and 4
   * for the row saved in pendingTrackIndex. An empty result array, meaning the request was
   * cancelled, does nothing. The pending state is cleared after every answer, including a denial.
   */
  @Override public void onRequestPermissionsResult(int requestCode,
                                                                       String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1:

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          Audio272134.this.setAsSound(pendingTrackIndex, 1);
        }

        break;

      case 2:

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          Audio272134.this.setAsSound(pendingTrackIndex, 2);
        }

        break;

      case 3:

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          Audio272134.this.setAsSound(pendingTrackIndex, 4);
        }

        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        break;
    }

    pendingType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * For an expandable list, an EXPANDED status triggers a new expansion and a SAVED status reloads
   * the file with a one-day max age. Other statuses leave the playlist as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio272134_PlaylistManager
          .readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else {
        if (status == PlaylistStatus.SAVED) {
          loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * The flag is set here and cleared again in onPause.
   */
  @Override public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys must match the reads in onCreate. The dialog's scroll offset is captured only while the
   * track info dialog is showing; otherwise the last stored value is written with the other
   * strings.
   */
  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);

    if (pendingTrackInfoItem != null) {
      state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }

    state.putString("LastBad7Html", lastBadHtml);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View scroll = trackInfoView.findViewById(R.id.scrollview);

      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    state.putBoolean("NeedRefreshAction", refreshNeeded);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", statusText);
  }

  /**
   * The audio service is bound only when neither bound nor already binding, using a START intent.
   * Each receiver is created and registered only while its field is null, and onStop unregisters
   * it and nulls the field, so registrations pair one-to-one with start and stop. updateSeekBar
   * runs here because onStop dropped the cached seek bar.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this,
                                 AudioService.class);
      intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.sytabex" + ".musikpopsunda" +
                                                         ".broadcast.STATE_CHANGED");
      filter.addAction("com.sytabex" + ".musikpopsunda" +
                                 ".broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.sytabex" + ".musikpopsunda" +
                                 ".broadcast.POSITION_CHANGED");
      filter.addAction("com.sytabex.musikpopsunda" + ".broadcast" +
                                 ".TRACK_CHANGED");
      filter.addAction("com.sytabex" + ".musikpopsunda" +
                                 ".broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.sytabex" + ".musikpopsunda" +
                                                         ".SetRingtoneService" + ".RINGTONE_SET");
      filter.addAction("com.sytabex.musikpopsunda" + ".SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.sytabex" + ".musikpopsunda" +
          ".Audio272134" + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.sytabex.musikpopsunda" + ".Audio272134.PlaylistManager" +
          ".broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.sytabex.musikpopsunda" + ".Audio272134.PlaylistManager" +
          ".broadcast.PLAYLIST_SAVED");
      filter.addAction("com.sytabex.musikpopsunda" + ".Audio272134.PlaylistManager" +
                                 ".broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
          "com.sytabex.musikpopsunda" + ".Audio272134.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }

    updateSeekBar();
  }

  /**
   * An expandable playlist is saved unless the manager is already saving. The cache scan is
   * cancelled before the cache service is unbound. Cached views are dropped so updateSeekBar and
   * setTrackTitle look them up again. The time label is forced visible so a stopped blink does not
   * leave it hidden.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio272134_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheStatusTask != null) {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }

    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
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

    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
    if (blinker != null) {
      blinker.stop();
    }
    if (currentTimeView != null) {
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A white toolbar color does not recolor the controls background. The text color is passed on to
   * applyColors, where white again means the theme color.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    if (toolbarColor != Color.WHITE) {
      this.toolbarColor = toolbarColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }

    applyColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Recognises both result broadcasts from SetRingtoneService but takes no action for either.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(
          action)) {
        // Ringtone set, no need to do anything.
      } else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action)) {
        // Error, no need to do anything.
      }
    }
  }

  /**
   * Install path for manager results. LOADED and EXPANDED adopt the manager's current playlist and
   * reapply the persisted modes over the loaded ones. They then sync the service, refresh the list
   * and indicators, and hand the list to the service if it had none or an equivalent one. LOADED
   * also saves the playlist again. NOT_LOADED falls back to expanding from resources. Among ERROR
   * statuses only ERROR_EXPANDING is acted on, by stopping the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      boolean playingPlaylist;
      String action = intent.getAction();

      if ("com.sytabex.musikpopsunda.Audio272134.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Computed before playlist is replaced, so it compares the service against the old list.
        playingPlaylist = audioService != null && (audioService.getPlaylist() == null
                                                       || audioService.getPlaylist().isSameAs(playlist));

        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist updated = Audio272134_PlaylistManager.getCurrentPlaylist();

        if (updated != null) {
          playlist = updated;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          savePlaylist();

          if (playingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          isPlaybackLoggingEnabled();
          updateSeekBar();
          isSeekLoggingEnabled();

          if (audioService != null && isServicePlayingPlaylist()
              && audioService.getPlaybackState() == PlaybackState.Paused) {
            startBlinking();
          }

          isCacheUpdateEnabled();
        }
      } else if ("com.sytabex.musikpopsunda.Audio272134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();
      } else if ("com.sytabex.musikpopsunda.Audio272134.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        playingPlaylist = audioService != null && (audioService.getPlaylist() == null
                                                       || audioService.getPlaylist().isSameAs(playlist));

        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist updated = Audio272134_PlaylistManager.getCurrentPlaylist();

        if (updated != null) {
          playlist = updated;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();

          if (playingPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          isCacheUpdateEnabled();
        }

        stopRefreshAnimation();
      } else if ("com.sytabex.musikpopsunda.Audio272134.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.sytabex.musikpopsunda.Audio272134.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusText = intent.getStringExtra(
            "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");

        if (statusText != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);

          switch (status) {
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

  public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      isCacheUpdateEnabled();
    }
  }

  /**
   * Every broadcast is ignored unless the service is playing this activity's playlist.
   * STATE_CHANGED updates controls, blinking and the seek bar per state and then redraws the list
   * for the current-row display. POSITION_CHANGED moves the bar. An empty now-playing text becomes
   * no_track, and any text arriving while stopped is blanked unless the title already reads
   * no_track. An ERROR message replaces the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, final Intent intent) {
      String action = intent.getAction();

      if (isServicePlayingPlaylist()) {
        if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
          String stateText = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
          intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
          PlaybackState state = PlaybackState.valueOf(stateText);

          switch (state) {
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }

              updatePlayControls(true);
              stopBlinking();

              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setCurrentTime("0:00");

              break;

            // updateSeekBar restarts the 1 s updater, which ended on its own when playback paused
            // or stopped.
            case Playing:
              isPlaybackLoggingEnabled();
              updateSeekBar();
              updatePlayControls(true);
              stopBlinking();

              break;

            case Paused:
              updatePlayControls(false);
              startBlinking();

              break;

            // The title is cleared only when it does not already read no_track, which stops the
            // no_track text from being replaced by an empty string.
            case Stopped:
              resetSeekBar();
              updatePlayControls(false);
              stopBlinking();

              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }

              break;

            default:
              break;
          }

          @SuppressWarnings("rawtypes")
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
              int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
              seekBar.setProgress(position);
              setCurrentTime(formatTime(position));
            } else {
              isSeekLoggingEnabled();
            }
          } else {
            if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
              isNowPlayingLoggingEnabled();
              String text = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");

              if (text == null || text.length() == 0) {
                text = getString(R.string.no_track);
              } else {
                if (audioService != null && audioService.getPlaybackState() == PlaybackState
                    .Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  text = "";
                }
              }

              setTrackTitle(text);
            } else {
              if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do.
              } else {
                if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                  String errorMessage = intent.getStringExtra(
                      "com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");

                  if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Runs off the main thread to reconcile cache entries with the disk and the player. A cache
   * entry marked downloaded whose file is missing is marked not downloaded; when caching is
   * disabled, every such entry is marked this way. Queued entries are downloaded if auto-download
   * is on. PLAYING or STREAMING entries that are not the service's current item become STOPPED,
   * and the current item gets STREAMING, PLAYING or PAUSED from the service. isCancelled is
   * checked on each row, so onStop ends the loop early.
   */
  final class CacheStatusTask extends AsyncTask<Object, String, Object> {
    @Override
    protected final Object doInBackground(Object[] args) {
      boolean cacheStatusUpdated = false;

      if (playlist != null && cacheService != null) {
        boolean cachingEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (audioService != null) {
          boolean sameList = playlist.isSameAs(audioService.getPlaylist());
          // When the service plays another list, comparing against an empty item means no row is
          // taken as current.
          AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          AudioItem item;

          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }

            item = playlist.getItem(i);

            if (item != null) {
              String path = item.uri;
              boolean isCurrentItem = item.matches(currentItem);

              if (cacheService.contains(path)) {
                CacheItem cacheItem = cacheService.getItem(path);

                if (cacheItem.downloaded) {
                  boolean exists = false;

                  if (cachingEnabled && cacheService != null && path != null && path.length() > 0) {
                    File file = new File(cacheService.getFilePath(path));
                    exists = file.exists();
                  }

                  if (!exists) {
                    cacheService.setDownloaded(path, false);
                    cacheStatusUpdated = true;
                  }
                }

                CacheItem.CacheState state = cacheItem.state;

                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    cacheService.download(item.uri, false, false);
                  }
                } else {
                  if (state == CacheItem.CacheState.PLAYING ||
                      state == CacheItem.CacheState.STREAMING) {

                    if (!sameList || !isCurrentItem) {
                      cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                      cacheStatusUpdated = true;
                    }
                  }
                }
              }

              if (sameList && isCurrentItem) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                    cacheStatusUpdated = true;
                  } else {
                    cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                    cacheStatusUpdated = true;
                  }
                } else {
                  if (audioService.isPaused()) {
                    cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                    cacheStatusUpdated = true;
                  }
                }
              }
            }
          }
        } else {
          // Without a bound audio service, only the downloaded-file check runs, since playback
          // states cannot be known.
          int count = playlist.size();
          AudioItem item;

          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }

            item = playlist.getItem(i);

            if (item != null) {
              String path = item.uri;

              if (cacheService.contains(path)) {
                CacheItem cacheItem = cacheService.getItem(path);

                if (cacheItem.downloaded) {
                  boolean exists = false;

                  if (cachingEnabled && cacheService != null && path != null && path.length() > 0) {
                    File file = new File(cacheService.getFilePath(path));
                    exists = file.exists();
                  }

                  if (!exists) {
                    cacheService.setDownloaded(path, false);
                    cacheStatusUpdated = true;
                  }
                }
              }
            }
          }
        }
      }

      return new Boolean(cacheStatusUpdated);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * The list is redrawn only when some cache state changed and the task was not cancelled.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean cacheStatusUpdated = (Boolean) result;

      if (!isCancelled() && cacheStatusUpdated && recyclerView != null) {
        @SuppressWarnings("rawtypes")
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
