/*
 * Shows one list of audio tracks with play, pause, previous, next, shuffle, repeat and seek
 * controls, and keeps it in step with a bound AudioService that may be playing this list or
 * another one. The list is either built at once from resource arrays or loaded and expanded by the
 * playlist manager service; the manager's broadcasts install the new list, hand it to the player
 * service and redraw the rows. Player broadcasts drive the title, seek bar, play/pause buttons and
 * the paused blink, while a CacheStateTask reconciles each row's cache state with the cache
 * service in the background. Per-track context actions set sounds through a chain of
 * write-settings and storage permission steps held in two pending fields, and also share, download
 * or fetch track info shown in managed dialogs 2 and 3. onStart binds both services and registers
 * three receivers, and onStop undoes each step and clears the bind flags so the next start repeats
 * it.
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
import com.sytabex.musikpopsunda.Playlist.AdvanceReason;
import com.sytabex.musikpopsunda.Playlist.PlaylistExpander;
import com.sytabex.musikpopsunda.Playlist.PlaylistSource;
import com.sytabex.musikpopsunda.Playlist.RepeatMode;
import com.sytabex.musikpopsunda.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Shows one audio playlist, drives an AudioService that may play it, and offers per-track context
 * actions. Many paths decide whether the service is playing "our" list by comparing track contents
 * (hasSameTracks), not identity.
 */
public class Audio272165 extends AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
{
    private static boolean initialFlag = true;

    /**
     * The answer comes entirely from the shared static parentChecker, which is given this activity
     * and the "material" key; nothing in this class changes it.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    } // end isParentReachable()

    /**
     * Returns the class names of the parent activities.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // Read from resources on every call, so the parent list follows the activity_000_classes
        // array rather than anything fixed in code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    } // end getParentClassNamesArray()

    /**
     * The same word that getEventName lowercases to build its event name, so the type and the
     * event name stay consistent.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    } // end getActivityTypeForAnalytics()

    /**
     * Uses the same string resource that onCreate passes to setToolbarTitle, so the analytics
     * title matches the title on screen.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio272165_activity_title);
    } // end getActivityTitleForAnalytics()

    /**
     * This activity uses the toolbar.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    } // end isToolbarEnabled()

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    } // end isDetailActivity()

    /**
     * Static, so every instance of this activity asks the same helper in isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Example: "Audio".toLowerCase() + "_event" gives "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    } // getEventName()

    /**
     * Assigned only in onToolbarSwatchReady when a real color (not -1) arrives, and then used as
     * the background of the music controls panel.
     */
    private int toolbarColor;

    /**
     * Sets the activity content from a layout resource.
     */
    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    } // end setContentView()

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    } // end getHandleCustomWindowColor()

    /**
     * Mirrors the text last put in the title view, so the title can be restored after recreation
     * and compared with the no_track text when playback stops.
     */
    private String statusText;
    /**
     * Taken from the binder in playerConnection; serviceBound says whether the binding is live,
     * but this reference is dropped only in onDestroy.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it, onStop unregisters it
     * and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cacheConnection's onServiceConnected until onStop unbinds or the service
     * disconnects; onStart binds only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * May be null; several context actions then send the same request to AudioCacheService as an
     * intent instead of a direct call.
     */
    private AudioCacheService audioCacheService;
    /**
     * Follows the same null-while-unregistered rule as audioServiceReceiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A new task is created on each cache service connection and cancelled and dropped in onStop.
     */
    private CacheStateTask cacheStateTask;
    /**
     * The view inside dialog 2, inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Saved only while dialog 2 is showing, restored in onCreate, and applied by a posted scroll
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These texts fill dialog 2; any that is null or empty hides its heading, divider line and
     * text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; non-null while dialog 3 is pending, and saved as a
     * parcelable so a recreated activity can fetch again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so every read sees the latest write from any thread.
     */
    volatile String lastBadHtml;
    /**
     * Decides whether the list comes from the playlist manager (load, expand, save) or is built at
     * once from resources; saved across recreation.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * Set in onCreate before any other method reads it; several handlers dereference it without a
     * null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu contains the refresh item; the spinner methods use it
     * when it is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu acts on it and
     * it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item altogether.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until dialog 2 is closed or cancelled; onPrepareDialog leaves dialog
     * 2 unfilled while it is false.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the rows; after playerConnection adopts the service's list, this field and
     * the service hold the same Playlist instance.
     */
    private Playlist playlist;
    private CacheSession playlistLoader;
    /**
     * Cached view reference; onStop sets it to null and updateSeekBar looks it up again, while the
     * position broadcast skips updates while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Play and pause share one slot: updatePlayPauseButtons always makes exactly one of them
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet fetched; onCreate fills it from AppUtils.
     */
    int defaultColor = -1;
    /**
     * -1 in both pending fields means no ringtone/notification/alarm request is in progress. They
     * are cleared after every dialog answer, cancel and permission result.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyColorTheme(), which onCreate calls; inactiveColor starts
     * equal to activeColor there.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * onStart binds only while both flags are false; serviceBindRequested is set just before
     * bindService and both are reset when onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each of these flags gates one context-menu item both when the menu is built and when its
     * selection is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate reads the default display.
     */
    private int displayRotation = -1;

    /**
     * Formats and returns the name of the specified track.
     * @param item The track to describe.
     * @return a String with the formatted name.
     */
    private String describeItem(AudioItem item)
    {
        // Starts empty, so a null item still produces the listening_to text, formatted with an
        // empty argument.
        String rc = "";

        if (item != null)
        {
            rc = item.title;

            // With no title the URL is used on its own. Artist, album, year and the share link are
            // only added after a real title.
            if ((rc == null) || (rc.length() <= 0))
            {
                String url = item.uri;

                if ((url != null) && (url.length() > 0))
                    rc = item.uri;
                else
                    rc = "";
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum  = ((album  != null) && (album.length()  > 0));
                boolean hasYear   = ((year   != null) && (year.length()   > 0));

                // Present parts are joined with ", " in artist, album, year order; empty or null
                // ones are skipped.
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Example: title "Song" with artist "A", no album and year "1999" builds "Song
                    // (A, 1999)"; with only an album "B" it builds "Song (B)".
                    rc += " (";

                    if (hasArtist)
                    {
                        rc += artist;

                        if (hasAlbum)
                            rc += ", " + album;

                        if (hasYear)
                            rc += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        rc += album;

                        if (hasYear)
                            rc += ", " + year;
                    }
                    else if (hasYear)
                    {
                        rc += year;
                    }

                    rc += ")";
                }

                // For a remote item its URI is appended after a single space so the shared text
                // carries a link; when isRemote() is false nothing more is added.
                if (item.isRemote())
                {
                    if (rc.length() > 0)
                        rc += " ";

                    rc += item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, rc);
    } // end describeItem()

    /**
     * Requests permission to use external storage, then sets the specified
     * audio track as a ringtone, notification sound or alarm sound.
     * @param requestType The code to use to request permission from the user
     *                    (1 = ringtone, 2 = notification, 3 = alarm).
     * @param itemIndex The index of the item in the playlist.
     */
    private void requestStoragePermission(int requestType, int itemIndex)
    {
        // Stored before any request is made. The rationale dialog, onActivityResult and
        // onRequestPermissionsResult run later and read these two fields, not the parameters.
        this.pendingRequestType = requestType;
        this.pendingItemIndex = itemIndex;

        // Checked on every call; when the permission is already held the sound is set at once and
        // no dialog or request appears.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; after the user sees the
                // explanation, request the permission.
                String message = this.getString(R.string.file_save_permission_request);
                // showConfirmDialog gives this one listener to both buttons, so it decides by the
                // which argument what the user chose.
                DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // The request code is the pending request type (1, 2 or 3), which
                            // onRequestPermissionsResult later maps to a sound type.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked
                                ActivityCompat.requestPermissions(
                                        Audio272165.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        Audio272165.this.pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear pending request values.
                                Audio272165.this.pendingRequestType = -1;
                                Audio272165.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                // Back or an outside tap arrives here instead of the click listener and drops the
                // request the same way Cancel does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio272165.this.pendingRequestType = -1;
                        Audio272165.this.pendingItemIndex = -1;
                    } // end onCancel()
                };
                this.showConfirmDialog(message, positiveClickListener, cancelListener);
            }
            else
            {
                // No explanation needed, so the system dialog is asked for directly; the request
                // type doubles as the request code here too.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        }
        else
        {
            // Request types map to sound types as 1 to 1, 2 to 2 and 3 to 4; the alarm's sound
            // type is 4, the value getRingtoneTypeName expects.
            switch (requestType)
            {
                case 1:
                    // Ringtone
                    this.setAsRingtoneOrSound(itemIndex, 1);
                    break;

                case 2:
                    // Notification sound
                    this.setAsRingtoneOrSound(itemIndex, 2);
                    break;

                case 3:
                    // Alarm sound
                    this.setAsRingtoneOrSound(itemIndex, 4);
                    break;

                default:
                    break;
            }

            // Clear the pending request data.
            this.pendingRequestType = -1;
            this.pendingItemIndex = -1;
        }
    } // end requestStoragePermission()

    /**
     * Starts the playlist manager service to load the saved playlist file.
     *
     * @param maxVersionAgeMilliSeconds  The maximum age in milliseconds of the
     *                                   playlist file.
     */
    private void loadPlaylist(long maxVersionAgeMilliSeconds)
    {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
        // PlaylistManagerReceiver installs the loaded list or falls back to expandPlaylist.
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272165.PlaylistManager.action.LOAD",
                null,
                this,
                Audio272165_PlaylistManager.class);
        // The same file name that expandPlaylist and savePlaylist send, so loading, expanding and
        // saving all work on one stored list.
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272165_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxVersionAgeMilliSeconds);
        this.startService(intent);
    } // end loadPlaylist()

    /**
     * Fills the track info fields for the specified audio item and shows the
     * Track Info dialog in place of the progress dialog.
     *
     * @param item  The AudioItem for the track whose information is shown.
     * @param metadata  The Shoutcast metadata for the track (may be null).
     */
    void showTrackInfo(
            final AudioItem item,
            final TrackMetadata metadata)
    {
        // Clearing the task and item first marks the fetch as finished, so onSaveInstanceState no
        // longer saves a pending fetch once this method has run.
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;

        if (this.handler != null)
        {
            // Dialog 3 is removed before dialog 2 is shown, so the progress dialog is not left
            // over the info dialog.
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove the Getting Track Info dialog first.
                    removeDialog(3);

                    // Null and the empty() value both mean no stream information: the title comes
                    // from the item alone and an empty stream section is hidden.
                    if ((metadata == null) || (metadata == TrackMetadata.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // The platform line separator places the stream's song title two lines
                        // below the item title. Example: item "Radio" and song "X" give "Radio", a
                        // blank line, then "X".
                        String newLine = System.getProperty("line.separator");

                        // Set the title from the stream metadata (if any).
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A nonzero status reads as online, zero as offline.
                        trackInfoShoutcast = (metadata.online != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);

                        // The listener counts, peak, maximum and bitrate each go on their own line
                        // under the status, formatted by their own string resources.
                        trackInfoShoutcast += newLine + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)

                                + newLine + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)

                                + newLine + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)

                                + newLine + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } // end if the metadata is good

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections; only the title, stream section and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the item, whether or not stream metadata
                    // was found.
                    trackInfoDescription = item.description;

                    // Always start with the default scroll position.
                    trackInfoScrollY = 0;

                    // Show the track info dialog (this calls onPrepareDialog()).
                    showingTrackInfo = true;
                    // showingTrackInfo was set just before this call, because onPrepareDialog
                    // leaves dialog 2 unfilled while the flag is false.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        } // end if we have a handler
    } // end showTrackInfo()

    /**
     * The track info lookup is over: its task and item are dropped and a newly
     * filled dialog opens scrolled to the top, as showTrackInfo does.
     */
    void refreshTrackInfoView()
    {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        this.trackInfoScrollY = 0;
    } // end refreshTrackInfoView()

    /**
     * Sets the shuffle mode, which may be SHUFFLE or SEQUENTIAL, for both the
     * local and the service playlist, and remembers it in shared preferences.
     * @param shuffleMode The shuffle mode to select.
     * @param message An optional Toast to show after changing the mode.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        if (this.playlist != null)
        {
            // Switching to SEQUENTIAL only changes the mode; the current order of the list is
            // kept.
            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }

        // The service's list is updated on its own because it may be a different instance from
        // this.playlist; when both are one instance the mode is simply assigned twice.
        Playlist servicePlaylist = null;

        if (this.audioService != null)
            servicePlaylist = this.audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                // Reshuffle the service list only when its order differs from our freshly shuffled
                // list. When both references are one instance, the list was already shuffled above
                // and a second shuffle would be redundant.
                boolean bReuseCurrentShuffle =
                        (this.playlist == null)
                                ? false
                                : servicePlaylist.hasSameOrder(this.playlist);

                if (!bReuseCurrentShuffle)
                    servicePlaylist.shuffle();
            }
        }

        // The indicator shows the requested mode even when neither list exists yet.
        this.updateShuffleIndicator(shuffleMode);

        // Save the value for the next time we start.
        SharedPreferences shared = this.getSharedPreferences(
                "com.sytabex.musikpopsunda.AudioActivity",
                MODE_PRIVATE);

        if (shared != null)
        {
            SharedPreferences.Editor editor = shared.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously, so getShuffleMode sees the new value immediately.
                editor.commit();
            }
        }

        // If the caller specified a message, show it.
        if ((message != null) && (message.length() > 0))
            this.showToast(message);
    } // end setShuffleMode()

    /**
     * Updates the UI indicator for the shuffle state.
     * @param shuffleMode The ShuffleMode to indicate.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        // SHUFFLE only tints the drawable already on the button, while SEQUENTIAL first resets the
        // plain shuffle icon and then tints it with the inactive color.
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE: // on
                    shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL: // off
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        } // end if we have the indicator button
    } // end updateShuffleIndicator()

    /**
     * Updates the UI indicator for the repeat mode.
     * @param repeatMode The RepeatMode to indicate.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        // ONE_TRACK is told apart by its icon. ALL_TRACKS and OFF share the plain repeat icon and
        // differ only by active versus inactive color.
        final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatView != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK: // repeat one track
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS: // repeat the entire playlist
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF: // no repeat
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        } // end if we have an indicator
    } // end updateRepeatIndicator()

    /**
     * Sets the repeat mode.
     * This affects both the playlist and service, including the UI.
     * @param repeatMode The RepeatMode to select.
     * @param message An optional Toast to show after changing the mode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        // Notify the service, if one is connected.
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);

        // Update the local playlist, if we have loaded one.
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;

        // Unlike the shuffle mode, the service learns the repeat mode through its setRepeatMode
        // method, while the local list's field is assigned directly.
        this.updateRepeatIndicator(repeatMode);

        // Remember state for the next time we start
        SharedPreferences shared = this.getSharedPreferences(
                "com.sytabex.musikpopsunda.AudioActivity",
                MODE_PRIVATE);

        if (shared != null)
        {
            SharedPreferences.Editor editor = shared.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // Written synchronously, like the shuffle mode, so the next getRepeatMode call
                // already sees the new value.
                editor.commit();
            }
        }

        // If caller specified a message, show it.
        if ((message != null) && (message.length() > 0))
            this.showToast(message);
    } // end setRepeatMode()

    /**
     * Shows a dialog with the specified message, button click listener, and
     * cancel listener.
     * @param message
     *     The message to display in the dialog.
     * @param positiveClickListener
     *     The click listener used for the dialog's buttons.
     * @param cancelListener
     *     The listener to invoke if the dialog is canceled.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener positiveClickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // The one listener serves both OK and Cancel and callers tell them apart by which; the
        // dialog is built and shown at once rather than through the activity's managed dialog ids.
        new AlertDialog.Builder(this)
                .setMessage(message)

                .setPositiveButton(android.R.string.ok, positiveClickListener)

                .setNegativeButton(android.R.string.cancel, positiveClickListener)

                .setOnCancelListener(cancelListener)

                .create()

                .show();
    } // end showConfirmDialog()

    /**
     * Update the Play/Pause button based on the playback state of the service.
     * @param showPause  If true and the player is playing the playlist, show
     *                   the Pause button. Otherwise, show the Play button.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        // Pause appears only when the caller asks for it and the service is on our list, so
        // playback of another list always leaves Play showing here.
        boolean showPauseButton = showPause && this.isServicePlayingPlaylist();

        // Be sure we have a reference to the play button.
        if (this.playButton == null)
            this.playButton = (ImageButton)this.findViewById(R.id.play);

        // Update the play button's visibility.
        if (this.playButton != null)
        {
            // Exactly one of the two buttons is visible after this method, whichever branch runs.
            if (showPauseButton)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }

        // Be sure we have a reference to the pause button.
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        // Update the pause button's visibility.
        if (pauseButton != null)
        {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    } // end updatePlayPauseButtons()

    /**
     * Returns true if the audio cache service has a downloaded file for the
     * specified URL.
     */
    private boolean isCachedFileAvailable(String url)
    {
        // The checks short-circuit in order, so getCachedFilePath is only asked about a non-empty
        // URL with a bound cache service.
        return (this.audioCacheService != null)
                && (url != null)
                && (url.length() > 0)
                && new File(this.audioCacheService.getFilePath(url)).exists();
    } // end isCachedFileAvailable()

    /**
     * lastBadHtml holds the last live-stream URL whose info fetch failed, so that URL is not
     * fetched again. A null URL returns false. The value survives recreation under "LastBad7Html".
     */
    private boolean isNewHtml(String uriString)
    {
        // Example: with lastBadHtml "u1", "u2" gives true and "u1" gives false; while lastBadHtml
        // is null any non-null URL counts as new.
        return ((uriString != null) && (!uriString.equals(this.lastBadHtml)));
    } // end isNewHtml()

    /**
     * One Toast is reused, so a new message replaces the text of the previous one rather than
     * queuing another toast.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // Created lazily on first use with empty text and short duration; later calls only
            // change its text before showing it.
            if (this.toast == null)
            {
                int duration = Toast.LENGTH_SHORT;
                this.toast = Toast.makeText(this, "", duration);
            }

            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            } // end if we created a Toast
        } // end if we have a message
    } // end showToast()

    /**
     * Used on API 23+ when WRITE_SETTINGS is not granted. The settings screen returns through
     * onActivityResult with request code 50, which then continues to requestStoragePermission with
     * the pending values.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex)
    {
        this.pendingRequestType = requestType;
        this.pendingItemIndex = itemIndex;

        // Show an explanation to the user; on confirmation open the system
        // screen for modifying system settings.
        String message = this.getString(R.string.write_settings_permission_request);
        // Same single-listener pattern as the storage explanation: OK opens the system settings
        // screen, while Cancel drops the pending request.
        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Yes button clicked.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI opens this app's own entry on the system screen.
                        intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                        Audio272165.this.startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clear pending request values.
                        Audio272165.this.pendingRequestType = -1;
                        Audio272165.this.pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Audio272165.this.pendingRequestType = -1;
                Audio272165.this.pendingItemIndex = -1;
            } // end onCancel()
        };
        this.showConfirmDialog(message, positiveClickListener, cancelListener);
    } // end requestWriteSettingsPermission()

    /**
     * Sets the text for the total duration view.
     * @param text  The text to display.
     */
    private void setTotalTimeText(String text)
    {
        // Looked up lazily on first use; onStop does not clear this cached view, unlike seekBar
        // and trackTitleView.
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);

        if (this.totalTimeView != null)
            this.totalTimeView.setText(text);
    } // end setTotalTimeText()

    /**
     * Applies the active and inactive colors to the music controls.
     * @param formTextColor The color to use, or -1 to take it from the toolbar theme.
     */
    private void applyColorTheme(int formTextColor)
    {
        // -1 asks for the toolbar theme's primary color; when that theme attribute resolves to 0
        // the previous activeColor is kept unchanged.
        if (formTextColor == -1)
        {
            int formThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (formThemeResId != 0)
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, formThemeResId));
        }
        else
        {
            this.activeColor = formTextColor;
        }

        // inactiveColor starts equal to activeColor and is replaced by the theme's secondary color
        // only when the toolbar theme resolves, so without that theme both colors stay the same.
        this.inactiveColor = this.activeColor;

        int formThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (formThemeResId != 0)
            this.inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, formThemeResId), this.activeColor);

        // Play, pause, previous, next, title and both time labels take activeColor; the shuffle
        // and repeat indicators start with inactiveColor until their update methods tint them for
        // the current mode.
        ImageView playImageButton = (ImageView)this.findViewById(R.id.play);
        if (playImageButton != null)
            playImageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImageButton = (ImageView)this.findViewById(R.id.pause);
        if (pauseImageButton != null)
            pauseImageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.activeColor);

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(this.activeColor);

        ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(this.activeColor);
    } // end applyColorTheme()

    /**
     * Sets the specified audio track as a ringtone, notification sound, or
     * alarm sound by starting the SetRingtoneService.
     *
     * @param itemIndex
     *     The playlist index of the track to set.
     * @param soundType
     *     The type of sound: 1 = ringtone, 2 = notification sound,
     *     4 = alarm sound.
     */
    private void setAsRingtoneOrSound(int itemIndex, int soundType)
    {
        // External storage must be mounted first; otherwise the toast names the sound type through
        // getRingtoneTypeName, which throws for any soundType other than 1, 2 or 4.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Make sure we have a playlist.
            if (this.playlist != null)
            {
                AudioItem item;

                // An index outside the list gives a null item and the could-not-get-item toast
                // instead of an exception.
                if (this.playlist.isValidIndex(itemIndex))
                    item = this.playlist.getItem(itemIndex);
                else
                    item = null;

                if (item != null)
                {
                    // Do not let user set a ringtone for a live stream.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(
                                this,
                                this.getString(
                                        R.string.unable_to_set_live_stream,
                                        this.getRingtoneTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }

                    // A ringtone cannot be set on a device without a phone.
                    else if (!this.hasPhoneService() && (soundType == 1))
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The work itself happens in SetRingtoneService; its RINGTONE_SET and
                        // ERROR broadcasts reach SetRingtoneReceiver while the activity is
                        // started.
                        Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneServiceIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
                        // The asset folder travels with the item; onPrepareDialog builds asset
                        // paths from the same folder.
                        ringtoneServiceIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        // soundType travels unchanged, so the service receives 1, 2 or 4, not the
                        // request types 1, 2 or 3.
                        ringtoneServiceIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(ringtoneServiceIntent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    this.getString(
                            R.string.unable_to_set_no_external_storage,
                            this.getRingtoneTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    } // end setAsRingtoneOrSound()

    /**
     * Sets the current time text for the Current Time View.
     * @param text The text to display.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    } // end setCurrentTimeText()

    /**
     * Selects the playlist track at the specified position and starts it playing.
     * @param itemToPlay  The index of the playlist track to play.
     */
    private void playTrackAt(int itemToPlay)
    {
        // The list's current index is set before the intent is sent, so it matches the TRACK_INDEX
        // the service receives.
        if (this.playlist != null)
            this.playlist.setCurrentIndex(itemToPlay);

        // The item is read from the adapter, so nothing plays until refreshList has created one;
        // recyclerView itself must already be set by onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                ? (AudioItem)adapter.getItem(itemToPlay)
                : null;

        if ((item != null) && (this.audioService != null))
        {
            // The service receives this very Playlist instance, so from here on mode and index
            // changes through either side are shared.
            this.audioService.setPlaylist(this.playlist);
            // Always starts the chosen track from position 0.
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);

            // The action string comes from the service itself, and TRACK_INDEX tells it which row
            // to start.
            Intent intent = new Intent(this.audioService.getPlayAction(),
                    null,
                    this,
                    this.audioService.getClass());

            intent.putExtra(
                    "com.sytabex.musikpopsunda.extra.TRACK_INDEX",
                    itemToPlay);

            this.startService(intent);

            // Be sure to update the title when the service responds.
            this.trackTitleView = null;

            // If we are not yet bound to the service, bind to it now.
            if (!this.serviceBound)
            {
                // Set before bindService so onStart does not bind a second time before
                // onServiceConnected arrives.
                this.serviceBindRequested = true;

                // The play intent doubles as the bind intent; BIND_AUTO_CREATE creates the service
                // if needed, and playerConnection's onServiceConnected then synchronizes the list.
                this.bindService(
                        intent,
                        this.playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
            {
                // trackTitleView was nulled above, so updateSeekBar refills the title from
                // getNowPlayingText(); it only sets the title when that view is not cached.
                this.updateSeekBar();
            }
        } // end if we have a track to play
    } // end playTrackAt()

    /**
     * Returns the name of the sound type.
     * @param ringtoneType
     *     The type of sound: 1 = ringtone, 2 = notification sound,
     *     4 = alarm sound.
     * @return the name of the sound type.
     * @throws IllegalArgumentException if the sound type is not recognized.
     */
    private String getRingtoneTypeName(int ringtoneType) throws IllegalArgumentException
    {
        String rc;

        // Example: 4 gives the alarm_sound text; passing request type 3 here would throw, so
        // callers convert request types to sound types first.
        switch (ringtoneType)
        {
            case 1:
                rc = this.getString(R.string.ringtone);
                break;

            case 2:
                rc = this.getString(R.string.notification_sound);
                break;

            case 4:
                rc = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return rc;
    } // end getRingtoneTypeName()

    /**
     * Sets the text for the track title view.
     * @param title  The title to display.
     */
    private void setTrackTitle(String title)
    {
        // statusText is saved as "StatusText" and compared with the no_track text by the service
        // receiver.
        this.statusText = title;

        // Looked up again whenever playTrackAt or onStop has cleared the cached view.
        if (this.trackTitleView == null)
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);

        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    } // end setTrackTitle()

    /**
     * Starts the playlist manager service to expand the playlist.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272165.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio272165_PlaylistManager.class);

        // The built playlist is published to the manager before the EXPAND intent starts, so it
        // already carries the key, modes and class name when the manager receives the request.
        PlaylistExpander expander = new PlaylistExpander(this);
        // Must match the folder used by onCreate for non-expandable lists.
        expander.key = "Audio272165/playlist_755302_544913_272165";
        expander.source = PlaylistSource.AUTOMATIC;
        // Both modes come from preferences, so an expanded list keeps the user's last shuffle and
        // repeat choices.
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Audio272165_PlaylistManager.setCurrentPlaylist(expander.build());

        // The same four track arrays that onCreate reads for a non-expandable list, passed here by
        // resource id.
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272165_track_files);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272165_track_titles);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272165_track_descriptions);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272165_track_types);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272165_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
        // it.
        this.showRefreshAction();
    } // end expandPlaylist()

    /**
     * Refreshes the playlist adapter associated with the recycler view and
     * scrolls the view to the last recorded list view position.
     */
    void refreshList()
    {
        // Does nothing until onCreate has set recyclerView.
        if (this.recyclerView != null)
        {
            // The adapter is created once; later calls only swap its playlist.
            if (this.recyclerView.getAdapter() == null)
            {
                // Created around whatever list is current, even null; later calls swap in a new
                // list through setPlaylist.
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this,
                        this,
                        this,
                        this.playlist,
                        R.layout.audio_list_row_audio272165);

                this.recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.setPlaylist(this.playlist);
            } // end if

            // getPreferences is this activity's own file, separate from the shared "AudioActivity"
            // preferences; savePlaybackState writes "listIndex" there.
            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);

            if (settings != null)
            {
                // Defaults to 0, the top row, when savePlaybackState has never stored a position.
                int listViewPosition = settings.getInt("listIndex", 0);

                if (this.layoutManager != null)
                    this.layoutManager.scrollToPosition(listViewPosition);
            }

            // Restart from the first track only if the service is stopped, or paused on another
            // list. A playing service is left alone.
            if (this.refreshPending && (this.playlist != null) && (this.audioService != null))
            {
                boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());

                // Start at the top if the player is stopped, or paused on another list.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList))
                {
                    this.playTrackAt(0);
                } // end if always restart

                this.refreshPending = false;
            } // end if we need to restart the service to use this playlist
        } // end if we have a recyclerView
    } // end refreshList()

    /**
     * Returns the current repeat mode, which is retrieved from shared
     * preferences if possible, otherwise from the playlist or the service.
     * @return a RepeatMode value.
     */
    private RepeatMode getRepeatMode()
    {
        // Preferences normally decide, because valueOf never returns null; the playlist and
        // service fallbacks apply only when no preferences object is returned, and valueOf throws
        // for a stored name that is not a RepeatMode constant.
        RepeatMode rc = null;
        SharedPreferences preferences = this.getSharedPreferences(
                "com.sytabex.musikpopsunda.AudioActivity",
                MODE_PRIVATE);

        if (preferences != null)
        {
            rc = RepeatMode.valueOf(
                    preferences.getString(
                            "REPEAT_MODE",
                            RepeatMode.OFF.name()));
        }

        if (rc == null)
        {
            if (this.playlist != null)
                rc = this.playlist.repeatMode;
            else if (this.audioService != null)
                rc = this.audioService.getRepeatMode();
            else
                rc = RepeatMode.OFF;
        } // end if we do not have shared preferences

        return rc;
    } // end getRepeatMode()

    /**
     * Returns the current shuffle mode, which is retrieved from shared
     * preferences if possible, otherwise from the playlist or the service.
     * @return {@link ShuffleMode#SEQUENTIAL} or {@link ShuffleMode#SHUFFLE}.
     */
    private ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode: preferences first, defaulting to SEQUENTIAL when nothing is
        // stored, and the list or service only without preferences.
        ShuffleMode rc = null;
        SharedPreferences preferences = this.getSharedPreferences(
                "com.sytabex.musikpopsunda.AudioActivity",
                MODE_PRIVATE);

        if (preferences != null)
        {
            rc = ShuffleMode.valueOf(
                    preferences.getString(
                            "PLAYLIST_MODE",
                            ShuffleMode.SEQUENTIAL.name()));
        } // end if we have prefs

        if (rc == null)
        {
            if (this.playlist != null)
                rc = this.playlist.shuffleMode;
            else if (this.audioService != null)
                rc = this.audioService.getShuffleMode();
            else
                rc = ShuffleMode.SEQUENTIAL;
        } // end if we could not fetch a value from preferences

        return rc;
    } // end getShuffleMode()

    /**
     * Saves the list position and the current playback state.
     */
    private void savePlaybackState()
    {
        // Runs in onPause and before a refresh; refreshList reads the saved position back from the
        // same activity-private preferences.
        if (this.layoutManager != null)
        {
            int listViewPosition =
                    this.layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example in an empty list; it is saved as 0.
            if (listViewPosition == -1)
                listViewPosition = 0;

            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);

            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listViewPosition);

                    // Without a playlist only the list position is rewritten, so earlier
                    // playerState and currentTrack values stay as they were.
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    } // end if we have a current playlist

                    editor.commit();
                } // end if we have an editor
            } // end if we have settings
        } // end if we have a layoutManager
    } // end savePlaybackState()

    /**
     * Returns true if the service is currently using our playlist.
     */
    private boolean isServicePlayingPlaylist()
    {
        // Compares track contents, so a reloaded copy with the same tracks still counts as the
        // service's list.
        return ((this.audioService != null)
                && (this.playlist != null)
                && this.playlist.isSameAs(this.audioService.getPlaylist()));
    } // end isServicePlayingPlaylist()

    /**
     * Returns true if the API is below MARSHMALLOW or if we have the
     * WRITE_SETTINGS permission.
     */
    private boolean canWriteSettings()
    {
        // Below API 23 WRITE_SETTINGS is granted at install time, so no runtime check is needed.
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this));
    } // end canWriteSettings()

    /**
     * Returns true if the device has a phone radio, or if a telephony manager
     * cannot be fetched.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager t = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having a phone, which keeps the ringtone option
        // available.
        return ((t == null) || (t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    } // end hasPhoneService()

    /**
     * Hands the specified playlist to the audio service, keeping the
     * currently-playing track selected if the service plays the same list.
     */
    private void attachPlaylistToService(Playlist playlist)
    {
        // Does nothing unless both the service and the given list exist; a service with no list
        // gets the new list directly, with no index matching.
        if ((this.audioService != null) && (playlist != null))
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // When the service already holds our list, only the player state is copied below.
                // Otherwise the service's current track is located in the new list.
                if (!servicePlaylist.isEqualTo(this.playlist))
                {
                    // A service on a list with other tracks keeps playing it untouched; the new
                    // list is not attached.
                    if (!servicePlaylist.isSameAs(playlist))
                        return;

                    // Get the zero-based index of the currently-playing item.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // Trust the service's index only if the item there is the one it is actually
                    // playing. Otherwise search the new list by item, then by URL. Example: index
                    // -1 with the playing item at position 7 of the new list gives current index
                    // 7.
                    if ((trackIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem()))
                    {
                        // Example: the service on index 3 while actually playing item X, which
                        // sits at index 5 of the new list, makes the new list's current index 5.
                        AudioItem serviceItem = this.audioService.getCurrentItem();

                        if (serviceItem != null)
                        {
                            // Matching by item is tried before matching by URI, so an item rebuilt
                            // with the same URI is still found.
                            trackIndex = playlist.indexOf(serviceItem);

                            // If we didn't find it by item match, use the URL.
                            if (trackIndex == -1)
                                trackIndex = playlist.indexOf(serviceItem.uri);
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // An index that was not found (-1) leaves the list's current index as it was.
                    if (playlist.isValidIndex(trackIndex))
                        playlist.setCurrentIndex(trackIndex);
                }

                // Keep the state current with the service.
                playlist.playbackState = this.audioService.getPlaybackState();
            } // end if the service has a current playlist

            // Share our list with the audio service.
            this.audioService.setPlaylist(playlist);
            // The list is attached with position 0 whether or not the service had a list before.
            this.audioService.startIndex = 0;
        }
    } // end attachPlaylistToService()

    /**
     * Handles connections to the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache service is reached through the binder's stored reference; the cache file
            // request follows immediately.
            Audio272165.this.audioCacheService =
                    (AudioCacheService)((ServiceBinder)service).serviceReference.get();

            // From here onStart will not bind the cache service again until onStop or a disconnect
            // clears the flag.
            Audio272165.this.cacheServiceBound = true;

            // Every connection names this screen's own cache file and then starts a fresh
            // CacheStateTask, which onStop cancels.
            Audio272165.this.audioCacheService.requestCacheFile("Audio272165_cache.dat");

            Audio272165.this.cacheStateTask = new CacheStateTask();
            Audio272165.this.cacheStateTask.activity = Audio272165.this;
            Audio272165.this.cacheStateTask.execute();
        } // end onServiceConnected()

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // playlistLoader is dropped with the connection.
            Audio272165.this.cacheServiceBound = false;
            Audio272165.this.playlistLoader = null;
        } // end onServiceDisconnected()
    }; // end cacheConnection

    /**
     * Blinks the current time view while the player is paused.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility. blinkOn holds the state the next tick shows.
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Called when a track in the playlist is clicked.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position >= 0)
        {
            this.playTrackAt(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Updates the cache states of the playlist items in the background.
     */
    final class CacheStateTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Must be set before execute(). doInBackground reads the activity's fields from a
         * background thread.
         */
        Audio272165 activity;

        /**
         * Runs on a background thread and calls the cache and audio services directly; it only
         * reads activity fields, and any redraw waits for onPostExecute on the main thread.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updateList;

            // Without a playlist or a cache service nothing is checked and the list is not
            // refreshed.
            if (this.activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change made while the loop runs
                // applies only to the next run.
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    final boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // currentItem only matters when sameList is true; both the STOPPED reset and
                    // the marking below test sameList as well.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    updateList = false;

                    // n is taken once at the start, and the cancel check lets onStop end the loop
                    // between items.
                    for (int k = 0, n = this.activity.playlist.size(); (k < n) && !isCancelled(); k++) {
                        AudioItem item = this.activity.playlist.getItem(k);
                        if (item != null) {
                            String streamUrl = item.uri;
                            boolean sameTrack = item.matches(currentItem);

                            // Only URLs the cache service already knows have a state to reconcile;
                            // other items go straight to the current-track marking below.
                            if (activity.audioCacheService.contains(streamUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(streamUrl);

                                // Clear the downloaded flag unless the cached file is really there.
                                if (cacheItem.downloaded && !(cachingEnabled && activity.isCachedFileAvailable(streamUrl))) {
                                    // A downloaded flag survives only when caching is enabled and
                                    // the cached file exists on disk.
                                    activity.audioCacheService.setDownloaded(streamUrl, false);
                                    updateList = true;
                                }

                                // Read from the cacheItem fetched before setDownloaded, so this is
                                // the state the item had at the start of this pass.
                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download, queued items are queued again unless they
                                // are live streams or not downloadable. The flags match the
                                // context menu's download-without-play.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    // Requeue the download.
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream())
                                            activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // Any row shown as playing or streaming that is not the
                                    // service's current track is reset to STOPPED, so at most one
                                    // row looks active.
                                    if (!sameList || !sameTrack) {
                                        activity.audioCacheService.setStatus(streamUrl, CacheItem.CacheState.STOPPED);
                                        updateList = true;
                                    }
                                }
                            } // end if the URL is in the cache

                            // Mark the track the service is currently using.
                            if (sameList && sameTrack) {
                                // The service's current track is marked STREAMING, PLAYING or
                                // PAUSED. In other states its cache state is left as it was.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(streamUrl, CacheItem.CacheState.STREAMING);
                                        updateList = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(streamUrl, CacheItem.CacheState.PLAYING);
                                        updateList = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(streamUrl, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            } // end if we are on the current list and the item is current
                        } // end if we have an item
                    } // end for each track in the playlist
                } // end if the service is bound
                else {
                    updateList = false;

                    // Without a bound player service, only the downloaded flags are reconciled.
                    for (int k = 0, n = this.activity.playlist.size(); (k < n) && !isCancelled(); k++) {
                        AudioItem item = this.activity.playlist.getItem(k);
                        if (item != null) {
                            String streamUrl = item.uri;

                            if (activity.audioCacheService.contains(streamUrl)
                                    && activity.audioCacheService.getItem(streamUrl).downloaded
                                    && !(cachingEnabled && activity.isCachedFileAvailable(streamUrl))) {
                                activity.audioCacheService.setDownloaded(streamUrl, false);
                                updateList = true;
                            }
                        }
                    }
                }
            } // end if the playlist is loaded
            else {
                if (this.activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }

                updateList = false;
            }

            // true tells onPostExecute that some cache state changed and the rows must be redrawn.
            return new Boolean(updateList);
        } // end doInBackground()

        @Override
        protected final void onCancelled()
        {
        } // end onCancelled()

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns a Boolean on every path, so this cast holds.
            Boolean updateList = (Boolean)result;

            // isCancelled() is checked again because onStop may cancel the task after
            // doInBackground has returned.
            if (!this.isCancelled() && updateList && (this.activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    // Every row is redrawn, because the task does not record which rows changed.
                    adapter.notifyDataSetChanged();
                }
            }
        } // end onPostExecute()
    } // end class CacheStateTask

    /**
     * Handles connections to the player service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // updateSeekBar runs right after the service reference is set, since it does nothing
            // useful without it.
            Audio272165.this.audioService =
                    (AudioService)((ServiceBinder)service).serviceReference.get();

            // serviceBindRequested stays true as well, so onStart will not bind again until onStop
            // resets both flags.
            Audio272165.this.serviceBound = true;

            // Update the seek bar based on this connection.
            Audio272165.this.updateSeekBar();

            // A service that was already paused starts the time blink at once.
            if (Audio272165.this.audioService.getPlaybackState() == PlaybackState.Paused)
            {
                if (Audio272165.this.blinkHelper != null)
                    Audio272165.this.blinkHelper.start();
            } // end if we are paused

            if (Audio272165.this.playlist != null && Audio272165.this.audioService != null) {
                // Get the service's playlist (might be null).
                Playlist servicePlaylist = Audio272165.this.audioService.getPlaylist();

                // A service list with other, non-empty tracks is neither adopted nor replaced.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // If we have the same tracks, use the service list instead.
                    if (Audio272165.this.playlist.isSameAs(servicePlaylist)) {
                        // From here the activity and the service share one Playlist instance.
                        // Shuffle, repeat and current-index changes made through either reference
                        // are seen by both, which is also why setShuffleMode's hasSameOrder check
                        // holds for this case.
                        Audio272165.this.playlist = servicePlaylist;

                        Audio272165.this.audioService.startIndex = 0;
                        Audio272165.this.audioService.setAutoPlay(false);

                        // An existing adapter is pointed at the shared instance; if refreshList
                        // has not run yet, it will later build the adapter from this.playlist,
                        // which is that same instance.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio272165.this.recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    } // end if we have the same playlist and can reuse it
                } // end if we have a nonzero-length playlist
                else {
                    // Otherwise, share our playlist instance.
                    Audio272165.this.audioService.setPlaylist(Audio272165.this.playlist);
                    Audio272165.this.audioService.startIndex = 0;
                    Audio272165.this.audioService.setAutoPlay(false);
                } // end if we have to set our playlist as the service's

                // A pending refresh starts the first track now that the service exists.
                if (Audio272165.this.refreshPending) {
                    Audio272165.this.playTrackAt(0);

                    Audio272165.this.refreshPending = false;
                }
            } // end if we have a playlist

            // Indicators come from preferences, not from either playlist.
            Audio272165.this.updateShuffleIndicator(Audio272165.this.getShuffleMode());
            Audio272165.this.updateRepeatIndicator(Audio272165.this.getRepeatMode());
        } // end onServiceConnected()

        /**
         * Handles disconnections from the player service.
         */
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            Audio272165.this.serviceBound = false;
        } // end onServiceDisconnected()
    }; // end playerConnection

    /**
     * Dispatches the context menu click; the group identifies the action and
     * the item id the track index.
     * @param menuItem The menu item that was clicked.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // An id of -1 means the item was not added with a track index, so it goes to the base
        // class untouched.
        int trackIndex = menuItem.getItemId();

        if (trackIndex == -1)
            return super.onContextItemSelected(menuItem);

        // The group chooses the action; any group not listed below goes to the base class.
        switch (menuItem.getGroupId()) {
            // Request type 1 (ringtone); both permission paths end in setAsRingtoneOrSound with
            // sound type 1.
            case 1:
                // If enabled, set the selected sound as a ringtone.
                if (this.ringtoneMenuEnabled) {
                    // The write-settings permission comes first (API 23+), then storage;
                    // onActivityResult continues the chain after the system screen.
                    if (this.canWriteSettings())
                        this.requestStoragePermission(1, trackIndex);
                    else
                        this.requestWriteSettingsPermission(1, trackIndex);
                } // end if the ringtone menu is enabled
                break;

            // Request type 2 (notification sound), which keeps sound type 2 at the end of the
            // chain.
            case 2:
                // If enabled, set the selected sound as a notification sound.
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings())
                        this.requestStoragePermission(2, trackIndex);
                    else
                        this.requestWriteSettingsPermission(2, trackIndex);
                } // end if the notification sound menu is enabled
                break;

            // Request type 3 (alarm), which becomes sound type 4 at the end of the chain.
            case 3:
                // If enabled, set the selected sound as an alarm sound.
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings())
                        this.requestStoragePermission(3, trackIndex);
                    else
                        this.requestWriteSettingsPermission(3, trackIndex);
                } // end if the alarm sound menu is enabled
                break;

            case 4:
                // If enabled, share the selected track.
                if (this.shareMenuEnabled) {
                    // Stays null when the list or item is missing, so only a toast appears and no
                    // share activity starts.
                    Intent shareIntent = null;

                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(trackIndex);

                        if (item != null) {
                            String text = this.describeItem(item);
                            if (text.length() == 0)
                                text = this.getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));

                            // A plain-text ACTION_SEND intent, built from the same describeItem
                            // text used when sharing from the options menu.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } // end if we have an item
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } // end if we have a playlist
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    } // end if we have an intent
                } // end if the share menu is enabled
                break;

            // Track info: the fetch starts in onPrepareDialog(3), and its result replaces dialog 3
            // with dialog 2 through showTrackInfo.
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);

                    if (item != null) {
                        item.type.isLiveStream();

                        // Must be set before showDialog(3). onPrepareDialog reads it to pick the
                        // fetcher and removes the progress dialog when it is null.
                        this.gettingTrackInfoItem = item;

                        // The progress dialog starts fetching the track info.
                        this.showDialog(3);
                    } // end if we have an item
                } // end if we have a playlist
                break;

            // Download-then-play is offered only for cacheable items that are not live streams;
            // any other item is ignored without a message.
            case 11:
                if (this.playlist != null)
                {
                    // Download the item, then play it.
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream())
                    {
                        // Without a bound cache service the same request goes as a DOWNLOAD
                        // intent. AUTOPLAY is true for group 11 and false for group 12.
                        if (this.audioCacheService != null)
                            this.audioCacheService.download(item.uri, false, true);
                        else
                        {
                            Intent intent = new Intent(
                                    "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra(
                                    "com.sytabex.musikpopsunda.extra.FROM_URI",
                                    item.uri);

                            intent.putExtra(
                                    "com.sytabex.musikpopsunda.extra.AUTOPLAY",
                                    true);

                            this.startService(intent);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                break;

            // Same checks and intent fallback as group 11, and likewise ignores live or
            // uncacheable items without a message.
            case 12:
                if (this.playlist != null)
                {
                    // Download the item without playing it.
                    AudioItem item = this.playlist.getItem(trackIndex);

                    if ((item != null) && item.isCacheable() && !item.type.isLiveStream())
                    {
                        if (this.audioCacheService != null)
                            this.audioCacheService.download(item.uri, false, false);
                        else
                        {
                            Intent intent = new Intent(
                                    "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra(
                                    "com.sytabex.musikpopsunda.extra.FROM_URI",
                                    item.uri);

                            intent.putExtra(
                                    "com.sytabex.musikpopsunda.extra.AUTOPLAY",
                                    false);

                            this.startService(intent);
                        }
                    }
                } // end if we have a playlist
                break;

            // Cancelling needs a bound cache service; unlike download and delete there is no
            // intent fallback, so nothing happens while unbound.
            case 13:
                if ((this.playlist != null) && (this.audioCacheService != null))
                {
                    AudioItem item = this.playlist.getItem(trackIndex);

                    if (item != null)
                        this.audioCacheService.cancelDownload(item.uri);
                }
                break;

            // Both groups simply play the row's track, just like a row click.
            case 14:
            case 15:
                this.playTrackAt(trackIndex);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;

            // Pause acts only when the row is the service's current track on our list; startIndex
            // and auto-play are reset before the pause intent is sent.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(
                                this.audioService.getPauseAction(),
                                null,
                                this,
                                this.audioService.getClass());

                        this.startService(pauseIntent);
                    } // end if this is the current track
                }
                break;

            // Stop follows the same rule as pause: only the service's current track on our list
            // can be stopped from its row.
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(
                                this.audioService.getStopAction(),
                                null,
                                this,
                                this.audioService.getClass());

                        this.startService(stopIntent);
                    } // end if this is the current track
                }
                break;

            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean serviceUpdated;

                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        // Restarts the playing track and also zeroes the stored resume position
                        // for its stream URL.
                        this.audioService.seekTo(0);

                        // Restart the cached track from the beginning.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        }

                        serviceUpdated = true;
                    } // end if this is the current track
                    else if (this.audioCacheService != null) {
                        // For any other track only the stored resume position is zeroed. The rows
                        // are redrawn only when something changed.
                        this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        serviceUpdated = true;
                    }
                    else {
                        serviceUpdated = false;
                    }

                    if (serviceUpdated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file directly through the bound service, or sends a DELETE intent
            // while unbound, in the same way downloads fall back.
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(trackIndex);

                    if (item != null) {
                        if (this.audioCacheService != null)
                            this.audioCacheService.deleteCacheFile(item.uri);
                        else {
                            Intent intent = new Intent(
                                    "com.sytabex.musikpopsunda.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra(
                                    "com.sytabex.musikpopsunda.extra.FROM_URI",
                                    item.uri);

                            this.startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        } // end switch on the context menu's groupId

        // Every handled group consumes the click, even when its action ended up doing nothing.
        return true;
    } // end onContextItemSelected()

    /**
     * Sets up the music controls, the track list and the playlist.
     *
     * @param savedInstanceState The Bundle identifying previous state, if any.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio272165_activity_title);

        // Add the music controls panel.
        ViewStub musicControlsContainer = (ViewStub)this.findViewById(R.id.music_controls);

        if (musicControlsContainer != null)
        {
            musicControlsContainer.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            musicControlsContainer.setInflatedId(ViewStub.NO_ID);

            View musicControlsInflated = musicControlsContainer.inflate();

            if (musicControlsInflated == null)
                musicControlsContainer.setVisibility(View.GONE);
        }

        // Set up the listeners for the Play and Pause buttons.
        if (this.playButton == null)
            this.playButton = (ImageButton)this.findViewById(R.id.play);

        // The activity is the click listener for every control; onClick tells the buttons apart by
        // view id.
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);

        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        // Set up the Prev and Next buttons.
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Set up the Shuffle and Repeat indicators.
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // Use a built-in LinearLayoutManager.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.defaultColor == -1)
            this.defaultColor = AppUtils.getDefaultColor(this);

        boolean hadSavedState;

        if (savedInstanceState != null)
        {
            // Track info state is restored first, so a dialog shown again after recreation finds
            // its fields already filled.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // Counts as saved state only when a track-info fetch was pending or the info dialog
            // was showing.
            hadSavedState = (this.gettingTrackInfoItem != null) || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title shows at once, before the service reconnects and supplies the
            // current one.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                this.setTrackTitle(this.statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            hadSavedState = false;
        }

        this.refreshPending = false;

        // If the playlist is not currently loading or expanding...
        if (!Audio272165_PlaylistManager.isLoading(this))
        {
            // When the manager is already loading or expanding, no new request starts; its
            // broadcast delivers the list to PlaylistManagerReceiver.
            this.playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio272165_track_types,
                    R.array.Audio272165_track_files);

            if (this.playlistExpandable)
            {
                // Load the saved playlist in the background.
                this.needRefreshAction = true;
                // A fresh start accepts a saved file up to one day old (86,400,000 ms). Recreation
                // with track info pending or shown passes 0.
                this.loadPlaylist(((!this.showingTrackInfo && !hadSavedState) ?
                        86400000L :
                        0L));
            }
            else
            {
                // Make a non-expandable playlist synchronously.
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.key = "Audio272165/playlist_755302_544913_272165";
                // fromResources returns the builder to use from here on, which replaces the local
                // reference.
                builder = builder.fromResources(
                        this,
                        R.array.Audio272165_track_files,
                        R.array.Audio272165_track_titles,
                        R.array.Audio272165_track_descriptions,
                        R.array.Audio272165_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.className = this.getClass().getName();
                // Built synchronously, so the list exists before the service connects;
                // playerConnection then adopts the service's list or shares this one.
                this.playlist = builder.build();

                this.refreshList();
            } // end if we have an expandable playlist
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only on a fresh start; on recreation the saved "PlaylistIsExpandable" value is
                // kept.
                this.playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio272165_track_types,
                        R.array.Audio272165_track_files);

                this.needRefreshAction = this.playlistExpandable;
            }

            // If we are currently expanding the playlist, make sure the
            // refresh action is showing.
            if (Audio272165_PlaylistManager.isExpanding(this))
                this.showRefreshAction();
        } // end if we have a current load/expand operation running

        // Let the volume buttons control the media volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad for this activity.
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);

        AdManager.attach(this, adLayout);

        // Keep track of the current display rotation.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            this.displayRotation = display.getRotation();

        // Take the control colors from the toolbar theme.
        this.applyColorTheme(-1);
    } // end onCreate()

    /**
     * Handles the return from the write-settings screen opened by requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system's write settings screen.
        if (requestCode == 50)
        {
            if (this.canWriteSettings())
            {
                // Both pending values must still be set. A dialog cancel or an earlier permission
                // result clears them.
                if ((this.pendingRequestType != -1) && (this.pendingItemIndex != -1))
                    this.requestStoragePermission(this.pendingRequestType, this.pendingItemIndex);
            }
            else
            {
                // The user came back without granting the permission, so the chain ends and the
                // pending values are dropped.
                this.pendingRequestType = -1;
                this.pendingItemIndex = -1;
            }
        }

        // The base class sees every result, including request code 50.
        super.onActivityResult(requestCode, resultCode, data);
    } // end onActivityResult()

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    } // end onBackPressed()

    /**
     * The Activity method called when one of the views is clicked.
     * @param view  The view that was clicked.
     */
    @Override
    public void onClick(View view){
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (this.audioService != null)
                {
                    // Play always hands our list to the service, even if it was playing another
                    // one.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;

                    Intent intent = new Intent(this.audioService.getPlayAction(),
                            null,
                            this,
                            this.audioService.getClass());

                    // The list's current index (0 without a list) picks the track, so after Prev
                    // or Next moved the local selection, Play starts from that row.
                    intent.putExtra(
                            "com.sytabex.musikpopsunda.extra.TRACK_INDEX",
                            (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);

                    // The same player type value as the bind intent in onStart.
                    intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

                    this.startService(intent);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                } // end if the service is bound
            }
            else if (viewId == R.id.pause)
            {
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getPauseAction(),
                            null,
                            this,
                            this.audioService.getClass());

                    this.startService(intent);
                } // end if the service is bound
            }
            else if (viewId == R.id.stop)
            {
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass());

                    this.startService(intent);
                } // end if the service is bound
            }
            else if (viewId == R.id.prev)
            {
                // Prev and Next go to the service only while it is on our list;
                // isServicePlayingPlaylist also guarantees audioService is non-null inside this
                // branch.
                if (this.isServicePlayingPlaylist())
                {
                    Intent intent = new Intent(this.audioService.getPreviousAction(),
                            null,
                            this,
                            this.audioService.getClass());

                    this.startService(intent);
                }
                else if (this.playlist != null)
                {
                    // When the service is not on our list, Prev and Next only move the local
                    // selection; nothing starts playing.
                    this.playlist.previous();

                    // Only the local selection changed, so all rows are redrawn to show the new
                    // current track.
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (this.isServicePlayingPlaylist())
                {
                    Intent intent = new Intent(this.audioService.getNextAction(),
                            null,
                            this,
                            this.audioService.getClass());

                    this.startService(intent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.advance(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The shuffle indicator toggles between the two modes.
                if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL)
                    this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                else
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                RepeatMode repeatMode = this.getRepeatMode();

                switch (repeatMode)
                {
                case OFF:
                    this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                } // end switch
            }
        }
    } // end onClick()

    /**
     * Creates the Track Info dialog (2) and the Getting Track Info progress
     * dialog (3).
     * @see #onPrepareDialog(int, Dialog)
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // onCreateDialog runs once per id until removeDialog(id), while onPrepareDialog runs
        // before every show.
        Dialog rc = null;

        switch (id)
        {

        case 2:
            // The dialog is created once and kept until removeDialog. trackInfoView stays the view
            // inside it, which onPrepareDialog and onSaveInstanceState read.
            this.trackInfoView = LayoutInflater.from(this).inflate(
                R.layout.audio_track_info, null);

            rc = new AlertDialog.Builder(this)
                .setIcon(0)

                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Closing by button or cancel clears the flag, so the dialog is not shown
                        // again after recreation.
                        Audio272165.this.showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio272165.this.showingTrackInfo = false;
                    }
                })
                .create();
            break;

        case 3:
            // Indeterminate, since the fetch reports no progress of its own.
            ProgressDialog progressDialog = new ProgressDialog(this);
            rc = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling stops a running fetch and drops its item. Without a task the
                    // dialog is left to close normally.
                    if (Audio272165.this.trackInfoTask != null)
                    {
                        Audio272165.this.trackInfoTask.cancel(true);
                        Audio272165.this.trackInfoTask = null;
                        Audio272165.this.gettingTrackInfoItem = null;

                        // Removing rather than dismissing discards the dialog, so the next
                        // showDialog(3) builds and prepares a fresh one.
                        Audio272165.this.removeDialog(3);
                    } // end if we actually created a task
                } // end onCancel()
            });
            break;

        default:
            rc = super.onCreateDialog(id);
            break;
        }

        return rc;
    } // end onCreateDialog()

    /**
     * Installs our menu's items in the toolbar.
     * @param menu The Menu provided by the Android subsystem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is removed when sharing is disabled.
        if (this.shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                // Always show the Share icon as an action.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keep a reference to the refresh item, or remove it.
        if (this.needRefreshAction)
        {
            // The refresh item is kept only while a refresh action is needed. A spinner requested
            // before the menu existed is started now.
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // Show the progress if it was requested before the menu existed.
            if (this.startProgressWhenReady)
                this.showRefreshAction();
        }
        else
        {
            // Null keeps showRefreshAction and stopRefreshAnimation from touching an item that is
            // no longer in the menu.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    } // end onCreateOptionsMenu()

    /**
     * Cancels any running track-info fetch and drops the service reference with the activity.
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

        this.gettingTrackInfoItem = null;
        // The service reference is dropped only here, not in onStop, so between onStop and
        // onDestroy it still points at the service though it is unbound.
        this.audioService = null;
    } // end onDestroy()

    /**
     * Responds to the user's selections from the Options menu.
     * @param item  The MenuItem that was selected.
     * @return true if the selection was consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bProcessedByApp = true;

        switch (item.getItemId())
        {
        case R.id.shuffle_mode_off:
            this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            // The shuffle items are handled here and still passed on to super by returning false.
            bProcessedByApp = false;
            break;

        case R.id.shuffle_mode_on:
            this.setShuffleMode(ShuffleMode.SHUFFLE, null);
            bProcessedByApp = false;
            break;

        case R.id.repeat_mode_off:
            // The repeat items are only handled while a playlist is loaded; otherwise super gets
            // them.
            if (this.playlist != null)
                this.setRepeatMode(RepeatMode.OFF, null);
            else
                bProcessedByApp = false;
            break;

        case R.id.repeat_mode_single:
            if (this.playlist != null)
                this.setRepeatMode(RepeatMode.ONE_TRACK, null);
            else
                bProcessedByApp = false;
            break;

        case R.id.repeat_mode_all:
            if (this.playlist != null)
                this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
            else
                bProcessedByApp = false;
            break;

        case R.id.refresh:
            // The list position is saved before the list is rebuilt.
            this.savePlaybackState();
            this.expandPlaylist();

            getEventName();
            this.getActivityTitleForAnalytics();
            break;

        // Always answers with the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.stop:
            if (this.audioService != null)
            {
                Intent intent = new Intent(this.audioService.getStopAction(),
                        null,
                        this,
                        this.audioService.getClass());

                this.startService(intent);
            } // end if we have a service
            break;

        case R.id.share:
            // Share the currently-playing title and link.
            String text = "";

            // Prefers the service's now-playing text, but not the no_track text, plus a shareable
            // URL. Otherwise the playlist's current item is described, and otherwise the app title
            // is used.
            if ((this.audioService != null) && this.audioService.hasTrack())
            {
                String title = this.audioService.getNowPlayingText();
                if ((title != null) &&
                        (title.length() > 0) &&
                        !title.equals(this.getString(R.string.no_track)))
                {
                    text = this.getString(R.string.listening_to, title);
                }

                // Example: now-playing text "Song" on a remote item with URI u gives the
                // listening_to text for "Song", a space, then u.
                AudioItem currentItem = this.audioService.getCurrentItem();

                // If the item has a shareable URL, append it.
                if ((currentItem != null) && currentItem.isRemote())
                {
                    if (text.length() > 0)
                        text += " ";

                    text += currentItem.uri;
                }
            } // end if we have data from the service
            else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
            {
                // Used only when the service has no track; getCurrentIndex -1 means no row is
                // selected, which leaves text empty for the fallback below.
                text = this.describeItem(this.playlist.getCurrentItem());
            }

            // If we have nothing to share, use the app title.
            if (text.length() == 0)
                text = this.getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            this.startActivity(shareIntent);
            break;

        default:
            bProcessedByApp = false;
            break;
        } // end switch on selected item

        // Handled items return true without reaching super; unhandled ones, and the shuffle items
        // on purpose, fall through to the base class.
        return bProcessedByApp || super.onOptionsItemSelected(item);
    } // end onOptionsItemSelected()

    /**
     * retainingInstance is set again by onRetainCustomNonConfigurationInstance when the activity
     * is kept for a configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Saved whenever the activity leaves the foreground, so refreshList can return to the same
        // rows later.
        this.savePlaybackState();

        retainingInstance = false;
    } // end onPause()

    /**
     * Fills the Track Info dialog (2) from the saved fields, or starts
     * fetching the track info for the Getting Track Info dialog (3).
     *
     * @param id The identifier of the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Dialog 2 is filled only while it is meant to show and its view exists.
            if (!this.showingTrackInfo || (this.trackInfoView == null))
                return;

            TextView trackInfoText;
            trackInfoText = (TextView)this.trackInfoView.findViewById(R.id.title_text);

            if (trackInfoText != null)
            {
                if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
                    trackInfoText.setText(this.trackInfoTitle);
                else
                    trackInfoText.setText(this.getString(R.string.track_has_no_title));
            }

            View headerView = null, lineView = null;
            headerView = this.trackInfoView.findViewById(R.id.artist_heading);
            lineView = this.trackInfoView.findViewById(R.id.artist_line);
            trackInfoText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

            // Artist, album, year, stream info and description each hide their heading, divider
            // and text when empty.
            if ((this.trackInfoArtist == null) || (this.trackInfoArtist.length() <= 0))
            {
                if (headerView != null)
                    headerView.setVisibility(View.GONE);

                if (lineView != null)
                    lineView.setVisibility(View.GONE);

                if (trackInfoText != null)
                    trackInfoText.setVisibility(View.GONE);
            }
            else
            {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);

                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);

                if (trackInfoText != null)
                {
                    trackInfoText.setText(this.trackInfoArtist);
                    trackInfoText.setVisibility(View.VISIBLE);
                }
            } // end if the artist is empty

            headerView = this.trackInfoView.findViewById(R.id.album_heading);
            lineView = this.trackInfoView.findViewById(R.id.album_line);
            trackInfoText = (TextView)this.trackInfoView.findViewById(R.id.album_text);

            if ((this.trackInfoAlbum == null) || (this.trackInfoAlbum.length() <= 0))
            {
                if (headerView != null)
                    headerView.setVisibility(View.GONE);

                if (lineView != null)
                    lineView.setVisibility(View.GONE);

                if (trackInfoText != null)
                    trackInfoText.setVisibility(View.GONE);
            }
            else
            {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);

                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);

                if (trackInfoText != null)
                {
                    trackInfoText.setText(this.trackInfoAlbum);
                    trackInfoText.setVisibility(View.VISIBLE);
                }
            } // end if the album is not defined

            headerView = this.trackInfoView.findViewById(R.id.year_heading);
            lineView = this.trackInfoView.findViewById(R.id.year_line);
            trackInfoText = (TextView)this.trackInfoView.findViewById(R.id.year_text);

            if ((this.trackInfoYear == null) || (this.trackInfoYear.length() <= 0))
            {
                if (headerView != null)
                    headerView.setVisibility(View.GONE);

                if (lineView != null)
                    lineView.setVisibility(View.GONE);

                if (trackInfoText != null)
                    trackInfoText.setVisibility(View.GONE);
            }
            else
            {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);

                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);

                if (trackInfoText != null)
                {
                    trackInfoText.setText(this.trackInfoYear);
                    trackInfoText.setVisibility(View.VISIBLE);
                }
            } // end if the year is not defined

            // The stream section holds the status and listener lines built by showTrackInfo and is
            // hidden for items without stream metadata.
            headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            trackInfoText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

            if ((this.trackInfoShoutcast == null) || (this.trackInfoShoutcast.length() <= 0))
            {
                if (headerView != null)
                    headerView.setVisibility(View.GONE);

                if (lineView != null)
                    lineView.setVisibility(View.GONE);

                if (trackInfoText != null)
                    trackInfoText.setVisibility(View.GONE);
            }
            else
            {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);

                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);

                if (trackInfoText != null)
                {
                    trackInfoText.setText(this.trackInfoShoutcast);
                    trackInfoText.setVisibility(View.VISIBLE);
                }
            } // end if the Shoutcast info is empty

            headerView = this.trackInfoView.findViewById(R.id.description_heading);
            lineView = this.trackInfoView.findViewById(R.id.description_line);
            trackInfoText = (TextView)this.trackInfoView.findViewById(R.id.description_text);

            if ((this.trackInfoDescription == null) || (this.trackInfoDescription.length() <= 0))
            {
                if (headerView != null)
                    headerView.setVisibility(View.GONE);

                if (lineView != null)
                    lineView.setVisibility(View.GONE);

                if (trackInfoText != null)
                    trackInfoText.setVisibility(View.GONE);
            }
            else
            {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);

                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);

                if (trackInfoText != null)
                {
                    trackInfoText.setText(this.trackInfoDescription);
                    trackInfoText.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position.
                    final ScrollView scrollView =
                        (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null)
                    {
                        // Posted so the scroll runs after the new text is laid out; a ScrollView
                        // cannot scroll to content that is not measured yet.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // trackInfoScrollY is read when the runnable runs, not when it is
                                // posted, so the latest saved position is used.
                                scrollView.scrollTo(0, Audio272165.this.trackInfoScrollY);
                            }
                        });
                    }
                } // end if we have a description view
            } // end if the description is empty
        } // end if we are preparing the track info dialog
        else if (id == 3)
        {
            // Dialog 3 picks a fetcher: live streams read stream metadata, asset items read an
            // asset file descriptor, other items read their stream.
            final AudioItem item = this.gettingTrackInfoItem;

            if (item != null)
            {
                // Live streams get their info from the Shoutcast metadata.
                if (item.type.isLiveStream())
                {
                    // A URL that failed before is not fetched again. Its dialog shows without
                    // metadata.
                    if (this.isNewHtml(item.uri))
                    {
                        // The same item is kept as pending until showTrackInfo or a cancel of
                        // dialog 3 clears it.
                        this.gettingTrackInfoItem = item;

                        HtmlFetchTask.LoadCallback listener = new Audio272165$LoadCallbackImpl(this, item);

                        HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
                        // Stored so that cancelling dialog 3 or onDestroy can cancel the running
                        // fetch.
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        // TrackMetadata.empty() sends showTrackInfo down its no-metadata branch,
                        // so only the item's title and description appear.
                        this.showTrackInfo(item, TrackMetadata.empty());
                    }
                } // end if this is a live stream
                else
                {
                    this.gettingTrackInfoItem = item;

                    TrackInfoCallback listener = new Audio272165$TrackInfoCallbackImpl(this, item);

                    // Items in the assets are read through an asset file descriptor.
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        this.trackInfoTask = assetTask;

                        try
                        {
                            String fileName = item.uri;
                            String assetFolder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "a" and file "b.mp3" give "a/b.mp3"; a null or empty
                            // folder uses the file name alone.
                            String path = ((assetFolder != null) && !"".equals(assetFolder))
                                    ? assetFolder + "/" + fileName
                                    : fileName;

                            // openFd may throw before the task starts; on success the descriptor
                            // is handed to the task, which reads it in the background.
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();

                            // When openFd fails the task never runs, so the dialog is shown here
                            // without metadata.
                            this.trackInfoTask = null;
                            this.gettingTrackInfoItem = null;

                            // Show the dialog without metadata.
                            if (this.handler != null)
                            {
                                this.handler.post(new Audio272165$ShowTrackInfoRunnable(this, item));
                            } // end if we have a handler
                        } // end try-catch
                    } // end if the item is an asset
                    else
                    {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                } // end if the item is not a live stream
            } // end if we have an item
            else if (this.handler != null)
            {
                // With no item the progress dialog is removed, posted so it is not removed while
                // it is still being prepared.
                this.handler.post(new Audio272165$UnableToLoadRunnable(this));
            } // end if we do not have a track to display
        } // end if we are preparing the progress dialog
    } // end onPrepareDialog()

    /**
     * Checks the current shuffle and repeat modes in the options menu.
     *
     * @param menu The menu to prepare.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, only the submenu entry matching the stored mode is checked.
        MenuItem shuffleModePlaylistMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModePlaylistMenuItem != null)
        {
            SubMenu shuffleModeMenu = shuffleModePlaylistMenuItem.getSubMenu();

            if (shuffleModeMenu != null)
            {
                MenuItem shuffleModeMenuItem = shuffleModeMenu.findItem(
                        (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) ?
                            R.id.shuffle_mode_off :
                            R.id.shuffle_mode_on);

                if (shuffleModeMenuItem != null)
                    shuffleModeMenuItem.setChecked(true);
            } // end if we have a submenu
        } // end if we have a Shuffle menu item

        MenuItem repeatModePlaylistMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModePlaylistMenuItem != null)
        {
            SubMenu repeatModeMenu = repeatModePlaylistMenuItem.getSubMenu();

            if (repeatModeMenu != null)
            {
                int repeatModeMenuItemId;
                RepeatMode repeatMode = this.getRepeatMode();

                // Example: a stored ALL_TRACKS checks repeat_mode_all, while any value not listed
                // checks repeat_mode_off.
                switch (repeatMode)
                {
                    case ONE_TRACK: // repeat the current song
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS: // repeat the entire playlist
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;

                    case OFF: // do not repeat
                    default:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                } // end switch on repeat mode

                MenuItem repeatModeMenuItem = repeatModeMenu.findItem(repeatModeMenuItemId);

                if (repeatModeMenuItem != null)
                    repeatModeMenuItem.setChecked(true);
            } // end if we have a submenu
        } // end if we have a Repeat menu item

        return super.onPrepareOptionsMenu(menu);
    } // end onPrepareOptionsMenu()

    /**
     * Handles the result of the WRITE_EXTERNAL_STORAGE permission request.
     *
     * @param requestCode
     *     1 = ringtone, 2 = notification sound, 3 = alarm sound.
     * @param permissions
     *     The requested permissions.
     * @param grantResults
     *     The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        // The request code equals the request type (1, 2 or 3). An empty grantResults counts as a
        // denial.
        switch (requestCode)
        {
            case 1:
                // A grant uses pendingItemIndex, saved before the request was made; the request
                // code only chooses the sound type.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    this.setAsRingtoneOrSound(this.pendingItemIndex, 1);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    this.setAsRingtoneOrSound(this.pendingItemIndex, 2);
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    this.setAsRingtoneOrSound(this.pendingItemIndex, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        } // end switch on requested code

        // Clear the pending request data.
        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
    } // end onRequestPermissionsResult()

    /**
     * Only an expandable list is reloaded: re-expanded when the manager reports EXPANDED, re-read
     * (up to one day old) when SAVED. Other states change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio272165_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // The same one-day limit onCreate uses on a fresh start.
                this.loadPlaylist(86400000L);
            }
        }
    } // end onRestart()

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    } // end onRestoreInstanceState()

    @Override
    protected void onResume()
    {
        super.onResume();
    } // end onResume()

    /**
     * Records that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    } // end onRetainCustomNonConfigurationInstance()

    /**
     * Stores the instance state.
     * @param savedInstanceState The bundle in which to save it.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // These keys mirror the ones read in onCreate.
        if (this.gettingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);

        // Saved even when null, in which case onCreate reads it back as null.
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll position is captured only while the info dialog shows; otherwise onCreate
        // falls back to 0.
        if (this.showingTrackInfo && (this.trackInfoView != null))
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                // Save the current scroll position.
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            } // end if there is a scroll view
        } // end if we're showing info

        // The six texts are saved on every call, so onCreate restores them whether or not a dialog
        // was showing.
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    } // end onSaveInstanceState()

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on each start, so a changed preference applies after returning to the activity.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService if we are not already bound.
        if (!this.serviceBound && !this.serviceBindRequested)
        {
            // Bound at most once. The flag stays set until onStop unbinds.
            this.serviceBindRequested = true;

            Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

            // playerConnection's onServiceConnected runs later on the main thread and does the
            // list reconciliation and first seek-bar update.
            this.bindService(
                    intent,
                    this.playerConnection,
                    Context.BIND_AUTO_CREATE);
        } // end if we need to bind to the service

        if (!this.cacheServiceBound)
        {
            // Once connected, cacheConnection names the cache file and starts the CacheStateTask.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters and nulls
        // it, keeping start and stop balanced.
        if (this.audioServiceReceiver == null)
        {
            // The five player actions that AudioServiceReceiver reacts to.
            IntentFilter intentFilter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null)
            {
                this.registerReceiver(
                    this.audioServiceReceiver,
                    intentFilter);
            }
        } // end if we need to create the service receiver

        if (this.setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneReceiverIntentFilter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            setRingtoneReceiverIntentFilter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
            setRingtoneReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();

            if (this.setRingtoneReceiver != null)
            {
                this.registerReceiver(
                    this.setRingtoneReceiver,
                    setRingtoneReceiverIntentFilter);
            }
        } // end if we need to create the ringtone receiver

        if (this.playlistManagerReceiver == null)
        {
            IntentFilter updateReceiverIntentFilter = new IntentFilter("com.sytabex.musikpopsunda.Audio272165.PlaylistManager.broadcast.PLAYLIST_LOADED");
            updateReceiverIntentFilter.addAction("com.sytabex.musikpopsunda.Audio272165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            updateReceiverIntentFilter.addAction("com.sytabex.musikpopsunda.Audio272165.PlaylistManager.broadcast.PLAYLIST_SAVED");
            updateReceiverIntentFilter.addAction("com.sytabex.musikpopsunda.Audio272165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            updateReceiverIntentFilter.addAction("com.sytabex.musikpopsunda.Audio272165.PlaylistManager.broadcast.ERROR");
            updateReceiverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null)
            {
                this.registerReceiver(
                    this.playlistManagerReceiver,
                    updateReceiverIntentFilter);
            }
        } // end if we need to create the playlist manager receiver

        // Until onServiceConnected arrives this only disables the seek bar.
        this.updateSeekBar();
    } // end onStart()

    /**
     * Saves the playlist, unbinds from the service and unregisters the
     * receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist unless the playlist manager is busy with it.
        if (this.playlistExpandable &&
            !Audio272165_PlaylistManager.isSaving(this))
        {
            // savePlaylist publishes this.playlist and starts a SAVE; only expandable lists, which
            // come from the saved file, are written back.
            this.savePlaylist();
        }

        if (this.cacheStateTask != null)
        {
            // The task's loops check isCancelled(), so cancelling ends them early.
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }

        // Unbind from the service.
        if (this.serviceBound)
        {
            // Both flags are reset, so the next onStart binds again.
            this.unbindService(this.playerConnection);

            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.cacheServiceBound)
        {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null)
        {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Do not keep references to views.
        this.trackTitleView = null;
        // The cached views are dropped; later calls look them up again.
        this.seekBar = null;

        // Also clears startProgressWhenReady, so the spinner does not restart by itself.
        this.stopRefreshAnimation();
        if (this.blinkHelper != null)
            this.blinkHelper.stop();
        // The blink may have stopped in its invisible phase, so the time is made visible before
        // the activity is stopped.
        if (this.currentTimeView != null)
            this.currentTimeView.setVisibility(View.VISIBLE);
    } // end onStop()

    @Override
    protected void onUserLeaveHint()
    {
    } // end onUserLeaveHint()

    /**
     * Applies the toolbar colors to the music controls.
     * @param toolbarPrimaryColor  The primary color for the toolbar, or -1.
     * @param formTextColor        The color for the controls, or -1.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarPrimaryColor, int formTextColor)
    {
        // -1 means no toolbar color, and the controls keep their background. formTextColor -1
        // makes applyColorTheme use the toolbar theme.
        if (toolbarPrimaryColor != -1)
        {
            this.toolbarColor = toolbarPrimaryColor;

            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }

        this.applyColorTheme(formTextColor);
    } // end onToolbarSwatchReady()

    /**
     * The group is the action and the identifier is the row position; both must match the switch
     * in onContextItemSelected. An invalid position adds no items.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int viewHolder_position)
    {
        if ((this.playlist != null) && this.playlist.isValidIndex(viewHolder_position))
        {
            AudioItem item = this.playlist.getItem(viewHolder_position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Track info is offered only for an existing item.
                menu.add(
                        6, // group
                        viewHolder_position, // identifier
                        Menu.NONE, // order
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                // A null item still gets the other actions under a generic header, but no track
                // info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a phone the ringtone item is not offered at all.
            if (this.ringtoneMenuEnabled && this.hasPhoneService())
            {
                menu.add(
                        1, // group
                        viewHolder_position, // identifier
                        Menu.NONE, // order
                        R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled)
            {
                menu.add(
                        2, // group
                        viewHolder_position, // identifier
                        Menu.NONE, // order
                        R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled)
            {
                menu.add(
                        3, // group
                        viewHolder_position, // identifier
                        Menu.NONE, // order
                        R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled)
            {
                menu.add(
                        4, // group
                        viewHolder_position, // identifier
                        Menu.NONE, // order
                        R.string.audio_context_menu_share);
            }
        }
    } // end onCreateItemContextMenu()

    /**
     * Processes messages from the AudioService showing state changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered without a handler, so onReceive runs on the main thread and may touch
            // views directly.
            String action = intent.getAction();

            // Ignore broadcasts unless the service is using our playlist.
            if (!Audio272165.this.isServicePlayingPlaylist())
                return;

            // Broadcasts are ignored unless the service is on our track list, so another list's
            // progress never shows here. Every state change redraws the rows.
            if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action))
            {
                String message = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state string.
                switch (PlaybackState.valueOf(message))
                {
                // Playing re-syncs the seek bar, which also starts the once-a-second
                // progressUpdater again.
                case Playing:
                    Audio272165.this.updateSeekBar();
                    Audio272165.this.updatePlayPauseButtons(true);

                    if (Audio272165.this.blinkHelper != null)
                    {
                        if (Audio272165.this.currentTimeView != null)
                        {
                            // The blink may stop during its invisible phase, so every stop is
                            // followed by forcing the time view visible.
                            Audio272165.this.blinkHelper.stop();
                            Audio272165.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case Paused:
                    // Show the Play button while paused.
                    Audio272165.this.updatePlayPauseButtons(false);

                    // Blink the current time to show we are paused.
                    if (Audio272165.this.blinkHelper != null)
                        Audio272165.this.blinkHelper.start();
                    break;

                case Stopped:
                    // onStop nulls seekBar, so it may need looking up again here.
                    if (Audio272165.this.seekBar == null)
                        Audio272165.this.seekBar = (SeekBar)Audio272165.this.findViewById(R.id.seekbar);
                    if (Audio272165.this.seekBar != null)
                        Audio272165.this.seekBar.setProgress(0);

                    Audio272165.this.setCurrentTimeText("0:00");
                    Audio272165.this.updatePlayPauseButtons(false);

                    if (Audio272165.this.blinkHelper != null)
                    {
                        if (Audio272165.this.currentTimeView != null)
                        {
                            Audio272165.this.blinkHelper.stop();
                            Audio272165.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Clear the title unless it already shows the "no track" text.
                    if ((Audio272165.this.statusText != null) &&
                        !Audio272165.this.statusText.equals(
                            Audio272165.this.getString(R.string.no_track)))
                    {
                        // The title is cleared unless it already shows the no_track text.
                        Audio272165.this.setTrackTitle("");
                    }
                    break;

                // Preparing shows Pause at once and resets the time to 0:00 before the new track's
                // duration is known.
                case Preparing:
                    if (Audio272165.this.audioService != null)
                        Audio272165.this.setTrackTitle(Audio272165.this.audioService.getNowPlayingText());

                    Audio272165.this.updatePlayPauseButtons(true);

                    if (Audio272165.this.blinkHelper != null)
                    {
                        if (Audio272165.this.currentTimeView != null)
                        {
                            Audio272165.this.blinkHelper.stop();
                            Audio272165.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Unlike Stopped, no lookup happens here; a null seekBar simply skips the
                    // reset.
                    if (Audio272165.this.seekBar != null)
                        Audio272165.this.seekBar.setProgress(0);

                    Audio272165.this.setCurrentTimeText("0:00");
                    break;

                default:
                    break;
                } // end switch on playback state

                RecyclerView.Adapter adapter = Audio272165.this.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped while no seek bar is cached.
                if (Audio272165.this.seekBar != null)
                {
                    // SEEK_POSITION is in the same units as getDuration, which set the bar's
                    // maximum in updateSeekBar.
                    int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                    Audio272165.this.seekBar.setProgress(position);
                    Audio272165.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String message = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While stopped, any other text is replaced by an
                // empty title.
                if ((message == null) || (message.length() == 0))
                    message = Audio272165.this.getString(R.string.no_track);
                else if ((Audio272165.this.audioService != null) &&
                         (Audio272165.this.audioService.getPlaybackState() == PlaybackState.Stopped) &&
                         (Audio272165.this.statusText != null) &&
                         !Audio272165.this.statusText.equals(Audio272165.this.getString(R.string.no_track)))
                {
                    // Clear the title while stopped.
                    message = "";
                }

                Audio272165.this.setTrackTitle(message);
            }
            else if (!"com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)
                    && "com.sytabex.musikpopsunda.broadcast.ERROR".equals(action))
            {
                // Show the error message as the title.
                String message = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");

                // Only the ERROR action reaches here; TRACK_CHANGED is received but not acted on.
                if (message != null)
                    Audio272165.this.setTrackTitle(message);
            }
        } // end onReceive()
    } // end AudioServiceReceiver

    /**
     * Receives broadcasts from the set ringtone service.
     */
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
        } // end onReceive()
    } // end SetRingtoneReceiver

    /**
     * Receives audio cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        } // end onReceive()
    } // end AudioCacheServiceReceiver

    /**
     * Processes messages from the playlist manager about loading, saving and
     * expanding the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.sytabex.musikpopsunda.Audio272165.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // True if the service uses no playlist or the same one as we do.
                boolean sameList = (Audio272165.this.audioService != null) &&
                                ((Audio272165.this.audioService.getPlaylist() == null) ||
                                Audio272165.this.audioService.getPlaylist().isSameAs(Audio272165.this.playlist));
                RepeatMode repeatMode = Audio272165.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio272165.this.getShuffleMode();

                // A static handoff slot: the manager leaves the loaded list here, the same slot
                // that savePlaylist and expandPlaylist fill before starting their requests.
                Playlist playlist = Audio272165_PlaylistManager.getCurrentPlaylist();

                // A null list from the manager leaves the current list and the service untouched.
                if (playlist != null)
                {
                    // sameList was computed above while this.playlist still held the previous
                    // list, so it says whether the service was on the list shown until now (or had
                    // no list). It does not describe the list just loaded.
                    Audio272165.this.playlist = playlist;

                    // Update the playlist with the most recent settings.
                    Audio272165.this.playlist.repeatMode = repeatMode;
                    // The modes stored in preferences override those carried by the loaded list.
                    Audio272165.this.playlist.shuffleMode = shuffleMode;

                    // Attached before refreshList runs, so the list's current index already
                    // follows the service when the rows are drawn.
                    Audio272165.this.attachPlaylistToService(Audio272165.this.playlist);

                    Audio272165.this.refreshList();

                    Audio272165.this.updateShuffleIndicator(Audio272165.this.getShuffleMode());
                    Audio272165.this.updateRepeatIndicator(Audio272165.this.getRepeatMode());

                    // The loaded list is written back through the manager.
                    Audio272165.this.savePlaylist();

                    if (sameList)
                    {
                        // If the service was on the previous list or had none, it switches to the
                        // new instance, even if attachPlaylistToService returned early.
                        Audio272165.this.audioService.setPlaylist(Audio272165.this.playlist);
                        Audio272165.this.audioService.startIndex = 0;
                    } // end if we're playing on the same list

                    // The seek bar and buttons are re-synced against the newly installed list.
                    Audio272165.this.updateSeekBar();

                    // Blink the current time to show we are paused.
                    if ((Audio272165.this.audioService != null) &&
                        Audio272165.this.isServicePlayingPlaylist() &&
                        (Audio272165.this.audioService.getPlaybackState() == PlaybackState.Paused))
                    {
                        if (Audio272165.this.blinkHelper != null)
                            Audio272165.this.blinkHelper.start();
                    }
                } // end if we have a new playlist to show
            }
            else if ("com.sytabex.musikpopsunda.Audio272165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved list, the list is rebuilt from resources.
                Audio272165.this.expandPlaylist();
            }
            else if ("com.sytabex.musikpopsunda.Audio272165.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same sameList rule as PLAYLIST_LOADED, computed before this.playlist changes.
                boolean sameList = (Audio272165.this.audioService != null) &&
                    ((Audio272165.this.audioService.getPlaylist() == null) ||
                    Audio272165.this.audioService.getPlaylist().isSameAs(Audio272165.this.playlist));
                RepeatMode repeatMode = Audio272165.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio272165.this.getShuffleMode();

                Playlist playlist = Audio272165_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Audio272165.this.playlist = playlist;

                    Audio272165.this.playlist.repeatMode = repeatMode;
                    Audio272165.this.playlist.shuffleMode = shuffleMode;

                    Audio272165.this.attachPlaylistToService(Audio272165.this.playlist);

                    // Unlike the LOADED branch there is no savePlaylist call here; the EXPAND
                    // intent already carried SAVE_AFTER_EXPANDING true.
                    Audio272165.this.refreshList();

                    Audio272165.this.updateShuffleIndicator(Audio272165.this.getShuffleMode());
                    Audio272165.this.updateRepeatIndicator(Audio272165.this.getRepeatMode());

                    if (sameList)
                    {
                        Audio272165.this.audioService.setPlaylist(Audio272165.this.playlist);
                        Audio272165.this.audioService.startIndex = 0;
                    } // end if we're playing on the same list
                } // end if we have a new playlist

                // The spinner is hidden even when the manager supplied no list.
                Audio272165.this.stopRefreshAnimation();
            }
            else if (!"com.sytabex.musikpopsunda.Audio272165.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.sytabex.musikpopsunda.Audio272165.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorTypeString = intent.getStringExtra(
                    "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");

                if (errorTypeString != null)
                {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING has an
                    // effect, stopping the spinner.
                    PlaylistStatus errorType = PlaylistStatus.valueOf(errorTypeString);

                    switch (errorType)
                    {
                        case ERROR_EXPANDING:
                            // Turn off the loading indicator.
                            Audio272165.this.stopRefreshAnimation();
                            break;

                        default:
                            break;
                    } // end switch on error type
                } // end if we have an error type
            }
        } // end onReceive()
    } // end PlaylistManagerReceiver

    /**
     * Starts the refresh action animation, or remembers to start it once the
     * menu item exists.
     */
    private void showRefreshAction()
    {
        // Before onCreateOptionsMenu has run there is no menu item; the flag is picked up there
        // and is saved across recreation.
        if (this.refreshMenuItem != null)
        {
            // Expanding the refresh item's action view starts the animation, and
            // collapseActionView in stopRefreshAnimation ends it.
            MenuItemCompat.expandActionView(this.refreshMenuItem);

            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    } // end showRefreshAction()

    /**
     * Stops the refresh action animation. Safe to call when not animating.
     */
    void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
            MenuItemCompat.collapseActionView(this.refreshMenuItem);

        this.startProgressWhenReady = false;
    } // end stopRefreshAnimation()

    /**
     * Updates the seek bar, based on the current audio service and playlist.
     */
    private void updateSeekBar()
    {
        // Always looked up again, because onStop nulls the field.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);

        if (this.seekBar != null)
        {
            // The seek bar is enabled only while the service plays our track list.
            if ((this.audioService != null) && this.isServicePlayingPlaylist())
            {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack())
                {
                    // The maximum is the track duration, so progress values are positions in the
                    // same units the service reports.
                    this.seekBar.setMax(this.audioService.getDuration());

                    if (this.trackTitleView == null)
                        this.setTrackTitle(this.audioService.getNowPlayingText());

                    int position = this.audioService.getPosition();
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows "0:00"; the same holds for the position above.
                    int duration = this.audioService.getDuration();
                    if (duration != -1)
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    else
                        this.setTotalTimeText("0:00");

                    // Keep updating the seek bar while playing.
                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
                else
                {
                    // Nothing is loaded yet, so the bar rests at 0.
                    this.seekBar.setProgress(0);
                }

                // Every call sets a new listener, which replaces the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek; the setProgress calls made by this class
                        // pass fromUser false and are ignored here.
                        if (fromUser && (Audio272165.this.audioService != null))
                        {
                            // Seeks reach the service only for our list; the time label follows
                            // the thumb either way.
                            if (Audio272165.this.isServicePlayingPlaylist())
                                Audio272165.this.audioService.seekTo(progress);

                            Audio272165.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Pause shows only while the service is actually playing.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else
            {
                // A disabled bar keeps its last progress, so while another list plays its position
                // is never shown here.
                this.seekBar.setEnabled(false);
            }
        }
    } // end updateSeekBar()

    /**
     * Starts the playlist manager service to save the current playlist.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272165.PlaylistManager.action.SAVE",
            null,
            this,
            Audio272165_PlaylistManager.class);

        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272165_playlist.json");

        // Published before the SAVE intent starts; the manager writes it to the file loadPlaylist
        // reads.
        Audio272165_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    } // end savePlaylist()

    /**
     * Updates the seek bar and current time once a second while the player
     * is playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio272165.this.audioService != null)
            {
                if (Audio272165.this.seekBar != null)
                {
                    // Runs every 1000 ms and reposts itself only while playing. The loop ends when
                    // playback pauses or stops, or when onStop nulls seekBar.
                    int position = Audio272165.this.audioService.getPosition();

                    if (position != -1)
                    {
                        Audio272165.this.seekBar.setProgress(position);
                        Audio272165.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        Audio272165.this.seekBar.setProgress(position);
                        Audio272165.this.setCurrentTimeText("0:00");
                    }

                    // Run again in 1 second while playing.
                    if (Audio272165.this.audioService.isPlaying())
                        Audio272165.this.seekBar.postDelayed(Audio272165.this.progressUpdater, 1000L);
                }
            }
        } // end run()
    }; // end progressUpdater
} // end Audio272165 class
