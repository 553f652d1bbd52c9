/*
 * Runs an audio player screen that lists a playlist in a RecyclerView, drives playback through a
 * bound AudioService, and keeps per-track cache state in step with a bound AudioCacheService. The
 * playlist comes straight from resource arrays or, when it is expandable, from
 * Audio272214_PlaylistManager, which loads, expands and saves it and reports back by broadcast to
 * PlaylistManagerReceiver. Player commands go to the service as intents, and its state, position
 * and now-playing text come back as broadcasts to AudioServiceReceiver, which updates the seek
 * bar, title and play/pause buttons. Context menu entries set a track as a ringtone, notification
 * or alarm sound after a chain of settings and storage permission checks, share it, manage its
 * cache entry, or show its track info in managed dialogs. Bindings and receivers are made in
 * onStart and released in onStop, so code that needs a service checks audioService and
 * cacheService for null.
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
import android.widget.AdapterView;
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
 * Acts as its own click listener for the control buttons and as the playlist adapter's item-click
 * and context-menu listener, so button presses and row actions all come back into this class.
 */
public class Audio272214 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One helper shared by every instance of this screen; only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Text for the track info dialog. showTrackInfo fills these fields, onPrepareDialog copies
     * them into the views, and onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoShoutcast;
    /**
     * Vertical scroll offset of the dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it after layout; 0 opens the dialog at the top.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoArtist;
    String trackInfoAlbum;
    private TextView titleText;
    /**
     * Last text given to setTitleText. It is kept even when the view is missing, so it can be
     * saved, restored and compared against the no_track placeholder.
     */
    private String statusText;
    /**
     * The visibility the next blink tick applies. It flips on every tick, so the current time
     * alternates between shown and hidden.
     */
    private boolean blinkOn = false;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Set once bindService has been called for the player, before the connection arrives, so
     * onStart and playTrackAt do not bind a second time. Only onStop clears it, after unbinding.
     */
    private boolean serviceBindRequested = false;
    /**
     * True from cacheConnection's connect callback until onStop unbinds or the service disconnects
     * unexpectedly.
     */
    private boolean cacheBound;
    /**
     * True when the track arrays describe a playlist that the playlist manager service must build.
     * It decides whether the playlist is loaded by the service, refreshed in onRestart and saved
     * in onStop.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * Background reconciliation started on each cache connection; onStop cancels it and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Switches for the context-menu entries and the action-bar share icon. onCreateContextMenu and
     * onContextItemSelected both check them, so clearing one hides its entry and also ignores a
     * stale selection of it.
     */
    private boolean notificationMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * -1 means not yet resolved. onCreate replaces it with AppUtils.getDefaultColor, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int defaultColor = -1;
    /**
     * The playlist shown in the list. After the service connects this may be the very object the
     * service plays, so index changes made here are seen by the service too.
     */
    private Playlist playlist;
    /**
     * Set by playerConnection and cleared in onDestroy. It stays null until the first connection,
     * so every use checks it.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private AudioCacheService cacheService;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession trackLoader;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Restored from and written to the instance state; isNewErrorHtml compares its argument
     * against this value.
     */
    volatile String lastErrorHtml;
    /**
     * Tint for active controls and mode indicators. applyToolbarColors overwrites this starting
     * value once the toolbar theme or swatch colour is known.
     */
    private int activeColor = -536870913;
    /**
     * Tint for indicators in their off state. applyToolbarColors derives it from activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the one in
     * showTrackInfo, run on the UI thread even when they are posted from a background task.
     */
    private final Handler handler = new Handler();
    /**
     * Registered in onStart and unregistered in onStop; null means not registered.
     */
    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.sytabex.musikpopsunda.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.sytabex.musikpopsunda.R.string.Audio272214_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * True while the track info dialog should be on screen. The dialog's OK and cancel handlers
     * clear it, and onCreate reads it to choose the max age for the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    int lastRotation = -1;
    /**
     * Builds the share text for one track. It takes the title, then a parenthesised list of
     * whichever of artist, album and year are non-empty, then the uri for remote items, and wraps
     * the result in the listening_to string. For title Song, artist Ann and year 1999 with no
     * album, it gives Song (Ann, 1999); with only the album Best, it gives Song (Best). A null
     * item, or an item with neither title nor uri, passes an empty string to listening_to.
     */
    private String describeItem(AudioItem item) {
        StringBuilder description = new StringBuilder();
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistHasText = artist != null && artist.length() > 0;
                boolean albumHasText = album != null && album.length() > 0;
                boolean yearHasText = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists, so a bare title
                // never gets an empty pair.
                if (artistHasText || albumHasText || yearHasText) {
                    description.append(title).append(" ").append("(");
                    // Each branch writes the first detail present without a comma and puts a comma
                    // and space before each later one.
                    if (artistHasText) {
                        description.append(artist);
                        if (albumHasText) {
                            description.append(", ").append(album);
                        }
                        if (yearHasText) {
                            description.append(", ").append(year);
                        }
                    } else if (albumHasText) {
                        description.append(album);
                        if (yearHasText) {
                            description.append(", ").append(year);
                        }
                    } else if (yearHasText) {
                        description.append(year);
                    }
                    description.append(")");
                } else {
                    description.append(title);
                }
                // Only remote items get their uri after the title and details; a titled local item
                // is described by text alone.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description.append(" ");
                    }
                    description.append(item.uri);
                }
            } else {
                // Without a title the uri becomes the whole description, and a null or empty uri
                // leaves the description empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description.append(item.uri);
                }
            }
        }
        return getString(com.sytabex.musikpopsunda.R.string.listening_to, description.toString());
    }

    /**
     * Codes 1 to 3 go to requestPermissions for storage and come back to
     * onRequestPermissionsResult, where they select the sound type. Code 50 marks the system
     * write-settings screen in onActivityResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The request and track waiting on a permission answer. -1 in both means nothing is pending,
     * and every path that ends the flow, granted or refused, resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. If the permission is
     * already granted, it calls setAsSound at once with the RingtoneManager type for requestCode.
     * Otherwise it shows a rationale dialog first or asks directly, and onRequestPermissionsResult
     * finishes the job with the saved pending values.
     */
    private void requestStorageThenSetSound(int requestCode, int trackIndex) {

        // save these in case we need to request permission, below
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int writePermissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermissionStatus != PackageManager.PERMISSION_GRANTED) {
            // In the rationale branch nothing is requested yet; the dialog's OK button makes the
            // request later, so its listener reads the stored pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons, so which decides: OK asks the system,
                        // while Cancel or any other value abandons the pending request.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // allow permission
                                ActivityCompat.requestPermissions(Audio272214.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // explain why the permission is needed before asking again
                showPermissionDialog(getString(com.sytabex.musikpopsunda.R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                // request permission directly
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // set sound now - permission already granted
            switch (requestCode){
                case REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                // An unknown code sets no sound, and the pending values are still cleared below.
                default:
                    break;
            }
            // and forget about it afterward
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the PlaylistManager service to load the saved playlist.
     * @param maxAgeMillis the maximum allowed age of the saved playlist in milliseconds.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // Sends the LOAD action with the saved JSON file name. The outcome arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and
        // PLAYLIST_NOT_LOADED leads to expandPlaylist.
        Intent loadIntent = new Intent("com.sytabex.musikpopsunda.Audio272214.PlaylistManager.action.LOAD", null, this, Audio272214_PlaylistManager.class);
        loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272214_playlist.json");
        loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }
    /**
     * Ends a track info lookup. It drops the task, then on the UI thread closes the progress
     * dialog, fills the dialog fields and opens the info dialog. For example, item title Radio One
     * with metadata song title Morning Show gives Radio One, a blank line, then Morning Show as
     * the dialog title. With no metadata the title is the item title alone and the statistics
     * section stays hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Cleared before posting, so the progress dialog's cancel handler finds no task to cancel
        // once results are in.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            // Posted because the dialog and view calls must run on the UI thread, which owns the
            // handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    String separator = System.getProperty("line.separator");
                    // Null, or the TrackMetadata.empty() value compared by reference, counts as no
                    // metadata: the item title alone is used and trackInfoShoutcast is left empty.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String status;
                        // online is read as a flag, so any non-zero value shows the online status.
                        if (metadata.online != 0) {
                            status = getString(com.sytabex.musikpopsunda.R.string.metadata_status_online);
                        } else {
                            status = getString(com.sytabex.musikpopsunda.R.string.metadata_status_offline);
                        }
                        // Five lines, one per statistic, joined with the platform line separator.
                        // onPrepareDialog shows this block only when it is non-empty.
                        trackInfoShoutcast = status + separator
                                + getString(com.sytabex.musikpopsunda.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
                                + getString(com.sytabex.musikpopsunda.R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                                + getString(com.sytabex.musikpopsunda.R.string.metadata_max_listeners, metadata.maxListeners) + separator
                                + getString(com.sytabex.musikpopsunda.R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // instead of showing values left from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh lookup always opens at the top; only a recreated dialog restores a
                    // saved offset.
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog fills the views only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the visible playlist and to the service's playlist, repaints the
     * indicator, stores the mode under PLAYLIST_MODE, and shows an optional toast. The service's
     * list is shuffled only when there is no visible playlist or hasSameOrder reports the two
     * lists in different orders. So a list already shuffled through the visible playlist is not
     * shuffled a second time. loadShuffleMode reads the stored name back.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        // Mode 0 is MODE_PRIVATE. loadShuffleMode reads the same file and key, and commit writes
        // synchronously, so a load that follows sees the new value.
        SharedPreferences settings = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the indicator button announces the change with a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Tints the shuffle button: activeColor for SHUFFLE, and the default shuffle icon with
     * inactiveColor for SEQUENTIAL or any other value. SRC_IN keeps the icon's shape and replaces
     * its colours with the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(com.sytabex.musikpopsunda.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.sytabex.musikpopsunda.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the repeat state by icon and tint: the repeat-one icon in activeColor for ONE_TRACK,
     * the plain repeat icon in activeColor for ALL_TRACKS, and the plain icon in inactiveColor for
     * OFF or any other value.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(com.sytabex.musikpopsunda.R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.sytabex.musikpopsunda.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.sytabex.musikpopsunda.R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.sytabex.musikpopsunda.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, com.sytabex.musikpopsunda.R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.sytabex.musikpopsunda.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Passes the repeat mode to the service and the visible playlist, repaints the indicator, and
     * stores the mode under REPEAT_MODE for loadRepeatMode. The service is updated through its own
     * setter, so it changes even when no playlist is loaded. The toast follows the same
     * null-or-empty rule as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences settings = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows a two-button alert in which OK and Cancel both go to clickListener, which must tell
     * them apart by its which argument. Dismissing with back or an outside touch goes to
     * cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the service reports playing and
     * its playlist matches the visible one, so music from another playlist leaves this screen
     * offering play. Both buttons are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrentPlaylist = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.sytabex.musikpopsunda.R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.sytabex.musikpopsunda.R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and a file exists at the
     * path the service gives for that uri. Any missing piece gives false, which CacheSyncTask
     * treats as a missing file.
     */
    private boolean cacheFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * True for any non-null value that differs from lastErrorHtml, and false for null or an equal
     * value. onPrepareDialog uses it to decide whether a live stream gets a fresh fetch.
     */
    private boolean isNewErrorHtml(String html) {
        boolean showHtml = false;
        if (html != null && !html.equals(lastErrorHtml)) {
            showHtml = true;
        }
        return showHtml;
    }
    /**
     * First step of setting a sound on Android 6.0 and later when the app may not change system
     * settings. OK opens the system screen for this package with startActivityForResult, and
     * onActivityResult then continues with requestStorageThenSetSound using the stored pending
     * values. Cancel, dismissal or any other button abandons the request.
     */
    private void requestWriteSettingsThenSetSound(int requestCode, int trackIndex) {

        // save these in case we need to request permission, below
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // let the user allow changing system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: scheme limits the settings screen to this app's own entry.
                        intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showPermissionDialog(getString(com.sytabex.musikpopsunda.R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here; the result is read back with
        // canWriteSettings rather than from resultCode.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // the user granted the permission
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Runs only while both pending values are still set, so a request abandoned in
                    // the meantime does nothing.
                    requestStorageThenSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // the user did not grant the permission
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every request code, including the handled one, also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One reusable toast. setText on the existing instance replaces its message, so quick repeated
     * mode changes update a single toast instead of queueing several.
     */
    private Toast toast = null;

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Derives the control colours from a toolbar text colour: -1 asks for the toolbar theme's
     * primary colour, and any other value is used as given. inactiveColor starts equal to
     * activeColor and becomes the theme's secondary colour when a toolbar theme exists. Transport
     * buttons, the title and both time labels get activeColor, while shuffle and repeat get
     * inactiveColor.
     */
    private void applyToolbarColors(int textColor) {

        if (textColor == -1) {
            // use the toolbar theme's primary color
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, com.sytabex.musikpopsunda.R.attr.toolbar_theme);
            // A resource id of 0 means no toolbar theme attribute, which leaves activeColor at its
            // previous value.
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            activeColor = textColor;
        }

        // start off with same active color
        inactiveColor = activeColor;

        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, com.sytabex.musikpopsunda.R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
        }

        ImageView tmpButton;
        tmpButton = (ImageView) findViewById(com.sytabex.musikpopsunda.R.id.play);
        if (tmpButton != null) {
            tmpButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        tmpButton = (ImageView) findViewById(com.sytabex.musikpopsunda.R.id.pause);
        if (tmpButton != null) {
            tmpButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tmpStatus = (TextView) findViewById(com.sytabex.musikpopsunda.R.id.track_title);
        if (tmpStatus != null) {
            tmpStatus.setTextColor(activeColor);
        }
        TextView tmpTime = (TextView) findViewById(com.sytabex.musikpopsunda.R.id.time_current);
        if (tmpTime != null) {
            tmpTime.setTextColor(activeColor);
        }
        tmpButton = (ImageView) findViewById(com.sytabex.musikpopsunda.R.id.prev);
        if (tmpButton != null) {
            tmpButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        tmpButton = (ImageView) findViewById(com.sytabex.musikpopsunda.R.id.next);
        if (tmpButton != null) {
            tmpButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat take inactiveColor here whatever their current mode;
        // updateShuffleIndicator and updateRepeatIndicator apply the tint for each mode.
        tmpButton = (ImageView) findViewById(com.sytabex.musikpopsunda.R.id.indicator_shuffle);
        if (tmpButton != null) {
            tmpButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tmpButton = (ImageView) findViewById(com.sytabex.musikpopsunda.R.id.indicator_repeat);
        if (tmpButton != null) {
            tmpButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tmpTime = (TextView) findViewById(com.sytabex.musikpopsunda.R.id.time_total);
        if (tmpTime != null) {
            tmpTime.setTextColor(activeColor);
        }
    }

    /**
     * Hands one track to SetRingtoneService with the playlist folder and the RingtoneManager type.
     * Each check ends in a long toast instead when it fails: external storage mounted, a playlist
     * loaded, a valid index, a track that is not a live stream, and telephony for ringtones.
     * SetRingtoneReceiver is registered for the service's RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which leads to the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams are refused for every sound type, and the message names the
                    // type through getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.sytabex.musikpopsunda.R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.sytabex.musikpopsunda.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, com.sytabex.musikpopsunda.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.sytabex.musikpopsunda.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.sytabex.musikpopsunda.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Registered in onStart and unregistered in onStop, like the other receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Writes the total-time label, looking the view up lazily; a missing view is skipped.
     */
    private void setTotalTimeText(String seconds) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(com.sytabex.musikpopsunda.R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(seconds);
        }
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Plays one track. It marks the track current in the visible playlist, hands that playlist to
     * the service, and sends the service's play action with TRACK_INDEX. Nothing is sent when the
     * adapter has no item at that index or the service is not connected. If the service is not
     * bound yet, the same intent is used to bind, and onServiceConnected refreshes the seek bar;
     * otherwise the seek bar is refreshed here.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // Relies on recyclerView, which onCreate assigns.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            currentItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent loadIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            loadIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);
            startService(loadIntent);
            // clear the title view so it is looked up again
            titleText = null;
            // updateSeekBar fills the title only while titleText is null, so clearing it above
            // lets the new track's text replace the old one.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(loadIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Content view of the info dialog. onCreateDialog inflates it once, and onPrepareDialog fills
     * it each time the dialog shows.
     */
    private View trackInfoView;
    /**
     * The track whose info is being fetched. The context menu sets it before the progress dialog
     * shows, the instance state saves it so the lookup restarts after recreation, and it is
     * cleared when the lookup ends or is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup task, kept so the progress dialog's cancel handler and onDestroy can stop
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Receives the AudioService when the bind completes, then reconciles the service's playlist
     * with the visible one.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only because the service runs in this process, where the binder is
            // the ServiceBinder object itself, holding a reference to the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            // A service that is already paused starts the blinking time straight away.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes the visible playlist but does not start playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are painted from the stored preferences, not from either playlist.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connect, points the cache service at this screen's cache file and starts CacheSyncTask to
     * bring the cache database in line with the playlist. The task's activity field is set before
     * execute because doInBackground reads all its state through it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.requestCacheFile("Audio272214_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio272214.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops trackLoader.
            cacheBound = false;
            trackLoader = null;
        }
    };

    // blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks before the time label has been looked up change nothing, not even blinkOn.
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. Each run moves the seek bar and the
     * time label, then posts itself again only if isPlaying is still true, so pausing or stopping
     * ends the loop. A position of -1 means there is none: setProgress clamps it to the bar's
     * minimum and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blink and makes the time visible, so it is not left hidden mid-cycle; does nothing
     * until the label exists.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the seek bar and current time to zero, looking the bar up again if onStop dropped
     * it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.sytabex.musikpopsunda.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Repaints both indicators from the stored preference values.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    // hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist. When the service holds
        // no playlist, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Current-track recovery happens only when the service's list differs from the
                // activity's. If isSameAs also says it is a different list, the service keeps its
                // own list and the method returns without handing anything over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is used only while its item at that index is still the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first as an item and then by uri. For example, index -1 with
                    // current uri u, and u at position 5 of the new list, gives index 5.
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
                    // An item that is not found leaves index -1, and the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service had a
                // playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Writes the elapsed-time label, looking it up lazily; stopBlinking and the blink timer use
     * the same kept view.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(com.sytabex.musikpopsunda.R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Lower-cases the activity type and adds a suffix, giving audio_event.
     */
    private static String getAnalyticsEvent() {
        String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three sound types.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(com.sytabex.musikpopsunda.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(com.sytabex.musikpopsunda.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(com.sytabex.musikpopsunda.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Records the text in statusText even when the view is missing, so onSaveInstanceState keeps
     * it. The view is looked up again after onStop or playTrackAt clear it.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(com.sytabex.musikpopsunda.R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Created in onCreate; many handlers call recyclerView without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next service connection or adapter refresh starts the first track. onCreate
     * resets it to false.
     */
    private boolean refreshPending;
    /**
     * Builds an empty Playlist with the stored modes and this class name and publishes it through
     * Audio272214_PlaylistManager.setCurrentPlaylist. It then asks the manager to EXPAND it from
     * the four resource arrays and save it to the JSON file. The publish comes before startService
     * because the intent carries only resource ids and the file name. The result arrives as
     * PLAYLIST_EXPANDED, and the refresh action shown here is hidden again on that broadcast or on
     * an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {

        Intent loadIntent = new Intent(
                "com.sytabex.musikpopsunda.Audio272214.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272214_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio272214/playlist_755302_544913_272214";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Playlist currentPlaylist = expander.build();
        Audio272214_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", com.sytabex.musikpopsunda.R.array.Audio272214_track_files);
        loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", com.sytabex.musikpopsunda.R.array.Audio272214_track_titles);
        loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.sytabex.musikpopsunda.R.array.Audio272214_track_descriptions);
        loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.sytabex.musikpopsunda.R.array.Audio272214_track_types);
        loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272214_playlist.json");
        loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);

        showRefreshAction();
    }

    /**
     * Points the list at the current playlist. On first use it creates the adapter, with this
     * activity as its context, click listener and context-menu listener. It then scrolls to the
     * row savePlaybackState stored, or 0 when none was stored.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this, this, this, playlist, com.sytabex.musikpopsunda.R.layout.audio_list_row_audio272214);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                int listIndex = p.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts the first track only when the service is stopped, or is
            // paused on a different list, so a paused track of this list is not restarted.
            if (refreshPending && playlist != null && audioService != null) {
                boolean serviceMatchesVisibleList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceMatchesVisibleList)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from preferences, with OFF as the default. valueOf never returns null, so
     * the fallback through the playlist, the service and OFF runs only when no preferences object
     * is returned. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", 0);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same rules as loadRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default and
     * last fallback.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", 0);
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the list scroll position and, when there is a playlist, its playback state name and
     * current index in this activity's own preferences. Nothing is saved before onCreate creates
     * the layout manager. findFirstCompletelyVisibleItemPosition gives -1 when no row is fully
     * visible, for example in an empty list, and that is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor edit = p.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service and a playlist both exist and isSameAs matches the service's
     * playlist. Buttons, broadcasts and the seek bar act on the service only while this holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrentPlaylist = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return playingCurrentPlaylist;
    }

    /**
     * The sound menu paths call this only on 6.0 and later, where false sends the user to the
     * system settings screen first.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // WRITE_SETTINGS needs a runtime check on Android 6.0 and later
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
     * lacking it. False hides the ringtone menu entry and makes setAsSound refuse ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Remembers a refresh action requested before the options menu existed. onCreateOptionsMenu
     * replays it, and onSaveInstanceState carries it across recreation.
     */
    private boolean startProgressPending;
    private MenuItem refreshMenuItem;
    /**
     * Expands the refresh item's action view when the menu item exists, and otherwise defers the
     * request through startProgressPending.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the action view and also clears any deferred request, so a menu built later does
     * not expand it.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * A newly filled track info dialog opens scrolled to the top.
     */
    void resetTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The track info lookup is over: its task and item are dropped, as showTrackInfo does.
     */
    void resetTrackInfoViews2() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Looks the bar up again on every call because onStop drops the kept view. While the service
     * plays this playlist, it enables the bar, sets its max to the duration, fills the position,
     * the total time and an unset title, starts the one-second updater while playing, and installs
     * the seek listener. Otherwise the bar is disabled and keeps its current values.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(com.sytabex.musikpopsunda.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Fills only an empty title slot, so text already set by a broadcast is not
                    // overwritten.
                    if (titleText == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00 as the total.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The updater is started only while playing and stops posting itself once
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the updater and broadcasts
                        // arrive with fromUser false. The label follows the thumb even when the
                        // service has moved to another playlist.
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Publishes the playlist through the manager's static slot, then asks the manager to SAVE it.
     * The publish must come first because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.sytabex.musikpopsunda.Audio272214.PlaylistManager.action.SAVE", null, this, Audio272214_PlaylistManager.class);
        saveIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272214_playlist.json");
        Audio272214_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Negative positions, such as RecyclerView's no-position value, are ignored; any other row
     * starts playing.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Encodes each entry's action as the group id and the track position as the item id, and
     * onContextItemSelected decodes them the same way. Track info needs a non-null item, ringtone
     * also needs telephony, and each optional entry follows its enabled flag.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selected = playlist.getItem(position);
            if (selected != null) {
                menu.setHeaderTitle(selected.title);
                menu.add(6, position, 0, com.sytabex.musikpopsunda.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.sytabex.musikpopsunda.R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, com.sytabex.musikpopsunda.R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, com.sytabex.musikpopsunda.R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, com.sytabex.musikpopsunda.R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, com.sytabex.musikpopsunda.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track position back from getItemId and the action from getGroupId;
     * INVALID_POSITION or an unknown group goes to the superclass. The sound entries start with
     * the write-settings request on 6.0 and later when that permission is missing, and otherwise
     * go straight to the storage check.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int position = menuItem.getItemId();
        if (position != AdapterView.INVALID_POSITION) {
            int contextMenuType = menuItem.getGroupId();
            switch (contextMenuType) {
                case 14: // play
                    playTrackAt(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // play now
                    playTrackAt(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the track the service is currently on in this same
                // playlist; on any other row they do nothing.
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }

                    break;
                // For the service's current track this seeks to 0 and also zeroes the cached
                // progress. For any other track only the cached progress is zeroed, which needs
                // the cache service. The list redraws when either happened.
                case 18: // restart
                    if (audioService != null && playlist != null) {
                        boolean track = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }

                            track = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                track = true;
                            }
                        }
                        if (track) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isLiveStream();
                            // onPrepareDialog for the progress dialog reads gettingTrackInfo to
                            // start the lookup, so it is set before showDialog.
                            gettingTrackInfo = item;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;

                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
                            requestWriteSettingsThenSetSound(REQUEST_RINGTONE, position);
                        } else {
                            requestStorageThenSetSound(REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationMenuEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
                            requestWriteSettingsThenSetSound(REQUEST_NOTIFICATION, position);
                        } else {
                            requestStorageThenSetSound(REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmMenuEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
                            requestWriteSettingsThenSetSound(REQUEST_ALARM, position);
                        } else {
                            requestStorageThenSetSound(REQUEST_ALARM, position);
                        }
                    }
                    break;
                case 4: // share
                    if (shareMenuEnabled) {
                        // Shares the describeItem text as plain text. The app-name text replaces
                        // it only if it comes back empty, and the toasts cover a missing item or
                        // playlist.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String description = describeItem(item);
                                if (description.length() == 0) {
                                    description = getString(com.sytabex.musikpopsunda.R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, com.sytabex.musikpopsunda.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.sytabex.musikpopsunda.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 11: // add to cache
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Only cacheable tracks that are not live streams are downloaded. With the
                        // cache service bound the call is direct; otherwise an intent starts the
                        // cache service with the uri and AUTOPLAY true, the same value the direct
                        // call passes last.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item.uri);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as the entry above, but both paths pass false for the last flag and for
                // AUTOPLAY.
                case 12: // cache now
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item.uri);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service, because this entry has no intent path.
                case 13: // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Deletes through the bound service or, when the service is not bound, through a
                // DELETE intent carrying the uri.
                case 19: // delete cache file
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCacheFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }

        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Routes the control buttons. Play always hands the visible playlist to the service and plays
     * its current index. Prev and next command the service only while it plays this playlist;
     * otherwise they move this playlist's selection and redraw the list without starting playback.
     * Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == com.sytabex.musikpopsunda.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the index is 0; a playlist with no current index passes
                    // -1 as it is.
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == com.sytabex.musikpopsunda.R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == com.sytabex.musikpopsunda.R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == com.sytabex.musikpopsunda.R.id.prev) {

                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // just update the playlist without starting the service
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.sytabex.musikpopsunda.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == com.sytabex.musikpopsunda.R.id.next) {

                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    // just update the playlist without starting the service
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.sytabex.musikpopsunda.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == com.sytabex.musikpopsunda.R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.sytabex.musikpopsunda.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.sytabex.musikpopsunda.R.string.audio_shuffle_is_off));
                }
            } else if (viewId == com.sytabex.musikpopsunda.R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.sytabex.musikpopsunda.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.sytabex.musikpopsunda.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.sytabex.musikpopsunda.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs off the UI thread and reconciles the cache database with the files on disk and with
     * what the service is playing, reading all state through activity. onPostExecute redraws the
     * list when anything changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Audio272214 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;

            // Without a playlist or a bound cache service it reports no change.
            if (activity.playlist != null && activity.cacheService != null) {

                final boolean cleanUpLocalCacheDatabase = CacheSettings.isCacheEnabled();
                final boolean enqueueDownloads = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another list, the item compared against is
                    // AudioItem.empty(), so no row matches as current.
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioServiceItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int listIndex = 0; listIndex < numItems; listIndex++) {
                        // Checked for each row, so the cancel in onStop stops the loop promptly.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(listIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItemInAudioService = item.matches(currentAudioServiceItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry stays marked as downloaded only when caching is enabled
                                // and its file exists. Enabled with the file present keeps the
                                // mark, enabled with the file missing clears it, and with caching
                                // disabled every downloaded mark is cleared.
                                if (cacheItem.downloaded && !(cleanUpLocalCacheDatabase && activity.cacheFileExists(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto-download is on.
                                // Otherwise, entries left as PLAYING or STREAMING are reset to
                                // STOPPED unless they are the service's current track in this
                                // list.
                                if (enqueueDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !isCurrentItemInAudioService)) {
                                    // the track is no longer the one the service is playing
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track then takes the service's state: STREAMING or
                            // PLAYING while playing, and PAUSED when paused. Any other service
                            // state changes nothing here.
                            if (playingCurrentPlaylist && isCurrentItemInAudioService) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded marks are checked, by the
                    // same rule.
                    int numItems = activity.playlist.size();
                    for (int listIndex = 0; listIndex < numItems; listIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(listIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(cleanUpLocalCacheDatabase && activity.cacheFileExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
    }

    /**
     * Inflates the control bar, wires the buttons and the list, restores the dialog and title
     * state, and then obtains the playlist. Expandable playlists are requested from the manager
     * unless it is already loading; other playlists are built synchronously from the resource
     * arrays and shown at once. Bindings and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(com.sytabex.musikpopsunda.R.string.Audio272214_activity_title);

        ViewStub stub = (ViewStub) findViewById(com.sytabex.musikpopsunda.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.sytabex.musikpopsunda.R.layout.music_controls);
            // NO_ID keeps the id declared on the inflated layout's root instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.sytabex.musikpopsunda.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.sytabex.musikpopsunda.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.sytabex.musikpopsunda.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.sytabex.musikpopsunda.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(com.sytabex.musikpopsunda.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(com.sytabex.musikpopsunda.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(com.sytabex.musikpopsunda.R.id.recycler);
        // Adapter changes do not change the list's own size, so RecyclerView can skip laying
        // itself out again on data changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppUtils.getDefaultColor(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress or a dialog on screen both count as pending track info.
            trackInfoPending = gettingTrackInfo != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        refreshPending = false;
        // When the manager is already loading, no second load starts; that load reports through
        // PlaylistManagerReceiver, and only the expandable flag and refresh state are set here.
        if (!Audio272214_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.sytabex.musikpopsunda.R.array.Audio272214_track_types, com.sytabex.musikpopsunda.R.array.Audio272214_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAgeMillis = 86400000; // 24 hours
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                // Non-expandable playlists need no service. The expander builds them from the four
                // resource arrays with the stored modes, and the list is filled at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio272214/playlist_755302_544913_272214";
                playlistExpander = playlistExpander.fromResources(
                                this,
                                com.sytabex.musikpopsunda.R.array.Audio272214_track_files,
                                com.sytabex.musikpopsunda.R.array.Audio272214_track_titles,
                                com.sytabex.musikpopsunda.R.array.Audio272214_track_descriptions,
                                com.sytabex.musikpopsunda.R.array.Audio272214_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = loadShuffleMode();
                playlistExpander.repeatMode = loadRepeatMode();
                playlistExpander.className = getClass().getName();

                playlist = playlistExpander.build();

                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.sytabex.musikpopsunda.R.array.Audio272214_track_types, com.sytabex.musikpopsunda.R.array.Audio272214_track_files);
            }
            if (Audio272214_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }


        // Hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(com.sytabex.musikpopsunda.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Starts from the theme colours; onToolbarSwatchReady recolours the controls when the
        // toolbar colours are known.
        applyToolbarColors(-1);
    }

    /**
     * Ids of the managed dialogs. The activity creates each one once in onCreateDialog and calls
     * onPrepareDialog before every showing, and removeDialog discards one so the next showDialog
     * builds it again.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
    protected static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog to fill.
     * Closing it with OK or cancel clears showingTrackInfo. The progress dialog is indeterminate,
     * and cancelling it stops the lookup task and removes the dialog, so the next lookup gets a
     * new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(com.sytabex.musikpopsunda.R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setIcon(0).setView(trackInfoView)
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
                        }).create();

                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.sytabex.musikpopsunda.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // With no task running, nothing is removed and the dialog just
                                // closes.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfo = null;
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Pins the share item to the action bar when shareActionEnabled, and removes it otherwise. The
     * refresh item stays only when needRefreshAction is set; keeping it in refreshMenuItem lets
     * showRefreshAction and hideRefreshAction reach it, and an action view requested earlier is
     * expanded here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.sytabex.musikpopsunda.R.menu.audio_list_options_menu, menu);
        // optionally show share icon on action bar
        if (shareActionEnabled) {
            MenuItem shareActionMenuItem = menu.findItem(com.sytabex.musikpopsunda.R.id.share);
            if (shareActionMenuItem != null) {
                shareActionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionMenuItem != null) {
                    shareActionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionMenuItem.setIcon(com.sytabex.musikpopsunda.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.sytabex.musikpopsunda.R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.sytabex.musikpopsunda.R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.sytabex.musikpopsunda.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops any running lookup and drops the service reference; onStop has already released the
     * binding.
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
     * Refresh saves the scroll position first, then expands the playlist again. Shuffle items
     * apply the mode but report unhandled, so the superclass also sees them; repeat items need a
     * playlist and are passed on without one. Share uses the service's now-playing text when it
     * has a track, skipping the no_track placeholder and adding the uri of a remote item.
     * Otherwise it describes the playlist's current item, and as a last resort uses the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            case com.sytabex.musikpopsunda.R.id.goto_current_track:
                Toast.makeText(this, com.sytabex.musikpopsunda.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case com.sytabex.musikpopsunda.R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case com.sytabex.musikpopsunda.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.sytabex.musikpopsunda.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.sytabex.musikpopsunda.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case com.sytabex.musikpopsunda.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case com.sytabex.musikpopsunda.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case com.sytabex.musikpopsunda.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case com.sytabex.musikpopsunda.R.id.share:
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(com.sytabex.musikpopsunda.R.string.no_track))) {
                        description = getString(com.sytabex.musikpopsunda.R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int position = playlist.getCurrentIndex();
                        if (position != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            description = describeItem(currentItem);
                        }
                    }
                }
                if (description.length() == 0) {
                    description = getString(com.sytabex.musikpopsunda.R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                break;
            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields each time it shows, and starts a lookup each
     * time the progress dialog shows. Each section (artist, album, year, statistics and
     * description) shows its heading and divider only when its text is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == TRACK_INFO_DIALOG_ID){
            // The views are filled only while showingTrackInfo is set and the dialog's view has
            // been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(com.sytabex.musikpopsunda.R.string.track_has_no_title));
                    }
                }

                View heading = (View) trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.artist_heading);
                View line = (View) trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = (View) trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.album_heading);
                line = (View) trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = (View) trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.year_heading);
                line = (View) trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = (View) trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.shoutcast_heading);
                line = (View) trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = (View) trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.description_heading);
                line = (View) trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // restore the saved scroll position once the view is laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

            }
        } else if(id == TRACK_INFO_PROGRESS_DIALOG_ID){
            // The kind of lookup follows the item. Live streams fetch HTML from their uri only
            // when isNewErrorHtml allows it, and otherwise show empty metadata at once. Assets are
            // read through an AssetFileDescriptor, and other tracks from their uri. Each task is
            // kept in trackInfoTask so the cancel handler can stop it.
            AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        gettingTrackInfo = item;
                        Audio272214$16 htmlListener = new Audio272214$16(this, item);
                        HtmlFetchTask htmlTask = new HtmlFetchTask(htmlListener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    Audio272214$17 listener = new Audio272214$17(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            // Asset paths are relative to the playlist folder: folder "music" and
                            // uri "a.mp3" open "music/a.mp3". A null or empty folder leaves the
                            // uri as it is, as does a playlist that has not arrived yet.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                filename = playlist.folder + "/" + filename;
                            }
                            // openFd throws IOException when the asset cannot be opened, for
                            // example when it is missing or stored compressed. The lookup is then
                            // abandoned and Audio272214$18 is posted with the item.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio272214$18(this, item));
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item, Audio272214$19 is posted to the handler instead of starting a
                // task.
                if (handler != null) {
                    handler.post(new Audio272214$19(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches each stored mode before the menu shows; an unknown
     * repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(com.sytabex.musikpopsunda.R.id.shuffle_mode);
        Playlist.ShuffleMode mode;
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                mode = loadShuffleMode();

                MenuItem shuffleItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? com.sytabex.musikpopsunda.R.id.shuffle_mode_off : com.sytabex.musikpopsunda.R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(com.sytabex.musikpopsunda.R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int subMenuResId;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        subMenuResId = com.sytabex.musikpopsunda.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuResId = com.sytabex.musikpopsunda.R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        subMenuResId = com.sytabex.musikpopsunda.R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(subMenuResId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the storage request code back to a sound type and sets that sound for pendingTrackIndex
     * when the first result is granted; a refusal sets nothing. Codes other than the three sound
     * requests go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // forget the pending request, whether it was granted or denied
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Refreshes only expandable playlists: an EXPANDED status expands again, a SAVED status
     * reloads with the 24-hour limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // for cases where playlist is still loaded, but we need it updated
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272214_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog text, flags and title so onCreate can rebuild them. The scroll offset is
     * read from the live dialog and written only while it shows; otherwise no offset is saved and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (gettingTrackInfo != null) {
            savedState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedState.putString("LastBad7Html", lastErrorHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView  = trackInfoView.findViewById(com.sytabex.musikpopsunda.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }
    /**
     * The last toolbar background from onToolbarSwatchReady, also applied to the control bar.
     */
    private int toolbarColor;

    /**
     * Binds both services and registers the three receivers each time the screen becomes visible,
     * then refreshes the seek bar from whatever service state is already known. The player is
     * bound with the START action and PLAYER_TYPE 0, and BIND_AUTO_CREATE creates the service if
     * needed.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service so this activity gets updates from it
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // start listening for Service broadcasts
        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.sytabex.musikpopsunda.Audio272214.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.sytabex.musikpopsunda.Audio272214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.sytabex.musikpopsunda.Audio272214.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.sytabex.musikpopsunda.Audio272214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.sytabex.musikpopsunda.Audio272214.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds both services, unregisters the receivers, and drops the kept views
     * so they are looked up again. Blinking stops here, so the time label is made visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio272214_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // stop listening for broadcasts
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleText = null;
        seekBar = null;
        hideRefreshAction();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * A background of -1 means no colour; any other value colours the control bar. The title
     * colour always goes to applyToolbarColors, where -1 again selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(com.sytabex.musikpopsunda.R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies this screen's layout to the base class.
     */
    @Override
    protected void setContentView() {
        setContentView(com.sytabex.musikpopsunda.R.layout.audio_main);
    }

    /**
     * Handles the manager's broadcasts. A loaded or expanded playlist replaces the visible one,
     * takes the stored modes, is synced to the service and shown. It is handed to the service
     * again only when the service exists and has no playlist or the same list, so music playing
     * from a different list keeps playing. PLAYLIST_NOT_LOADED starts an expansion, PLAYLIST_SAVED
     * is ignored, and an ERROR_EXPANDING status hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.sytabex.musikpopsunda.Audio272214.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so the service is compared against the
                // previously shown list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio272214_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded list is written back through savePlaylist.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Restarts the blink when this list turns out to be the one the service is
                    // paused on.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.sytabex.musikpopsunda.Audio272214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.sytabex.musikpopsunda.Audio272214.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio272214_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.sytabex.musikpopsunda.Audio272214.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.sytabex.musikpopsunda.Audio272214.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the service's broadcasts, but only while the service plays this
     * screen's playlist; broadcasts about any other list are ignored. STATE_CHANGED sets the
     * title, buttons, blinking and seek bar for each state and redraws the list. POSITION_CHANGED
     * moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, ERROR shows its message in the
     * title, and TRACK_CHANGED does nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                    intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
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
                        // Stopping blanks the title unless the title is unset or already shows the
                        // no_track placeholder.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null
                                    && !statusText.equals(getString(com.sytabex.musikpopsunda.R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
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
                    // Empty or missing text becomes the no_track placeholder. Non-empty text that
                    // arrives while the service is stopped is blanked instead, unless the title is
                    // unset or already shows the placeholder.
                    String nowPlaying = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(com.sytabex.musikpopsunda.R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(com.sytabex.musikpopsunda.R.string.no_track);
                    }
                    setTitleText(nowPlaying);
                } else if (!"com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)
                        && "com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }

}
