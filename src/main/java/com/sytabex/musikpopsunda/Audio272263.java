/*
 * Runs a screen that lists one playlist's tracks and controls their playback. It binds to
 * AudioService for play, pause, seek and position, and to AudioCacheService to bring each row's
 * download and playing state up to date. The playlist is either built at once from resource arrays
 * or, when it is expandable, requested from Audio272263_PlaylistManager by intent and delivered
 * back through PlaylistManagerReceiver broadcasts, after which it is handed to the service and the
 * adapter. Service bindings and the three broadcast receivers are set up in onStart and released
 * in onStop, so audioService may be null at many call sites. Shuffle and repeat modes are kept in
 * a private preferences file and reapplied to every new playlist; per-track context actions cover
 * sharing, cache control, setting a system sound after permission prompts, and a track-info dialog
 * filled by background tasks.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons, and as the adapter's row-click and
 * context-menu listener, so every user action on the list and controls ends up in a method of this
 * activity.
 */
public class Audio272263 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Reported as the analytics activity type and lowercased by buildEventName, giving
     * "audio_event".
     */
    private static final String ActivityTypeKey = "Audio";

    //region Broadcast Actions
    private static final String SetRingtoneAction = "com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET";
    /**
     * Registered together with SetRingtoneAction in the filter that onStart builds for
     * SetRingtoneReceiver.
     */
    private static final String SetRingtoneErrorAction = "com.sytabex.musikpopsunda.SetRingtoneService.ERROR";
    /**
     * The PlaylistManager broadcast actions below are all registered in one filter in onStart and
     * dispatched by PlaylistManagerReceiver.onReceive.
     */
    private static final String PlaylistManagerLoadedAction = "com.sytabex.musikpopsunda.Audio272263.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PlaylistManagerNotLoadedAction = "com.sytabex.musikpopsunda.Audio272263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PlaylistManagerSavedAction = "com.sytabex.musikpopsunda.Audio272263.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PlaylistManagerExpandedAction = "com.sytabex.musikpopsunda.Audio272263.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PlaylistManagerErrorAction = "com.sytabex.musikpopsunda.Audio272263.PlaylistManager.broadcast.ERROR";
    //endregion

    //region Actions
    private static final String PlaylistManagerLoadAction = "com.sytabex.musikpopsunda.Audio272263.PlaylistManager.action.LOAD";
    /**
     * Sent by expandPlaylist; the LOAD action is sent by loadPlaylist and the SAVE action by
     * savePlaylist, all addressed to Audio272263_PlaylistManager.
     */
    private static final String PlaylistManagerExpandAction = "com.sytabex.musikpopsunda.Audio272263.PlaylistManager.action.EXPAND";
    private static final String PlaylistManagerSaveAction = "com.sytabex.musikpopsunda.Audio272263.PlaylistManager.action.SAVE";
    //endregion

    //region Extras
    private static final String PlaylistManagerExtraFilename = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME";
    /**
     * Carries the millisecond delay that loadPlaylist receives: onCreate passes 0 or one day, and
     * onRestart passes one day.
     */
    private static final String PlaylistManagerExtraDelay = "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three keys carry resource array IDs, which expandPlaylist passes so the
     * manager can read the track files, titles, descriptions and types itself.
     */
    private static final String PlaylistManagerExtraFilesResId = "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID";
    private static final String PlaylistManagerExtraTitlesResId = "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PlaylistManagerExtraDescriptionsResId = "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PlaylistManagerExtraTypesResId = "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * expandPlaylist sets this to true, so an expanded playlist is written to PlaylistFileName by
     * the manager.
     */
    private static final String PlaylistManagerExtraSaveAfterExpanding = "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read from an ERROR broadcast and parsed with PlaylistStatus.valueOf, so it must hold an enum
     * constant name.
     */
    private static final String PlaylistManagerExtraStatus = "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS";
    /**
     * These three extras go to SetRingtoneService from setTrackAsSound: the AudioItem, the
     * playlist folder and a RingtoneManager type.
     */
    private static final String SetRingtoneExtraAudioItem = "com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM";
    private static final String SetRingtoneExtraAudioFolder = "com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER";
    private static final String SetRingtoneExtraRingtoneType = "com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE";
    /**
     * The StateExtra keys are written in onSaveInstanceState and read back in onCreate; the key
     * string differs from the constant name in some of them, and only the string is stored.
     */
    private static final String StateExtraShowingTrackInfo = "ShowingTrackInfo";
    private static final String StateExtraLastBadHtml = "LastBad7Html";
    private static final String StateExtraTrackInfoTitle = "TrackInfoTitle";
    private static final String StateExtraTrackInfoArtist = "TrackInfoArtist";
    private static final String StateExtraTrackInfoAlbum = "TrackInfoAlbum";
    private static final String StateExtraTrackInfoYear = "TrackInfoYear";
    private static final String StateExtraTrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String StateExtraTrackInfoDescription = "TrackInfoDescription";
    private static final String StateExtraTrackInfoScrollY = "TrackInfoScrollY";
    private static final String StateExtraStatusText = "StatusText";
    /**
     * Holds pendingTrackItem as a Parcelable; its presence on restore makes onCreate load the
     * playlist with no delay.
     */
    private static final String StateExtraAudioItem = "GettingTrackInfo";
    /**
     * Saved so that a refresh spinner requested before the menu existed is still shown after
     * recreation.
     */
    private static final String StateExtraProgressPending = "StartProgressWhenActionReady";
    private static final String StateExtraNeedRefreshAction = "NeedRefreshAction";
    /**
     * Stores playlistExpandable so a restored activity keeps it without recomputing, because
     * onCreate recomputes only when savedInstanceState is null.
     */
    private static final String PlaylistExpandable = "PlaylistIsExpandable";
    //endregion

    //region Preferences
    private static final String SettingsXmlName = "com.sytabex.musikpopsunda.AudioActivity";
    /**
     * Both modes are stored as enum names and parsed back with valueOf in loadShuffleMode and
     * loadRepeatMode.
     */
    private static final String SettingsShuffle = "PLAYLIST_MODE";
    private static final String SettingsRepeat = "REPEAT_MODE";
    /**
     * Written by saveListPosition; ListIndexKey is also read by refreshAdapter to scroll back to
     * the saved row.
     */
    private static final String ListIndexKey = "listIndex";
    private static final String PlayerStatePrefKey = "playerState";
    private static final String CurrentTrackPrefKey = "currentTrack";
    //endregion

    //region Dialog IDs
    private static final int TrackInfoDialogId = 2;
    private static final int ProgressDialogId = 3;
    //endregion

    //region ContextMenu IDs
    private static final int RingtoneMenuId = 1;
    private static final int NotificationMenuId = 2;
    private static final int AlarmMenuId = 3;
    private static final int ShareMenuId = 4;
    private static final int TrackInfoMenuId = 6;
    /**
     * Cache, playback and reset entries are handled by group ID in onContextItemSelected.
     */
    private static final int CacheAndPlayMenuId = 11;
    private static final int CacheOnlyMenuId = 12;
    private static final int CancelDownloadMenuId = 13;
    private static final int PlayNowMenuId = 14;
    private static final int PlaySelectedMenuId = 15;
    private static final int PauseAtStartMenuId = 16;
    private static final int StopAtStartMenuId = 17;
    private static final int ResetCacheProgressMenuId = 18;
    private static final int DeleteCacheFileMenuId = 19;
    //endregion

    //region Keys
    private static final String PlaylistIdentifier = "Audio272263" + "/" + "playlist_755302_544913_272263";
    /**
     * File name handed to the manager for both loading and saving the expandable playlist.
     */
    private static final String PlaylistFileName = "Audio272263_playlist.json";
    //endregion

    //region Fields
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /* State */
    private static boolean firstLaunch = true;
    /**
     * -1 means not yet computed; onCreate fills it from AppUtils and it is later passed to
     * AppUtils.getAppName for fallback share text.
     */
    int defaultColor = -1;
    /**
     * Guards the cache binding so onStart binds only once and onStop unbinds only what was bound.
     */
    private boolean cacheBound;
    private int toolbarColor;
    private String statusText;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBindPending stops onStart from
     * issuing a second bind while the first is still connecting, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /* Permission handling */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

    /* Dialogs */
    private boolean retainingInstance;

    /* UI */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Shared with CacheStatusTask, which reads the adapter from it to redraw rows.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item, that is, when
     * needRefreshAction was true.
     */
    private MenuItem refreshMenuItem;

    /* Services */
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingLoader;

    /* Tasks */
    private CacheStatusTask trackInfoTask;

    /* Playlist */
    private Playlist playlist;
    /**
     * True when the track arrays call for a playlist that the manager must expand; this selects
     * the load, expand and save path over the direct resource build.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both a playlist and a service are available, in
     * onServiceConnected or refreshAdapter; onCreate resets it to false.
     */
    private boolean pendingRefresh;

    /* Progress state */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /* Menu options */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /* Track info */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured on save and reapplied after the description is
     * set.
     */
    int infoScrollY;
    /**
     * The item whose info is being fetched; showTrackInfo and a cancel clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup; a cancel of the progress dialog or onDestroy cancels it.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Compared against a stream URL by isNewBadHtml to decide whether a remote lookup is
     * attempted.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog and queried in onPrepareDialog and onSaveInstanceState.
     */
    private View infoDialogView;

    //endregion

    @Override
    protected String getActivityTypeForAnalytics() {
        return ActivityTypeKey;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Localized activity title reported to analytics.
        return getString(R.string.Audio272263_activity_title);
    }

    /**
     * Lowercases the type key and appends "_event", so "Audio" becomes "audio_event".
     */
    private static String buildEventName() {
        return (ActivityTypeKey.toLowerCase() + "_event");
    }

    /**
     * Maps a RingtoneManager type constant to its localized label for error toasts; any other
     * value throws IllegalArgumentException, and the callers here pass only the ringtone,
     * notification or alarm type.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names from a string array resource that the base activity treats as possible
        // parents.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Handles the return from the system write-settings screen: if the permission is now granted
     * and a request is pending, it continues to the storage-permission step, otherwise it drops
     * the pending request; every result is still forwarded to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    // Both values must be set, because the storage step needs the menu group ID
                    // and the track index that requestWriteSettingsThenSave stored.
                    if ((permissionRequestCode != -1) && (pendingItemIndex != -1)) {
                        requestStoragePermissionThenSave(permissionRequestCode, pendingItemIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Below API 23 (M) there is no runtime check, so it returns true; from M on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return (canWriteSettings);
    }

    /**
     * Counts the device as having phone service unless TelephonyManager reports PHONE_TYPE_NONE; a
     * missing TelephonyManager also yields true. It decides whether the ringtone entry is offered
     * and whether setting a ringtone is allowed.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }
        return hasPhoneService;
    }

    /**
     * Second step of setting a sound: stores the request code and item, then shows a rationale
     * dialog, asks for storage permission, or, when permission is already granted, calls
     * setTrackAsSound at once and clears the pending state.
     */
    private void requestStoragePermissionThenSave(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        boolean needPermission = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED);
        if (needPermission) {
            // True when the user denied before, so a rationale dialog is shown first and the
            // request is made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field value at click time, which equals the
                                        // requestCode stored on entry unless another request
                                        // overwrote it.
                                        ActivityCompat.requestPermissions(Audio272263.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            }
            else {
                // The answer arrives in onRequestPermissionsResult with the same code, which
                // finishes the save there.
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // The codes are the context-menu group IDs: for example a notification choice arrives
            // as 2 and becomes RingtoneManager.TYPE_NOTIFICATION.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared once the sound has been requested, so a later activity result cannot replay
            // it.
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button argument; back
     * or outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * When coming back to a stopped activity with an expandable playlist, it reads the manager's
     * saved status: EXPANDED triggers a new expansion, SAVED a load with a one-day delay
     * (86,400,000 ms); any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio272263_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves the track-info and refresh state that onCreate reads back, so a rotation keeps an open
     * info dialog, a pending lookup and the status line.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Written only when set; on restore getParcelable then returns null and no pending lookup
        // is assumed.
        if (pendingTrackItem != null) {
            outState.putParcelable(StateExtraAudioItem, pendingTrackItem);
        }
        outState.putString(StateExtraLastBadHtml, lastBadHtml);
        outState.putBoolean(StateExtraShowingTrackInfo, showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise no
        // value is written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (infoDialogView != null) {
                View scrollView = infoDialogView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt(StateExtraTrackInfoScrollY, infoScrollY);
                }
            }
        }
        outState.putString(StateExtraTrackInfoTitle, trackInfoTitle);
        outState.putString(StateExtraTrackInfoAlbum, trackInfoAlbum);
        outState.putString(StateExtraTrackInfoArtist, trackInfoArtist);
        outState.putString(StateExtraTrackInfoYear, trackInfoYear);
        outState.putString(StateExtraTrackInfoShoutcast, trackInfoShoutcast);
        outState.putString(StateExtraTrackInfoDescription, trackInfoDescription);
        outState.putBoolean(StateExtraProgressPending, progressPending);
        outState.putBoolean(StateExtraNeedRefreshAction, needRefreshAction);
        outState.putBoolean(PlaylistExpandable, playlistExpandable);
        outState.putString(StateExtraStatusText, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView()
    {
        // Supplies the audio_main layout for the base activity's content.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores saved state, then chooses how to obtain the playlist:
     * wait for the manager's work in progress, ask the manager to load, or build it at once from
     * resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio272263_activity_title);
        // The controls come from a ViewStub; if inflation yields nothing, the stub is hidden so no
        // empty space remains.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Looked up only if still null, and each button is wired only when the layout contains it.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevBtn = (ImageButton)findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }
        ImageButton nextBtn = (ImageButton)findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list is given a fixed size and a vertical LinearLayoutManager; saveListPosition and
        // refreshAdapter depend on this layoutManager field.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Computed once per instance, because -1 marks it as unset.
        if (defaultColor == -1) {
            defaultColor = AppUtils.getDefaultColor(this);
        }
        // Becomes true when a track-info lookup was in progress before recreation, which forces an
        // immediate playlist load below.
        boolean needStatusRefresh = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(StateExtraShowingTrackInfo);
            lastBadHtml = savedInstanceState.getString(StateExtraLastBadHtml);
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(StateExtraAudioItem);
            needStatusRefresh = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString(StateExtraTrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(StateExtraTrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(StateExtraTrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(StateExtraTrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(StateExtraTrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(StateExtraTrackInfoDescription);
            infoScrollY = savedInstanceState.getInt(StateExtraTrackInfoScrollY, 0);
            statusText = savedInstanceState.getString(StateExtraStatusText);
            // Restores the last status line into the title view and, through setTrackTitle, into
            // statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(StateExtraProgressPending);
            needRefreshAction = savedInstanceState.getBoolean(StateExtraNeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistExpandable);
        }
        pendingRefresh = false;
        // If the manager is already loading or expanding, no new request is sent; the result will
        // arrive as a broadcast.
        final boolean haveExistingPlaylist = Audio272263_PlaylistManager.isLoadingOrExpanding(this);
        if (!haveExistingPlaylist) {
            // Decided from the track-type and file arrays; an expandable playlist must go through
            // the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272263_track_types, R.array.Audio272263_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, with the info dialog open the delay is 0 so the playlist arrives
                // quickly; otherwise DAY_IN_MILLIS is passed.
                long delay = ((showingTrackInfo || needStatusRefresh) ? 0 : DateUtils.DAY_IN_MILLIS);
                loadPlaylist(delay);
            }
            else {
                // Non-expandable case: the playlist is built synchronously from the four resource
                // arrays with the saved shuffle and repeat modes, then shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PlaylistIdentifier;
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Audio272263_track_files,
                        R.array.Audio272263_track_titles,
                        R.array.Audio272263_track_descriptions,
                        R.array.Audio272263_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                refreshAdapter();
            }
        }
        else {
            // Only a fresh launch recomputes these; after recreation the bundle values from above
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272263_track_types, R.array.Audio272263_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If expansion is running, the refresh spinner is shown now, or deferred via
            // progressPending until the menu exists.
            if (Audio272263_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Stores the current rotation in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Receives the toolbar colors once known; a background of -1 leaves the controls' background
     * unchanged, and the text color becomes the tint for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * On connection it adopts the service, refreshes the seek bar, resumes blinking if paused, and
     * reconciles playlists: it adopts the service's list when it is the same playlist, or hands
     * its own list over when the service has none.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty list for this playlist, the activity
                // switches to that instance so the current index and state are shared with the
                // service; for a different playlist nothing is changed.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh was waiting for the service, so the first track starts now and the
                // flag is cleared so it happens once.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connection it names this screen's cache file and starts CacheStatusTask to bring each
     * row's cache state in line with the service and the disk.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.requestCacheFile("Audio272263_cache.dat");

            trackInfoTask = new CacheStatusTask();
            trackInfoTask.activity = Audio272263.this;
            trackInfoTask.execute();
        }

        // Clears the binding flag and pendingLoader so onStart binds again.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Binds the playback and cache services and registers the three receivers; each step is
     * guarded by its flag or null check, so a repeated onStart without onStop registers nothing
     * twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // Binds with an explicit START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates the
            // service if needed.
            Intent startIntent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Playback broadcasts handled by AudioServiceReceiver: state, now-playing text, position,
        // track change and error.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SetRingtoneAction);
            filter.addAction(SetRingtoneErrorAction);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PlaylistManagerLoadedAction);
            filter.addAction(PlaylistManagerNotLoadedAction);
            filter.addAction(PlaylistManagerSavedAction);
            filter.addAction(PlaylistManagerExpandedAction);
            filter.addAction(PlaylistManagerErrorAction);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Updates the seek bar now; if the service is not yet bound it is simply disabled until
        // onServiceConnected runs.
        updateSeekBar();
    }

    /**
     * Pins the share action when enabled, keeps the refresh item only when needRefreshAction is
     * set, and shows the refresh spinner if it was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a showRefreshAction call that ran while refreshMenuItem was still null.
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's variant that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu items from the saved preferences, so the menu matches
     * the stored modes rather than a particular playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks "off"; any other mode checks "on".
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId;
                switch (repeatMode) {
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Builds the share text in order of preference: the service's now-playing text
                // plus the URI for a remote item, then the local playlist's current item, then a
                // line naming the app.
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The placeholder "no track" string is not shared as if it were a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track but the local list has a current entry,
                    // that is, when the index is not -1.
                    listeningTo = listeningToText(playlist.getCurrentItem());
                }
                // Fallback when neither source gave text, so the share is never empty.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            // Stop is sent as a service intent using the action name the service reports, not as a
            // direct method call.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Shows a toast only; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // For the shuffle items handled stays false, so the call still falls through to
            // super.onOptionsItemSelected after the mode is changed.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items are handled only when a playlist exists; otherwise they fall
            // through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Saves the scroll position first so refreshAdapter can restore it when the expanded
            // list arrives, then asks the manager to expand again.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Each entry uses its action as group ID and the track index as item ID, which
     * onContextItemSelected reads back to know what to do and for which track.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    // The header shows the track title, and the info entry is offered only for a
                    // real item.
                    menu.setHeaderTitle(item.title);
                    menu.add(TrackInfoMenuId, trackIndex, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also requires phone service, because setTrackAsSound refuses
                // a ringtone without it.
                if (ringtoneMenuEnabled && hasPhoneService()) {
                    menu.add(RingtoneMenuId, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(NotificationMenuId, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(AlarmMenuId, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(ShareMenuId, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onItemClick(int trackIndex)
    {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Toggles the current time label while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick shows or hides the time label by the current flag and then flips it, so
            // the label alternates between visible and invisible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Started when playback is paused, and stopped by stopTimeBlink or onStop.
     */
    private void startTimeBlink()
    {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stops blinking and forces the time label back to visible, but only when the label has been
     * found, so it never stays hidden.
     */
    private void stopTimeBlink()
    {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the seek bar to 0 and the time text to "0:00", looking the bar up first if it is not
     * cached.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Both indicators follow the saved preferences, not the current playlist object.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Dispatches all control buttons by view ID; the service commands go out as startService
     * intents built from the action names the service reports.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Hands the local playlist to the service and plays from its current index, or
                // from 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist the service moves back; otherwise only the
                // local cursor moves and the list is redrawn, without starting playback.
                boolean serviceIsPlaying = isCurrentPlaylistPlaying();
                RecyclerView.Adapter adapter;
                if (serviceIsPlaying) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same rule as previous: the service advances when it owns this playlist,
                // otherwise the local list advances with MANUAL as the reason.
                boolean serviceIsPlaying = isCurrentPlaylistPlaying();
                RecyclerView.Adapter adapter;
                if (serviceIsPlaying) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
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

    /**
     * Polls the service position once a second while it plays: each run updates the bar and label
     * and reposts itself only when isPlaying is true, so polling stops on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is passed to the bar as is while the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The item ID is the track index and the group ID the action; an item ID of -1 or an unknown
     * group is passed on to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem selectedItem)
    {
        boolean handled = false;
        int trackIndex = selectedItem.getItemId();
        if (trackIndex != -1) {
            switch (selectedItem.getGroupId()) {
                case RingtoneMenuId:
                    if (ringtoneMenuEnabled) {
                        // Setting a system sound needs write-settings first; if it is missing,
                        // requestWriteSettingsThenSave opens the system screen and
                        // onActivityResult continues to the storage step.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSave(RingtoneMenuId, trackIndex);
                        }
                        else {
                            requestWriteSettingsThenSave(RingtoneMenuId, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case NotificationMenuId:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSave(NotificationMenuId, trackIndex);
                        }
                        else {
                            requestWriteSettingsThenSave(NotificationMenuId, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case AlarmMenuId:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSave(AlarmMenuId, trackIndex);
                        }
                        else {
                            requestWriteSettingsThenSave(AlarmMenuId, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case ShareMenuId:
                    if (shareMenuEnabled) {
                        // Shares the chosen track's text; a missing item or playlist shows an
                        // error toast instead and nothing is started.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                String shareString = listeningToText(item);
                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                // Both play entries start playback of the chosen track through playTrackAt.
                case PlayNowMenuId:
                    playTrackAt(trackIndex);
                    handled = true;
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PlaySelectedMenuId:
                    playTrackAt(trackIndex);
                    handled = true;
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Acts only when the service holds this playlist and the chosen track is its
                // current one; it then disables autoplay and sends the pause action.
                case PauseAtStartMenuId:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isActive = (playlist.isSameAs(audioService.getPlaylist()));
                            isActive = (isActive && playlist.isCurrentIndex(trackIndex));
                            if (isActive) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Same guard as pause-at-start, but sends the stop action.
                case StopAtStartMenuId:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isActive = (playlist.isSameAs(audioService.getPlaylist()));
                            isActive = (isActive && playlist.isCurrentIndex(trackIndex));
                            if (isActive) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // For the active track it also seeks the player to 0; for any other track only the
                // stored cache progress is reset; the list is redrawn only if something changed.
                case ResetCacheProgressMenuId:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean needUpdate = false;
                            boolean isActive = (playlist.isSameAs(audioService.getPlaylist()));
                            isActive = (isActive && playlist.isCurrentIndex(trackIndex));
                            if (isActive) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                }
                                needUpdate = true;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                needUpdate = true;
                            }
                            if (needUpdate) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Only cacheable, non-live items are downloaded; the last argument to download
                // matches the AUTOPLAY extra of the intent used when the cache service is not
                // bound.
                case CacheAndPlayMenuId:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Same as cache-and-play but with autoplay off in both the direct call and the
                // intent.
                case CacheOnlyMenuId:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, false);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case CancelDownloadMenuId:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes through the bound service, or through a DELETE intent to
                // AudioCacheService when it is not bound.
                case DeleteCacheFileMenuId:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCacheFile(item.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
                // starts the actual lookup.
                case TrackInfoMenuId:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingTrackItem = item;
                            showDialog(ProgressDialogId);
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(selectedItem);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(selectedItem);
        }
        return handled;
    }

    /**
     * Moves the playlist cursor to the index, then starts playback only if the adapter has an item
     * there and a service exists; it binds again if the binding was lost.
     */
    private void playTrackAt(final int trackIndex)
    {
        int currentIndex = trackIndex;
        if (playlist != null) {
            playlist.setCurrentIndex(currentIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read through the adapter, so nothing plays when the adapter is not yet
        // attached.
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing the cached title view makes updateSeekBar look it up again and set the
                // title from the service's now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Finds the seek bar again on each call and enables it only while the service holds this
     * playlist; then it sets max to the duration, shows position and total time, and starts the
     * one-second poller if playing.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows "0:00" as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each call; user drags seek the service only
                // while it holds this playlist, but the time label follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser)
                    {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Returns true whenever a service exists and its playlist isSameAs the local one; the playback
     * state is not consulted, so paused or stopped still counts.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        boolean isPlaying = false;
        if (audioService != null) {
            if ((playlist != null && playlist.isSameAs(audioService.getPlaylist()))) {
                isPlaying = true;
            }
        }
        return (isPlaying);
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only when playing and the service holds this playlist; in every
        // other case the play button shows, so exactly one of the two is visible.
        boolean serviceIsPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (serviceIsPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (serviceIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and playlist state on every pause so a later refreshAdapter
        // can restore them.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // cancels the cache task, unbinds both services and unregisters all receivers, matching
        // each setup step in onStart.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio272263_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Clearing serviceBindPending as well lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Cached views are dropped so they are looked up again after restart; the blinking label
        // is left visible.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running info lookup and drops the references to the pending item and the
        // service.
        super.onDestroy();
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Receives the manager's results: a loaded or expanded list replaces the local one, keeps the
     * saved modes, is synchronized with the service and shown; a missing file triggers expansion;
     * an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean isActive;
            String action = intent.getAction();
            if (PlaylistManagerLoadedAction.equals(action)) {
                isActive = true;
                // Decided before the local list is replaced: false when no service exists or when
                // the service holds a different playlist; a service with no playlist counts as
                // active.
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isActive = false;
                }
                // The modes saved in preferences override whatever the loaded list carries.
                Playlist.RepeatMode repeat = loadRepeatMode();
                Playlist.ShuffleMode shuffle = loadShuffleMode();
                Playlist loadedPlaylist = Audio272263_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = (repeat);
                    playlist.shuffleMode = (shuffle);
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded list is saved again right away with the current modes.
                    savePlaylist();
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if (PlaylistManagerNotLoadedAction.equals(action)) {
                // No saved file was found, so the playlist is expanded from the resource arrays.
                expandPlaylist();
            }
            else if (PlaylistManagerExpandedAction.equals(action)) {
                // Same handling as a loaded list, but it is not saved here, because expandPlaylist
                // asked the manager to save after expanding; the spinner is hidden afterwards.
                isActive = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isActive = false;
                }
                Playlist.RepeatMode repeat = loadRepeatMode();
                Playlist.ShuffleMode shuffle = loadShuffleMode();
                Playlist loadedPlaylist = Audio272263_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = (repeat);
                    playlist.shuffleMode = (shuffle);
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if (PlaylistManagerSavedAction.equals(action)) {
            }
            else if (PlaylistManagerErrorAction.equals(action)) {
                // Only ERROR_EXPANDING has an effect; valueOf requires the extra to be a
                // PlaylistStatus constant name.
                String playlistState = intent.getStringExtra(PlaylistManagerExtraStatus);
                if (playlistState != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistState);
                    switch (playlistStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (SetRingtoneAction.equals(action)) {
            }
            else if (SetRingtoneErrorAction.equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Ignores every playback broadcast unless the service holds this playlist, so another screen's
     * playback does not change this one's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean serviceIsPlaying = isCurrentPlaylistPlaying();
            if (serviceIsPlaying) {
                if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                    intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // While preparing, the title and pause button appear at once and the
                        // progress resets before any position arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // On stop the progress resets and the title is blanked, unless it already
                        // shows the "no track" text.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so the now-playing marker follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position arrives in the extra and updates the bar and label without
                    // querying the service.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes "no track"; a real text is blanked while the service
                    // is stopped and the status line is not "no track".
                    String trackName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                    boolean hasTrackName = (trackName != null && trackName.length() != 0);
                    if (!hasTrackName) {
                        trackName = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    trackName = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(trackName);
                }
                else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                    // Shows the service's error message in the title line.
                    String errorMessage = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Runs off the UI thread to bring cache entries in line with the disk and the service: files
     * that are gone are marked not downloaded, queued downloads may be restarted, and the PLAYING,
     * STREAMING or PAUSED marks are moved to the service's current track; it returns a Boolean
     * telling whether the rows need redrawing.
     */
    final class CacheStatusTask extends AsyncTask
    {

        Audio272263 activity;

        @Override
        protected final Object doInBackground(Object params[])
        {
            boolean needUpdate;
            needUpdate = false;
            // Without a playlist or a bound cache service there is nothing to check, so false is
            // returned.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return new Boolean(false);
            }
            // reloadMissing enables the file-existence check and clearStalled restarts QUEUED
            // downloads; both come from CacheSettings.
            boolean reloadMissing = CacheSettings.isCacheEnabled();
            boolean clearStalled = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem = null;
                // When the service holds a different list, AudioItem.empty() is used as the current
                // item so no entry here counts as current.
                if (isSame) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                int itemCount = activity.playlist.size();
                // The loop checks isCancelled on each item, so onStop's cancel ends it early.
                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean isCurrentTrack = item.matches(currentItem);
                    if (activity.audioCacheService.contains(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        // exists stays false unless the file check runs, so with reloadMissing
                        // false each entry marked downloaded is set to not downloaded.
                        if (cacheItem.downloaded) {
                            boolean exists = false;
                            if (reloadMissing && activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                File file = new File(activity.audioCacheService.getFilePath(uri));
                                exists = file.exists();
                            }
                            if (!exists) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                needUpdate = true;
                            }
                        }
                        CacheItem.CacheState status = cacheItem.state;
                        // A queued entry is restarted without autoplay, and only for cacheable,
                        // non-live items.
                        if ((clearStalled && status == CacheItem.CacheState.QUEUED)) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.uri, false, false);
                            }
                        } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                            // An entry left as PLAYING or STREAMING is set to STOPPED unless it is
                            // the service's current track in this playlist.
                            if (!isSame || !isCurrentTrack) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                needUpdate = true;
                            }
                        }
                    }
                    // The current track gets STREAMING or PLAYING by the service's mode, or
                    // PAUSED; a stopped service leaves its status untouched.
                    if (isSame && isCurrentTrack) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                needUpdate = true;
                            } else {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                needUpdate = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            needUpdate = true;
                        }
                    }
                }
            }
            else {
                // Without the playback service only the downloaded-file check is done; no play
                // status is changed.
                int itemCount = activity.playlist.size();
                for (int i=0; i<itemCount && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    if (activity.audioCacheService.contains(uri)) {
                        CacheItem ci = activity.audioCacheService.getItem(uri);
                        if (ci.downloaded) {
                            boolean ok = false;
                            if (reloadMissing && activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                File f = new File(activity.audioCacheService.getFilePath(uri));
                                ok = f.exists();
                            }
                            if (!ok) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                needUpdate = true;
                            }
                        }
                    }
                }
            }
            return (needUpdate);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Redraws only if the task was not cancelled and at least one entry changed.
            Boolean needUpdate = (Boolean)result;
            if (!isCancelled() && needUpdate) {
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
        }

        CacheStatusTask()
        {
        }
    }

    /**
     * Builds the text inside the listening_to string: the title, then artist, album and year in
     * parentheses, then the URI for a remote item; for example title "Song", artist "A", no album
     * and year "1999" gives "Song (A, 1999)". Without a title the URI alone is used, or an empty
     * string.
     */
    private String listeningToText(AudioItem item)
    {
        String listeningTo;
        if (item != null) {
            listeningTo = item.title;
            if (listeningTo != null && listeningTo.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    listeningTo = listeningTo + " (";
                    if (haveArtist) {
                        listeningTo = listeningTo + artist;
                        if (haveAlbum) {
                            listeningTo = listeningTo + ", " + album;
                        }
                        if (haveYear) {
                            listeningTo = listeningTo + ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        listeningTo = listeningTo + album;
                        if (haveYear) {
                            listeningTo = listeningTo + ", " + year;
                        }
                    }
                    else if (haveYear) {
                        listeningTo = listeningTo + year;
                    }
                    listeningTo = listeningTo + ")";
                }
                if (item.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo = listeningTo + " ";
                    }
                    listeningTo = listeningTo + item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = item.uri;
                }
                else {
                    listeningTo = "";
                }
            }
        }
        else {
            listeningTo = "";
        }
        return (getString(R.string.listening_to, listeningTo));
    }

    /**
     * Applies the mode to the local list and the service's list and saves it; shuffling the local
     * list happens first, and the service's list is shuffled only when hasSameOrder reports it
     * differs from the local one, or when there is no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = (shuffleMode);
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = (shuffleMode);
            boolean samePlaylistChanged = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && samePlaylistChanged) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs;
        prefs = getSharedPreferences(SettingsXmlName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor residualPrefs = prefs.edit();
            if (residualPrefs != null) {
                // commit writes synchronously, so the next loadShuffleMode sees the new value.
                residualPrefs.putString(SettingsShuffle, shuffleMode.name());
                residualPrefs.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the local list, updates the indicator and saves it for
     * loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = (repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs;
        prefs = getSharedPreferences(SettingsXmlName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor residualPrefs = prefs.edit();
            if (residualPrefs != null) {
                residualPrefs.putString(SettingsRepeat, repeatMode.name());
                residualPrefs.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Drawable IDs the indicators switch between; repeatOneDrawableId is used only for ONE_TRACK.
     */
    private static int shuffleDrawableId = R.drawable.ic_shuffle_black_24dp;
    private static int repeatDrawableId = R.drawable.ic_repeat_black_24dp;
    private static int repeatOneDrawableId = R.drawable.ic_repeat_one_black_24dp;
    /**
     * A single Toast is reused so rapid toggles replace its text instead of queueing toasts.
     */
    private Toast toast = null;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * An accentColor of -1 takes the active tint from the toolbar theme's primary color; the
     * inactive tint is derived from it by ThemeUtils.getSecondaryColor. Play, pause, previous,
     * next and the time labels get the active tint, and both indicators start with the inactive
     * one.
     */
    private void applyThemeColors(int accentColor)
    {
        // If no custom tint has been specified, get the default tint color from the toolbar theme.
        if (accentColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeColor = accentColor;
        }
        // Blend the active tint color with the toolbar theme to get the inactive color.
        inactiveColor = activeColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Ignores null or empty text.
     */
    private void showToast(String text)
    {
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

    /**
     * The manager receives the file name and the delay; its answer comes back as LOADED,
     * NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long delay)
    {
        Intent loader = new Intent(PlaylistManagerLoadAction,
                null, this, Audio272263_PlaylistManager.class);
        loader.putExtra(PlaylistManagerExtraFilename, PlaylistFileName);
        loader.putExtra(PlaylistManagerExtraDelay, delay);
        startService(loader);
    }

    /**
     * Reads the stored enum name with OFF as the default; valueOf throws IllegalArgumentException
     * if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs;
        prefs = getSharedPreferences(SettingsXmlName, Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeStr;
            repeatModeStr = prefs.getString(SettingsRepeat, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return (repeatMode);
    }

    /**
     * Same scheme as loadRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs;
        prefs = getSharedPreferences(SettingsXmlName, Context.MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeStr;
            shuffleModeStr = prefs.getString(SettingsShuffle, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return (shuffleMode);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION), plus the
     * playlist's playback state and current index, all to this activity's own preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor residualPrefs = prefs.edit();
                if (residualPrefs != null) {
                    residualPrefs.putInt(ListIndexKey, position);
                    if (playlist != null) {
                        residualPrefs.putString(PlayerStatePrefKey, playlist.playbackState.name());
                        residualPrefs.putInt(CurrentTrackPrefKey, playlist.getCurrentIndex());
                    }
                    residualPrefs.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter the first time and later only swaps the playlist, then scrolls to the
     * saved row; a pending refresh plays the first track if the service is stopped, or paused on
     * another playlist.
     */
    private void refreshAdapter()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272263));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int position = prefs.getInt(ListIndexKey, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean sameService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameService)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Gives the manager a freshly built playlist with the saved modes and the resource IDs to
     * expand; the result comes back as an EXPANDED broadcast, and the spinner shows until then.
     */
    private void expandPlaylist()
    {
        Intent expander = new Intent(PlaylistManagerExpandAction,
                null, getApplicationContext(), Audio272263_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = PlaylistIdentifier;
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio272263_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expander.putExtra(PlaylistManagerExtraFilesResId, R.array.Audio272263_track_files);
        expander.putExtra(PlaylistManagerExtraTitlesResId, R.array.Audio272263_track_titles);
        expander.putExtra(PlaylistManagerExtraDescriptionsResId, R.array.Audio272263_track_descriptions);
        expander.putExtra(PlaylistManagerExtraTypesResId, R.array.Audio272263_track_types);
        expander.putExtra(PlaylistManagerExtraFilename, PlaylistFileName);
        expander.putExtra(PlaylistManagerExtraSaveAfterExpanding, true);
        startService(expander);
        showRefreshAction();
    }

    /**
     * The playlist is passed through the manager's static setCurrentPlaylist, because the intent
     * carries only the file name.
     */
    private void savePlaylist()
    {
        Intent loader = new Intent(PlaylistManagerSaveAction,
                null, this, Audio272263_PlaylistManager.class);
        loader.putExtra(PlaylistManagerExtraFilename, PlaylistFileName);
        Audio272263_PlaylistManager.setCurrentPlaylist(playlist);
        startService(loader);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and phone service for a ringtone; each failure shows a toast, and success starts
     * SetRingtoneService with the item, folder and type.
     */
    private void setTrackAsSound(int itemIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem linkItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    linkItem = playlist.getItem(itemIndex);
                }
                if (linkItem != null) {
                    if (linkItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent loader = new Intent(this, SetRingtoneService.class);
                        loader.putExtra(SetRingtoneExtraAudioItem, linkItem);
                        loader.putExtra(SetRingtoneExtraAudioFolder, playlist.folder);
                        loader.putExtra(SetRingtoneExtraRingtoneType, ringtoneType);
                        startService(loader);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where it matches.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With a service list that is not equal to the activity's playlist field (both callers
        // have already set that field to newPlaylist), it returns early unless the service list is
        // the same playlist; it then finds the service's current item in the new list, by item and
        // then by URI, and makes it current there, for example index 4 in the old list found at 6
        // in the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is used while it still points at the service's
                    // current item; otherwise it is recomputed, and an index of -1 leaves the new
                    // list's cursor unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * progressPending so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending flag.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The label is looked up once and then reused until onStop or another method resets it.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private int lastRotation = -1;
    private boolean blinkVisible = false;
    /**
     * statusText keeps the last title so onSaveInstanceState can restore it after recreation.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining the instance; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Created while the activity is constructed, so its posts run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Managed dialogs: the info dialog view is inflated on creation and filled in onPrepareDialog;
     * both OK and cancel clear showingTrackInfo so it is not saved as open.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;
        switch (dialogId) {
            case TrackInfoDialogId:
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setIcon(0)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int button)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Indeterminate progress while the info is fetched; cancelling it cancels the task and
            // removes the dialog so the next showDialog builds a new one.
            case ProgressDialogId:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel the asynchronous info retrieval and drop the progress dialog.
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingTrackItem = null;
                            removeDialog(ProgressDialogId);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return (dialog);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        // Each section of the info dialog (artist, album, year, stream status, description) shows
        // its heading, line and text only when the value is non-empty and hides all three
        // otherwise.
        if (dialogId == TrackInfoDialogId) {
            if (showingTrackInfo) {
                if (infoDialogView != null) {
                    TextView title = (TextView)infoDialogView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        }
                        else {
                            // An empty title shows the "no title" text instead.
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistView = infoDialogView.findViewById(R.id.artist_heading);
                    View artistLine = infoDialogView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)infoDialogView.findViewById(R.id.artist_text);
                    boolean haveArtist = false;
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        haveArtist = true;
                    }
                    if (haveArtist) {
                        if (artistView != null) {
                            artistView.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumView = infoDialogView.findViewById(R.id.album_heading);
                    View albumLine = infoDialogView.findViewById(R.id.album_line);
                    TextView album = (TextView)infoDialogView.findViewById(R.id.album_text);
                    boolean haveAlbum = false;
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        haveAlbum = true;
                    }
                    if (haveAlbum) {
                        if (albumView != null) {
                            albumView.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearView = infoDialogView.findViewById(R.id.year_heading);
                    View yearLine = infoDialogView.findViewById(R.id.year_line);
                    TextView year = (TextView)infoDialogView.findViewById(R.id.year_text);
                    boolean haveYear = false;
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        haveYear = true;
                    }
                    if (haveYear) {
                        if (yearView != null) {
                            yearView.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastView = infoDialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
                    boolean haveShoutcast = false;
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        haveShoutcast = true;
                    }
                    if (haveShoutcast) {
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionView = infoDialogView.findViewById(R.id.description_heading);
                    View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                    TextView description = (TextView)infoDialogView.findViewById(R.id.description_text);
                    boolean haveDescription = false;
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        haveDescription = true;
                    }
                    if (haveDescription) {
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // Restore the scroll position once the layout has been updated.
                            final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Runs after layout, so the restored infoScrollY applies
                                        // to the updated description's height.
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (dialogId == ProgressDialogId) {
            // Starts the lookup suited to the pending item: an HTML fetch for a live stream, an
            // asset descriptor read for an asset, and a stream read for other items; each reports
            // back through a callback object.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Skip the lookup when the last attempt for this stream returned unusable HTML.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        HtmlFetchTask remoteTask = new HtmlFetchTask(new Audio272263$16(this, item));
                        infoLoadTask = remoteTask;
                        remoteTask.execute(new String[] {item.uri});
                    }
                    else {
                        // The URL matches lastBadHtml, so no request is sent and the dialog shows
                        // empty metadata.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    TrackInfoCallback callback = new Audio272263$17(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        infoLoadTask = assetTask;
                        try {
                            String url = item.uri;
                            // For example folder "audio" and URI "a.mp3" give "audio/a.mp3";
                            // without a folder the URI is used as is.
                            String folder = playlist != null ? playlist.folder : null;
                            boolean haveFolder = (folder != null && !"".equals(folder));
                            String path = (haveFolder ? folder + "/" + url : url);
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the lookup state is cleared and a
                            // failure handler is posted.
                            ex.printStackTrace();
                            infoLoadTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio272263$18(this, item));
                            }
                        }
                    }
                    else {
                        // Items that are neither live nor assets are read through
                        // StreamTrackInfoTask with the URI.
                        StreamTrackInfoTask fileTask = new StreamTrackInfoTask(callback);
                        infoLoadTask = fileTask;
                        fileTask.execute(new String[] {item.uri});
                    }
                }
            }
            else if (handler != null) {
                // Without a pending item the progress dialog is removed and the failure shown,
                // posted so it runs after this prepare call returns.
                handler.post(new Audio272263$19(this));
            }
        }
    }

    /**
     * Clears the lookup state at once, then, on the main thread, removes the progress dialog,
     * fills the info fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result)
    {
        infoLoadTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(ProgressDialogId);
                    // A null result and the value returned by TrackMetadata.empty(), compared by
                    // reference, both lead to the plain title with no stream status.
                    if (result != null && result != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        String title = item.title;
                        String extra = result.getSongTitle();
                        boolean haveExtra = extra.length() > 0;
                        if (haveExtra) {
                            // The song title is appended after a blank line, for example "Station"
                            // and "Song" give "Station", two separators, then "Song".
                            title = title + (newline + newline) + result.getSongTitle();
                        }
                        trackInfoTitle = title;
                        // A nonzero online flag selects the online text; the remaining lines list
                        // listener counts and bitrate through format strings.
                        String status = ((result.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        trackInfoShoutcast = (status + newline) +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so those sections are hidden
                    // when the dialog is prepared.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TrackInfoDialogId);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml; true otherwise.
     */
    private boolean isNewBadHtml(String url)
    {
        return ((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * SEQUENTIAL sets the shuffle drawable with the inactive tint; SHUFFLE only switches to the
     * active tint and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(shuffleDrawableId));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(shuffleDrawableId));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
     * drawable, inactive for OFF and active for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(repeatDrawableId));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(repeatOneDrawableId));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(repeatDrawableId));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(repeatDrawableId));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Kept apart from the permission codes 1 to 3 so onActivityResult can recognize the return
     * from the write-settings screen.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * First step of setting a sound when write-settings is missing: it stores the pending request
     * and, on OK, opens the system screen for this package; the answer comes back through
     * onActivityResult.
     */
    private void requestWriteSettingsThenSave(int requestCode, int itemIndex)
    {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * For codes 1 to 3 a granted permission sets the stored track as ringtone, notification or
     * alarm sound; a denial does nothing, other codes go to super, and the pending request is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }
}
