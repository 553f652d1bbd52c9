/*
 * Drives a music screen that lists a playlist of audio tracks in a RecyclerView, with play, pause,
 * seek, previous, next, shuffle and repeat controls, a per-track context menu and a share action.
 * On start it binds to AudioService for playback and AudioCacheService for cached files and
 * registers three broadcast receivers; on stop it unbinds and unregisters them, so the service and
 * receiver fields only carry live objects between onStart and onStop. The playlist is either built
 * straight from string-array resources or, when expandable, handled by
 * Audio272253_PlaylistManager, which loads, expands and saves it and answers with broadcasts that
 * replace the playlist field and pass it to the service. Shuffle and repeat modes persist in a
 * shared preferences file and are reapplied to each new playlist. Setting a track as ringtone,
 * notification or alarm sound first checks the write-settings grant, then the storage permission,
 * and ends in SetRingtoneService.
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

public class Audio272253 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

  private static boolean isFirstLaunch = true;

  /* Used to get information about the parent activity during
     navigation. */
  private static AndromoActivity.ActivityHelper parentChecker =
    new AndromoActivity.ActivityHelper();


  /**
   * Default color passed with the app label in share text.
   */
  int defaultColor = -1;

  /**
   * File save permission code pending grant or denial.
   */
  private int pendingPermissionCode = -1;

  /**
   * File save permission sound type pending grant or denial.
   */
  private int pendingPermissionType = -1;

  /**
   * Current player type.
   */
  private PlayerType playbackMode = PlayerType.STREAM;


  /* Toast message. Use a single instance if possible. */
  private Toast toast = null;


  /* Current text color for toolbar items. */
  private int primaryColor = -536870913;
  /* Current text color for toolbar items classed as secondary. */
  private int secondaryColor = -536870913;

  /* Toolbar swatch color. */
  private int toolbarSwatchColor;

  /* Binding to playback service. */
  private boolean serviceBound = false;
  /* Service is starting, but not yet bound. */
  private boolean serviceStarting = false;

  /* Receiver for playback service broadcasts. */
  private AudioServiceReceiver audioServiceReceiver;

  /* Binding to cache service. */
  private boolean cacheServiceBound;

  /* Receiver for ringtone setting broadcasts. */
  private SetRingtoneReceiver setRingtoneReceiver;

  /* PlaylistManager broadcast receiver. */
  private PlaylistManagerReceiver playlistManagerReceiver;

  /* Task for syncing cache states in the background. */
  private CacheSyncTask cacheSyncTask;

  /* Whether context menu items are enabled (true by default). */
  private boolean ringtoneMenuEnabled = true;
  /**
   * The four flags are read when the context menu is built and again when an item is chosen, so a
   * disabled sound type cannot be acted on even if its menu item were present.
   */
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;

  /* Whether share menu item is enabled (true by default). */
  private boolean shareMenuIconEnabled = true;

  /* Service instances. */
  private AudioService audioService;
  private AudioCacheService audioCacheService;

  /* Blink timer for current time view. */
  private boolean blinkOn = false;
  /**
   * Each tick flips currentTimeView between visible and invisible, so the elapsed time flashes
   * while playback is paused; every caller that stops the timer sets the view back to VISIBLE
   * itself, because the last tick may have hidden it.
   */
  private BlinkTimer blinkController = new BlinkTimer(new Runnable()
  {
    public void run()
    {
      // Ticks do nothing until setCurrentTimeText or the state receiver has looked the view up, so
      // a timer started before the layout is ready is harmless.
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // blinkOn decides the next tick: true shows the view, false hides it, so two ticks make
        // one full blink.
        blinkOn = !blinkOn;
      }
    }
  });


  /* Configuration changed flag. */
  private boolean configRetained;

  /* Handler. */
  private final Handler handler = new Handler();

  /* Dialog with track information. */
  private View trackInfoView;
  /* Scroll position inside Track information dialog. */
  int trackInfoScrollY;


  /* Task for fetching track information . */
  TrackInfoTask trackInfoTask;


  /* The last URL whose metadata page could not be read. */
  volatile String lastBadHtml;


  /* Expand playlist action was pending. */
  private boolean refreshPending;

  /* Menu expand item. */
  private MenuItem refreshMenuItem;

  /* Starting animation for expand item when menu is created. */
  private boolean startProgressWhenReady;


  private int lastRotation = -1;

  /**
   * Returns the event name used for analytics.
   */
  private static String getEventName()
  {
    // Lowercasing and joining give "audio_event" on every call.
    return "Audio".toLowerCase() + "_" +
      "event";
  }

  /*
   * SHARED FUNCTIONS BEGIN
   */

  @Override
  public String[] getParentClassNamesArray()
  {
    // Reads the class names from the activity_000_classes string-array resource on every call;
    // nothing is cached.
    return
      this.getResources().getStringArray(
        R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    // The checker is static, so every instance of this activity shares it; the "material" key is
    // passed through unchanged.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected void setContentView()
  {
    // onCreate uses the recycler view from this layout without a null check, so audio_main must
    // contain R.id.recycler.
    setContentView(R.layout.audio_main);
  }

  /* Activity result. */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Only the return from the system write-settings screen is handled here. If the grant came
    // through and ensureSettingsPermission parked a request, the flow continues with the storage
    // check using the same code and position; if the grant was refused, the parked request is
    // dropped so no later callback acts on it.
    if (requestCode == REQUEST_APP_SETTINGS) {
      // WRITE_SETTINGS permission, continue with file save permission
      if (canWriteSettings()) {
        // Settings permission granted
        if (pendingPermissionCode != -1 &&
            pendingPermissionType != -1) {
          ensureStoragePermission(pendingPermissionCode, pendingPermissionType);
        }
      } else {
        pendingPermissionCode = -1;
        pendingPermissionType = -1;
      }
    }

    // The base class still receives every result, including REQUEST_APP_SETTINGS.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /* Backstack hit. */
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Ensures that the app is granted permission to save files before setting ringtone.
   * @param reqCode The request code.
   * @param type The adapter position of the track.
   */
  private void ensureStoragePermission(int reqCode, int type)
  {
    // The code and position are parked in fields first because the rationale dialog and the system
    // permission callback both return later and must know which sound type and which track the
    // request was for.
    pendingPermissionCode = reqCode;
    pendingPermissionType = type;

    // Without WRITE_EXTERNAL_STORAGE there are two routes: when the system says a rationale should
    // be shown, the user sees an explanation and the request is made only on OK; otherwise the
    // request is made at once. Either way the answer arrives in onRequestPermissionsResult with
    // reqCode as its request code.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
              // Both dialog buttons share this listener and are told apart by which: OK requests
              // the permission with the parked code, while Cancel or any other button clears the
              // parked request so a later grant cannot act on a stale position.
              switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio272253.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingPermissionCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionCode = -1;
                pendingPermissionType = -1;
                break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)
            {
              pendingPermissionCode = -1;
              pendingPermissionType = -1;
            }
          });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, reqCode);
      }
    } else {
      // The permission is already held, so the sound is set at once: reqCode 1, 2 or 3 selects
      // ringtone, notification or alarm, and any other code sets nothing but still clears the
      // parked state below.
      switch (reqCode) {
      case SET_RINGTONE_PERMISSION_REQUEST:
        setAsSound(type, RingtoneManager.TYPE_RINGTONE);
        break;

      case SET_NOTIFICATION_PERMISSION_REQUEST:
        setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case SET_ALARM_PERMISSION_REQUEST:
        setAsSound(type, RingtoneManager.TYPE_ALARM);
        break;
      }
      pendingPermissionCode = -1;
      pendingPermissionType = -1;
    }
  }

  /* Permission callback. */
  @Override
  public void onRequestPermissionsResult(int reqCode, String permissions[], int[] grantResults)
  {
    // Each of the three sound requests uses the position parked by ensureStoragePermission, not
    // anything from the callback; an empty grantResults array or a denial sets no sound.
    switch (reqCode) {
    case SET_RINGTONE_PERMISSION_REQUEST:
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
      }
      break;

    case SET_NOTIFICATION_PERMISSION_REQUEST:
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;

    case SET_ALARM_PERMISSION_REQUEST:
      if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
      }
      break;

    default:
      super.onRequestPermissionsResult(reqCode, permissions, grantResults);
    }

    // Parked state is cleared after every callback, including codes handed to the base class, so
    // each request is answered at most once.
    pendingPermissionCode = -1;
    pendingPermissionType = -1;
  }

  /**
   * Both buttons receive the same listener, which tells them apart by its which argument;
   * dismissing with back or a touch outside goes to cancelListener instead, so callers clear their
   * parked state in both places.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
      DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, okListener)
      .setNegativeButton(android.R.string.cancel, okListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /* Creates the track info dialogs. */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Builds the two managed dialogs by id; showDialog creates each one once and reuses it until
    // removeDialog is called, while onPrepareDialog refreshes its content on every show.
    Dialog dialog = null;

    switch (id) {
    case TRACK_INFO_DIALOG_ID:
      // The inflated view is kept in trackInfoView so onPrepareDialog can fill its fields and
      // onSaveInstanceState can read its scroll offset.
      trackInfoView = LayoutInflater.from(Audio272253.this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this)
        .setIcon(0)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which)
          {
            // Clearing showingTrackInfo on OK or cancel stops onPrepareDialog from refilling the
            // view and makes onSaveInstanceState store false, so a recreated activity does not
            // treat the dialog as open.
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        })
        .create();

      break;

    case TRACK_INFO_PROGRESS_DIALOG_ID:
      // Indeterminate spinner shown while track information is fetched; onPrepareDialog starts the
      // fetch each time it is shown.
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
      public void onCancel(DialogInterface dialog)
      {
      // Cancelling the spinner cancels the running task, forgets the pending track and removes the
      // dialog so the next showDialog builds a fresh one; with no task set, nothing is removed.
      if (trackInfoTask != null)
      {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
      pendingTrackItem = null;
      removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
      }
      }
      });
      break;

    default:
      // Any other id is built by the base class.
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /* Updates the track info dialog. */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    // Each section (artist, album, year, stream statistics, description) shows its heading,
    // divider and text only when the text is non-null and non-empty, and is set to GONE otherwise;
    // views missing from the layout are skipped one by one.
    if (id == TRACK_INFO_DIALOG_ID) {
      // Content is filled only while showingTrackInfo is set; a prepare after the dialog was
      // dismissed leaves the old view as it was.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(
            R.id.title_text);
        if (titleText != null) {
          // A null or empty title falls back to the track_has_no_title string instead of hiding
          // the row.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
        View artistDivider = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeader != null) {
            artistHeader.setVisibility(View.VISIBLE);
          }
          if (artistDivider != null) {
            artistDivider.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeader != null) {
            artistHeader.setVisibility(View.GONE);
          }
          if (artistDivider != null) {
            artistDivider.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeader = trackInfoView.findViewById(R.id.album_heading);
        View albumDivider = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeader != null) {
            albumHeader.setVisibility(View.VISIBLE);
          }
          if (albumDivider != null) {
            albumDivider.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeader != null) {
            albumHeader.setVisibility(View.GONE);
          }
          if (albumDivider != null) {
            albumDivider.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeader = trackInfoView.findViewById(R.id.year_heading);
        View yearDivider = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeader != null) {
            yearHeader.setVisibility(View.VISIBLE);
          }
          if (yearDivider != null) {
            yearDivider.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }

        } else {
          if (yearHeader != null) {
            yearHeader.setVisibility(View.GONE);
          }
          if (yearDivider != null) {
            yearDivider.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        // This section carries the multi-line listener statistics built in showTrackInfo; for
        // tracks shown without metadata the text is "" and the section is hidden.
        View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeader != null) {
            shoutcastHeader.setVisibility(View.VISIBLE);
          }
          if (shoutcastDivider != null) {
            shoutcastDivider.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeader != null) {
            shoutcastHeader.setVisibility(View.GONE);
          }
          if (shoutcastDivider != null) {
            shoutcastDivider.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
        View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeader != null) {
            descriptionHeader.setVisibility(View.VISIBLE);
          }
          if (descriptionDivider != null) {
            descriptionDivider.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved scroll is restored through post so it runs after the dialog has laid out
            // its content; scrolling now would act on an unmeasured view. It is restored only when
            // a description is shown, and trackInfoScrollY is 0 for a freshly shown dialog.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeader != null) {
            descriptionHeader.setVisibility(View.GONE);
          }
          if (descriptionDivider != null) {
            descriptionDivider.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }

    } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
      // For the spinner, the pending item decides which background task fetches metadata; the task
      // is kept in trackInfoTask so the spinner's cancel listener and onDestroy can cancel it.
      final AudioItem trackItem = pendingTrackItem;
      // With no pending item there is nothing to fetch, so no task starts and only a runnable is
      // posted to the handler.
      if (trackItem == null) {
        if (handler != null) {
          handler.post(new Audio272253$19(this));
        }

      } else {
        if (trackItem.type.isLiveStream()) {
          // Live streams fetch their HTML page only when the URL differs from lastBadHtml; a
          // matching URL, or a null one, skips the fetch and shows the dialog at once with
          // TrackMetadata.empty().
          if (hasNewBadHtml(trackItem.uri)) {
            HtmlFetchTask.LoadCallback readyListener = new Audio272253$16(this, trackItem);

            HtmlFetchTask fetchTask = new HtmlFetchTask(readyListener);
            trackInfoTask = fetchTask;
            fetchTask.execute(trackItem.uri);

          } else {
            showTrackInfo(trackItem, TrackMetadata.empty());
          }

        } else {
          TrackInfoCallback readyListener = new Audio272253$17(this, trackItem);

          // Asset tracks are read through an AssetFileDescriptor; when the playlist has a
          // non-empty folder the asset path becomes folder + "/" + uri, so folder "music" and uri
          // "a.mp3" open "music/a.mp3".
          if (trackItem.isAsset()) {
            AssetTrackInfoTask infoTask = new AssetTrackInfoTask(readyListener);
            trackInfoTask = infoTask;
            try {
              String trackUrl = trackItem.uri;
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                trackUrl = folder + "/" + trackUrl;
              }

              AssetFileDescriptor afd = getAssets().openFd(trackUrl);
              infoTask.execute(afd);

            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new Audio272253$18(this, trackItem));
              }
            }
          } else {
            // Every other non-live track is read from its URI by a stream task.
            StreamTrackInfoTask infoTask = new StreamTrackInfoTask(readyListener);
            trackInfoTask = infoTask;
            infoTask.execute(trackItem.uri);
          }
        }
      }
    }
  }

  /* BroadcastReceiver for ringtone setting. */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    /* Broadcast received. */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();

      // Both outcomes are received and ignored here; the receiver is registered in onStart and
      // removed in onStop.
      if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Do nothing.

      } else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action)) {
        // Do nothing.

      }
    }
  }

  /* Determines if settings can be written. */
  private boolean canWriteSettings()
  {
    // Before API 23 (M) there is no separate write-settings grant, so the result stays true; from
    // M on Settings.System.canWrite decides.
    boolean result = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }

    return result;
  }

  /**
   * Asks the user to grant permission to write settings before setting ringtone.
   * @param reqCode The request code.
   * @param type The adapter position of the track.
   */
  private void ensureSettingsPermission(int reqCode, int type)
  {
    // Parks the code and position, then asks the user to open the system write-settings page; the
    // answer returns through onActivityResult with REQUEST_APP_SETTINGS, which resumes with
    // ensureStoragePermission only if the grant was given.
    pendingPermissionCode = reqCode;
    pendingPermissionType = type;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which)
        {
          switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent =
              new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI makes the settings screen open on this app's own entry, so it has to
            // name this application's package.
            intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
            startActivityForResult(intent, REQUEST_APP_SETTINGS);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionCode = -1;
            pendingPermissionType = -1;
            break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog)
        {
          pendingPermissionCode = -1;
          pendingPermissionType = -1;
        }
      });
  }

  /* BroadcastReceiver for playlist manager. */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    /* Broadcast received. */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();

      // LOADED means the manager holds a stored playlist: it replaces the field, keeps the user's
      // saved repeat and shuffle modes, reaches the service and the list, is saved again, and the
      // elapsed time blinks if the service is paused on it.
      if ("com.sytabex.musikpopsunda.Audio272253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // playbackSync is decided before the playlist field is replaced, comparing the service's
        // list with the old playlist: the service follows the new list only if it had none or held
        // this same playlist.
        boolean playbackSync = false;
        if (audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist))) {
          playbackSync = true;
        }

        // Modes are read before the swap, so any fallback to playlist modes inside these getters
        // uses the old playlist's values.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist =
          Audio272253_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncPlaylist passes the list to the service unless the service holds a different
          // playlist, and carries over the service's current track index.
          syncPlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Saving right after loading writes the list back through the manager with the reapplied
          // modes.
          savePlaylist();
          if (playbackSync) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlayerControls();
          if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
              if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                  blinkController.start();
                }
              }
            }
          }
        }

      } else if ("com.sytabex.musikpopsunda.Audio272253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // NOT_LOADED means no usable saved copy, so the playlist is rebuilt by expansion; its
        // outcome later arrives here as PLAYLIST_EXPANDED or ERROR.
        expandPlaylist();

      } else if ("com.sytabex.musikpopsunda.Audio272253.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // EXPANDED does the same swap as LOADED, but without saving here (expandPlaylist already
        // asks the manager to save after expanding) and without refreshing the controls; the
        // refresh spinner is collapsed whether or not a list was delivered.
        boolean playbackSync = false;
        if (audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist))) {
          playbackSync = true;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist =
          Audio272253_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (playbackSync) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        hideRefreshAction();

      } else if ("com.sytabex.musikpopsunda.Audio272253.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Do nothing.

      } else if ("com.sytabex.musikpopsunda.Audio272253.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra is a PlaylistStatus name and valueOf throws on an unknown one; only
        // ERROR_EXPANDING has an effect, collapsing the refresh spinner.
        final String statusCode = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
        if (statusCode != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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

  /* BroadcastReceiver for status changes from the audio player. */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /* Broadcast received. */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();

      // Every broadcast is ignored unless the service is playing this screen's playlist, so
      // playback started elsewhere never moves these controls.
      if (isPlayingCurrentPlaylist()) {
        if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
          intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
          // The state extra must be a PlaybackState name; a null or unknown name makes valueOf
          // throw.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
          switch (state) {
          // Preparing means a new track is loading: the title comes from the service, pause shows,
          // blinking stops with the time visible, and progress resets to 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkController != null) {
              if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          case Playing:
            refreshPlayerControls();
            updatePlayPauseButtons(true);
            if (blinkController != null) {
              if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            break;

          // Paused shows the play button and starts blinking the elapsed time; the time text
          // itself is left unchanged.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkController != null) {
              blinkController.start();
            }
            break;

          // onStop clears seekBar, so it may be null here and is looked up again before progress
          // is reset.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkController != null) {
              if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            // The title is blanked unless it already shows the no_track text, so a stopped player
            // keeps that message but drops the last track's title.
            if (statusText != null) {
              if (!statusText.equals(
                    getString(R.string.no_track))) {
                setTrackTitle("");
              }
            }
            break;

          default:
            break;
          }

          // The list is redrawn after any state change so every row binds again against the new
          // playback state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }

        } else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
          // The position is used directly as seek bar progress, the bar's maximum being the
          // duration set in refreshPlayerControls, and TimeFormatter turns the same value into the
          // elapsed text.
          if (seekBar != null) {
            int progress = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
            seekBar.setProgress(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
          }

        } else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // A missing or empty text shows no_track. A non-empty text becomes "" when the service
          // is stopped and the title does not already read no_track, matching the Stopped case
          // above.
          String status = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
          if (status != null && status.length() != 0) {
            if (audioService != null) {
              if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                if (statusText != null) {
                  if (!statusText.equals(
                      getString(R.string.no_track))) {
                    status = "";
                  }
                }
              }
            }
          } else {
            status = getString(R.string.no_track);
          }
          setTrackTitle(status);

        } else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)) {
          // Do nothing.

        } else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
          // An error message replaces the track title; a missing message leaves the title as it
          // was.
          final String message = intent.getStringExtra(
              "com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
          if (message != null) {
            setTrackTitle(message);
          }
        }
      }
    }
  }

  /* Scan for cached items in a background task. */
  final class CacheSyncTask extends AsyncTask
  {
    /* Parent activity. */
    Audio272253 activity;

    /**
     * Runs off the main thread and reads the activity's playlist and services directly, so onStop
     * cancels it before unbinding them; isCancelled is checked before each item.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed = false;

      // Nothing is checked until both the playlist and the cache service exist; the task is
      // started from the cache connection, when the playlist may still be missing.
      if (activity.playlist != null &&
          activity.audioCacheService != null) {
        // canRemoveInvalid gates the file check: when caching is disabled, validFile stays false
        // and every downloaded flag found is cleared, even if the file exists.
        boolean canRemoveInvalid = CacheSettings.isCacheEnabled();
        boolean downloadItems = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          // The current item is looked up only when the service plays this playlist; otherwise an
          // empty item is used, which matches() compares every entry against.
          boolean playingCurrentPlaylist =
            activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = AudioItem.empty();
          if (playingCurrentPlaylist) {
            currentItem = activity.audioService.getCurrentItem();
          }
          int size = activity.playlist.size();
          for (int i = 0; i < size; ++i) {
            if (isCancelled()) {
              break;
            }

            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrentItem = item.matches(currentItem);
              if (activity.audioCacheService.contains(url)) {
                CacheItem cItem = activity.audioCacheService.getItem(url);
                if (cItem.downloaded) {
                  boolean validFile = false;
                  if (canRemoveInvalid) {
                    validFile = activity.isExistingFile(url);
                  }
                  if (!validFile) {
                    // Clear the downloaded state.
                    activity.audioCacheService.setDownloaded(url, false);
                    changed = true;
                  }
                }

                CacheItem.CacheState state = cItem.state;
                // A QUEUED item resumes downloading only when auto-download is on and the item is
                // cacheable and not a live stream; an item marked PLAYING or STREAMING that is not
                // the service's current item is reset to STOPPED.
                if (downloadItems &&
                    state == CacheItem.CacheState.QUEUED) {
                  // Downloading is enabled, resume download.
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.download(
                            item.uri, false, false);
                  }

                } else if (state == CacheItem.CacheState.PLAYING ||
                           state == CacheItem.CacheState.STREAMING) {
                  if (!playingCurrentPlaylist ||
                      !isCurrentItem) {
                    // The item is not playing.
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The current item then takes its live state from the service: STREAMING or PLAYING
              // while playing, PAUSED while paused; a stopped service leaves it as set above. Each
              // such write marks the list as changed even when the state did not differ.
              if (playingCurrentPlaylist && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  // Audio is playing.
                  if (activity.audioService.isStreaming()) {
                    // Streaming state.
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    changed = true;

                  } else {
                    // Playing state.
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }

                } else if (activity.audioService.isPaused()) {
                  // Audio is paused.
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }

        } else {
          // Without a playback service only the downloaded flags are checked; playing states are
          // left as they are.
          int size = activity.playlist.size();
          for (int i = 0; i < size; ++i) {
            if (isCancelled()) {
              break;
            }

            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.audioCacheService.contains(url)) {
                CacheItem cItem = activity.audioCacheService.getItem(url);
                if (cItem.downloaded) {
                  boolean validFile = false;
                  if (canRemoveInvalid) {
                    validFile = activity.isExistingFile(url);
                  }
                  if (!validFile) {
                    // Clear the downloaded state.
                    activity.audioCacheService.setDownloaded(url, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }

      } else {
        if (activity.playlist != null) {
          AudioCacheService service = activity.audioCacheService;
        }
      }

      // The Boolean result tells onPostExecute whether any cache state was written and the list
      // needs redrawing.
      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      // Runs on the main thread; a cancelled task or an unchanged cache leaves the list alone.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed.booleanValue()) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled()
    {
      // Do nothing.

    }
  }

  /*
   * SHARED FUNCTIONS END
   */



  /* UNIQUE FUNCTIONS BEGIN */

  /**
   * Returns an activity title for analytics purposes.
   */
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return
      this.getString(
        R.string.Audio272253_activity_title);
  }

  /**
   * Returns true if the activity is a detail activity.
   */
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * Returns true if the activity shows a toolbar.
   */
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Returns an activity type for analytics purposes.
   */
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  /**
   * Returns whether the handler uses a custom window
   * color.
   */
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /* Saved current playlist. */
  private Playlist playlist;

  /* Currently playing track. */
  private TextView trackTitleView;
  /**
   * statusText mirrors the last title passed to setTrackTitle, even when the title view is
   * missing, is saved across recreation, and is compared with the no_track string by the service
   * receiver.
   */
  private String statusText;

  /* Current play and pause buttons. */
  private ImageButton playButton;
  private ImageButton pauseButton;

  /* Whether the menu needs the refresh action. */
  private boolean needRefreshAction;

  /* Cache session helper. */
  private CacheSession cacheHelper;

  /* SeekBar and track progress. */
  private SeekBar seekBar;

  /* Song current and total times. */
  private TextView currentTimeView;
  private TextView totalTimeView;

  /* RecyclerView for list. */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /* Whether a playlist can be expanded. */
  private boolean playlistExpandable;

  /* ASYNC OPERATION CONSTANTS */

  private static final int TRACK_INFO_DIALOG_ID = 2;
  /**
   * Dialog ids and permission request codes are separate namespaces, so the shared value 2 of
   * TRACK_INFO_DIALOG_ID and SET_NOTIFICATION_PERMISSION_REQUEST does not clash.
   */
  private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

  /* Permission request codes. */
  private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
  /**
   * ensureStoragePermission and onRequestPermissionsResult map 1, 2 and 3 to the ringtone,
   * notification and alarm types of RingtoneManager.
   */
  private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
  private static final int SET_ALARM_PERMISSION_REQUEST = 3;

  /* Request codes. */
  private static final int REQUEST_APP_SETTINGS = 50;

  /* Context menu groups. */
  private static final int GROUP_RINGTONE_AUDIO = 1;
  /**
   * The group id tells onContextItemSelected which action an item means, while the item id carries
   * the adapter position of the track.
   */
  private static final int GROUP_NOTIFICATION_AUDIO = 2;
  private static final int GROUP_ALARM_AUDIO = 3;
  private static final int GROUP_SHARE_AUDIO = 4;
  private static final int GROUP_TRACK_INFO_AUDIO = 6;

  /* Order of the context menu items. */
  private static final int FIRST_ITEM_ID = 0;

  /**
   * Copies the service position to the seek bar and the elapsed text, then reschedules itself on
   * the seek bar one second later only while the service is playing, so the loop ends by itself
   * after pause or stop, or once seekBar is null.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public void run()
    {
      if (audioService != null && seekBar != null) {
        int curPos = audioService.getPosition();
        if (curPos != -1) {
          seekBar.setProgress(curPos);
          setCurrentTimeText(TimeFormatter.format(curPos));
        } else {
          seekBar.setProgress(curPos);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /* Service connection for MP3 service. */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    // Takes the service from the binder, marks it bound and brings the controls in line with its
    // state before reconciling playlists; a paused service starts the blink at once.
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;
      refreshPlayerControls();
      AudioService.PlaybackState playbackState =
        audioService.getPlaybackState();
      if (playbackState == AudioService.PlaybackState.Paused) {
        if (blinkController != null) {
          blinkController.start();
        }
      }

      // Handle expanded playlist from the PlaylistManager.
      if (playlist != null && audioService != null) {
        // When the service already holds this playlist with tracks, its copy wins and the adapter
        // switches to it, so screen and service share one object; an empty or absent service list
        // is given this screen's playlist instead. Either way auto-play is turned off.
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() != 0) {
          // The playlist exists, and has tracks.
          if (playlist.isSameAs(serviceList)) {
            // The playlist is the expanded version.
            playlist = serviceList;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }

        } else {
          // The service has no tracks, so give it this playlist.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        if (refreshPending) {
          // A refresh is pending. Play the first track.
          playTrack(0);
          refreshPending = false;
        }
      }
      // Update mode indicators from the saved preferences.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    public void onServiceDisconnected(ComponentName name)
    {
      // Only the bound flag is cleared here; audioService keeps its reference until onDestroy sets
      // it to null.
      serviceBound = false;
    }
  };

  /* Service connection for cache service. */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    // Points the cache service at this screen's own cache file, then starts a CacheSyncTask to
    // reconcile cached states with the playlist; the task is kept so onStop can cancel it.
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.requestCacheFile("Audio272253_cache.dat");

      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio272253.this;
      cacheSyncTask.execute();
    }

    public void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      cacheHelper = null;
    }
  };

  /* Set the active playback list repeat mode and save the state. */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    // Applies the mode to the service and the playlist, redraws the indicator and stores the mode
    // name under REPEAT_MODE in the shared AudioActivity preferences file, which getRepeatMode
    // reads back; commit writes synchronously. A null or empty message shows no toast.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences pref = getSharedPreferences(
        "com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /* Sets the playlist mode and saves the state. */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
  {
    // Switching to SHUFFLE reshuffles this playlist; the service's list is reshuffled as well
    // unless hasSameOrder reports that it already matches this playlist. Switching to SEQUENTIAL
    // only sets the flag on both lists and reorders nothing here.
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // Update the playlist in the service, if it is the same playlist.
    Playlist serviceList = null;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }
    if (serviceList != null) {
      serviceList.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          if (!serviceList.hasSameOrder(playlist)) {
            serviceList.shuffle();
          }
        } else {
          serviceList.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);
    SharedPreferences pref = getSharedPreferences(
        "com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        // Stored under PLAYLIST_MODE in the same file as REPEAT_MODE; getShuffleMode reads it
        // back.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /* Update the visual indicator for the playlist mode. */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    // SHUFFLE tints the icon with primaryColor; SEQUENTIAL and any other mode reload the shuffle
    // drawable and tint it with secondaryColor.
    ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (image != null) {
      switch (mode) {
      case SEQUENTIAL:
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;

      case SHUFFLE:
        image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /* Update the visual indicator for the repeat mode. */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    // OFF shows the plain repeat icon in secondaryColor; ONE_TRACK switches to the repeat-one icon
    // and ALL_TRACKS to the plain icon, both in primaryColor.
    ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
    if (image != null) {
      switch (mode) {
      case OFF:
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;

      case ONE_TRACK:
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;

      case ALL_TRACKS:
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /* Returns a share text composed of the track title, artist, album and year, along with the URL. */
  private String formatTrackLabel(AudioItem trackTitle)
  {
    // Example: title "Song", artist "Band", album "Live" gives "Song (Band, Live)", followed by "
    // " and the URL when isRemote is true. With no title the URL alone is used, and a null item
    // gives "". The result is always wrapped in listening_to.
    String label = "";
    if (trackTitle != null) {
      label = trackTitle.title;
      if (label != null && label.length() > 0) {
        String artist = trackTitle.artist;
        String album = trackTitle.album;
        String year = trackTitle.year;
        boolean haveArtist = false;
        boolean haveAlbum = false;
        boolean haveYear = false;
        if (artist != null && artist.length() > 0) {
          haveArtist = true;
        }
        if (album != null && album.length() > 0) {
          haveAlbum = true;
        }
        if (year != null && year.length() > 0) {
          haveYear = true;
        }
        // Other combinations follow the same order of artist, album, year: a year alone gives
        // "Song (1999)", album and year without artist give "Song (Live, 1999)".
        if (haveArtist || haveAlbum || haveYear) {
          label += " (";
          if (haveArtist) {
            label += artist;
            if (haveAlbum) {
              label += ", " + album;
            }
            if (haveYear) {
              label += ", " + year;
            }
          } else if (haveAlbum) {
            label += album;
            if (haveYear) {
              label += ", " + year;
            }
          } else if (haveYear) {
            label += year;
          }
          label += ")";
        }
        if (trackTitle.isRemote()) {
          if (label.length() > 0) {
            label += " ";
          }
          label += trackTitle.uri;
        }
      } else {
        // Without a title the URI is used even for local items, since isRemote is checked only in
        // the titled branch.
        String url = trackTitle.uri;
        if (url != null && url.length() > 0) {
          label = trackTitle.uri;
        } else {
          label = "";
        }
      }
    }

    return getString(R.string.listening_to, label);
  }

  /* Syncs the playlist held by the service. */
  private void syncPlaylist(Playlist newList)
  {
    // Gives newList to the service while keeping the service's current track. When the service
    // holds an unequal version of the same playlist, the index is carried over: the service's own
    // current index if it still points at the current item, otherwise the current item is searched
    // in newList, first as an item and then by URI. For example, service index -1 with the current
    // item at position 2 of newList makes 2 current.
    if (audioService != null && newList != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.prepare();
        // The comparison is with the playlist field, not with newList; when the service list
        // equals that field, no index is carried over.
        if (!serviceList.isEqualTo(playlist)) {
          // A service playing a different playlist is left untouched: the method returns before
          // setPlaylist, so newList is not given to it.
          if (!serviceList.isSameAs(newList)) {
            // The service list is a different playlist. Don't modify.
            return;
          }

          // Keep the current track of the service in the new playlist.
          int newIndex = serviceList.getCurrentIndex();
          if (newIndex == -1 || !AudioItem.areSame(
                serviceList.getItem(newIndex),
                audioService.getCurrentItem())) {
            // The indices do not match, so try finding the current item.
            AudioItem trackItem = audioService.getCurrentItem();
            if (trackItem != null) {
              newIndex = newList.indexOf(trackItem);
              if (newIndex == -1) {
                // No index found, try URL.
                newIndex = newList.indexOf(trackItem.uri);
              }
            } else {
              newIndex = -1;
            }
          }
          // An index that is not valid in newList, such as -1 when the track was not found, leaves
          // newList's current index unchanged.
          if (newList.isValidIndex(newIndex)) {
            newList.setCurrentIndex(newIndex);
          }
        }
        // newList takes the service's playback state whenever the service had a list it could
        // adopt.
        newList.playbackState = audioService.getPlaybackState();
      }
      // When the service had no list at all, newList is handed over with no index or state change.
      audioService.setPlaylist(newList);
      audioService.startIndex = 0;
    }
  }

  /* Refresh the volume and progress seek bar. */
  private void refreshPlayerControls()
  {
    // Looks the seek bar up on every call because onStop clears the field. The bar is enabled only
    // while the service plays this playlist; then its maximum and progress come from the service,
    // both time texts are written and progressUpdater is scheduled if playing. Otherwise the bar
    // is disabled and the play and pause buttons are left as they were.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is filled only when trackTitleView is null, which holds after onStop or
          // playTrack cleared it, so an existing title is not overwritten on every refresh.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          // Update the current and total times.
          int curPos = audioService.getPosition();
          if (curPos != -1) {
            seekBar.setProgress(curPos);
            setCurrentTimeText(TimeFormatter.format(curPos));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int total = audioService.getDuration();
          if (total != -1) {
            setTotalTimeText(TimeFormatter.format(total));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // A fresh listener is set on each refresh. Only drags by the user seek, and only while
        // this playlist is the one playing; the elapsed text follows the thumb whenever a service
        // exists.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
        if (fromUser)
        {
        if (audioService != null)
        {
        if (isPlayingCurrentPlaylist())
        {
        audioService.seekTo(progress);
        }
        setCurrentTimeText(TimeFormatter.format(progress));
        }
        }
        }

        public void onStartTrackingTouch(SeekBar seekBar)
        {
        // Do nothing.

        }

        public void onStopTrackingTouch(SeekBar seekBar)
        {
        // Do nothing.

        }
        });

        // updatePlayPauseButtons checks again that this playlist is current, so pause shows only
        // for this screen's own playback.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Returns true if the service is currently playing the active
   * playlist. 
   * @return Returns true if the service is currently playing the
   * active playlist. Returns false if there is no active
   * playlist, no service, or the service is not playing the
   * active playlist.
   */ 
  private boolean isPlayingCurrentPlaylist()
  {
    boolean currentList = false;

    if (audioService != null) {
      if (playlist != null &&
          playlist.isSameAs(audioService.getPlaylist())) {
        currentList = true;
      }
    }

    return currentList;
  }

  /**
   * Sets the total time text.
   * @param text Text showing the track length.
   */
  private void setTotalTimeText(String text)
  {
    // The view is looked up on first use and cached; when the layout lacks it, the call does
    // nothing.
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Sets the elapsed time text.
   * @param text Text showing the elapsed time.
   */
  private void setCurrentTimeText(String text)
  {
    // currentTimeView is cached here and shared with the blink timer and the state receiver, which
    // do nothing with it until this first lookup succeeds.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Sets the track title text.
   * @param title Text in the track title.
   */
  private void setTrackTitle(String title)
  {
    // statusText is stored before the view lookup, so it is kept and saved even when the layout
    // has no title view.
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Returns a user-friendly sound type name.
   */
  private String getSoundTypeName(int type)
  {
    // Any type other than the three RingtoneManager constants throws IllegalArgumentException;
    // setAsSound, the only caller, passes one of those three.
    String name;

    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      name = getString(R.string.ringtone);
      break;

    case RingtoneManager.TYPE_NOTIFICATION:
      name = getString(R.string.notification_sound);
      break;

    case RingtoneManager.TYPE_ALARM:
      name = getString(R.string.alarm_sound);
      break;

    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }

    return name;
  }

  /* Returns true if the device has a phone or the telephony manager is not available. */
  private boolean isOnCellularNetwork()
  {
    // A device without a telephony manager counts as having a phone, and only PHONE_TYPE_NONE
    // gives false; the ringtone menu item is offered, and a ringtone set, only when this is true.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /* Returns true if the cached file for the specified URL exists. */
  private boolean isExistingFile(String url)
  {
    // A null or empty URL or a missing cache service gives false before any file access; otherwise
    // the cache service maps the URL to a local path whose existence is checked.
    return audioCacheService != null && url != null && url.length() > 0 &&
      new File(audioCacheService.getFilePath(url)).exists();
  }

  /**
   * Starts the service that sets the track as the specified sound.
   *
   * @param position The adapter position.
   * @param type The sound type.
   */
  private void setAsSound(int position, int type)
  {
    // Checks run in order: external storage mounted, playlist present, position valid, item not a
    // live stream, and for ringtones a phone present. The first failed check shows a long toast
    // and stops; only when all pass is SetRingtoneService started with the item, the playlist
    // folder and the type.
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      // External storage is available.
      if (playlist != null) {
        AudioItem sourceItem = null;
        // position is the adapter position parked earlier; one that is no longer valid in the
        // playlist leads to the could-not-get-item toast.
        if (playlist.isValidIndex(position)) {
          sourceItem = playlist.getItem(position);
        }

        if (sourceItem != null) {
          if (sourceItem.type.isLiveStream()) {
            Toast.makeText(this,
                getString(
                  R.string.unable_to_set_live_stream,
                  getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();

          } else if (!isOnCellularNetwork() &&
                     type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();

          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", sourceItem);
            intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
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
      // External storage is not available.
      Toast.makeText(this,
          getString(
            R.string.unable_to_set_no_external_storage,
            getSoundTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /* Expand the playlist and write it to a file. */
  private void expandPlaylist()
  {
    // Asks Audio272253_PlaylistManager to rebuild the playlist from the track resource arrays and
    // save it after expanding. Before sending, a fresh playlist with this key and the saved modes
    // is published through setLoadedPlaylist, and the refresh spinner starts; the outcome returns
    // to PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
    Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272253.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio272253_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio272253/playlist_755302_544913_272253";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();

    Audio272253_PlaylistManager.setLoadedPlaylist(
      expander.build());

    // Resource ids rather than their contents are passed, and the filename is the same one used by
    // savePlaylist and requestPlaylistLoad.
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272253_track_files);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272253_track_titles);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272253_track_descriptions);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272253_track_types);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272253_playlist.json");
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshAction();
  }

  /* Shows the playlist in the list and restores the scroll position. */
  private void refreshList()
  {
    // The adapter is created on the first call, with this activity as item-click and context-menu
    // listener, and later calls only swap its playlist, so the existing adapter is reused. The
    // scroll position saved by savePreferences under listIndex is then restored.
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
            R.layout.audio_list_row_audio272253);
        recyclerView.setAdapter(adapter);
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // getPreferences opens this activity's own preferences file, separate from the AudioActivity
      // file that holds the modes.
      SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
      if (pref != null) {
        int index = pref.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }

      if (refreshPending && playlist != null && audioService != null) {
        boolean samePlaylist = playlist.isSameAs(
            audioService.getPlaylist());
        if (audioService.isStopped() ||
            audioService.isPaused() && !samePlaylist) {
          // No player activity or different activity.
          playTrack(0);
        }

        refreshPending = false;
      }
    }
  }

  /* Returns the saved repeat mode. */
  private Playlist.RepeatMode getRepeatMode()
  {
    // With preferences present the stored name always yields a mode, OFF when unset, so the
    // fallbacks below run only when the preferences object is null; a stored name that is not a
    // RepeatMode makes valueOf throw.
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences pref = getSharedPreferences(
        "com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
    if (pref != null) {
      repeatMode = Playlist.RepeatMode.valueOf(pref.getString(
            "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      // Use default repeat mode.
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /* Returns the saved shuffle mode. */
  private Playlist.ShuffleMode getShuffleMode()
  {
    // As in getRepeatMode, an unset preference gives SEQUENTIAL and the fallbacks run only without
    // a preferences object; an unknown stored name throws.
    Playlist.ShuffleMode shuffleMode = null;

    SharedPreferences pref = getSharedPreferences(
        "com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
    if (pref != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(pref.getString(
            "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      // Use default shuffle mode.
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /* Save the scroll position and the player state. */
  private void savePreferences()
  {
    // Stores the first fully visible row, or 0 when none is fully visible, so refreshList can
    // scroll back, plus the playlist's playback state name and current index; nothing is saved
    // without a layout manager.
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }

      SharedPreferences prefs = getPreferences(
          Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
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
   * Save the playlist.
   */
  private void savePlaylist()
  {
    // The playlist travels through the static setLoadedPlaylist slot rather than the intent, which
    // carries only the action and the filename.
    Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272253.PlaylistManager.action.SAVE",
        null, this, Audio272253_PlaylistManager.class);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272253_playlist.json");
    Audio272253_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /* Start the player. */
  private void playTrack(int trackIndex)
  {
    // Marks trackIndex current in the playlist, then starts the service's play action with that
    // index only if the adapter has an item there and the service reference exists; otherwise only
    // the playlist's index changes.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem nextTitle = null;
    if (adapter != null) {
      nextTitle = (AudioItem) adapter.getItem(trackIndex);
    }
    if (nextTitle != null && audioService != null) {
      audioService.setPlaylist(playlist);

      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(),
          null, Audio272253.this, audioService.getClass());
      intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);

      // Start the playback service after setting the configuration intent extras.
      startService(intent);

      // Clearing trackTitleView makes the next refreshPlayerControls fill the title from the
      // service's now-playing text.
      trackTitleView = null;
      // Without a binding, the same play intent is used to bind, and onServiceConnected refreshes
      // the controls once connected; with one, they are refreshed now.
      if (!serviceBound) {
        serviceStarting = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlayerControls();
      }
    }
  }

  /* Shows the progress of the refresh action. */
  private void showRefreshAction()
  {
    // Before the options menu exists refreshMenuItem is null, so the request is remembered in
    // startProgressWhenReady, replayed by onCreateOptionsMenu and kept across recreation by
    // onSaveInstanceState.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Shows the play or the pause button based on the playing state.
   * @param isPlaying Whether audio is playing.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    // Exactly one of the two buttons is shown when both exist: pause only when isPlaying is true
    // and the service plays this playlist, play in every other case.
    boolean playingCurrent = false;
    if (isPlaying && isPlayingCurrentPlaylist()) {
      playingCurrent = true;
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (playingCurrent) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (playingCurrent) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /* Stops showing the progress of the refresh action. */
  private void hideRefreshAction()
  {
    // The remembered request is cleared too, so a menu created later does not start the spinner.
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /** Whether the track information dialog is shown. */
  boolean showingTrackInfo;

  /* The track information shown in the dialog. */
  String trackInfoTitle;
  /**
   * These fields hold the dialog text between showTrackInfo and onPrepareDialog and are saved and
   * restored across recreation.
   */
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /** The track item for which track info is being fetched. */
  AudioItem pendingTrackItem;

  /**
   * Returns true if the specified URL is not the last-known bad metadata URL.
   * @param html The URL to check.
   * @return Returns true if the specified URL is not null and differs from the last-known bad one.
   */
  private boolean hasNewBadHtml(String html)
  {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Show the track information dialog.
   * @param trackItem The track item.
   * @param metadata The track metadata.
   */
  void showTrackInfo(final AudioItem trackItem,
      final TrackMetadata metadata)
  {
    // Task and pending item are cleared first, on the calling thread, so a spinner cancelled after
    // this point finds nothing to cancel.
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      // The dialog work is posted to the handler created with the activity, so callers on other
      // threads still reach the views on the main thread; the spinner is removed before the info
      // dialog is shown.
      handler.post(new Runnable() {
        public void run()
        {
          removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

          String newline = System.getProperty("line.separator");
          // Metadata counts only when non-null and not the shared empty instance, compared by
          // reference. A non-empty song title is then added after two line separators, so
          // "Station" and "Now Song" give "Station", a blank line and "Now Song", and the listener
          // and bitrate lines fill the stream section.
          if (metadata != null && metadata != TrackMetadata.empty()) {
            String nowPlaying = metadata.getSongTitle();
            if (nowPlaying.length() > 0) {
              trackInfoTitle = trackItem.title + newline + newline + nowPlaying;
            } else {
              trackInfoTitle = trackItem.title;
            }
            trackInfoShoutcast =
              (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
              getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
              getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
              getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
              getString(R.string.metadata_bitrate, metadata.bitrate);
          } else {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
          }

          // Artist, album and year are always cleared here, so those sections stay hidden; only
          // title, stream statistics and the track description can show.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = trackItem.description;
          // A freshly shown dialog starts at the top; only a recreated one restores a saved scroll
          // offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG_ID);

          hasNewBadHtml(trackItem.uri);
        }
      });
    }
  }

  /* Handles the player control buttons. */
  @Override
  public void onClick(View view)
  {
    if (view != null) {
      int id = view.getId();
      // Play hands this playlist to the service and starts its play action at the playlist's
      // current index, or 0 without a playlist; before the service connects the button does
      // nothing.
      if (id == R.id.play) {
        // Set the intent values that will initialize the service.
        if (audioService != null) {
          audioService.setPlaylist(playlist);

          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(),
              null, Audio272253.this, audioService.getClass());
          intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE",
              0);

          // Start the playback service after setting the configuration intent extras.
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }

      } else if (id == R.id.pause) {
        // Pause the playback.
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(),
              null, Audio272253.this, audioService.getClass());
          startService(intent);
        }

      } else if (id == R.id.stop) {
        // Stop the playback.
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
              null, Audio272253.this, audioService.getClass());
          startService(intent);
        }

      } else if (id == R.id.prev) {
        // Previous and next go through the service only when it plays this playlist; otherwise the
        // playlist's own cursor moves and the list is redrawn, without starting playback.
        if (isPlayingCurrentPlaylist()) {
          // The service plays this playlist, so let it move to the previous track.
          Intent intent = new Intent(audioService.getPreviousAction(),
              null, Audio272253.this, audioService.getClass());

          startService(intent);

        } else {
          // The service does not play this playlist, so just update the state.
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }

      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          // The service plays this playlist, so let it move to the next track.
          Intent intent = new Intent(audioService.getNextAction(), null,
              Audio272253.this, audioService.getClass());

          startService(intent);

        } else {
          // The service does not play this playlist, so just update the state.
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }

      } else if (id == R.id.indicator_shuffle) {
        // The shuffle button toggles: SEQUENTIAL goes to SHUFFLE and anything else to SEQUENTIAL,
        // each with a toast.
        Playlist.ShuffleMode mode = getShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }

      } else if (id == R.id.indicator_repeat) {
        // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
        // a toast.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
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

  @Override
  public void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView's NO_POSITION for a view no longer bound, are
    // ignored.
    if (position >= 0) {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position)
  {
    // Each item's id is the adapter position and its group the action, so onContextItemSelected
    // recovers both from the MenuItem alone; all items share order 0.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem trackItem = playlist.getItem(position);
      if (trackItem != null) {
        // Track info is offered only when the item exists; a null item gets the generic title but
        // still the sound and share entries.
        menu.setHeaderTitle(trackItem.title);
        menu.add(GROUP_TRACK_INFO_AUDIO, position, FIRST_ITEM_ID, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtone is offered only on devices with a phone, the same condition setAsSound checks
      // before setting a ringtone.
      if (ringtoneMenuEnabled && isOnCellularNetwork()) {
        menu.add(GROUP_RINGTONE_AUDIO, position, FIRST_ITEM_ID, R.string.audio_context_menu_ringtone);
      }

      if (notificationMenuEnabled) {
        menu.add(GROUP_NOTIFICATION_AUDIO, position, FIRST_ITEM_ID, R.string.audio_context_menu_notification_sound);
      }

      if (alarmMenuEnabled) {
        menu.add(GROUP_ALARM_AUDIO, position, FIRST_ITEM_ID, R.string.audio_context_menu_alarm_sound);
      }

      if (shareMenuEnabled) {
        menu.add(GROUP_SHARE_AUDIO, position, FIRST_ITEM_ID, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = true;
    // The item id is the adapter position set in onCreateContextMenu; -1 goes straight to the base
    // class.
    final int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
      // Track info only stores the item and shows the spinner; onPrepareDialog then starts the
      // fetch for pendingTrackItem.
      case GROUP_TRACK_INFO_AUDIO:
        if (playlist != null) {
          final AudioItem trackItem = playlist.getItem(position);
          if (trackItem != null) {
            trackItem.type.isLiveStream();
            pendingTrackItem = trackItem;
            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
          }
        }
        break;

      // Sound actions check the settings grant first: with write-settings allowed the storage
      // check runs directly, otherwise the user is sent to settings and the storage check resumes
      // in onActivityResult.
      case GROUP_RINGTONE_AUDIO:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermission(SET_RINGTONE_PERMISSION_REQUEST,
              position);
          } else {
            ensureSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST,
              position);
          }
        }
        break;

      case GROUP_NOTIFICATION_AUDIO:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermission(SET_NOTIFICATION_PERMISSION_REQUEST,
              position);
          } else {
            ensureSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST,
              position);
          }
        }
        break;

      case GROUP_ALARM_AUDIO:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermission(SET_ALARM_PERMISSION_REQUEST,
              position);
          } else {
            ensureSettingsPermission(SET_ALARM_PERMISSION_REQUEST,
              position);
          }
        }
        break;

      // Share sends the formatTrackLabel text as plain text with ACTION_SEND; without a playlist
      // or item a toast is shown instead and no activity starts.
      case GROUP_SHARE_AUDIO:
        if (shareMenuEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
              String text = formatTrackLabel(trackItem);
              if (text.length() == 0) {
                String subject = AppUtils.getAppName(this, defaultColor);
                text = getString(R.string.listening_to, subject);
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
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
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;

      // Groups 11 to 19 use literal ids. Download-and-play goes through the bound cache service
      // when present, or else starts AudioCacheService with a DOWNLOAD intent and AUTOPLAY true;
      // live streams and items that are not cacheable are skipped.
      case 11:
        // Download the track and play it.
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(position);
          if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(trackItem.uri, false, true);
            } else {
              Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", trackItem.uri);
              intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
              startService(intent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;

      // Plain download routes the same way with autoplay false; the inner break leaves the switch
      // once the bound service has taken the request.
      case 12:
        // Download the track.
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(position);
          if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(trackItem.uri, false, false);
              break;
            }
            Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", trackItem.uri);
            intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
        break;

      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem trackItem = playlist.getItem(position);
          if (trackItem != null) {
            audioCacheService.cancelDownload(trackItem.uri);
          }
        }
        break;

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

      // Pause and stop act only when the service plays this playlist and position is its current
      // track.
      case 16:
        // Pause the track if it is the current one.
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case 17:
        // Stop the track if it is the current one.
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      // For the playing track the service seeks to 0 and the cached progress is reset; for any
      // other track only the cached progress is reset, which needs the cache service. The list is
      // redrawn only if something was reset.
      case 18:
        // Move the track back to its start.
        if (audioService != null && playlist != null) {
          boolean changed;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(position), 0);
            changed = true;
          } else {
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

      // Delete goes to the bound cache service, or through a DELETE intent to AudioCacheService
      // when not bound.
      case 19:
        // Delete the cached track.
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(position);
          if (trackItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCacheFile(trackItem.uri);
              break;
            }
            Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", trackItem.uri);
            startService(intent);
          }
        }
        break;

      default:
        result = super.onContextItemSelected(item);
        break;
      }

    } else {
      result = super.onContextItemSelected(item);
    }

    return result;
  }

  /**
   * Shows the specified text as a Toast message.
   */
  private void showToast(String text)
  {
    // One Toast is reused with its text replaced, so quick repeated mode changes update the
    // visible message instead of queueing new toasts.
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Set the toolbar title.
    setToolbarTitle(R.string.Audio272253_activity_title);

    // The controls come from a ViewStub; setInflatedId(NO_ID) lets the inflated view keep the id
    // from its own layout instead of taking one from the stub.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      View view = viewStub.inflate();
      if (view == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // The button fields filled here are reused by updatePlayPauseButtons; all six controls send
    // their clicks to onClick.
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

    // Find the RecyclerView for the song list
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // recyclerView is used without a check, so the layout must contain R.id.recycler.
    recyclerView.setHasFixedSize(true);

    // Specify the default layout manager.
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultColor == -1) {
      defaultColor = AppUtils.getDefaultColor(this);
    }

    /* True if track information is shown or being fetched. */
    boolean needUpdateReminder = false;

    // Restores the track info dialog state, the refresh-spinner flags and the title saved by
    // onSaveInstanceState; needUpdateReminder becomes true when info was being fetched or shown.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      needUpdateReminder = pendingTrackItem != null ? true : showingTrackInfo;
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
      startProgressWhenReady = savedInstanceState.getBoolean(
          "StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Three start-up paths follow: the manager is still loading (only spinner state is set), the
    // playlist is expandable (its saved copy is loaded through the manager and arrives by
    // broadcast), or a fixed playlist is built straight from the resource arrays and shown at
    // once.
    refreshPending = false;
    if (Audio272253_PlaylistManager.isLoading(this)) {
      // playlistExpandable is computed only on a fresh start; after recreation the saved value is
      // kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio272253_track_types, R.array.Audio272253_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio272253_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    } else {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio272253_track_types, R.array.Audio272253_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Do not let the saved playlist expire while track information is shown.
        long updateReminder = !showingTrackInfo && !needUpdateReminder ? 86400000L : 0L;
        requestPlaylistLoad(updateReminder);

      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio272253/playlist_755302_544913_272253";
        expander = expander.fromResources(this, R.array.Audio272253_track_files,
          R.array.Audio272253_track_titles, R.array.Audio272253_track_descriptions,
          R.array.Audio272253_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        // This playlist never goes through the manager, and onStop saves only when
        // playlistExpandable is true, so it is never written out.
        playlist = expander.build();
        refreshList();
      }
    }

    // Control the stream volume so the correct one is adjusted.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load ads.
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.attach(this, adLayout);

    Display display =
      ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // With -1 the colours come from the toolbar theme until onToolbarSwatchReady supplies a text
    // colour.
    applyToolbarColors(-1);
  }

  /* Asks the playlist manager to load the saved playlist. */
  private void requestPlaylistLoad(long expiration)
  {
    // The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
    // the latter starting expansion; expiration is sent under the MAX_AGE_MILLISECS extra.
    Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272253.PlaylistManager.action.LOAD", null,
        this, Audio272253_PlaylistManager.class);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272253_playlist.json");
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
    startService(intent);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    // Configure the share menu item.
    if (shareMenuIconEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(
            R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // refreshMenuItem is kept only when the playlist needs the refresh action, and a spinner
    // requested before the menu existed starts now; otherwise the item is removed and the field
    // cleared so showRefreshAction only remembers requests.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The submenu entries matching the saved modes are checked each time the menu opens, so they
    // follow changes made with the on-screen buttons.
    MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
    if (shuffle != null) {
      SubMenu subMenu = shuffle.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        int id;
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          id = R.id.shuffle_mode_off;
        } else {
          id = R.id.shuffle_mode_on;
        }
        MenuItem item = subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    MenuItem repeat = menu.findItem(R.id.repeat_mode);
    if (repeat != null) {
      SubMenu subMenu = repeat.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int id;
        switch (mode) {
        case OFF:
          id = R.id.repeat_mode_off;
          break;

        case ONE_TRACK:
          id = R.id.repeat_mode_single;
          break;

        case ALL_TRACKS:
          id = R.id.repeat_mode_all;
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

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;

    switch (item.getItemId()) {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      result = true;
      break;

    // Repeat items need a playlist; without one they fall through to the base class.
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

    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        result = true;
      }
      break;

    // Shuffle items apply the mode without a toast and leave result false, so the item is also
    // passed to the base class.
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;

    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;

    // Share prefers the service's now-playing text, so "Song" becomes listening_to with "Song",
    // followed by a space and the URI for a remote item; without a service track the playlist's
    // current item is formatted, and with neither the app name fills listening_to.
    case R.id.share: {
      String appLabel = "";
      if (audioService != null &&
          audioService.hasTrack()) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 &&
            !title.equals(getString(R.string.no_track))) {
          appLabel = getString(R.string.listening_to, title);
        }
        AudioItem trackItem = audioService.getCurrentItem();
        if (trackItem != null && trackItem.isRemote()) {
          if (appLabel.length() > 0) {
            appLabel += " ";
          }
          appLabel += trackItem.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        appLabel = formatTrackLabel(playlist.getCurrentItem());
      }
      if (appLabel.length() == 0) {
        String subject = AppUtils.getAppName(this, defaultColor);
        appLabel = getString(R.string.listening_to, subject);
      }

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, appLabel);
      startActivity(intent);

      result = true;
      break;
    }

    // Refresh saves the scroll position first, then expands the playlist again.
    case R.id.refresh:
      savePreferences();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      result = true;
      break;

    case R.id.stop:
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(),
            null, Audio272253.this, audioService.getClass());
        startService(intent);
      }
      result = true;
      break;

    default:
      break;
    }

    return result ? result : super.onOptionsItemSelected(item);
  }

  @Override
  protected void onStart() {
    super.onStart();

    playbackMode = PodcastPreferences.getPlayerType(this);

    // serviceStarting stops a second bind while a connection is pending; onStop resets both flags
    // after unbinding.
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;

      // Send the intent to start the service.
      Intent startIntent = new Intent("com.sytabex.musikpopsunda.audio.action.START",
          null, this, AudioService.class);
      startIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE",
          0);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound) {
      // Only binds here; the cache connection starts the sync task once connected.
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only while its field is null, and onStop unregisters it and sets
    // the field to null, so start and stop cycles never register one twice.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter =
        new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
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
      IntentFilter intentFilter =
        new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter =
        new IntentFilter("com.sytabex.musikpopsunda.Audio272253.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.sytabex.musikpopsunda.Audio272253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.sytabex.musikpopsunda.Audio272253.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.sytabex.musikpopsunda.Audio272253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.sytabex.musikpopsunda.Audio272253.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // Refreshes with whatever service is already known; a new binding refreshes again in
    // onServiceConnected.
    refreshPlayerControls();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int textColor)
  {
    // -1 means no swatch colour: the controls background is left as it is, but text colours are
    // still applied.
    if (color != -1) {
      toolbarSwatchColor = color;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarSwatchColor);
      }
    }

    applyToolbarColors(textColor);
  }

  private void applyToolbarColors(int textColor)
  {
    // With -1 the primary colour comes from the toolbar theme attribute when it resolves,
    // otherwise the previous primaryColor stays; the secondary colour is derived from the primary
    // one. Playback, time and title views take primary, shuffle and repeat take secondary until
    // the indicator updates retint them for the active mode.
    if (textColor == -1) {
      // Determine the Primary color from the toolbar swatch.
      int swatchType = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (swatchType != 0) {
        primaryColor = ThemeUtils.getPrimaryColor(
            ThemeUtils.getThemedContext(this, swatchType));
      }
    } else {
      primaryColor = textColor;
    }

    // Determine the appropriate secondary color from the primary color.
    secondaryColor = primaryColor;
    int swatchType = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (swatchType != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(
          ThemeUtils.getThemedContext(this, swatchType),
          primaryColor);
    }

    // Play and Pause
    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    // Current Track
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    // Current Time
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    // Previous and Next
    view = (ImageView) findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    // Shuffle and Repeat
    view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    // Total Time
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // For expandable playlists only: an EXPANDED status runs expansion again, a SAVED status
    // reloads the file with max age 86400000, and any other status changes nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio272253_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // Scroll position and playback index are saved on every pause, so refreshList can restore them
    // on the next screen.
    savePreferences();
    configRetained = false;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    // Record the pending track item if it is not null.
    if (pendingTrackItem != null) {
      // The pending item is stored as a Parcelable under GettingTrackInfo, and onCreate reads the
      // same keys back.
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is shown; otherwise no
    // TrackInfoScrollY is written and onCreate uses 0.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady",
        startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStop()
  {
    // After the base class, an expandable playlist is saved unless the manager is already saving,
    // and the sync task is cancelled before the services it reads from the background are unbound.
    super.onStop();

    // Save the playlist unless it is already being saved.
    if (playlistExpandable &&
        !Audio272253_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    // Cancelling with interruption lets the loop stop at its next isCancelled check.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarting = false;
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

    // Cached views are dropped so the next start looks them up again; a null seekBar also ends the
    // progressUpdater loop.
    trackTitleView = null;
    seekBar = null;

    // The spinner is collapsed and blinking stopped with the elapsed time left visible.
    hideRefreshAction();
    if (blinkController != null) {
      blinkController.stop();
    }
    if (currentTimeView != null) {
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    // A running info task is cancelled and the service reference dropped; unbinding already
    // happened in onStop.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    audioService = null;
  }

  /*
   * UNIQUE FUNCTIONS END
   */



  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    /* Broadcast received. */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Do nothing.
    }
  }
}
