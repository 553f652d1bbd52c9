/*
 * Activity that lists the tracks of one playlist and drives playback through a bound AudioService,
 * with download state kept by a bound AudioCacheService. onStart binds both services and registers
 * three broadcast receivers; onStop saves the playlist, unbinds the services and unregisters the
 * receivers. The playlist is either built straight from resource arrays or, when expandable,
 * loaded or expanded by Audio272244_PlaylistManager, which answers by broadcast and hands lists
 * over through its static loaded-playlist slot. Shuffle and repeat modes live in shared
 * preferences and are copied into both the local playlist and the service's playlist.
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

/**
 * Receives clicks from the music control buttons through onClick, and row clicks and context-menu
 * requests from PlaylistAdapter, which refreshList creates with this activity as both listeners.
 */
public class Audio272244 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean sEnabled = true;
    /**
     * Shared by all instances; isParentReachable delegates to it with this activity and the string
     * "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Service instance unwrapped from the binder in onServiceConnected. It stays null until the
     * first bind completes and is set back to null in onDestroy, so callers null-check it before
     * use; onServiceDisconnected clears only serviceBound and leaves this reference in place.
     */
    private AudioService audioService;

    protected RecyclerView recyclerView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cache service from cacheConnection, null until bound. Download, preload and delete fall back
     * to starting AudioCacheService with an intent when it is null, while cancel needs it bound.
     */
    private AudioCacheService cacheService;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and compared with the no_track string to decide whether a stop clears the title.
     */
    private String statusText;

    /**
     * The list this activity shows. It can be a different object from the service's playlist;
     * isSameAs comparisons decide whether controls act on the service or only on this list, and
     * onServiceConnected replaces it with the service's instance when the two match.
     */
    private Playlist playlist;

    private int toolbarColor;
    /**
     * -1 means not yet set; onCreate fills it from AppUtils.getDefaultColor, and both share paths
     * pass it to AppUtils.getAppName.
     */
    int defaultColor = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheRefreshTask cacheTask;

    /**
     * Track info dialog state. showingTrackInfo is true from showTrackInfo until the dialog's OK
     * or cancel, and together with the fields below it is saved in onSaveInstanceState so dialog 2
     * can be refilled after the activity is recreated.
     */
    boolean showingTrackInfo;
    /**
     * Uri that isNewHtml treats as already seen: a live stream whose uri equals it skips
     * HtmlFetchTask and gets empty metadata. Saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private CacheSession pendingCallback;
    private boolean cacheBound;

    /**
     * Vertical scroll of the track info ScrollView, captured in onSaveInstanceState while the
     * dialog is up and reapplied by onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast,
            trackDescription;

    /**
     * Codes 1 to 3 play three roles at once: the value parked in pendingPermissionType, the
     * runtime permission request code, and the case label in onRequestPermissionsResult. They must
     * stay distinct from each other and from WRITE_SETTINGS_REQUEST, the startActivityForResult
     * code for the system write-settings screen.
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int SET_ALARM_SOUND_REQUEST = 3;
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Group ids for context menu items. onContextItemSelected dispatches on the group id, so each
     * value must be unique; an unknown group goes to the superclass.
     */
    private static final int CONTEXT_MENU_RINGTONE_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_ID = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_ID = 3;
    private static final int CONTEXT_MENU_SHARE_ID = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_ID = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_ID = 11;
    private static final int CONTEXT_MENU_PRELOAD_ID = 12;
    private static final int CONTEXT_MENU_CANCEL_ID = 13;
    private static final int CONTEXT_MENU_PLAY_ID = 14;
    private static final int CONTEXT_MENU_RESUME_ID = 15;
    private static final int CONTEXT_MENU_PLAY_PAUSE_ID = 16;
    private static final int CONTEXT_MENU_STOP_ID = 17;
    private static final int CONTEXT_MENU_REPLAY_ID = 18;
    private static final int CONTEXT_MENU_DELETE_ID = 19;

    /**
     * Mode preferences live in this named file, used by the getters and setters for shuffle and
     * repeat. The scroll position and playback keys below go to getPreferences instead, a separate
     * file private to this activity class.
     */
    private static final String PREFS_NAME = "com.sytabex.musikpopsunda.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYBACK_STATE_KEY = "playerState";
    private static final String TRACK_INDEX_KEY = "currentTrack";
    /**
     * File name the playlist manager loads from and saves to; the id below is the key given to
     * every playlist this activity builds or expands.
     */
    private static final String Audio272244_PLAYLIST_FILE = "Audio272244_playlist.json";
    private static final String Audio272244_PLAYLIST_ID = "Audio272244/playlist_755302_544913_272244";
    /**
     * Maximum age sent with the LOAD request: 86,400,000 ms, which is one day. onCreate sends 0
     * instead when track info is showing or pending.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE = 86400000L;

    /**
     * -1 in both means no sound-setting request is waiting. The pair is set before any dialog or
     * permission prompt, read back after the user answers, and reset to -1 when the chain ends.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources; it
     * decides loading in onCreate, reloading in onRestart and saving in onStop, and is saved in
     * instance state.
     */
    private boolean playlistExpandable;

    /**
     * Track whose info is being fetched for dialog 3. It is saved as a parcelable so a recreated
     * activity knows a fetch was in progress, and cleared by showTrackInfo, by cancelling dialog 3
     * and by onDestroy.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTrackTask;
    /**
     * When true, the next service connection or refreshList plays track 0 and clears it. onCreate
     * resets it to false.
     */
    private boolean pendingPlayStart;

    private boolean retainingInstance;

    protected LinearLayoutManager layoutManager;

    /**
     * Remembers a request to show refresh progress made while the menu item did not exist yet;
     * onCreateOptionsMenu replays it. Saved in instance state.
     */
    private boolean startProgress;

    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists and saved
     * in instance state.
     */
    private boolean needRefreshAction;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Control tint colors. applyThemeColors overwrites both from the theme or the toolbar swatch,
     * and the shuffle and repeat indicators switch between them to show on and off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound is true between onServiceConnected and onStop. serviceBinding marks a
     * bindService call already made, so onStart does not bind again while a connection is pending;
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches, checked both when the context and options menus are built and again when
     * an item is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean soundMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Phase of the blink cycle: the next tick shows the current-time view when true and hides it
     * when false, then flips.
     */
    private boolean blinkVisible = false;

    /**
     * Created along with the activity on the main thread, so runnables posted to it, such as the
     * body of showTrackInfo, run on that thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Refresh item kept by onCreateOptionsMenu; null while the menu is not built or has no refresh
     * item, in which case showRefreshAction falls back to startProgress.
     */
    private MenuItem refreshMenuItem;

    /**
     * Player service binding. bindService is called from onStart and, when not yet bound, from
     * playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Stores the service, refreshes the seek bar and starts blinking if playback is paused,
        // then reconciles playlists: a matching service list replaces ours so both sides share one
        // object, an empty service gets ours, and a service holding some other list is left alone.
        // Indicators are redrawn last from the stored preferences.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder. Any other binder makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When isSameAs matches, the service's object replaces ours and the adapter is
                    // pointed at it, so from then on both sides read one current index and one
                    // playback state.
                    if (playlist.isSameAs( servicePlaylist )) {
                        playlist = servicePlaylist;
                        // Resets the service's start index and turns auto-play off, the same pair
                        // playTrack sets before it sends a play intent.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                } else {
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                }

                // A play requested before the service was connected is carried out here, then the
                // flag is cleared.
                if (pendingPlayStart) {
                    playTrack( 0 );
                    pendingPlayStart = false;
                }
            }

            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * Cache binding. On connect it asks the service for this activity's cache file and starts a
     * CacheRefreshTask to reconcile cache entries with the playlist; onStop cancels that task and
     * unbinds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.requestCacheFile( "Audio272244_cache.dat" );

            // A new task for each connection, since an AsyncTask can run only once; the activity
            // reference is set before execute because doInBackground reads it at once.
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio272244.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCallback = null;
        }

    };

    /**
     * Tick action for BlinkTimer: toggles the current-time view so the elapsed time flashes while
     * paused. startBlinking and stopBlinking control the timer, and stopBlinking forces the view
     * back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility( View.VISIBLE );
                } else {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Seek bar refresher. It reads the position, shows it, and reposts itself one second later
     * only while the service is playing, so the loop ends by itself after a pause or stop.
     * updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // -1 from getPosition means no position; the label then shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress( progress );
                        setCurrentTimeText( TimeFormatter.format( progress ) );
                    } else {
                        seekBar.setProgress( progress );
                        setCurrentTimeText( "0:00" );
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }

    };

    /**
     * Builds share text: the title, then artist, album and year in parentheses joined by ", ",
     * then the uri for remote tracks, all wrapped in the listening_to string. Title "T" with
     * artist "A" and album "B" gives "T (A, B)"; album "B" alone gives "T (B)". Without a title
     * only the uri is used, or an empty string when that is missing too.
     */
    private String describeTrack(AudioItem track) {
        String trackDesc = "";

        if (track != null) {
            String title = track.title;

            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                trackDesc = title;

                if (hasArtist || hasAlbum || hasYear) {
                    trackDesc += " (";

                    if (hasArtist) {
                        trackDesc += artist;
                        if (hasAlbum) {
                            trackDesc += ", " + album;
                        }
                        if (hasYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackDesc += album;
                        if (hasYear) {
                            trackDesc += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDesc += year;
                    }

                    trackDesc += ")";
                }

                // Remote tracks also carry their uri so the recipient gets the stream address; a
                // space separates it from the title part.
                if (track.isRemote()) {
                    if (trackDesc.length() > 0) {
                        trackDesc += " ";
                    }
                    trackDesc += track.uri;
                }
            } else {
                String url = track.uri;
                if (url == null || url.length() == 0) {
                    trackDesc = "";
                } else {
                    trackDesc = track.uri;
                }
            }
        }

        return getString( R.string.listening_to, trackDesc );
    }

    /**
     * Storage step of the sound-setting chain, reached once writing settings is allowed. It parks
     * the type and row, then either acts at once when storage permission is held, or asks for it.
     * The request code is the type itself (1, 2 or 3), so onRequestPermissionsResult knows which
     * sound to set and takes the row from pendingPermissionItem.
     */
    private void requestStorageAndSetSound(int which, int position) {
        pendingPermissionType = which;
        pendingPermissionItem = position;

        int permission = ContextCompat
                .checkSelfPermission( this, Manifest.permission
                        .WRITE_EXTERNAL_STORAGE );

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user is told why first; OK then
            // requests the permission, and any other button clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE )) {

                String message = getString( R.string.file_save_permission_request );

                DialogInterface.OnClickListener clickListener = new
                        DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The click parameter named which shadows the method argument
                                // here, so the request code is taken from pendingPermissionType.
                                ActivityCompat.requestPermissions( Audio272244
                                                .this, new String[]{Manifest
                                                .permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType );
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                        }
                    }

                };

                DialogInterface.OnCancelListener cancelListener = new
                        DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }

                };

                showPermissionDialog( message, clickListener, cancelListener );

            } else {
                ActivityCompat.requestPermissions( Audio272244.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        which );
            }
        } else {
            // Permission already held: the sound is set now and the chain ends. A type outside 1
            // to 3 only clears the pending pair.
            switch (which) {
                case SET_RINGTONE_REQUEST:
                    setTrackAs( position, RingtoneManager.TYPE_RINGTONE );
                    break;

                case SET_NOTIFICATION_SOUND_REQUEST:
                    setTrackAs( position, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case SET_ALARM_SOUND_REQUEST:
                    setTrackAs( position, RingtoneManager.TYPE_ALARM );
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, sending maxAgeMillis as
     * the maximum age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and not loaded leads on to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent( "com.sytabex.musikpopsunda.Audio272244.PlaylistManager.action.LOAD",
                null, this, Audio272244_PlaylistManager.class );
        intent.putExtra(
                "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
                Audio272244_PLAYLIST_FILE );
        intent.putExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( intent );
    }

    /**
     * Fills the track info fields and shows dialog 2. The pending track and task are cleared
     * first, so cancelling dialog 3 no longer refers to them, and the rest is posted to the
     * main-thread handler so the dialog work runs there whatever thread the caller is on.
     */
    void showTrackInfo(AudioItem track, TrackMetadata metadata) {
        pendingTrackTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post( new Runnable() {

                @Override
                public void run() {
                    // Dismisses and discards progress dialog 3 before the info dialog appears.
                    removeDialog( 3 );

                    final String newLine = System.getProperty( "line.separator" );

                    // No metadata: only the track title is used, and the stream section stays
                    // empty so onPrepareDialog hides it. The empty check compares by reference
                    // with the object TrackMetadata.empty() returns.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackTitle = track.title;
                        trackShoutcast = "";
                    } else {
                        // A current song title is appended after a blank line: title "R" with song
                        // "S" gives R, two line separators, then S.
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = track.title + newLine + newLine + metadata
                                    .getSongTitle();
                        } else {
                            trackTitle = track.title;
                        }

                        String status = (metadata.online != 0 ? getString( R.string
                                .metadata_status_online ) : getString( R
                                .string.metadata_status_offline ));

                        // Stream section: status, listeners, peak, maximum and bitrate, one per
                        // line, with no separator after the bitrate.
                        trackShoutcast = status + newLine;

                        String listeners = getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners
                        );

                        trackShoutcast += listeners + newLine;

                        String peak = getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners
                        );

                        trackShoutcast += peak + newLine;

                        String max = getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners
                        );

                        trackShoutcast += max + newLine;

                        String bitrate = getString(
                                R.string.metadata_bitrate,
                                metadata.bitrate
                        );

                        trackShoutcast += bitrate;
                    }

                    // Artist, album and year are reset to empty here, so onPrepareDialog hides
                    // those three rows for every track shown through this method.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = track.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog( 2 );

                    isNewHtml( track.uri );
                }

            } );
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; with lastBadHtml null, every non-null
     * uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals( lastBadHtml ));
    }

    /**
     * Entry point when the app may not write system settings: parks the type and row and explains
     * why. OK opens the system write-settings screen for this package with WRITE_SETTINGS_REQUEST,
     * and onActivityResult then re-checks and continues with the storage step; cancel or the
     * negative button clears the pending pair.
     */
    private void requestWriteSettingsAndSetSound(int which, int position) {
        pendingPermissionType = which;
        pendingPermissionItem = position;

        String message = getString( R.string.write_settings_permission_request );

        DialogInterface.OnClickListener clickListener = new DialogInterface
                .OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent( android.provider.Settings
                                .ACTION_MANAGE_WRITE_SETTINGS );
                        intent.setData( Uri.parse( "package:" + getPackageName() ) );
                        startActivityForResult( intent, WRITE_SETTINGS_REQUEST );
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                }
            }

        };

        DialogInterface.OnCancelListener cancelListener = new
                DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }

        };

        showPermissionDialog( message, clickListener, cancelListener );
    }

    /**
     * Both buttons share one click listener, which tells them apart by BUTTON_POSITIVE; back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder( this ).setMessage( message )
                .setPositiveButton( android.R.string.ok, clickListener )
                .setNegativeButton( android.R.string.cancel, clickListener )
                .setOnCancelListener( cancelListener ).create().show();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if (toast != null) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Tints the player controls. -1 means take the toolbar theme's primary color;
     * onToolbarSwatchReady passes its title color here. The inactive color is derived from the
     * active one through the theme's secondary color, or equals it when the theme attribute does
     * not resolve. Playback buttons and time labels get the active color, and shuffle and repeat
     * get the inactive one until their update methods recolor them.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int t = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
            if (t != 0) {
                activeColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, t ) );
            }
        } else {
            activeColor = swatchColor;
        }

        // Default when the toolbar theme attribute is missing: the indicators then look the same
        // on and off.
        inactiveColor = activeColor;

        int t = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
        if (t != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, t ),
                    activeColor );
        }

        ImageView iv = (ImageView) findViewById( R.id.play );
        if (iv != null) {
            iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        iv = (ImageView) findViewById( R.id.pause );
        if (iv != null) {
            iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        TextView tv = (TextView) findViewById( R.id.track_title );
        if (tv != null) {
            tv.setTextColor( activeColor );
        }

        tv = (TextView) findViewById( R.id.time_current );
        if (tv != null) {
            tv.setTextColor( activeColor );
        }

        iv = (ImageView) findViewById( R.id.prev );
        if (iv != null) {
            iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        iv = (ImageView) findViewById( R.id.next );
        if (iv != null) {
            iv.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        iv = (ImageView) findViewById( R.id.indicator_shuffle );
        if (iv != null) {
            iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        iv = (ImageView) findViewById( R.id.indicator_repeat );
        if (iv != null) {
            iv.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        tv = (TextView) findViewById( R.id.time_total );
        if (tv != null) {
            tv.setTextColor( activeColor );
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, row valid, track not a live
     * stream, and telephony present when a ringtone is wanted; each failure shows a long toast. On
     * success SetRingtoneService does the work and reports back by broadcast to
     * SetRingtoneReceiver.
     */
    private void setTrackAs(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() )) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex( position )) {
                    track = playlist.getItem( position );
                }

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream,
                                getTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG ).show();
                    } else {
                        // The service receives the track, the playlist's folder and the
                        // RingtoneManager type.
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", track );
                        intent.putExtra( "com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder );
                        intent.putExtra( "com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType );
                        startService( intent );
                    }
                } else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG ).show();
                }
            } else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        } else {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage,
                    getTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * The view is looked up lazily and cached; a layout without it is ignored.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if (totalTimeView != null) {
            totalTimeView.setText( text );
        }
    }

    /**
     * Starts playback of one row. The playlist's current index changes first, even when the
     * service is missing, then the row's item comes from the adapter. With a service, this list is
     * handed over and a play intent carries the row index; binding starts if not bound yet,
     * otherwise the seek bar is refreshed right away.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex( position );
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null ? (AudioItem) adapter.getItem( position ) : null);
        if (track != null && audioService != null) {
            audioService.setPlaylist( playlist );
            audioService.startIndex = 0;
            audioService.setAutoPlay( false );

            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.sytabex.musikpopsunda.extra.TRACK_INDEX", position );
            startService( intent );

            // updateSeekBar sets the title only when this view is null, so clearing it makes the
            // new track's title show.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if (currentTimeView != null) {
            currentTimeView.setText( text );
        }
    }

    /**
     * Lower-casing the prefix and adding the suffix gives "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Label used in the sound-setting toasts. Any type other than the three RingtoneManager
     * constants throws IllegalArgumentException; setTrackAs is only called with those three.
     */
    private String getTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString( R.string.ringtone );

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString( R.string.notification_sound );

            case RingtoneManager.TYPE_ALARM:
                return getString( R.string.alarm_sound );

            default:
                throw new IllegalArgumentException( "Invalid type: " +
                        ringtoneType );
        }
    }

    /**
     * statusText is updated even when the view is absent, so the text still survives in instance
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if (trackTitleView != null) {
            trackTitleView.setText( title );
        }
    }

    /**
     * Asks the playlist manager to build the playlist afresh from resource arrays. A skeleton list
     * with this playlist's key, current modes and class name goes into the manager's static slot,
     * then the EXPAND intent names the four resource arrays and asks for a save afterwards.
     * Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent( "com.sytabex.musikpopsunda.Audio272244.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio272244_PlaylistManager.class );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                this );
        expander.key = Audio272244_PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio272244_PlaylistManager.setLoadedPlaylist( expander.build() );
        intent.putExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272244_track_files );
        intent.putExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272244_track_titles );
        intent.putExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272244_track_descriptions );
        intent.putExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272244_track_types );
        intent.putExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
                Audio272244_PLAYLIST_FILE );
        intent.putExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );

        showRefreshAction();
    }

    /**
     * Attaches the playlist to the list view: the first call creates the adapter, later ones swap
     * its playlist. The saved first visible row is restored, and a pending play start fires only
     * if the service is stopped, or paused on a different list, so neither a paused copy of this
     * list nor anything playing is restarted.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio272244 ));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist( playlist );
                }
            }

            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if (prefs != null) {
                // Row saved by savePlaybackState; 0 when nothing was saved.
                int i = prefs.getInt( LIST_INDEX_KEY, 0 );
                if (layoutManager != null) {
                    layoutManager.scrollToPosition( i );
                }
            }

            if (pendingPlayStart && playlist != null && audioService != null) {
                boolean isSame = playlist.isSameAs( audioService.getPlaylist() );

                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack( 0 );
                }

                pendingPlayStart = false;
            }
        }
    }

    /**
     * The stored preference wins, with OFF as default. valueOf never returns null and throws on an
     * unknown name, so the playlist and service fallbacks are reached only if no preferences
     * object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context
                .MODE_PRIVATE );
        if (prefs != null) {
            String modeName = prefs.getString( PREF_REPEAT_MODE, Playlist
                    .RepeatMode.OFF.name() );
            mode = Playlist.RepeatMode.valueOf( modeName );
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
     * Same lookup as getRepeatMode, for shuffle, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context
                .MODE_PRIVATE );
        if (prefs != null) {
            String modeName = prefs.getString( PREF_PLAYLIST_MODE, Playlist
                    .ShuffleMode.SEQUENTIAL.name() );
            mode = Playlist.ShuffleMode.valueOf( modeName );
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
     * SHUFFLE only recolors the button and keeps its current drawable; SEQUENTIAL and any other
     * value reset the shuffle drawable and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById( R.id.indicator_shuffle );
        if (btn != null) {
            switch (mode) {
                case SHUFFLE:
                    btn.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                case SEQUENTIAL:
                    btn.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ));
                    btn.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    btn.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ));
                    btn.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
            }
        }
    }

    /**
     * Applies a shuffle mode to both lists, redraws the indicator, stores the mode with a
     * synchronous commit and toasts when a message is given. The local list is shuffled first; the
     * service's list is shuffled too unless hasSameOrder reports that it already matches the local
     * order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        Playlist currentList = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            currentList = audioService.getPlaylist();
        }
        if (currentList != null) {
            currentList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean adviceShuffle = true;

                if (playlist != null) {
                    adviceShuffle = !currentList.hasSameOrder( playlist );
                }
                if (adviceShuffle) {
                    currentList.shuffle();
                }
            }
        }

        updateShuffleIndicator( mode );

        SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context
                .MODE_PRIVATE );
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString( PREF_PLAYLIST_MODE, mode.name() );
                prefsEd.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast( toast );
        }
    }

    /**
     * OFF dims the repeat icon, ONE_TRACK shows the repeat-one icon in the active color,
     * ALL_TRACKS shows the repeat icon in the active color; any other value looks like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById( R.id.indicator_repeat );
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
                    view.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ONE_TRACK:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ));
                    view.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
                    view.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ));
                    view.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
                    view.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
            }
        }
    }

    /**
     * Pushes the mode to the service and the local list, redraws the indicator, stores it and
     * toasts. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF through here.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode( mode );
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator( mode );

        SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context
                .MODE_PRIVATE );
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString( PREF_REPEAT_MODE, mode.name() );
                prefsEd.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast( toast );
        }
    }

    /**
     * Stores the first fully visible row (0 when there is none), plus the playlist's playback
     * state name and current index, in this activity's private preferences. Nothing is written
     * before the layout manager exists. Called from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        int position = 0;

        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if (prefs != null) {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null) {
                    prefsEd.putInt( LIST_INDEX_KEY, position );
                    if (playlist != null) {
                        prefsEd.putString( PLAYBACK_STATE_KEY, playlist.playbackState.name() );
                        prefsEd.putInt( TRACK_INDEX_KEY, playlist.getCurrentIndex() );
                    }
                    prefsEd.commit();
                }
            }
        }
    }

    /**
     * False whenever the service or the playlist is missing; otherwise isSameAs decides.
     * Receivers, the seek bar and the prev and next buttons use it to tell whether the service is
     * playing what this screen shows.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs( audioService.getPlaylist() );
        }
        return false;
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // This permission is automatically provided when installed on
        //  Android 5.1 and lower, but must be granted at run-time on
        //  Android 6 and higher (only by the user, via the Settings app).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite( this );
        }

        return result;
    }

    /**
     * Stopping alone could leave the time hidden mid-cycle, so the view is forced visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none,
     * which hides the ringtone menu item and makes setTrackAs refuse a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
        return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Adopts the new playlist for the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs only with a service and a new list. The callers assign the new list to playlist
        // before calling, so the equality test compares the service's list with the new one, and
        // equal lists keep their index as is. A service list that is neither equal to nor the same
        // playlist as the new one is left untouched, since the method returns before setPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                if (!currentList.isEqualTo( playlist )) {
                    if (!currentList.isSameAs( newPlaylist )) {
                        return;
                    }

                    // The service list's index is kept when its item there is still the service's
                    // current item; otherwise the current item is searched for in the new list,
                    // first as an item and then by uri, and -1 results when nothing is current. If
                    // that index points elsewhere and the current track sits at row 5 of the new
                    // list, the new list's index becomes 5.
                    int currentIndex = currentList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame( currentList.getItem( currentIndex ),
                            audioService.getCurrentItem() )) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf( currentTrack );
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf( currentTrack.uri );
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An invalid index, such as -1, leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex( currentIndex )) {
                        newPlaylist.setCurrentIndex( currentIndex );
                    }
                }
                // The service's playback state is copied so the new list reports the same state as
                // the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no list at all.
            audioService.setPlaylist( newPlaylist );
            audioService.startIndex = 0;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio272244_activity_title );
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen: the decision rests on canWriteSettings, not on
     * resultCode. With the permission now present and a request parked, the chain continues to the
     * storage step; otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    requestStorageAndSetSound( pendingPermissionType,
                            pendingPermissionItem );
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player controls. Play hands this list to the service and starts it at the list's current
     * index, or 0 without a list; pause and stop just send the service's actions, and all three do
     * nothing while the service is unbound. Prev and next go to the service when it plays this
     * list, otherwise they only move this list's selection and redraw the rows. Shuffle toggles
     * and repeat cycles its three modes.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra( "com.sytabex.musikpopsunda.extra.TRACK_INDEX", index );
                    intent.putExtra( "com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0 );
                    startService( intent );

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }

            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService( intent );

                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( intent );

                } else if (playlist != null) {
                    playlist.advance( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // The stored preference decides the toggle, whatever the lists themselves
                // currently hold.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                            getString( R.string.audio_shuffle_is_on ));
                } else {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                            getString( R.string.audio_shuffle_is_off ));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                                getString( R.string.repeating_current_song ));
                        break;

                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                                getString( R.string.repeating_all_songs ));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString(
                                R.string.repeat_is_off ));
                        break;
                }
            }
        }
    }

    /**
     * Row tap; negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack( position );

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Handles a context-menu choice. The three sound types check write-settings first and then
     * storage; play and resume go through playTrack; pause, stop and replay act on the service
     * only when the row is the current item of the list it plays. Cache actions use the bound
     * cache service when there is one and otherwise start AudioCacheService with an intent. Track
     * info parks the track and opens progress dialog 3, whose onPrepareDialog starts the fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        Intent intent;

        // The context menu packs two values into each item: the group id is the action (one of the
        // CONTEXT_MENU_*_ID values) and the item id is the list position. onCreateContextMenu
        // builds the items that way, so the two methods must change together.
        int position = item.getItemId();
        // An item id of NO_POSITION (-1) goes straight to the superclass.
        if (position != RecyclerView.NO_POSITION) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case CONTEXT_MENU_RINGTONE_ID:
                    if (ringtoneMenuEnabled) {
                        // Without write-settings the chain detours through the system settings
                        // screen and comes back through onActivityResult before the storage step.
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(
                                    SET_RINGTONE_REQUEST,
                                    position
                            );
                        } else {
                            requestWriteSettingsAndSetSound(
                                    SET_RINGTONE_REQUEST,
                                    position
                            );
                        }
                    }
                    break;

                case CONTEXT_MENU_NOTIFICATION_SOUND_ID:
                    if (soundMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(
                                    SET_NOTIFICATION_SOUND_REQUEST,
                                    position
                            );
                        } else {
                            requestWriteSettingsAndSetSound(
                                    SET_NOTIFICATION_SOUND_REQUEST,
                                    position
                            );
                        }
                    }
                    break;

                case CONTEXT_MENU_ALARM_SOUND_ID:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(
                                    SET_ALARM_SOUND_REQUEST,
                                    position
                            );
                        } else {
                            requestWriteSettingsAndSetSound(
                                    SET_ALARM_SOUND_REQUEST,
                                    position
                            );
                        }
                    }
                    break;

                case CONTEXT_MENU_PLAY_ID:
                    playTrack( position );

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_RESUME_ID:
                    playTrack( position );

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_PLAY_PAUSE_ID:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position )) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay( false );
                            intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                            startService( intent );
                        }
                    }
                    break;

                case CONTEXT_MENU_STOP_ID:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position )) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay( false );
                            intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                            startService( intent );
                        }
                    }
                    break;

                // Replay rewinds the service only for the current row of the list it plays; in
                // both branches the cache service's saved progress for the row's uri is set to 0,
                // and the rows are redrawn when anything changed. Without a bound cache service a
                // non-current row is left as it is.
                case CONTEXT_MENU_REPLAY_ID:
                    if (audioService != null && playlist != null) {
                        boolean doIt = false;
                        if (playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position )) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay( false );
                            audioService.seekTo( 0 );
                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri( position ),
                                        0
                                );
                            }
                            doIt = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri( position ),
                                        0
                                );
                                doIt = true;
                            }
                        }
                        if (doIt) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Download and preload differ only in the last download flag and the AUTOPLAY
                // extra: true for download, false for preload. Live streams and tracks that are
                // not cacheable are skipped.
                case CONTEXT_MENU_DOWNLOAD_ID:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem( position );
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download( track.uri, false, true );
                            } else {
                                intent = new Intent(
                                        "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.sytabex.musikpopsunda.extra.FROM_URI",
                                        track.uri
                                );
                                intent.putExtra(
                                        "com.sytabex.musikpopsunda.extra.AUTOPLAY", true
                                );
                                startService( intent );
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case CONTEXT_MENU_PRELOAD_ID:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem( position );
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download( track.uri, false, false );
                            } else {
                                intent = new Intent(
                                        "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.sytabex.musikpopsunda.extra.FROM_URI",
                                        track.uri
                                );
                                intent.putExtra(
                                        "com.sytabex.musikpopsunda.extra.AUTOPLAY", false
                                );
                                startService( intent );
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback.
                case CONTEXT_MENU_CANCEL_ID:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem( position );
                        if (track != null) {
                            cacheService.cancelDownload( track.uri );
                        }
                    }
                    break;

                // Deleting goes through the bound cache service, or through a DELETE intent to
                // AudioCacheService when it is not bound.
                case CONTEXT_MENU_DELETE_ID:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem( position );
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCacheFile( track.uri );
                            } else {
                                intent = new Intent(
                                        "com.sytabex.musikpopsunda.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.sytabex.musikpopsunda.extra.FROM_URI",
                                        track.uri
                                );
                                startService( intent );
                            }
                        }
                    }
                    break;

                // onPrepareDialog picks up pendingTrack when dialog 3 is shown.
                case CONTEXT_MENU_TRACK_INFO_ID:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem( position );
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingTrack = track;
                            showDialog( 3 );
                        }
                    }
                    break;

                // Sends the row's description as plain text with ACTION_SEND; a missing playlist
                // or row shows an error toast and sends nothing.
                case CONTEXT_MENU_SHARE_ID:
                    if (shareMenuEnabled) {
                        intent = null;

                        if (playlist != null) {
                            AudioItem selectedTrack = playlist.getItem( position );
                            if (selectedTrack != null) {
                                String trackInfo = describeTrack( selectedTrack );
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(
                                            R.string.listening_to,
                                            AppUtils.getAppName( this, defaultColor )
                                    );
                                }
                                intent = new Intent( android.content
                                        .Intent.ACTION_SEND );
                                intent.setType( "text/plain" );
                                intent.putExtra( Intent.EXTRA_TEXT, trackInfo );
                            } else {
                                Toast.makeText( this, R.string
                                        .error_could_not_get_selected_item, Toast
                                        .LENGTH_LONG ).show();
                            }
                        } else {
                            Toast.makeText( this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG ).show();
                        }

                        if (intent != null) {
                            startActivity( intent );
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected( item );
            }
        } else {
            result = super.onContextItemSelected( item );
        }

        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        /*
         * Context menu for individual songs in the list.
        */
        if (playlist != null && playlist.isValidIndex( position )) {
            AudioItem track = playlist.getItem( position );
            if (track != null) {
                // A null track gets the generic header and no track info item; the ringtone item
                // further down also needs telephony.
                menu.setHeaderTitle( track.title );
                menu.add(
                        CONTEXT_MENU_TRACK_INFO_ID,
                        position,
                        0,
                        R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add( CONTEXT_MENU_RINGTONE_ID, position, 0, R.string
                        .audio_context_menu_ringtone );
            }
            if (soundMenuEnabled) {
                menu.add( CONTEXT_MENU_NOTIFICATION_SOUND_ID, position, 0, R
                        .string.audio_context_menu_notification_sound );
            }
            if (alarmMenuEnabled) {
                menu.add( CONTEXT_MENU_ALARM_SOUND_ID, position, 0, R.string
                        .audio_context_menu_alarm_sound );
            }
            if (shareMenuEnabled) {
                menu.add( CONTEXT_MENU_SHARE_ID, position, 0, R.string
                        .audio_context_menu_share );
            }
        }
    }

    /**
     * Sets up the screen: inflates the music controls into their stub, wires the buttons to
     * onClick, creates the list, restores saved state, then obtains the playlist. A non-expandable
     * list is built from resource arrays at once; an expandable one is requested from the playlist
     * manager unless it is already loading or expanding, and arrives later through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        setToolbarTitle( R.string.Audio272244_activity_title );

        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if (stub != null) {
            stub.setLayoutResource( R.layout.music_controls );
            // NO_ID leaves the inflated view with the id from its own layout instead of replacing
            // it.
            stub.setInflatedId( View.NO_ID );
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility( View.GONE );
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if (playButton != null) {
            playButton.setOnClickListener( this );
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener( this );
        }

        ImageButton button = (ImageButton) findViewById( R.id.prev );
        if (button != null) {
            button.setOnClickListener( this );
        }
        button = (ImageButton) findViewById( R.id.next );
        if (button != null) {
            button.setOnClickListener( this );
        }
        button = (ImageButton) findViewById( R.id.indicator_shuffle );
        if (button != null) {
            button.setOnClickListener( this );
        }
        button = (ImageButton) findViewById( R.id.indicator_repeat );
        if (button != null) {
            button.setOnClickListener( this );
        }

        // No null check: the layout must contain the recycler, and later code calls
        // recyclerView.getAdapter() without checking either.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if (defaultColor == -1) {
            defaultColor = AppUtils.getDefaultColor( this );
        }

        // Set when a track info fetch was in progress before recreation; it and a visible info
        // dialog make the playlist load send maximum age 0 instead of one day.
        boolean getTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

            pendingTrack = savedInstanceState.getParcelable(
                    "GettingTrackInfo" );
            getTrackInfo = (pendingTrack != null);
            trackTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackYear = savedInstanceState.getString( "TrackInfoYear" );
            trackShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackDescription = savedInstanceState.getString(
                    "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY",
                    0 );

            statusText = savedInstanceState.getString( "StatusText" );
            if (statusText != null) {
                setTrackTitle( statusText );
            }
            startProgress = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable" );
        }

        pendingPlayStart = false;

        if (!Audio272244_PlaylistManager.isLoadingOrExpanding( this )) {
            playlistExpandable = Playlist.isExpandable( this,
                            R.array.Audio272244_track_types, R.array
                                    .Audio272244_track_files
            );

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge = ((showingTrackInfo || getTrackInfo) ? 0 :
                        DEFAULT_PLAYLIST_MAX_AGE);
                loadPlaylist( maxAge );

            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this );
                expander.key = Audio272244_PLAYLIST_ID;
                expander = expander.fromResources( this,
                        R.array.Audio272244_track_files,
                        R.array.Audio272244_track_titles,
                        R.array.Audio272244_track_descriptions,
                        R.array.Audio272244_track_types );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();

                refreshList();
            }

        } else {
            // The manager is already busy, so its broadcast will bring the playlist. Only a fresh
            // start recomputes the expandable flags; after recreation the saved ones stand. An
            // expansion in progress shows refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable( this,
                        R.array.Audio272244_track_types, R.array
                                .Audio272244_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audio272244_PlaylistManager.isExpanding( this )) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout adLayout = (LinearLayout) findViewById(R.id
                .contentAdLayout);
        AdManager.attach( this, adLayout );

        WindowManager wm = (WindowManager) getSystemService(Context
                .WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors( -1 );
    }

    /**
     * Managed dialogs. Id 2 is the track info dialog, whose OK and cancel both clear
     * showingTrackInfo; id 3 is an indeterminate progress dialog whose cancel stops the fetch
     * task. Content is filled in onPrepareDialog each time a dialog is shown, and removeDialog(3)
     * discards the progress dialog so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from( this );
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null );
                dialog = new AlertDialog.Builder( this )
                        .setIcon( 0 )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }

                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        } )
                        .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog( this );
                pd.setMessage( getString( R.string.getting_track_info ));
                pd.setIndeterminate( true );
                pd.setOnCancelListener( new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a task is pending; a cancel after showTrackInfo cleared
                        // the task does nothing here.
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel( true );
                            pendingTrackTask = null;
                            pendingTrack = null;
                            removeDialog( 3 );
                        }
                    }

                } );
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog( id );
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar with its icon, or removed when sharing is off. The
     * refresh item stays only when needRefreshAction is set, and keeping it lets a deferred
     * progress request from showRefreshAction start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if (shareActionEnabled) {
            MenuItem item = menu.findItem( R.id.share );
            if (item != null) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if (item != null) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }

        } else {
            menu.removeItem( R.id.share );
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if (startProgress) {
                showRefreshAction();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pendingTrackTask != null) {
            pendingTrackTask.cancel( true );
            pendingTrackTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /*
         * Options menu for the activity in general (as opposed to
         * an individual list item).
         */
        boolean didSomething = false;

        // The shuffle items set didSomething to false after acting, so the superclass handles them
        // as well; repeat items with no playlist also fall through to it.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast
                        .LENGTH_LONG ).show();
                didSomething = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                didSomething = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                didSomething = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                didSomething = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    didSomething = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    didSomething = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    didSomething = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                didSomething = true;
                break;

            // The share text prefers the service's now-playing text unless it is the no_track
            // string, adding the uri for a remote current item; without a service track it
            // describes this list's current item. An empty result becomes the listening_to string
            // with the app name.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals( getString(
                            R.string.no_track ))) {
                        message = getString( R.string.listening_to, title );
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeTrack( playlist.getCurrentItem() );
                    }
                }
                if (message.length() == 0) {
                    message = getString( R.string.listening_to, AppUtils.getAppName(
                            this, defaultColor ));
                }
                Intent shareIntent = new Intent( android.content.Intent
                        .ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( android.content.Intent.EXTRA_TEXT,
                        message );
                startActivity( shareIntent );
                didSomething = true;
                break;

            default:
                didSomething = false;
        }

        if (!didSomething) {
            didSomething = super.onOptionsItemSelected( item );
        }

        return didSomething;
    }

    /**
     * Saves scroll and playback position each time the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Fills managed dialogs before display. For id 2 each optional row (artist, album, year,
     * stream info, description) shows heading, divider and text only when its field is non-empty.
     * For id 3 it starts the fetch that suits the pending track: HtmlFetchTask for a new live
     * stream uri, AssetTrackInfoTask for an asset, StreamTrackInfoTask otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog( id, dialog );
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById( R.id.title_text );
                if (tv != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        tv.setText( trackTitle);
                    } else {
                        // Fallback text when the title is null or empty.
                        tv.setText( getString( R.string.track_has_no_title ));
                    }
                }

                View heading = trackInfoView.findViewById( R.id.artist_heading );
                View line = trackInfoView.findViewById( R.id.artist_line );
                tv = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if (trackArtist!= null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if (line != null) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if (tv != null) {
                        tv.setText( trackArtist );
                        tv.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility( View.GONE );
                    }
                    if (line != null) {
                        line.setVisibility( View.GONE );
                    }
                    if (tv != null) {
                        tv.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById( R.id.album_heading );
                line = trackInfoView.findViewById( R.id.album_line );
                tv = (TextView) trackInfoView.findViewById( R.id.album_text );
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if (line != null) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if (tv != null) {
                        tv.setText( trackAlbum );
                        tv.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility( View.GONE );
                    }
                    if (line != null) {
                        line.setVisibility( View.GONE );
                    }
                    if (tv != null) {
                        tv.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById( R.id.year_heading );
                line = trackInfoView.findViewById( R.id.year_line );
                tv = (TextView) trackInfoView.findViewById( R.id.year_text );
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if (line != null) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if (tv != null) {
                        tv.setText( trackYear );
                        tv.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility( View.GONE );
                    }
                    if (line != null) {
                        line.setVisibility( View.GONE );
                    }
                    if (tv != null) {
                        tv.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                line = trackInfoView.findViewById( R.id.shoutcast_line );
                tv = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if (line != null) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if (tv != null) {
                        tv.setText( trackShoutcast );
                        tv.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility( View.GONE );
                    }
                    if (line != null) {
                        line.setVisibility( View.GONE );
                    }
                    if (tv != null) {
                        tv.setVisibility( View.GONE );
                    }
                }

                heading = trackInfoView.findViewById( R.id.description_heading );
                line = trackInfoView.findViewById( R.id.description_line );
                tv = (TextView) trackInfoView.findViewById( R.id.description_text );
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility( View.VISIBLE );
                    }
                    if (line != null) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if (tv != null) {
                        tv.setText( trackDescription );
                        tv.setVisibility( View.VISIBLE );

                        final ScrollView scroll = (ScrollView) trackInfoView
                                .findViewById( R.id.scrollview );
                        if (scroll != null) {
                            // Posted so the saved scroll position is applied after the new text
                            // has been laid out.
                            scroll.post( new Runnable() {

                                @Override
                                public void run() {
                                    scroll.scrollTo( 0, trackInfoScrollY );
                                }

                            } );
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility( View.GONE );
                    }
                    if (line != null) {
                        line.setVisibility( View.GONE );
                    }
                    if (tv != null) {
                        tv.setVisibility( View.GONE );
                    }
                }
            }

        } else if (id == 3) {
            final AudioItem currentTrack = this.pendingTrack;

            if (currentTrack != null) {
                // A live stream whose uri equals lastBadHtml skips the fetch and shows empty
                // metadata right away.
                if (currentTrack.type.isLiveStream()) {
                    if (isNewHtml( currentTrack.uri )) {
                        this.pendingTrack = currentTrack;
                        HtmlFetchTask.LoadCallback callback = new Audio272244$16( this, currentTrack );

                        HtmlFetchTask task = new HtmlFetchTask( callback );
                        // Stored so cancelling dialog 3 or destroying the activity can cancel it.
                        this.pendingTrackTask = task;
                        task.execute( currentTrack.uri );

                    } else {
                        showTrackInfo( currentTrack, TrackMetadata.empty() );
                    }

                } else {
                    this.pendingTrack = currentTrack;

                    TrackInfoCallback trackCallback = new Audio272244$17( this, currentTrack );

                    // Assets are read through a file descriptor from the asset manager; other
                    // tracks are read by uri.
                    if (currentTrack.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(
                                trackCallback );
                        pendingTrackTask = task;

                        try {
                            // URI to Asset
                            String uri = currentTrack.uri;
                            String rawResourceFolder = (playlist != null ? playlist.folder : null);
                            String asset = uri;
                            // The playlist folder prefixes the asset path: folder "f" with uri
                            // "a.mp3" gives "f/a.mp3"; a null or empty folder leaves the uri as it
                            // is.
                            if (rawResourceFolder != null && !"".equals(
                                    rawResourceFolder )) {
                                asset = rawResourceFolder + "/" + asset;
                            }
                            AssetFileDescriptor assetDescriptor = getAssets()
                                    .openFd( asset );
                            task.execute( assetDescriptor );

                        } catch (IOException e) {
                            // The asset could not be opened: nothing stays pending, and a runnable
                            // posted to the main thread takes over with the same track.
                            e.printStackTrace();
                            this.pendingTrackTask = null;
                            this.pendingTrack = null;

                            if (handler != null) {
                                handler.post( new Audio272244$18( this, currentTrack ) );
                            }
                        }

                    } else {
                        StreamTrackInfoTask task = new
                                StreamTrackInfoTask( trackCallback );
                        pendingTrackTask = task;
                        task.execute( currentTrack.uri );
                    }
                }

            } else {
                // No pending track: a runnable is posted to the main thread instead of starting a
                // fetch.
                if (handler != null) {
                    handler.post( new Audio272244$19( this ) );
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem( R.id.shuffle_mode );
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                MenuItem shuffleItem = subMenu.findItem( id );
                if (shuffleItem != null) {
                    shuffleItem.setChecked( true );
                }
            }
        }

        item = menu.findItem( R.id.repeat_mode );
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();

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
                }

                MenuItem repeatItem = subMenu.findItem( id );
                if (repeatItem != null) {
                    repeatItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * The request code is the sound type set by requestStorageAndSetSound, and the row comes from
     * pendingPermissionItem. An empty result array counts as denied. The pending pair is cleared
     * afterwards, even for codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[]
            permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setTrackAs( pendingPermissionItem, RingtoneManager
                            .TYPE_RINGTONE );
                }
                break;

            case SET_NOTIFICATION_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setTrackAs( pendingPermissionItem,
                            RingtoneManager.TYPE_NOTIFICATION );
                }
                break;

            case SET_ALARM_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setTrackAs( pendingPermissionItem, RingtoneManager.TYPE_ALARM );
                }
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions,
                        grantResults );
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Only for expandable lists: ads refresh, then a list the manager left EXPANDED is rebuilt and
     * a SAVED one is reloaded with the one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio272244_PlaylistManager.getStatus( this );
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist( DEFAULT_PLAYLIST_MAX_AGE );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is kept across a configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match the ones onCreate reads. The pending track is stored only when set, and
     * the scroll position only while the info dialog is up and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable( "GettingTrackInfo", pendingTrack );
        }

        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById( R.id.scrollview );
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
                }
            }
        }
        outState.putString( "TrackInfoTitle", trackTitle );
        outState.putString( "TrackInfoAlbum", trackAlbum );
        outState.putString( "TrackInfoArtist", trackArtist );
        outState.putString( "TrackInfoYear", trackYear);
        outState.putString( "TrackInfoShoutcast", trackShoutcast );
        outState.putString( "TrackInfoDescription", trackDescription );

        outState.putBoolean( "StartProgressWhenActionReady", startProgress );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        outState.putString( "StatusText", statusText );
    }

    /**
     * Binds the player service once, guarded by serviceBound and serviceBinding; binds the cache
     * service; registers the three receivers, each only if not already registered; then refreshes
     * the seek bar. onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The bind intent carries the START action and player type 0, the same player type the
            // play button sends.
            Intent intent = new Intent( "com.sytabex.musikpopsunda.audio.action.START",
                    null, this, AudioService.class );
            intent.putExtra( "com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0 );
            bindService( intent, playerConnection, Context
                    .BIND_AUTO_CREATE );
        }

        if (!cacheBound) {
            bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.sytabex.musikpopsunda.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.sytabex.musikpopsunda.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver( audioServiceReceiver, intentFilter );
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "com.sytabex.musikpopsunda.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver( ringtoneReceiver, intentFilter );
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.sytabex.musikpopsunda.Audio272244.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction(
                    "com.sytabex.musikpopsunda.Audio272244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction(
                    "com.sytabex.musikpopsunda.Audio272244.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction(
                    "com.sytabex.musikpopsunda.Audio272244.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction(
                    "com.sytabex.musikpopsunda.Audio272244.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver( playlistReceiver, intentFilter );
            }
        }

        updateSeekBar();
    }

    /**
     * Re-finds the seek bar on each call and enables it only when the service plays this list.
     * With a track, max becomes the duration, position and labels are shown, and the one-second
     * refresher starts while playing. The change listener seeks only on user drags and only while
     * the service still plays this list; otherwise it just updates the label. Play and pause
     * buttons are updated last.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById( R.id.seekbar );

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled( true );

                if (audioService.hasTrack()) {
                    seekBar.setMax( audioService.getDuration() );

                    // The title is read only after playTrack or onStop cleared the cached view.
                    if (trackTitleView == null) {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress( progress );
                        setCurrentTimeText( TimeFormatter.format( progress ) );
                    } else {
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText( TimeFormatter.format( duration ) );
                    } else {
                        setTotalTimeText( "0:00" );
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                } else {
                    seekBar.setProgress( 0 );
                }

                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo( progress );
                            }
                            setCurrentTimeText( TimeFormatter.format( progress ));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                } );

                updatePlayPauseButtons( audioService.isPlaying() );
            } else {
                seekBar.setEnabled( false );
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service's list is
     * this one.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility( View.GONE );
            } else {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility( View.VISIBLE );
            } else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Mirrors onStart. The playlist is saved first unless the manager is already saving or
     * expanding; then the cache task is cancelled, both services unbound, all three receivers
     * unregistered, cached views dropped, refresh progress hidden and blinking stopped with the
     * time left visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio272244_PlaylistManager.isSavingOrExpanding( this )) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService( playerConnection );
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService( cacheConnection );
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot, then sends SAVE with the
     * file name that loadPlaylist reads back.
     */
    private void savePlaylist() {
        Intent intent = new Intent( "com.sytabex.musikpopsunda.Audio272244.PlaylistManager.action.SAVE",
                null, this, Audio272244_PlaylistManager.class );
        intent.putExtra( "com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", Audio272244_PLAYLIST_FILE );
        Audio272244_PlaylistManager.setLoadedPlaylist( playlist );
        startService( intent );
    }

    /**
     * With the menu item present, expands its action view now and clears startProgress; otherwise
     * remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView( refreshMenuItem );
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        startProgress = false;
    }

    /**
     * A swatch other than -1 colors the controls bar background; the title color goes to
     * applyThemeColors, where -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById( R.id
                    .music_controls );
            if (layout != null) {
                layout.setBackgroundColor( toolbarColor );
            }
        }

        applyThemeColors( titleColor );
    }

    @Override
    protected void onUserLeaveHint() {
        // Leave playing
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    /**
     * Background reconciliation of cache entries with the playlist. For each track the cache
     * knows, a downloaded entry stays downloaded only when auto-delete is enabled and its file
     * exists; in every other case it is marked not downloaded. With a service, queued entries
     * start a preload when auto-download is on, PLAYING or STREAMING marks on tracks other than
     * the current one become STOPPED, and the current track's mark follows the service state. The
     * loop stops early on cancel.
     */
    final class CacheRefreshTask extends AsyncTask {

        Audio272244 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateList = false;

            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }

            } else {
                // Both settings are read once per run.
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist() );
                    // With a different list the comparison uses AudioItem.empty(), and
                    // samePlaylist being false already sends PLAYING and STREAMING marks to
                    // STOPPED.
                    AudioItem currentTrack = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem( i );
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches( currentTrack );

                            if (activity.cacheService.contains( uri )) {
                                CacheItem item = activity.cacheService.getItem( uri );
                                if (item.downloaded) {
                                    boolean fileExists = false;

                                    if (autoDelete) {
                                        if (activity.cacheService != null) {
                                            if (uri != null && uri.length() > 0) {
                                                File file = new File( activity
                                                        .cacheService.getFilePath(
                                                        uri ));
                                                if (file.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(
                                                uri,
                                                false
                                        );
                                        updateList = true;
                                    }
                                }

                                CacheItem.CacheState state = item.state;
                                // Queued entries are preloaded without autoplay, only when
                                // auto-download is on and the track is cacheable and not a live
                                // stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(
                                                track.uri,
                                                false,
                                                false
                                        );
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrent) {
                                        activity.cacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
                                        updateList = true;
                                    }
                                }
                            }

                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused; a
                            // stopped service leaves it unchanged.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                uri,
                                                CacheItem.CacheState.STREAMING
                                        );
                                        updateList = true;
                                    } else {
                                        activity.cacheService.setStatus(
                                                uri,
                                                CacheItem.CacheState.PLAYING
                                        );
                                        updateList = true;
                                    }

                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
                                    updateList = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem( i );
                        if (track != null) {
                            String uri = track.uri;

                            if (activity.cacheService.contains( uri )) {
                                CacheItem item = activity.cacheService.getItem(
                                        uri );
                                if (item.downloaded) {
                                    boolean fileExists = false;

                                    if (autoDelete) {
                                        if (activity.cacheService != null) {
                                            if (uri != null && uri.length() > 0) {
                                                File file = new File( activity.cacheService.getFilePath( uri ));
                                                if (file.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(
                                                uri,
                                                false
                                        );
                                        updateList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Reports whether any entry changed, so onPostExecute knows whether to redraw.
            return new Boolean( updateList );
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; redraws all rows only if something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean updateList = ((Boolean) result).booleanValue();

            if (!isCancelled() && updateList) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Listens to the player service's broadcasts and ignores all of them unless the service plays
     * this screen's list. State changes update title, buttons, seek bar and blinking, then redraw
     * the rows; position, now-playing text and error messages update their views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals( action )) {
                    String stateName = intent.getStringExtra(
                            "com.sytabex.musikpopsunda.extra.STATE" );
                    intent.getIntExtra(
                            "com.sytabex.musikpopsunda.extra.PLAYER_TYPE",
                            0 );
                    // valueOf throws if the state extra is absent or names no PlaybackState
                    // constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState
                            .valueOf( stateName );

                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle( audioService.getNowPlayingText() );
                            }
                            updatePlayPauseButtons( true );

                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress( 0 );
                            }
                            setCurrentTimeText( "0:00" );
                            break;

                        case Playing:
                            // updateSeekBar also restarts the one-second refresher.
                            updateSeekBar();
                            updatePlayPauseButtons( true );
                            stopBlinking();
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById( R.id.seekbar );
                            }
                            if (seekBar != null) {
                                seekBar.setProgress( 0 );
                            }

                            setCurrentTimeText( "0:00" );
                            updatePlayPauseButtons( false );

                            stopBlinking();

                            // A real status text is cleared on stop; the no_track text stays.
                            if (statusText != null && !statusText.equals( getString( R.string
                                    .no_track ))) {
                                setTrackTitle( "" );
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons( false );
                            startBlinking();
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals( action )) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra(
                                "com.sytabex.musikpopsunda.extra.SEEK_POSITION",
                                0 );
                        seekBar.setProgress( progress );
                        setCurrentTimeText( TimeFormatter.format( progress ));
                    }

                } else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action )) {
                    String message = intent.getStringExtra(
                            "com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT" );

                    // Empty text becomes no_track; while stopped, a real status already on screen
                    // is replaced by an empty title.
                    if (message == null || message.length() == 0) {
                        message = getString( R.string.no_track );
                    } else if (audioService != null && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals( getString( R
                                .string.no_track ))) {
                            message = "";
                        }
                    }

                    setTrackTitle( message );

                } else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals( action )) {
                    // Nothing to do here

                } else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals( action )) {
                    String message = intent.getStringExtra(
                            "com.sytabex.musikpopsunda.extra.ERROR_MESSAGE" );
                    if (message != null) {
                        setTrackTitle( message );
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }

    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED both adopt the manager's list
     * with the stored modes, sync it into the service, redraw list and indicators, and hand it to
     * the service again when that was holding the previous version or had no list. LOADED also
     * saves the list and refreshes seek bar and blinking; NOT_LOADED falls back to expansion;
     * EXPANDED and an ERROR_EXPANDING status hide refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sytabex.musikpopsunda.Audio272244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, since the test compares against the old
                // list.
                boolean wasCurrentPlaylist = false;
                if (audioService != null) {
                    wasCurrentPlaylist = (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs( playlist ));
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist newPlaylist = Audio272244_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist( playlist );

                    refreshList();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    savePlaylist();

                    if (wasCurrentPlaylist) {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService
                            .getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.sytabex.musikpopsunda.Audio272244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was loaded, so the list is built from resources instead.
                expandPlaylist();

            } else if ("com.sytabex.musikpopsunda.Audio272244.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean wasCurrentPlaylist = false;
                if (audioService != null) {
                    wasCurrentPlaylist = (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs( playlist));
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist expandedPlaylist = Audio272244_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist( playlist );

                    refreshList();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    if (wasCurrentPlaylist) {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();

            } else if ("com.sytabex.musikpopsunda.Audio272244.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do here

            } else if ("com.sytabex.musikpopsunda.Audio272244.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS" );

                if (statusName != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusName );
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

    /**
     * Registered in onStart for the two outcomes SetRingtoneService broadcasts, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals( action )) {
                // Nothing to show for this result.
            } else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals( action )) {
                // Nothing to show for this result.
            }
        }

    }

}
