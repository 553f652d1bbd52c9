/*
 * Shows one audio playlist in a RecyclerView with playback controls, driving playback through a
 * bound AudioService and tracking downloads through a bound AudioCacheService. The playlist is
 * either built from resource arrays in onCreate, or it is loaded or expanded by
 * Audio272208_PlaylistManager, whose broadcasts swap in the new playlist and sync it with the
 * service. onStart binds both services and registers three receivers, and onStop saves the
 * playlist, unbinds the services and unregisters the receivers. Shuffle and repeat modes persist
 * in shared preferences. Ringtone, notification and alarm actions reach SetRingtoneService only
 * after a write-settings check and then a storage permission check.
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
import com.sytabex.musikpopsunda.Playlist.AdvanceReason;
import com.sytabex.musikpopsunda.Playlist.PlaylistExpander;
import com.sytabex.musikpopsunda.Playlist.PlaylistSource;
import com.sytabex.musikpopsunda.Playlist.RepeatMode;
import com.sytabex.musikpopsunda.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio activity that uses a playlist.
 */
public class Audio272208 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

// Activity constants
private static final int REQUEST_EXTERNAL_STORAGE_RINGTONE         = 1;
/**
 * Together with REQUEST_EXTERNAL_STORAGE_RINGTONE, these codes name the sound type of a pending
 * request. They are passed to requestPermissions and matched again in onRequestPermissionsResult
 * and in requestStoragePermission's already-granted branch to choose ringtone, notification or
 * alarm.
 */
private static final int REQUEST_EXTERNAL_STORAGE_NOTIFICATION     = 2;
private static final int REQUEST_EXTERNAL_STORAGE_ALARM            = 3;
/**
 * Request code for the system write-settings screen. onActivityResult recognises it and, if
 * writing is now allowed, resumes the storage request saved in pendingRequestCode and
 * pendingRequestType.
 */
private static final int REQUEST_WRITE_SETTINGS_PERMISSION         = 50;

/**
 * Ids for the managed dialogs built in onCreateDialog. Showing the progress dialog makes
 * onPrepareDialog start a metadata fetch, and showTrackInfo later removes it and shows the info
 * dialog.
 */
private static final int DIALOG_TRACK_INFO = 2;
private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

// Constants for the context menu
private static final int MENU_GROUP_MANUAL_RINGTONE        = 1;
/**
 * Context menu group ids. onContextItemSelected switches on the group, while each item's own id
 * carries the playlist position of the pressed row, so the item id is read as the track index.
 */
private static final int MENU_GROUP_MANUAL_NOTIFICATION    = 2;
private static final int MENU_GROUP_MANUAL_ALARM           = 3;
private static final int MENU_GROUP_MANUAL_SHARE           = 4;
private static final int MENU_GROUP_TRACK_INFO             = 6;
private static final int MENU_GROUP_DOWNLOAD_AND_PLAY      = 11;
private static final int MENU_GROUP_DOWNLOAD               = 12;
private static final int MENU_GROUP_CANCEL_DOWNLOAD        = 13;
private static final int MENU_GROUP_PLAY                   = 14;
private static final int MENU_GROUP_PLAY_AND_CLOSE         = 15;
private static final int MENU_GROUP_PAUSE                  = 16;
private static final int MENU_GROUP_STOP_PLAYING           = 17;
private static final int MENU_GROUP_RESET_PLAYBACK         = 18;
private static final int MENU_GROUP_DELETE_FILE            = 19;

private static boolean isFirstLaunch = true;
/**
 * Shared by every instance; isParentReachable asks it whether the parent screen is reachable under
 * the "material" theme name.
 */
private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

// References to activity members
private int toolbarColor;                   // Color of the toolbar
/**
 * Also written to instance state and compared against the no_track string. That comparison decides
 * whether a stop or a new now-playing text blanks the title.
 */
private String statusText;                  // Status text to display as the title of the track
private AudioService audioService;          // Reference to audio service
private AudioServiceReceiver audioServiceReceiver;
/**
 * True from the cache connection's onServiceConnected until onStop unbinds or the service
 * disconnects; onStart binds only while it is false.
 */
private boolean cacheServiceBound;
private AudioCacheService cacheService;
private SetRingtoneReceiver ringtoneReceiver;
private PlaylistManagerReceiver playlistReceiver;
/**
 * Created on every cache service connection and cancelled and dropped in onStop, so only the
 * latest task is referenced.
 */
private CacheCheckTask cacheCheckTask;

// Track Info variables
private View trackInfoView;                 // View inflated for the dialog
int trackInfoScrollY;                       // Scrollview y position, which is restored after rotation
String trackInfoTitle;                      // Title in the track info dialog
String trackInfoAlbum;                      // Album in track info dialog
String trackInfoArtist;                     // Artist in track info dialog
String trackInfoYear;                       // Year in track info dialog
String trackInfoShoutcast;                  // Shoutcast metadata in track info dialog
String trackInfoDescription;                // Description in the track info dialog
/**
 * Set when track info is requested from the context menu, and cleared by showTrackInfo, a
 * cancelled progress dialog or onDestroy. It is saved in instance state, so a recreated activity
 * still knows which track's info was being fetched.
 */
AudioItem gettingTrackItem;                 // Track item currently being checked for info
TrackInfoTask trackInfoTask;                // Task used to get track info, saved to allow cancellation
/**
 * Volatile, so a value written on any thread is seen by the next read in isDifferentFromLastHtml.
 * It is saved and restored across recreation under the key "LastBad7Html".
 */
volatile String lastBadHtml;                // Last URL of the HTML page that didn't have valid track info

private boolean playlistExpandable;         // True if it's possible to expand the main playlist
/**
 * Checked in onServiceConnected and in refreshTrackList; whichever sees it with a bound service
 * and a playlist plays or checks the first track and clears it. onCreate always resets it to
 * false.
 */
private boolean pendingRefresh;             // True if playback should start once the playlist is refreshed
private boolean retainingConfig;            // True while retaining non-configuration objects
protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;
private MenuItem refreshMenuItem;           // Refresh button on the menu
/**
 * Persisted across recreation. When onCreateOptionsMenu finds the refresh item, it calls
 * startRefreshAnimation, which clears this flag.
 */
private boolean startProgressPending;       // True if the refresh animation should start once the menu is ready
private boolean needRefreshAction;          // True if we need a refresh action for expandable playlists
boolean showingTrackInfo;                   // True if the track info dialog is showing
private Playlist playlist;                  // The current playlist
private CacheSession cacheSession;          // Reference to object in the cache service

// Music player user interface elements
private SeekBar seekBar;
private TextView currentTimeView;
private TextView totalTimeView;
private TextView trackTitleView;
private ImageButton playButton;
private ImageButton pauseButton;

/**
 * -1 means no accent has been chosen. onCreate replaces it with AppUtils.getDefaultColor, and the
 * value is later passed to AppUtils.getAppName when share text needs a fallback.
 */
int accentColor = -1;

// Pending permission request
private int pendingRequestCode = -1;
private int pendingRequestType = -1;

/**
 * Refreshed from PodcastPreferences on every onStart.
 */
private PlayerType playerPreference = PlayerType.STREAM;
/**
 * Created lazily by showToast and reused, so a new message replaces the one on screen instead of
 * stacking toasts.
 */
private Toast toast = null;

// Color of theme icons, overridden with the toolbar color from the current theme
private int iconColor = 0xdfffffff;
private int inactiveIconColor = 0xdfffffff;

// Music player service bookkeeping
private boolean serviceBound = false;
private boolean serviceBinding = false;

// Playlist context menu item state
private boolean ringtoneMenuEnabled = true;
private boolean notificationMenuEnabled = true;
private boolean alarmMenuEnabled = true;
private boolean shareMenuEnabled = true;
private boolean shareOptionEnabled = true;  // True if share menu item is in the options menu

/**
 * Flipped on every blinker run; its value says whether the next run shows or hides the current
 * time text.
 */
private boolean blinkOn = false;            // Keep track of the blinker state

private final Handler handler = new Handler();

/**
 * Rotation of the default display, recorded once in onCreate.
 */
private int lastRotation = -1;              // Used to check for screen rotation changes

/**
 * On connection, the service instance is taken from the ServiceBinder, the seek bar and buttons
 * are refreshed, and a paused player restarts the time blinker. When the activity has a playlist,
 * the two are reconciled: if the service holds a non-empty playlist that isSameAs ours, the
 * activity adopts the service's instance; if the service holds none or an empty one, ours is
 * loaded into it. Finally, the shuffle and repeat icons are redrawn from the stored modes.
 */
private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
        {
        // Pull out a reference to the service
        audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        serviceBound = true;

        updateProgressBar();
        // A paused player is shown by a blinking current-time text; Preparing, Playing and Stopped
        // broadcasts stop the blinker again.
        if(audioService.getPlaybackState() == PlaybackState.Paused)
            if(textBlinker != null)
                textBlinker.start();

        if(playlist != null)
            if(audioService != null)
                {
                Playlist newPlaylist = audioService.getPlaylist();
                if(newPlaylist != null && newPlaylist.size() != 0)
                    {
                    // Taking the service's instance makes both sides refer to one object, so index
                    // and state changes made by the service appear in the adapter without another
                    // hand-off. If the service holds a different non-empty playlist, nothing is
                    // changed here.
                    if(playlist.isSameAs(newPlaylist))
                        {
                        playlist = newPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                else    // Service playlist is empty, load our current playlist into the service
                    {
                    // The service had no usable playlist, so ours becomes its playlist, with the
                    // same startIndex and auto-play settings that playTrack applies.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    }

                // A waiting refresh needs both a playlist and a connected service. Once both
                // exist, the first track is played and the flag is cleared, so refreshTrackList
                // does not act on it again.
                if(pendingRefresh)
                    {
                    playTrack(0);
                    pendingRefresh = false;
                    }
                }

        // Update UI elements
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
        }

    @Override
    public final void onServiceDisconnected(ComponentName name)
        {
        // Only the flag is cleared. audioService keeps its reference until onDestroy, so methods
        // that merely test audioService for null can still reach it.
        serviceBound = false;
        }
    };

/**
 * On connection, the cache service is told which cache file this activity uses, and a fresh
 * CacheCheckTask reconciles every track's cache entry. On disconnect, the session reference is
 * dropped.
 */
private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
        {
        cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        cacheServiceBound = true;
        cacheService.requestCacheFile("Audio272208_cache.dat");

        // The task reads the activity's fields from its worker thread, so the activity reference
        // must be set before execute.
        cacheCheckTask = new CacheCheckTask();
        cacheCheckTask.activity = Audio272208.this;
        cacheCheckTask.execute();
        }

    @Override
    public final void onServiceDisconnected(ComponentName className)
        {
        cacheServiceBound = false;
        cacheSession = null;
        }
    };


/**
 * Makes the current time text blink.
 */
private BlinkTimer textBlinker = new BlinkTimer(new Runnable()
    {
    // Each run shows the current time view if blinkOn was true and hides it otherwise, then flips
    // blinkOn, so successive runs alternate visible and invisible. Nothing happens until
    // setCurrentTime has looked up the view.
    @Override
    public final void run()
        {
        if(currentTimeView != null)
            {
            if(blinkOn)
                currentTimeView.setVisibility(View.VISIBLE);
            else
                currentTimeView.setVisibility(View.INVISIBLE);
            blinkOn = !blinkOn;
            }
        }
    });


/**
 * Updates progress bar each second while playing.
 */
private Runnable progressUpdater = new Runnable()
    {
    // Reposted on the seek bar one second after each run, but only while the service reports
    // isPlaying, so the loop ends by itself after a pause or stop. updateProgressBar, including
    // the call from a Playing broadcast, starts it again.
    @Override
    public final void run()
        {
        if(audioService != null)
            if(seekBar != null)
                {
                int position = audioService.getPosition();
                // -1 means the service has no position. The bar is given -1 in the else branch,
                // which ProgressBar clamps to its minimum, and the text shows 0:00.
                if(position != -1)
                    {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    }
                else
                    {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                    }

                // Same stop condition as the loop started in updateProgressBar.
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
                }
        }
    };


/**
 * Builds the "listening to" text for the given track.
 */
private String formatListeningText(AudioItem item)
    {
    // Builds "Title (Artist, Album, Year)" from whichever details are non-empty, and appends a
    // space and the uri for remote items. It uses the bare uri when the title is empty and empty
    // text for a null item. The result is always passed through the listening_to format. Example:
    // title "Song", no artist, album "Best" and year "1999" give "Song (Best, 1999)".
    String text;
    if(item != null)
        {
        text = item.title;
        if(text != null && text.length() > 0)
            {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Parentheses appear only when at least one detail exists, so a title alone stays
            // unadorned; with only a year, the text becomes "Song (1999)".
            if(hasArtist || hasAlbum || hasYear)
                {
                String details = text + " (";
                if(hasArtist)
                    {
                    details = details + artist;
                    if(hasAlbum)
                        details = details + ", " + album;
                    if(hasYear)
                        details = details + ", " + year;
                    }
                else if(hasAlbum)
                    {
                    details = details + album;
                    if(hasYear)
                        details = details + ", " + year;
                    }
                else if(hasYear)
                    details = details + year;
                text = details + ")";
                }

            if(item.isRemote())
                {
                // The text is non-empty here because the title was non-empty, so the space always
                // separates the title part from the uri.
                if(text.length() > 0)
                    text = text + " ";
                text = text + item.uri;
                }
            }
        else
            {
            // With no title, the uri alone, or empty text when the uri is missing, goes into the
            // format.
            String url = item.uri;
            if(url != null && url.length() > 0)
                text = item.uri;
            else
                text = "";
            }
        }
    else
        text = "";

    return getString(R.string.listening_to, text);
    }


/**
 * Request permission to write to external storage, then set the system sound if it is granted.
 */
private void requestStoragePermission(int requestCode, int requestType)
    {
    // The pending fields must be set before any dialog or request, because the dialog listener and
    // onRequestPermissionsResult read them rather than these arguments.
    pendingRequestCode = requestCode;
    pendingRequestType = requestType;

    // If storage access is already granted, the sound is set immediately. Otherwise a rationale
    // dialog or the system prompt is shown, and the work continues in onRequestPermissionsResult.
    if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
        // The rationale dialog's OK button issues the system request with the stored code. Cancel,
        // any other button and backing out all clear the pending request.
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                    {
                    switch(which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio272208.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                @Override
                public final void onCancel(DialogInterface dialog)
                    {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    }
                });
            }
        else
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
    else
        {
        // The request code selects the sound type, and requestType is the track position passed
        // through to setSystemSound.
        switch(requestCode)
            {
            case REQUEST_EXTERNAL_STORAGE_RINGTONE:
                setSystemSound(requestType, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
                setSystemSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_EXTERNAL_STORAGE_ALARM:
                setSystemSound(requestType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
        // Cleared after use, so a later onActivityResult cannot replay the same request.
        pendingRequestCode = -1;
        pendingRequestType = -1;
        }
    }


/**
 * Request permission to write settings.
 * @param requestCode   permission request code
 * @param requestType   position of the selected track
 */
private void requestWriteSettingsPermission(int requestCode, final int requestType)
    {
    // Always explains first. OK opens the system write-settings screen for this package, and the
    // answer arrives in onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION, which continues
    // into requestStoragePermission with the stored values. Cancel or backing out clears them.
    pendingRequestCode = requestCode;
    pendingRequestType = requestType;

    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
        @Override
        public final void onClick(DialogInterface dialog, int which)
            {
            switch(which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                    } break;

                default:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
        @Override
        public final void onCancel(DialogInterface dialog)
            {
            pendingRequestCode = -1;
            pendingRequestType = -1;
            }
        });
    }


/**
 * Tell the playlist manager to load the saved playlist into memory. The results will be returned through a broadcast
 * intent (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, or ERROR).
 */
private void loadPlaylistIfStale(long maxAgeMillisecs)
    {
    // A PLAYLIST_NOT_LOADED reply makes PlaylistManagerReceiver fall back to expandPlaylist.
    // Callers pass 86400000 ms, one day, as the age limit, and onCreate passes 0 while a track
    // info dialog is being restored.
    Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272208.PlaylistManager.action.LOAD", null, this, Audio272208_PlaylistManager.class);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272208_playlist.json");
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
    }


/**
 * Clears the task and item first, so the progress dialog's cancel listener and onSaveInstanceState
 * no longer treat a fetch as running. It then posts the dialog work to the activity's handler,
 * which was created with the activity on its main thread, so the dialog calls run there whichever
 * thread calls this method.
 */
void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata)
    {
    trackInfoTask = null;
    gettingTrackItem = null;

    if(handler != null)
        handler.post(new Runnable()
            {
            @Override
            public final void run()
                {
                // removeDialog dismisses and discards the progress dialog, so the next showDialog
                // for it builds a new one through onCreateDialog.
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                // TrackMetadata.empty() is compared by reference, so only that instance or null
                // counts as having no metadata.
                if(trackMetadata != null && trackMetadata != TrackMetadata.empty())
                    {
                    String newline = System.getProperty("line.separator");
                    // A non-empty stream song title is shown under the track title after a blank
                    // line.
                    if(trackMetadata.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + newline + newline + trackMetadata.getSongTitle();
                    else
                        trackInfoTitle = item.title;

                    // Builds the stream status block, one entry per line: online or offline (a
                    // non-zero online field means online), current and unique listeners, peak
                    // listeners, maximum listeners and bitrate.
                    trackInfoShoutcast = (trackMetadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                        getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + newline +
                        getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + newline +
                        getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + newline +
                        getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }
                else
                    {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                    }
                // Artist, album and year are always reset to empty here, so onPrepareDialog hides
                // those sections for every track shown this way.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                // Display the dialog.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isDifferentFromLastHtml(item.uri);
                }
            });
    }


/**
 * Update shuffle icon.
 */
private void updateShuffleIcon(ShuffleMode mode)
    {
    // Looked up on every call; without the indicator in the layout, nothing changes. SHUFFLE only
    // retints with the active color and keeps the current drawable, while every other mode resets
    // the drawable and uses the inactive color.
    ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
    if(img != null)
        switch(mode)
            {
            case SEQUENTIAL:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
    }


/**
 * Set the playlist mode to the specified value.
 */
private void setShuffleMode(ShuffleMode mode, String toastMessage)
    {
    // Save shuffle mode to our playlist
    if(playlist != null)
        {
        // The mode goes to our playlist, then to the service's playlist, the icon and shared
        // preferences, and is finally announced by toast. Shuffling our playlist first matters:
        // when the service holds the same object or the same order, hasSameOrder is then true, and
        // the service's playlist is not shuffled a second time into a different order.
        playlist.shuffleMode = mode;
        if(mode == ShuffleMode.SHUFFLE)
            playlist.shuffle();
        }

    // Save shuffle mode to the service
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if(servicePlaylist != null)
        {
        servicePlaylist.shuffleMode = mode;
        // The service's copy is reshuffled only when its order differs from ours, or when the
        // activity has no playlist.
        if(mode == ShuffleMode.SHUFFLE)
            if(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
                servicePlaylist.shuffle();
        }

    updateShuffleIcon(mode);

    // Save shuffle mode for future invocations of the activity
    SharedPreferences settings = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", 0);
    // Stored under PLAYLIST_MODE in the file that getShuffleMode reads, so the choice outlives the
    // activity; commit writes synchronously before returning.
    if(settings != null)
        {
        SharedPreferences.Editor prefsEditor = settings.edit();
        if(prefsEditor != null)
            {
            prefsEditor.putString("PLAYLIST_MODE", mode.name());
            prefsEditor.commit();
            }
        }

    // A null or empty message, as passed from the options menu, changes the mode without a toast.
    if(toastMessage != null)
        if(toastMessage.length() > 0)
            showToast(toastMessage);
    }


/**
 * Updates the repeat indicator icon and tint based on desired mode.
 */
private void updateRepeatIcon(RepeatMode mode)
    {
    // ONE_TRACK swaps to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with the active
    // color, while OFF and any other value use the plain repeat drawable with the inactive color.
    ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
    if(img != null)
        switch(mode)
            {
            case OFF:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
    }


/**
 * Set the repeat mode to the specified value.
 */
private void setRepeatMode(RepeatMode mode, String toastMessage)
    {
    // Unlike shuffle, the service receives the repeat mode through its own setter rather than
    // through an edit of its playlist. The value is stored under REPEAT_MODE, where getRepeatMode
    // reads it.
    if(audioService != null)
        audioService.setRepeatMode(mode);

    if(playlist != null)
        playlist.repeatMode = mode;

    updateRepeatIcon(mode);

    // Save repeat mode for future invocations of the activity
    SharedPreferences settings = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", 0);
    if(settings != null)
        {
        SharedPreferences.Editor prefsEditor = settings.edit();
        if(prefsEditor != null)
            {
            prefsEditor.putString("REPEAT_MODE", mode.name());
            prefsEditor.commit();
            }
        }

    if(toastMessage != null)
        if(toastMessage.length() > 0)
            showToast(toastMessage);
    }


/**
 * OK and Cancel share one click listener that tells them apart by BUTTON_POSITIVE and
 * BUTTON_NEGATIVE; the cancel listener covers the back key and outside taps.
 */
private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }


/**
 * Update the playing status of the play and pause buttons.
 */
private void updatePlayPauseButtons(boolean playing)
    {
    // When both buttons exist, exactly one is visible. Pause shows only while playing and while
    // the service is playing our playlist, so playback started from another playlist shows play
    // here. Each view is looked up once and then cached.
    boolean usePauseButton = playing && isPlayingCurrentPlaylist();

    if(playButton == null)
        playButton = (ImageButton) findViewById(R.id.play);
    if(playButton != null)
        {
        if(usePauseButton)
            playButton.setVisibility(View.GONE);
        else
            playButton.setVisibility(View.VISIBLE);
        }

    if(pauseButton == null)
        pauseButton = (ImageButton) findViewById(R.id.pause);
    if(pauseButton != null)
        {
        if(usePauseButton)
            pauseButton.setVisibility(View.VISIBLE);
        else
            pauseButton.setVisibility(View.GONE);
        }
    }


/**
 * Returns true if the cached file of the given track exists.
 */
private boolean cachedFileExists(String url)
    {
    // False without a bound cache service or with a null or empty url. Otherwise the path comes
    // from the cache service, and only the file's existence is checked.
    return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }


/**
 * Returns true if the URL doesn't match the URL of the last bad HTML page.
 */
private boolean isDifferentFromLastHtml(final String urlString)
    {
    // A null url counts as not different, so onPrepareDialog skips the HTML fetch for it and shows
    // the info at once.
    return urlString != null && !urlString.equals(lastBadHtml);
    }


/**
 * Copies the service's current track into the new playlist and hands the new playlist to the service.
 */
private void syncWithServicePlaylist(Playlist newPlaylist)
    {
    // Hands newPlaylist to the service while keeping the service's current track. If the service's
    // playlist is not equal to the activity's playlist but isSameAs newPlaylist, the current index
    // is carried over: directly when it still points at the service's current item, otherwise by
    // looking that item up in newPlaylist, first as an item and then by uri. If the service's
    // playlist is neither, the method returns and the service keeps it. Both callers assign
    // playlist = newPlaylist first, so the equality test compares the service's playlist with the
    // new one.
    if(audioService != null && newPlaylist != null)
        {
        Playlist servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
            {
            Playlist.prepare();
            if(!servicePlaylist.isEqualTo(playlist))
                {
                if(!servicePlaylist.isSameAs(newPlaylist))
                    return;

                int currentTrackIndex = servicePlaylist.getCurrentIndex();
                // Example: the service playlist's index is 4, but the service is playing a track
                // found at position 6 of the new list, so 6 becomes the new current index. If
                // neither lookup finds the track, currentTrackIndex stays -1.
                if(currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
                    {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null)
                        {
                        currentTrackIndex = newPlaylist.indexOf(currentItem);
                        if(currentTrackIndex == -1)
                            currentTrackIndex = newPlaylist.indexOf(currentItem.uri);
                        }
                    else
                        currentTrackIndex = -1;
                    }
                if(newPlaylist.isValidIndex(currentTrackIndex))
                    newPlaylist.setCurrentIndex(currentTrackIndex);
                }
            // The service's playback state is copied, so the new playlist carries the same
            // playing, paused or stopped state.
            newPlaylist.playbackState = audioService.getPlaybackState();
            }
        // The hand-off happens even when the service had no playlist; only the early return above
        // keeps the service's own playlist.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
        }
    }


/**
 * Display a toast, reusing a single instance to avoid cluttering the screen.
 */
private void showToast(String msg)
    {
    // Null or empty messages are ignored.
    if(msg != null)
        if(msg.length() > 0)
            {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
                {
                toast.setText(msg);
                toast.show();
                }
            }
    }


/**
 * Apply the theme based on current toolbar theme and passed accent color.
 */
private void applyThemeColor(int accentColor)
    {
    // -1 means use the primary color of the toolbar theme; if that theme cannot be resolved,
    // iconColor keeps its previous value. The inactive color is the theme's secondary color
    // derived from iconColor, or iconColor itself when there is no theme. Play, pause, previous,
    // next and the time and title texts take iconColor, while the shuffle and repeat indicators
    // start inactive until their update methods retint them.
    if(accentColor == -1)
        {
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0)
            iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
        }
    else
        iconColor = accentColor;
    inactiveIconColor = iconColor;

    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if(themeId != 0)
        inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), iconColor);

    ImageView img = (ImageView) findViewById(R.id.play);
    if(img != null)
        img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    img = (ImageView) findViewById(R.id.pause);
    if(img != null)
        img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView) findViewById(R.id.track_title);
    if(textView != null)
        textView.setTextColor(iconColor);

    textView = (TextView) findViewById(R.id.time_current);
    if(textView != null)
        textView.setTextColor(iconColor);

    img = (ImageView) findViewById(R.id.prev);
    if(img != null)
        img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    img = (ImageView) findViewById(R.id.next);
    if(img != null)
        img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

    img = (ImageView) findViewById(R.id.indicator_shuffle);
    if(img != null)
        img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

    img = (ImageView) findViewById(R.id.indicator_repeat);
    if(img != null)
        img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

    textView = (TextView) findViewById(R.id.time_total);
    if(textView != null)
        textView.setTextColor(iconColor);
    }


/**
 * Sets the selected track as ringtone, notification or alarm sound through SetRingtoneService.
 */
private void setSystemSound(int id, int soundType)
    {
    // id is the playlist position. The checks run in order: external storage mounted, a playlist
    // present, an item at that position, not a live stream, and, for ringtones, isWifiOnlyDevice
    // returning true. Each failure shows a long toast naming the problem. On success,
    // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
    // its RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
    String exStorageState = Environment.getExternalStorageState();
    if(Environment.MEDIA_MOUNTED.equals(exStorageState))
        {
        if(playlist != null)
            {
            AudioItem item = null;
            if(playlist.isValidIndex(id))
                item = playlist.getItem(id);

            if(item != null)
                {
                if(item.type.isLiveStream())
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                else if(!isWifiOnlyDevice() && soundType == RingtoneManager.TYPE_RINGTONE)
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                else
                    {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    }
                }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    else
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }


private void setTotalTime(String time)
    {
    // Like setCurrentTime, the view is found once and reused; onStop does not clear this cache.
    if(totalTimeView == null)
        totalTimeView = (TextView) findViewById(R.id.time_total);
    if(totalTimeView != null)
        totalTimeView.setText(time);
    }


private void playTrack(int position)
    {
    // The playlist's index moves even when no service is bound. Playback starts only when the
    // adapter has an item at the position and the service is present: the play action carries
    // TRACK_INDEX. If the service is not bound yet, the same intent is used to bind, and
    // onServiceConnected refreshes the progress bar; otherwise the bar is refreshed now.
    if(playlist != null)
        playlist.setCurrentIndex(position);

    // recyclerView is set in onCreate and is used here without a null check.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

    if(item != null)
        if(audioService != null)
            {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", position);
            startService(intent);

            // Force setTrackTitle() to look up the view again
            trackTitleView = null;

            // serviceBinding keeps onStart from binding a second time while this connection is
            // pending.
            if(!serviceBound)
                {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            else
                updateProgressBar();
            }
    }


/**
 * Set the text of the current time in the UI. Also caches the view so it is only looked up once.
 */
private void setCurrentTime(String time)
    {
    // The cached view is also used directly by the blinker, the state broadcasts and onStop, which
    // makes it visible again.
    if(currentTimeView == null)
        currentTimeView = (TextView) findViewById(R.id.time_current);
    if(currentTimeView != null)
        currentTimeView.setText(time);
    }


/**
 * Always returns "audio_event".
 */
private static String getAudioEventName()
    {
    return "Audio".toLowerCase() + "_event";
    }


/**
 * Returns a display name for the specified sound type.
 * @param type RingtoneManager.TYPE_*
 */
private String getSoundTypeName(int type)
    {
    // Any other value throws IllegalArgumentException; setSystemSound only passes the three
    // RingtoneManager types handled here.
    switch(type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }


/**
 * Set the title. Also caches track title view so it is only looked up once.
 */
private void setTrackTitle(String title)
    {
    // statusText is stored even when no title view is found, so onSaveInstanceState still keeps
    // the text.
    statusText = title;

    if(trackTitleView == null)
        trackTitleView = (TextView) findViewById(R.id.track_title);
    if(trackTitleView != null)
        trackTitleView.setText(title);
    }


/**
 * Tell the playlist manager to start expanding the playlist. When expansion is complete it sends a broadcast intent.
 */
private void expandPlaylist()
    {
    // Builds a playlist with the same key, source, modes and class name as onCreate, but without
    // calling fromResources. It parks that playlist with the manager through setCurrentPlaylist,
    // then sends the four resource array ids so the manager can expand and save the list,
    // answering with PLAYLIST_EXPANDED or ERROR. The refresh animation starts at once, or as soon
    // as the menu exists.
    Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272208.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272208_PlaylistManager.class);
    PlaylistExpander expander = new PlaylistExpander(this);
    expander.key = "Audio272208/playlist_755302_544913_272208";
    expander.source = PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();

    Audio272208_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272208_track_files);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272208_track_titles);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272208_track_descriptions);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272208_track_types);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272208_playlist.json");
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // Start the refresh button playing its progress animation
    startRefreshAnimation();
    }


/**
 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the row
 * index saved by savePlaybackPosition. A waiting refresh plays track 0 when the service is
 * stopped, or when it is paused on another playlist: because && binds tighter than ||, a paused
 * service holding our playlist is left alone. The flag is cleared once a playlist and a service
 * exist, even if nothing played.
 */
private void refreshTrackList()
    {
    if(recyclerView != null)
        {
        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272208));
        else
            {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
            }

        // Restore scroll position
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if(settings != null)
            {
            // Defaults to row 0 when savePlaybackPosition has never stored a value.
            int listIndex = settings.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
            }

        if(pendingRefresh)
            if(playlist != null)
                if(audioService != null)
                    {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                        playTrack(0);
                    pendingRefresh = false;
                    }
        }
    }


/**
 * The stored REPEAT_MODE wins; when the key is missing, the default name OFF is parsed, so mode is
 * null only if no preferences object is returned. A stored string that matches no RepeatMode
 * constant makes valueOf throw IllegalArgumentException. The playlist, then the service, then OFF
 * are the fallbacks.
 */
private RepeatMode getRepeatMode()
    {
    RepeatMode mode = null;

    SharedPreferences settings = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", 0);
    if(settings != null)
        mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));

    if(mode == null)
        {
        if(playlist != null)
            mode = playlist.repeatMode;
        else if(audioService != null)
            mode = audioService.getRepeatMode();
        else
            mode = RepeatMode.OFF;
        }

    return mode;
    }


/**
 * Returns playlist mode, which is read from shared preferences, from the playlist, from the audio service, or the
 * default.
 */
private ShuffleMode getShuffleMode()
    {
    // Same lookup order as getRepeatMode, using key PLAYLIST_MODE and default SEQUENTIAL; an
    // unknown stored name makes valueOf throw IllegalArgumentException.
    ShuffleMode mode = null;

    SharedPreferences settings = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", 0);
    if(settings != null)
        mode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

    if(mode == null)
        {
        if(playlist != null)
            mode = playlist.shuffleMode;
        else if(audioService != null)
            mode = audioService.getShuffleMode();
        else
            mode = ShuffleMode.SEQUENTIAL;
        }

    return mode;
    }


private void savePlaybackPosition()
    {
    // Saves the first completely visible row into this activity's private preferences and, when
    // there is a playlist, also saves its playback state name and current index. refreshTrackList
    // reads listIndex back to restore the scroll. Called from onPause and before a manual refresh.
    if(layoutManager != null)
        {
        // Get the position of the first visible item so we can remember it for next time.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION is returned when no row is completely visible, and 0 is stored instead.
        if(index == RecyclerView.NO_POSITION)
            index = 0;

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if(settings != null)
            {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if(prefsEditor != null)
                {
                prefsEditor.putInt("listIndex", index);

                if(playlist != null)
                    {
                    prefsEditor.putString("playerState", playlist.playbackState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                prefsEditor.commit();
                }
            }
        }
    }


/**
 * Returns true if the audio service is using our playlist.
 */
private boolean isPlayingCurrentPlaylist()
    {
    // Gates seeking, the pause button, the seek bar and every audio service broadcast, so playback
    // of another playlist does not update this screen's controls.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }


private boolean canWriteSettings()
    {
    // From API 23, writing system settings needs the grant that Settings.System.canWrite reports;
    // below API 23, the method returns true.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }


private boolean isWifiOnlyDevice()
    {
    // Returns true when no TelephonyManager is available or when the phone type is anything other
    // than PHONE_TYPE_NONE. The context menu offers the ringtone item only when this is true, and
    // setSystemSound rejects ringtones when it is false.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


/**
 * Start the refresh button animation, or remember to start it once the menu is ready.
 */
private void startRefreshAnimation()
    {
    // The animation is the refresh item's expanded action view. Before the menu exists, the
    // request is remembered and replayed by onCreateOptionsMenu.
    if(refreshMenuItem != null)
        {
        MenuItemCompat.expandActionView(refreshMenuItem);
        startProgressPending = false;
        }
    else
        startProgressPending = true;
    }


/**
 * Stop the refresh button animation.
 */
private void stopRefreshAnimation()
    {
    // Clearing the pending flag keeps a menu created later from starting an animation that has
    // already ended.
    if(refreshMenuItem != null)
        MenuItemCompat.collapseActionView(refreshMenuItem);
    startProgressPending = false;
    }


/**
 * Updates the seek bar and time views from the service.
 */
private void updateProgressBar()
    {
    // The seek bar is looked up again on every call because onStop drops the reference. It is
    // enabled only while the service plays our playlist: max becomes the track duration, current
    // and total times are shown (0:00 when the service reports -1), the one-second updater is
    // posted while playing, a seek listener is attached, and the play and pause buttons are
    // synced. Otherwise the bar is disabled.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if(seekBar != null)
        {
        if(audioService != null && isPlayingCurrentPlaylist())
            {
            seekBar.setEnabled(true);

            if(audioService.hasTrack())
                {
                seekBar.setMax(audioService.getDuration());
                // trackTitleView is null after onStop or playTrack, so those are the moments when
                // the title is refilled from the service's now-playing text.
                if(trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                if(position != -1)
                    {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    }
                else
                    {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    }

                // Display the total time in minutes and seconds
                int duration = audioService.getDuration();
                if(duration != -1)
                    setTotalTime(TimeFormatter.format(duration));
                else
                    setTotalTime("0:00");

                // Update music progress bar once each second
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            else
                seekBar.setProgress(0);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                    // Only user drags act. Seeking reaches the service only while our playlist
                    // plays, but the time text follows the thumb in either case.
                    if(fromUser && audioService != null)
                        {
                        if(isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) { }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) { }
                });

            updatePlayPauseButtons(audioService.isPlaying());
            }
        else
            seekBar.setEnabled(false);
        }
    }


/**
 * Save the current playlist to disk through the playlist manager.
 */
private void savePlaylist()
    {
    // The playlist reaches the manager through the static setCurrentPlaylist, because the intent
    // carries only the file name.
    Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272208.PlaylistManager.action.SAVE", null, this, Audio272208_PlaylistManager.class);
    intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272208_playlist.json");
    Audio272208_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
    }


@Override
public final void onItemClick(int position)
    {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if(position >= 0)
        {
        playTrack(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
        }
    }


@Override
public final void onCreateContextMenu(ContextMenu menu, int position)
    {
    // Items are added with the row position as their id, which onContextItemSelected reads back as
    // the track index. Track info needs a non-null item. The sound and share items depend only on
    // their enabled flags, and ringtone also requires isWifiOnlyDevice to return true.
    if(playlist != null && playlist.isValidIndex(position))
        {
        AudioItem item = playlist.getItem(position);
        if(item != null)
            {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if(ringtoneMenuEnabled && isWifiOnlyDevice())
            menu.add(MENU_GROUP_MANUAL_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        if(notificationMenuEnabled)
            menu.add(MENU_GROUP_MANUAL_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if(alarmMenuEnabled)
            menu.add(MENU_GROUP_MANUAL_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if(shareMenuEnabled)
            menu.add(MENU_GROUP_MANUAL_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }


@Override
protected String getActivityTitleForAnalytics()
   {
   return getString(R.string.Audio272208_activity_title);
   }


@Override
protected String getActivityTypeForAnalytics()
    {
    return "Audio";
    }


/**
 * This activity handles its own custom window initialization.
 */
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
    // Delegates to the shared helper with the "material" theme name.
    return themeHelper.isReachable(this, "material");
    }


@Override
protected boolean isToolbarEnabled()
    {
    return true;
    }


//****************************************************************************
// Activity life-cycle methods.
//****************************************************************************

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent extras)
    {
    // Only the write-settings screen is handled here. If writing is now allowed and both pending
    // values are still set, the stored storage request continues; if writing is still not allowed,
    // the request is forgotten. The result is always passed on to the base class.
    if(requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
        if(canWriteSettings())
            {
            if(pendingRequestCode != -1)
                if(pendingRequestType != -1)
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
            }
        else
            {
            pendingRequestCode = -1;
            pendingRequestType = -1;
            }
        }

    super.onActivityResult(requestCode, resultCode, extras);
    }


@Override
public void onBackPressed()
    {
    super.onBackPressed();
    }


/**
 * Handles all onClick actions in our activity.
 */
@Override
public void onClick(View v)
    {
    // play pushes our playlist into the service and starts the play action at the playlist's
    // current index (0 without a playlist) with player type 0; unlike playTrack, it does not bind
    // or change auto-play, so it does nothing before the service is connected. prev and next go to
    // the service only while it plays our playlist; otherwise they move the playlist's own index
    // and redraw the list without starting playback.
    if(v != null)
        {
        int id = v.getId();
        if(id == R.id.play)
            {
            if(audioService != null)
                {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAudioEventName();
                getActivityTitleForAnalytics();
                }
            }
        else if(id == R.id.pause)
            {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        else if(id == R.id.stop)
            {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        else if(id == R.id.prev)
            {
            if(isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if(playlist != null)
                {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        else if(id == R.id.next)
            {
            if(isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if(playlist != null)
                {
                playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        else if(id == R.id.indicator_shuffle)
            {
            // The shuffle button toggles between the two modes, based on the stored mode, and
            // announces the result.
            if(getShuffleMode() == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        else if(id == R.id.indicator_repeat)
            {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
            RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode)
                {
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
    }


@Override
public boolean onContextItemSelected(MenuItem item)
    {
    boolean rc;

    // The item id is the playlist position set in onCreateContextMenu, and an id of -1 goes
    // straight to the base class. Known groups return true whether or not their action ran, and
    // unknown groups return the base class's result.
    int itemId = item.getItemId();
    if(itemId != -1)
        {
        rc = true;

        switch(item.getGroupId())
            {
            case MENU_GROUP_MANUAL_RINGTONE:
                // Sound items go through the write-settings screen first when canWriteSettings is
                // false, and straight to the storage permission otherwise. Either path ends in
                // setSystemSound, with the position as requestType.
                if(ringtoneMenuEnabled)
                    {
                    if(canWriteSettings())
                        requestStoragePermission(REQUEST_EXTERNAL_STORAGE_RINGTONE, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_RINGTONE, itemId);
                    }
                break;

            case MENU_GROUP_MANUAL_NOTIFICATION:
                if(notificationMenuEnabled)
                    {
                    if(canWriteSettings())
                        requestStoragePermission(REQUEST_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                    }
                break;

            case MENU_GROUP_MANUAL_ALARM:
                if(alarmMenuEnabled)
                    {
                    if(canWriteSettings())
                        requestStoragePermission(REQUEST_EXTERNAL_STORAGE_ALARM, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_ALARM, itemId);
                    }
                break;

            // Share the selected track
            case MENU_GROUP_MANUAL_SHARE:
                if(shareMenuEnabled)
                    {
                    Intent intent = null;

                    if(playlist != null)
                        {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if(trackItem != null)
                            {
                            String stringToSend = formatListeningText(trackItem);
                            // formatListeningText always passes its text through the listening_to
                            // format, so the app-name fallback applies only if that format yields
                            // an empty string.
                            if(stringToSend.length() == 0)
                                stringToSend = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, stringToSend);
                            }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if(intent != null)
                        startActivity(intent);
                    }
                break;

            // Display track info for the selected track
            case MENU_GROUP_TRACK_INFO:
                if(playlist != null)
                    {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if(trackItem != null)
                        {
                        trackItem.type.isLiveStream();
                        // The item must be stored before showDialog: onPrepareDialog reads
                        // gettingTrackItem to start the fetch, and posts AudioToastRunnable
                        // instead when it is null.
                        gettingTrackItem = trackItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                break;

            // Download the selected track and play it when done
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if(playlist != null)
                    {
                    AudioItem trackItem = playlist.getItem(itemId);
                    // Only cacheable, non-live items are downloaded. With the cache service bound,
                    // the download is requested directly; otherwise a DOWNLOAD intent starts the
                    // service, with AUTOPLAY set to the same value as the direct call's last
                    // argument.
                    if(trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                        {
                        if(cacheService != null)
                            cacheService.download(trackItem.uri, false, true);
                        else
                            {
                            Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                            startService(intent);
                            }
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                        }
                    }
                break;

            // Download the selected track
            case MENU_GROUP_DOWNLOAD:
                if(playlist != null)
                    {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if(trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                        {
                        if(cacheService != null)
                            cacheService.download(trackItem.uri, false, false);
                        else
                            {
                            Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
                            startService(intent);
                            }
                        }
                    }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                if(playlist != null && cacheService != null)
                    {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if(trackItem != null)
                        cacheService.cancelDownload(trackItem.uri);
                    }
                break;

            case MENU_GROUP_PLAY:
                playTrack(itemId);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PLAY_AND_CLOSE:
                playTrack(itemId);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing; otherwise the item does nothing.
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                break;

            case MENU_GROUP_STOP_PLAYING:
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                break;

            // Start playing from the beginning
            case MENU_GROUP_RESET_PLAYBACK:
                if(audioService != null && playlist != null)
                    {
                    boolean reset;
                    // For the current track, the service seeks to 0 and the cached progress is
                    // zeroed. For any other track, only the cached progress is zeroed, which needs
                    // a bound cache service. The list is redrawn only when something was reset.
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(cacheService != null)
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        reset = true;
                        }
                    else if(cacheService != null)
                        {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        reset = true;
                        }
                    else
                        reset = false;

                    if(reset)
                        {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                        }
                    }
                break;

            // Delete the downloaded file of the selected track
            case MENU_GROUP_DELETE_FILE:
                if(playlist != null)
                    {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if(trackItem != null)
                        {
                        // Deletes through the bound service directly, or otherwise through a
                        // DELETE intent to AudioCacheService.
                        if(cacheService != null)
                            cacheService.deleteCacheFile(trackItem.uri);
                        else
                            {
                            Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                            }
                        }
                    }
                break;

            default:
                return super.onContextItemSelected(item);
            }
        }
    else
        rc = super.onContextItemSelected(item);

    return rc;
    }


@Override
public void onCreate(Bundle savedInstanceState)
    {
    // Order matters: the controls stub is inflated before play, pause or the indicators are looked
    // up, and recyclerView and layoutManager exist before refreshTrackList can run in the resource
    // branch below.
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio272208_activity_title);

    // Inflate the music controls
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if(stub != null)
        {
        stub.setLayoutResource(R.layout.music_controls);
        // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead of
        // being given a new one.
        stub.setInflatedId(-1);
        View inflated = stub.inflate();
        if(inflated == null)
            stub.setVisibility(View.GONE);
        }

    if(playButton == null)
        playButton = (ImageButton) findViewById(R.id.play);
    if(playButton != null)
        playButton.setOnClickListener(this);

    if(pauseButton == null)
        pauseButton = (ImageButton) findViewById(R.id.pause);
    if(pauseButton != null)
        pauseButton.setOnClickListener(this);

    ImageButton imgButton = (ImageButton) findViewById(R.id.prev);
    if(imgButton != null)
        imgButton.setOnClickListener(this);

    imgButton = (ImageButton) findViewById(R.id.next);
    if(imgButton != null)
        imgButton.setOnClickListener(this);

    imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if(imgButton != null)
        imgButton.setOnClickListener(this);

    imgButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if(imgButton != null)
        imgButton.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The layout must contain R.id.recycler, because it is used without a null check.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if(accentColor == -1)
        accentColor = AppUtils.getDefaultColor(this);

    boolean showTrackInfoOnInitialize;
    if(savedInstanceState != null)
        {
        // Restore the track info dialog state
        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        lastBadHtml = savedInstanceState.getString("LastBad7Html");
        gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        // A fetch that was still running counts like a showing dialog, so the stale-playlist
        // reload below uses an age limit of 0 instead of one day.
        showTrackInfoOnInitialize = gettingTrackItem != null ? true : showingTrackInfo;

        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        statusText = savedInstanceState.getString("StatusText");
        if(statusText != null)
            setTrackTitle(statusText);

        startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
    else
        showTrackInfoOnInitialize = false;

    pendingRefresh = false;

    // If the manager is already loading or expanding, its broadcast will deliver the playlist
    // later, so only the refresh flags are set up. Otherwise, an expandable playlist is loaded
    // from its saved file, and a fixed one is built from the four resource arrays and shown at
    // once.
    if(!Audio272208_PlaylistManager.isLoadingOrExpanding(this))
        {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio272208_track_types, R.array.Audio272208_track_files);
        if(playlistExpandable)
            {
            needRefreshAction = true;  // Enable the refresh button in the menu

            // 86400000 ms is 24 × 60 × 60 × 1000, a one-day age limit.
            loadPlaylistIfStale(!showingTrackInfo && !showTrackInfoOnInitialize ? 86400000L : 0L);
            }
        // Otherwise build the playlist from the built-in resources
        else
            {
            PlaylistExpander expander = new PlaylistExpander(this);
            expander.key = "Audio272208/playlist_755302_544913_272208";
            expander = expander.fromResources(this,
                R.array.Audio272208_track_files,
                R.array.Audio272208_track_titles,
                R.array.Audio272208_track_descriptions,
                R.array.Audio272208_track_types);
            expander.source = PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.className = getClass().getName();

            playlist = expander.build();
            refreshTrackList();
            }
        }
    else
        {
        // On a fresh start, the flags are computed from the resources; after recreation, the
        // restored values are kept.
        if(savedInstanceState == null)
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio272208_track_types,
                R.array.Audio272208_track_files);

        // Resumes the refresh animation for an expansion that is still running from before this
        // instance was created.
        if(Audio272208_PlaylistManager.isExpanding(this))
            startRefreshAnimation();
        }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if(display != null)
        lastRotation = display.getRotation();

    // Applied first with -1, meaning toolbar theme colors; onToolbarSwatchReady reapplies with the
    // requested accent.
    applyThemeColor(-1);
    }


@Override
protected Dialog onCreateDialog(int id)
    {
    Dialog dialog;
    // Runs when a dialog id is first shown or after removeDialog, while the contents are filled
    // each time in onPrepareDialog. Closing the info dialog by OK or cancel clears
    // showingTrackInfo, so recreation does not reopen it. Cancelling the progress dialog cancels
    // the running fetch and removes the dialog, so the next request builds a new one.
    switch(id)
        {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setIcon(0).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                    {
                    showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                @Override
                public final void onCancel(DialogInterface dialog)
                    {
                    showingTrackInfo = false;
                    }
                }).create();
            break;

        case DIALOG_TRACK_INFO_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                @Override
                public final void onCancel(DialogInterface dialog)
                    {
                    // Without a running task, cancelling does nothing else, and the dialog stays
                    // managed.
                    if(trackInfoTask != null)
                        {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
    // The share item is kept on the action bar only when shareOptionEnabled is set. The refresh
    // item stays only for expandable playlists and, once found, starts any animation requested
    // before the menu existed.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Show the share item on the action bar if it's enabled, otherwise remove it
    if(shareOptionEnabled)
        {
        MenuItem menuItem = menu.findItem(R.id.share);
        if(menuItem != null)
            {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(menuItem != null)
                {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
    else
        menu.removeItem(R.id.share);

    // The refresh button is only needed for expandable playlists
    if(needRefreshAction)
        {
        refreshMenuItem = menu.findItem(R.id.refresh);
        if(startProgressPending)
            startRefreshAnimation();
        }
    else
        {
        refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
        }

    return super.onCreateOptionsMenu(inflater, menu, false);
    }


@Override
protected void onDestroy()
    {
    // Services were already unbound in onStop; here a running track info fetch is cancelled and
    // the service reference is finally dropped.
    super.onDestroy();

    // Cancel the track info task
    if(trackInfoTask != null)
        {
        trackInfoTask.cancel(true);
        trackInfoTask = null;
        }
    gettingTrackItem = null;

    audioService = null;
    }


@Override
public boolean onOptionsItemSelected(MenuItem item)
    {
    boolean success;

    // Handled items return true without reaching the base class. Items left false, including both
    // shuffle choices, also reach super.onOptionsItemSelected through the final ||.
    switch(item.getItemId())
        {
        case R.id.goto_current_track:
            // This item always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            success = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before expanding, so the rebuilt list can return to it.
            savePlaybackPosition();
            expandPlaylist();
            getAudioEventName();
            getActivityTitleForAnalytics();
            success = true;
            break;

        case R.id.repeat_mode_all:
            // The repeat choices need a playlist; without one they return false, and the base
            // class sees the item.
            if(playlist != null)
                {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                success = true;
                break;
                }
            success = false;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
                {
                setRepeatMode(RepeatMode.OFF, null);
                success = true;
                break;
                }
            success = false;
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
                {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                success = true;
                break;
                }
            success = false;
            break;

        case R.id.share:
            {
            String messageToSend = "";
            // Share text prefers the service's now-playing text, unless it is the no_track
            // placeholder, followed by the uri of a remote current item. Without a service track,
            // it uses the playlist's current item, and the app-name version is the last fallback.
            if(audioService != null && audioService.hasTrack())
                {
                String trackName = audioService.getNowPlayingText();
                if(trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                    messageToSend = getString(R.string.listening_to, trackName);

                AudioItem trackItem = audioService.getCurrentItem();
                if(trackItem != null && trackItem.isRemote())
                    {
                    if(messageToSend.length() > 0)
                        messageToSend = messageToSend + " ";
                    messageToSend = messageToSend + trackItem.uri;
                    }
                }
            else if(playlist != null && playlist.getCurrentIndex() != -1)
                messageToSend = formatListeningText(playlist.getCurrentItem());

            if(messageToSend.length() == 0)
                messageToSend = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, messageToSend);
            startActivity(intent);
            success = true;
            break;
            }

        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            success = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            success = false;
            break;

        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            success = true;
            break;

        default:
            success = false;
            break;
        }

    return success || super.onOptionsItemSelected(item);
    }


@Override
protected void onPause()
    {
    // Scroll and playback position are saved on every pause. retainingConfig is reset here, and
    // only onRetainCustomNonConfigurationInstance sets it again.
    super.onPause();
    savePlaybackPosition();
    retainingConfig = false;
    }


@Override
protected void onPrepareDialog(int id, Dialog dialog)
    {
    // Runs on every showDialog, including re-shows after recreation.
    super.onPrepareDialog(id, dialog);

    if(id == DIALOG_TRACK_INFO)
        {
        // Each section (artist, album, year, stream status and description) shows its heading,
        // divider and text only when its text is non-empty; a missing title shows
        // track_has_no_title.
        if(showingTrackInfo && trackInfoView != null)
            {
            // Show only the parts of the dialog that have text
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if(textView != null)
                {
                if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                    textView.setText(trackInfoTitle);
                else
                    textView.setText(getString(R.string.track_has_no_title));
                }

            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                if(headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if(lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if(textView != null)
                    {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                    }
                }
            else
                {
                if(headingView != null)
                    headingView.setVisibility(View.GONE);
                if(lineView != null)
                    lineView.setVisibility(View.GONE);
                if(textView != null)
                    textView.setVisibility(View.GONE);
                }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                if(headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if(lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if(textView != null)
                    {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                    }
                }
            else
                {
                if(headingView != null)
                    headingView.setVisibility(View.GONE);
                if(lineView != null)
                    lineView.setVisibility(View.GONE);
                if(textView != null)
                    textView.setVisibility(View.GONE);
                }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                if(headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if(lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if(textView != null)
                    {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                    }
                }
            else
                {
                if(headingView != null)
                    headingView.setVisibility(View.GONE);
                if(lineView != null)
                    lineView.setVisibility(View.GONE);
                if(textView != null)
                    textView.setVisibility(View.GONE);
                }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                if(headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if(lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if(textView != null)
                    {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                    }
                }
            else
                {
                if(headingView != null)
                    headingView.setVisibility(View.GONE);
                if(lineView != null)
                    lineView.setVisibility(View.GONE);
                if(textView != null)
                    textView.setVisibility(View.GONE);
                }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                if(headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if(lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if(textView != null)
                    {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Restore the scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted, so it runs after the dialog is laid out and the saved
                    // offset can be reached.
                    if(scrollView != null)
                        scrollView.post(new Runnable()
                            {
                            @Override
                            public final void run()
                                {
                                scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
            else
                {
                if(headingView != null)
                    headingView.setVisibility(View.GONE);
                if(lineView != null)
                    lineView.setVisibility(View.GONE);
                if(textView != null)
                    textView.setVisibility(View.GONE);
                }
            }
        }

    else if(id == DIALOG_TRACK_INFO_PROGRESS)
        {
        // The fetch starts here rather than when the menu item is chosen, so a progress dialog
        // restored after recreation starts a new fetch for the saved item.
        final AudioItem trackItem = gettingTrackItem;
        if(trackItem != null)
            {
            // A live stream fetches HTML metadata unless its uri equals lastBadHtml; in that case
            // the info is shown at once with empty metadata.
            if(trackItem.type.isLiveStream())
                {
                if(isDifferentFromLastHtml(trackItem.uri))
                    {
                    gettingTrackItem = trackItem;
                    AudioLoadCallback listener = new AudioLoadCallback(this, trackItem);

                    // Get the shoutcast metadata of the stream
                    HtmlFetchTask metadataTask = new HtmlFetchTask(listener);
                    // The task is kept, so cancelling the progress dialog or onDestroy can stop
                    // it.
                    trackInfoTask = metadataTask;
                    metadataTask.execute(new String[]{trackItem.uri});
                    }
                else
                    showTrackInfo(trackItem, TrackMetadata.empty());
                }
            else
                {
                // Remember the item we are getting the track info for so we can show it when its info is available.
                gettingTrackItem = trackItem;

                // Other tracks read their info from the packaged asset or from the stream, and the
                // callback receives the result for the saved item.
                AudioTrackInfoCallback listener = new AudioTrackInfoCallback(this, trackItem);

                // Read the info from the asset file or from the stream
                if(trackItem.isAsset())
                    {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    trackInfoTask = assetTask;
                    try
                        {
                        String assetPathFilename = trackItem.uri;
                        String trackDirectory = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3", while a null
                        // or empty folder leaves "a.mp3".
                        String assetPath = trackDirectory != null && !"".equals(trackDirectory) ? trackDirectory + "/" + assetPathFilename : assetPathFilename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                    catch(IOException exception)
                        {
                        // If the asset cannot be opened, the fetch state is cleared and
                        // AudioShowInfoRunnable is posted for the item instead.
                        exception.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;

                        if(handler != null)
                            handler.post(new AudioShowInfoRunnable(this, trackItem));
                        }
                    }
                else
                    {
                    StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{trackItem.uri});
                    }
                }
            }
        else if(handler != null)
            handler.post(new AudioToastRunnable(this));
        }
    }


/**
 * Called prior to the options menu being shown so we can check the current shuffle and repeat modes.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu)
    {
    // Checks the shuffle and repeat choices from the stored modes each time the menu is prepared,
    // so the submenus agree with the icons.
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if(menuItem != null)
        {
        SubMenu subMenu = menuItem.getSubMenu();
        if(subMenu != null)
            {
            MenuItem modeItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(modeItem != null)
                modeItem.setChecked(true);
            }
        }

    menuItem = menu.findItem(R.id.repeat_mode);
    if(menuItem != null)
        {
        SubMenu subMenu = menuItem.getSubMenu();
        if(subMenu != null)
            {
            RepeatMode repeatMode = getRepeatMode();
            int id;
            switch(repeatMode)
                {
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

            MenuItem modeItem = subMenu.findItem(id);
            if(modeItem != null)
                modeItem.setChecked(true);
            }
        }

    return super.onPrepareOptionsMenu(menu);
    }


@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    // The stored pendingRequestType is the track position. A denied or empty result does nothing,
    // and the pending values are cleared for every request code.
    switch(requestCode)
        {
        case REQUEST_EXTERNAL_STORAGE_RINGTONE:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setSystemSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            break;

        case REQUEST_EXTERNAL_STORAGE_NOTIFICATION:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setSystemSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case REQUEST_EXTERNAL_STORAGE_ALARM:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setSystemSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

    pendingRequestCode = -1;
    pendingRequestType = -1;
    }


@Override
protected void onRestart()
    {
    // Only expandable playlists act on restart: an EXPANDED status re-expands, a SAVED status
    // reloads if the file is older than a day, and ads refresh only on this path.
    super.onRestart();

    if(playlistExpandable)
        {
        AdManager.refresh();

        PlaylistStatus status = Audio272208_PlaylistManager.getStatus(this);
        if(status == PlaylistStatus.EXPANDED)
            expandPlaylist();
        else if(status == PlaylistStatus.SAVED)
            loadPlaylistIfStale(86400000L);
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
    // The flag stays set until the next onPause clears it.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
    }


@Override
public void onSaveInstanceState(Bundle outState)
    {
    // Keys must match those read in onCreate, including "LastBad7Html". The scroll offset is read
    // from the live dialog only while it is showing; otherwise that key is not written here, and
    // onCreate falls back to 0.
    super.onSaveInstanceState(outState);

    if(gettingTrackItem != null)
        outState.putParcelable("GettingTrackInfo", gettingTrackItem);
    outState.putString("LastBad7Html", lastBadHtml);

    // Remember that track info dialog is showing so it can be restored if the orientation changes.
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if(showingTrackInfo && trackInfoView != null)
        {
        View v = trackInfoView.findViewById(R.id.scrollview);
        if(v != null)
            {
            trackInfoScrollY = v.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
    }


@Override
protected void onStart()
    {
    super.onStart();

    // Binding is asynchronous, so the updateProgressBar call at the end may find no service and
    // leave the seek bar disabled until onServiceConnected calls it again.
    playerPreference = PodcastPreferences.getPlayerType(this);

    // Bind to the audio service
    if(!serviceBound && !serviceBinding)
        {
        serviceBinding = true;

        Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

    if(!cacheServiceBound)
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

    // Set up music player receiver
    if(audioServiceReceiver == null)
        {
        // Receivers are created and registered only when their field is null, and onStop
        // unregisters and nulls them, so each start registers each receiver once. The three
        // receivers cover audio service state, SetRingtoneService results and playlist manager
        // results.
        IntentFilter intentFilter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
        intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
        intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
        intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        audioServiceReceiver = new AudioServiceReceiver();
        if(audioServiceReceiver != null)
            registerReceiver(audioServiceReceiver, intentFilter);
        }

    // Set up ringtone receiver
    if(ringtoneReceiver == null)
        {
        IntentFilter intentFilter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
        intentFilter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        ringtoneReceiver = new SetRingtoneReceiver();
        if(ringtoneReceiver != null)
            registerReceiver(ringtoneReceiver, intentFilter);
        }

    // Set up playlist manager receiver
    if(playlistReceiver == null)
        {
        IntentFilter intentFilter = new IntentFilter("com.sytabex.musikpopsunda.Audio272208.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intentFilter.addAction("com.sytabex.musikpopsunda.Audio272208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction("com.sytabex.musikpopsunda.Audio272208.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intentFilter.addAction("com.sytabex.musikpopsunda.Audio272208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intentFilter.addAction("com.sytabex.musikpopsunda.Audio272208.PlaylistManager.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        playlistReceiver = new PlaylistManagerReceiver();
        if(playlistReceiver != null)
            registerReceiver(playlistReceiver, intentFilter);
        }

    // Update the user interface
    updateProgressBar();
    }


@Override
protected void onStop()
    {
    super.onStop();

    // The playlist is saved on stop unless the manager is already saving or expanding.
    if(playlistExpandable && !Audio272208_PlaylistManager.isSavingOrExpanding(this))
        savePlaylist();

    // The cache task is cancelled, so it stops before the next track, and its onPostExecute skips
    // the list update.
    if(cacheCheckTask != null)
        {
        cacheCheckTask.cancel(true);
        cacheCheckTask = null;
        }

    if(serviceBound)
        {
        unbindService(audioServiceConnection);
        serviceBound = false;
        serviceBinding = false;
        }

    if(cacheServiceBound)
        {
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        }

    // Release receivers
    if(audioServiceReceiver != null)
        {
        unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
        }

    if(ringtoneReceiver != null)
        {
        unregisterReceiver(ringtoneReceiver);
        ringtoneReceiver = null;
        }

    if(playlistReceiver != null)
        {
        unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
        }

    // Cached views are dropped, so the next start looks them up again. The blinker is stopped and
    // the time text left visible, so it cannot stay hidden.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
    if(textBlinker != null)
        textBlinker.stop();
    if(currentTimeView != null)
        currentTimeView.setVisibility(View.VISIBLE);
    }


@Override
protected void onToolbarSwatchReady(int toolbarSwatchColor, int accentColorRequested)
    {
    // -1 means there is no swatch color; otherwise the controls bar takes the toolbar color. The
    // requested accent is reapplied either way.
    if(toolbarSwatchColor != -1)
        {
        toolbarColor = toolbarSwatchColor;
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
        if(linearLayout != null)
            linearLayout.setBackgroundColor(toolbarColor);
        }

    applyThemeColor(accentColorRequested);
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

    //****************************************************************************
    // Inner classes
    //****************************************************************************

    /**
     * Receives intents from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
        {
        /**
         * Registered in onStart for RINGTONE_SET and ERROR broadcasts from SetRingtoneService and
         * unregistered in onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();
            if("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action))
                { }
            else if("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action))
                { }
            }
        }


/**
 * On PLAYLIST_LOADED and PLAYLIST_EXPANDED, the manager's current playlist replaces ours, takes
 * the stored modes and is synced into the service. LOADED also saves it, refreshes the progress
 * bar and restarts the blinker for a paused player, while EXPANDED stops the refresh animation.
 * PLAYLIST_NOT_LOADED falls back to expanding from resources, and an ERROR with status
 * ERROR_EXPANDING stops the animation.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
        {
        String action = intent.getAction();
        if("com.sytabex.musikpopsunda.Audio272208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
            // Only hand the playlist to the service if it isn't using a different one
            boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getShuffleMode();

            Playlist newPlaylist = Audio272208_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null)
                {
                playlist = newPlaylist;
                // Modes come from shared preferences, so the user's stored choice overrides
                // whatever the loaded playlist carried.
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncWithServicePlaylist(playlist);

                refreshTrackList();
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
                savePlaylist();

                // Runs after syncWithServicePlaylist, which may already have handed the playlist
                // over; this second hand-off also resets startIndex.
                if(updateService)
                    {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    }

                updateProgressBar();

                if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused)
                    if(textBlinker != null)
                        textBlinker.start();
                }
            }

        else if("com.sytabex.musikpopsunda.Audio272208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
            expandPlaylist();
            }

        else if("com.sytabex.musikpopsunda.Audio272208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
            boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getShuffleMode();

            Playlist newPlaylist = Audio272208_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null)
                {
                playlist = newPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncWithServicePlaylist(playlist);

                refreshTrackList();
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());

                if(updateService)
                    {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    }
                }

            stopRefreshAnimation();
            }

        else if("com.sytabex.musikpopsunda.Audio272208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

        else if("com.sytabex.musikpopsunda.Audio272208.PlaylistManager.broadcast.ERROR".equals(action))
            {
            String stringValue = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
            if(stringValue != null)
                {
                // valueOf throws IllegalArgumentException if the STATUS extra is not a
                // PlaylistStatus name.
                PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
                switch(status)
                    {
                    case ERROR_EXPANDING:
                        // Stop the refresh button playing its progress animation
                        stopRefreshAnimation();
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
 * Receives state, position, text and error broadcasts from the audio service.
 */
public class AudioServiceReceiver extends BroadcastReceiver
    {
    /**
     * Every broadcast is ignored unless the service is playing our playlist. STATE_CHANGED maps
     * Preparing, Playing, Stopped and Paused onto the title, buttons, seek bar and blinker and
     * then redraws the list. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the
     * title, and ERROR shows its message as the title.
     */
    @Override
    public void onReceive(Context context, Intent intent)
        {
        String action = intent.getAction();
        if(isPlayingCurrentPlaylist())
            {
            if("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action))
                {
                String stateName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name makes it throw IllegalArgumentException.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch(state)
                    {
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        if(textBlinker != null && currentTimeView != null)
                            {
                            textBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                            }

                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // After onStop, the seek bar reference is null, so Stopped looks it up
                        // again before resetting it.
                        if(seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        if(textBlinker != null && currentTimeView != null)
                            {
                            textBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                            }

                        // After a stop, replace the title with a blank
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // updateProgressBar restarts the one-second updater, which stops by itself
                        // once playing ends.
                        updateProgressBar();
                        updatePlayPauseButtons(true);
                        if(textBlinker != null && currentTimeView != null)
                            {
                            textBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                            }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if(textBlinker != null)
                            textBlinker.start();
                        break;

                    default:
                        break;
                    }

                // Update the list to show the current state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                }

            else if("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action))
                {
                if(seekBar != null)
                    {
                    int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    }
                }

            else if("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                String title = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A real text becomes a blank while the service is
                // stopped, unless the title already shows no_track, matching the Stopped case
                // above.
                if(title != null && title.length() != 0)
                    {
                    // Keep the title blank while stopped
                    if(audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                    }
                else
                    title = getString(R.string.no_track);
                setTrackTitle(title);
                }

            else if("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action))
                { }

            else if("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action))
                {
                String errorMessage = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


/**
 * Brings the cache states of the playlist's tracks in line with the files and the audio service.
 */
final class CacheCheckTask extends AsyncTask
    {
    /**
     * doInBackground reads the activity's playlist and services on a worker thread and returns
     * whether any cache entry changed. onPostExecute, on the main thread, redraws the list only
     * when something changed and the task was not cancelled. Cancellation is checked before each
     * track.
     */
    Audio272208 activity;

    @Override
    protected final Object doInBackground(Object[] params)
        {
        boolean cacheUpdated;

        if(activity.playlist != null && activity.cacheService != null)
            {
            // With caching disabled, the file check fails for every entry, so every downloaded
            // flag is cleared; with it enabled, only entries whose file is missing are cleared.
            boolean fileCheckEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

            if(activity.audioService != null)
                {
                boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // Outside our playlist, the current track is AudioItem.empty(), and the mirroring
                // step below also requires currentPlaylist.
                AudioItem currentTrack = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = activity.playlist.size();
                cacheUpdated = false;
                for(int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                    AudioItem trackItem = activity.playlist.getItem(trackIndex);
                    if(trackItem != null)
                        {
                        String url = trackItem.uri;
                        boolean isCurrentTrack = trackItem.matches(currentTrack);

                        if(activity.cacheService.contains(url))
                            {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            // Forget downloads whose file is gone
                            if(cacheItem.downloaded && !(fileCheckEnabled && activity.cachedFileExists(url)))
                                {
                                activity.cacheService.setDownloaded(url, false);
                                cacheUpdated = true;
                                }

                            CacheState cacheState = cacheItem.state;
                            // A queued entry starts downloading when auto-download is on and the
                            // track is cacheable and not live. A PLAYING or STREAMING entry that
                            // is not the service's current track in our playlist is reset to
                            // STOPPED.
                            if(autoDownloadEnabled && cacheState == CacheState.QUEUED)
                                {
                                if(trackItem.isCacheable() && !trackItem.type.isLiveStream())
                                    activity.cacheService.download(trackItem.uri, false, false);
                                }
                            else if((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!currentPlaylist || !isCurrentTrack))
                                {
                                activity.cacheService.setStatus(url, CacheState.STOPPED);
                                cacheUpdated = true;
                                }
                            }

                        // Mirror the service state on the current track
                        if(currentPlaylist && isCurrentTrack)
                            {
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing and PAUSED while paused; any other service state
                            // leaves the entry unchanged.
                            if(activity.audioService.isPlaying())
                                {
                                if(activity.audioService.isStreaming())
                                    {
                                    activity.cacheService.setStatus(url, CacheState.STREAMING);
                                    cacheUpdated = true;
                                    }
                                else
                                    {
                                    activity.cacheService.setStatus(url, CacheState.PLAYING);
                                    cacheUpdated = true;
                                    }
                                }
                            else if(activity.audioService.isPaused())
                                {
                                activity.cacheService.setStatus(url, CacheState.PAUSED);
                                cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
            else
                {
                // Without a service, only the downloaded flags are checked, and no playback states
                // change.
                int trackCount = activity.playlist.size();
                cacheUpdated = false;
                for(int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                    AudioItem trackItem = activity.playlist.getItem(trackIndex);
                    if(trackItem != null)
                        {
                        String url = trackItem.uri;
                        if(activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded && !(fileCheckEnabled && activity.cachedFileExists(url)))
                            {
                            activity.cacheService.setDownloaded(url, false);
                            cacheUpdated = true;
                            }
                        }
                    }
                }
            }
        else
            cacheUpdated = false;

        return cacheUpdated;
        }

    @Override
    protected final void onCancelled()
        {
        }

    @Override
    protected final void onPostExecute(Object result)
        {
        // doInBackground always returns a boolean, so the cast never sees null.
        Boolean cacheUpdated = (Boolean) result;

        if(!isCancelled() && cacheUpdated && activity.recyclerView != null)
            {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
            }
        }
    }
}
