/*
 * Runs a music player screen that shows one playlist, drives the playback service AudioService,
 * and tracks download state through AudioCacheService. The playlist is either built at once from
 * resource arrays or loaded or expanded by the Audio272115_PlaylistManager service, which hands it
 * back in a static slot and announces the result by broadcast. onStart binds both services and
 * registers three broadcast receivers, and onStop saves the playlist, unbinds and unregisters, so
 * all service and broadcast state lives between those two calls. Buttons, list rows, context menus
 * and options menu items send intents to the services, while broadcasts from the player update the
 * seek bar, title, play/pause buttons and row states. Shuffle and repeat modes are stored in a
 * shared preferences file and reread each time they are needed.
 */
package com.sytabex.musikpopsunda;

import android.annotation.TargetApi;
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
 * Activity that is both the click listener for the player control buttons and the item-click and
 * context-menu listener for PlaylistAdapter rows. Playback state is split between the local
 * playlist field and the playlist held by the bound AudioService. Most methods first check that
 * the two lists are the same (isPlayingPlaylist) before they treat the service state as this
 * screen's state.
 */
public class Audio272115 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{

    // External storage permission request IDs.
    static final int RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * The three values 1, 2 and 3 serve both as runtime permission request codes and as
     * pendingType values. setSoundWithPermission, onRequestPermissionsResult and onActivityResult
     * all switch on them to choose the RingtoneManager type they stand for.
     */
    static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    static final int ALARM_PERMISSION_REQUEST = 3;

    // request code for the write settings screen
    private static final int CONFIG_WRITE_PERMISSION_REQUEST = 50;

    // save list position
    private static final String PREFS_LIST_INDEX = "listIndex";

    /**
     * Ids for the managed dialogs shown with showDialog. CONNECTING_DIALOG is the progress dialog,
     * and its onPrepareDialog starts the metadata lookup. TRACK_INFO_DIALOG displays the result
     * that showTrackInfo has stored in the trackInfo fields.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int CONNECTING_DIALOG = 3;

    private static boolean flagDefaultsAtStart = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // toolbar color
    private int toolbarColor;

    /**
     * The value -1 means the colour has not been resolved yet; onCreate fills it from AppUtils,
     * and the share actions pass it to AppUtils.getAppName.
     */
    int defaultColor = -1;

    // URL for which track info is not fetched again
    volatile String lastBadHtml;

    /**
     * Holds the text last passed to setTrackTitle, even when the title view was missing at the
     * time. It is saved and restored under "StatusText", and the audio receiver compares it with
     * the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * True when the track resources must be expanded by the playlist manager, as reported by
     * Playlist.isExpandable. Only then does onStop save the list and onRestart reload or re-expand
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as the service connects or refreshPlaylistView
     * runs; both places reset it to false. onCreate clears it on every start.
     */
    private boolean awaitingPlaylistSync;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Service instances taken from the binders' serviceReference when the connections come up. The
     * flags track whether each binding is live, so onStart and onStop bind and unbind each service
     * at most once.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheStateTask cacheStateTask;

    /**
     * refreshMenuItem exists only when refreshNeeded is true, because onCreateOptionsMenu removes
     * the refresh item otherwise. progressPending remembers a request to show refresh progress
     * made before the menu existed, and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshNeeded;
    private boolean progressPending;
    /**
     * Track info state shared by showTrackInfo, onPrepareDialog and the save/restore methods, so
     * an open info dialog is rebuilt with the same fields and scroll offset after recreation. A
     * non-null trackInfoItem together with trackInfoTask means a lookup is running.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private CacheSession cacheLoader;
    /**
     * Pending sound request, stored while the user passes through the write-settings screen or the
     * storage permission prompt. pendingType holds one of the *_PERMISSION_REQUEST values and
     * pendingIndex holds a playlist row; -1 in either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private SeekBar seekBar;
    /**
     * Reread from PodcastPreferences at every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Kept so that showToast reuses one Toast and a quick series of mode changes replaces the text
     * instead of queueing toasts.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint colours for the control icons; applyThemeColors overwrites both from the toolbar theme
     * or the swatch text colour before they are used.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding stays true from the bindService call until onStop, so onStart does not bind a
     * second time while the first connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches, all true as set here. The first four decide which context menu entries
     * onCreateContextMenu adds and whether onContextItemSelected acts on them; shareMenuEnabled
     * keeps or removes the share options item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Toggled on each blinker tick, so the elapsed time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity and used to post dialog work from the track info callbacks
     * onto its looper.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to AudioService that reconciles the playlist on both sides once the binder
     * arrives.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service in serviceReference; audioService must be set before
            // updateSeekBar runs, because that method reads it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // After a reconnect while paused, resumes flashing the elapsed time that onStop turned
            // off.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent list, the activity adopts the
                    // service's own instance, so both sides share one current index and playback
                    // state, and the adapter is pointed at it. Autoplay is switched off so the
                    // handover starts no sound by itself.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // adopt the playlist held by the service
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks yet, so it is given this screen's list, again
                    // without autoplay.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending play request made before the service was bound starts track 0 only
                // now, when audioService exists.
                if (awaitingPlaylistSync) {
                    // play the first song
                    playTrackAt(0);
                    awaitingPlaylistSync = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; serviceBinding and the receivers stay as they
            // are until onStop.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Once it is up, the service is pointed at this screen's
     * cache file and a CacheStateTask reconciles the cache records with the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.requestCacheFile("Audio272115_cache.dat");
            cacheStateTask = new CacheStateTask();
            // The task reads every field through this reference in doInBackground, so it must be
            // set before execute.
            cacheStateTask.activity = Audio272115.this;
            cacheStateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheLoader is dropped together with the binding.
            cacheLoader = null;
        }
    };

    /**
     * Each tick flips the elapsed time view, so the time flashes while paused. startBlinking and
     * stopBlinking start and stop it, and the tick rate is up to BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every 1000 ms for as long as isPlaying stays
     * true. It stops by itself once playback ends, and also when onStop nulls seekBar, since the
     * seekBar check then fails before the repost.
     */
    private final Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is passed to the bar unchanged while the time text shows
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    // repeat every second while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns "audio_event": "Audio" lower-cased followed by "_event".
     */
    private static String getAnalyticsEventName() {
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for toasts. Any type other than
     * ringtone, notification or alarm throws IllegalArgumentException, so callers must pass one of
     * those three.
     */
    private String getRingtoneTypeName(int type) {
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

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272115_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key to decide whether the parent
        // screen can be reached.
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch colour of -1 means no swatch, so the control bar keeps its layout background; the
     * body text colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // handle toolbar swatch
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bodyTextColor);
    }

    /**
     * Resolves the two tint colours and applies them to the control bar. A bodyTextColor of -1
     * means use the toolbar theme's primary colour, and it is skipped when the theme attribute
     * resolves to 0. inactiveColor starts equal to activeColor and becomes the theme's secondary
     * colour when the theme resolves. Shuffle and repeat get the inactive tint here;
     * updateShuffleIndicator and updateRepeatIndicator retint them per mode later.
     */
    private void applyThemeColors(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            activeColor = bodyTextColor;
        }

        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected decodes. For example, a long press on row 3 adds ringtone as add(1, 3,
     * ...), which comes back as group 1, id 3 and leads to setSoundWithPermission(1, 3).
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio, as judged by
            // isPhoneDevice.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, so only a real row starts playback.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Gives the service this screen's list and asks it to play the playlist's current
            // index, or index 0 when there is no playlist. The command goes through startService,
            // so it reaches the service as a start intent carrying the extras.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // When the service plays this list, the service changes the track. Otherwise only
                // the local current index moves and the rows are redrawn, without any sound. With
                // no playlist at all, a toast reports it.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
                // showing a toast for the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a context menu choice by group id, using the item id as the playlist row. An item
     * id of -1 goes straight to the superclass, and unknown groups fall through to it at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int idx = item.getItemId();
        if (idx == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: // set ringtone
                if (ringtoneEnabled) {
                    // From API 23 on, the three sound actions need WRITE_SETTINGS. Without it the
                    // request is stored and the user is sent to the system settings screen;
                    // onActivityResult picks it up again on return.
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_PERMISSION_REQUEST, idx);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, idx);
                    }
                }
                break;
            case 2: // set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST, idx);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, idx);
                    }
                }
                break;
            case 3: // set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ALARM_PERMISSION_REQUEST, idx);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, idx);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    Intent intent = null;
                    // Shares one row as plain text built by buildTrackLabel, falling back to the
                    // app name when the label is empty. A missing playlist or item only shows a
                    // toast, and no chooser is started.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(idx);
                        if (selectedItem != null) {
                            String text = buildTrackLabel(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, defaultColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Remembers the row and opens the progress dialog; onPrepareDialog for
            // CONNECTING_DIALOG starts the actual lookup.
            case 6: // get track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(idx);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        trackInfoItem = selectedItem;
                        showDialog(CONNECTING_DIALOG);
                    }
                }
                break;
            // Groups 11 and 12 download a remote, non-live item into the cache. With autoplay (11)
            // or without it (12). When the cache service is bound it is called directly. Otherwise
            // a DOWNLOAD intent starts the service with the URI and the autoplay flag. Local files
            // and live streams are skipped.
            case 11: // download cache file and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(idx);
                    if (selectedItem != null) {
                        if (selectedItem.isRemote()) {
                            if (!selectedItem.type.isLiveStream()) { // not a live stream
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri,
                                        false, true);

                                } else {
                                    Intent intent = new Intent(
                                        "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                        "com.sytabex.musikpopsunda.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra(
                                        "com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;
            case 12: // download cache file in background
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(idx);
                    if (selectedItem != null) {
                        if (selectedItem.isRemote()) {
                            if (!selectedItem.type.isLiveStream()) { // not a live stream
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri,
                                        false, false);

                                } else {
                                    Intent intent = new Intent(
                                        "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                        "com.sytabex.musikpopsunda.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra(
                                        "com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback as there is
            // for download and delete.
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(idx);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Offline and online play both go through playTrackAt with the row.
            case 14: // play offline
                playTrackAt(idx);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15: // play online
                playTrackAt(idx);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the list the service is
            // playing; a long press on any other row does nothing.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(idx);
                    if (isPlayingPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(idx);
                    if (isPlayingPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets the stored listening progress of the row to 0 in the cache service. If the
            // row is the current track of the playing list, the player also seeks to 0. Rows are
            // redrawn only when something changed.
            case 18: // clear
                if (audioService != null && playlist != null) {
                    boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(idx);
                    boolean needRefresh = false;
                    if (isPlayingPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(idx), 0);
                        }
                        needRefresh = true;

                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(idx), 0);
                            needRefresh = true;
                        }
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cache file, directly through the bound service or through a DELETE
            // start intent when it is not bound.
            case 19: // delete cache
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(idx);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheFile(selectedItem.uri);

                        } else {
                            Intent intent = new Intent(
                                "com.sytabex.musikpopsunda.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled ? handled : super.onContextItemSelected(item);
    }

    // determine whether device has a cell phone radio
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio272115_activity_title);

        // Inflates the control bar into the stub's place. With NO_ID as the inflated id, the
        // inflated view keeps the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is required by this layout, since it is used without a null check. The
        // adapter is attached later by refreshPlaylistView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppUtils.getDefaultColor(this);
        }

        boolean trackInfoPending;
        // Restores the state written by onSaveInstanceState; the key strings must match that
        // method exactly, including "LastBad7Html". trackInfoPending becomes true when a lookup
        // was running or the info dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = trackInfoItem != null || showingTrackInfo;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        awaitingPlaylistSync = false;
        // If the playlist manager is not already loading, the screen either starts a load of the
        // saved expandable list or builds a plain list right away.
        if (!Audio272115_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272115_track_types,
                R.array.Audio272115_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // reload a saved playlist up to one day old, or always while track info is involved
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A plain list is built synchronously from the four resource arrays with the
                // stored shuffle and repeat modes, and is shown immediately without any broadcast
                // round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio272115/playlist_755302_544913_272115";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                    R.array.Audio272115_track_files,
                    R.array.Audio272115_track_titles,
                    R.array.Audio272115_track_descriptions,
                    R.array.Audio272115_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so only the flags are set: from the resources on a
            // fresh start, or from the bundle after recreation. The refresh progress is shown
            // while an expansion runs.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio272115_track_types, R.array.Audio272115_track_files);
            }
            if (Audio272115_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // The initial tints come from the theme, and onToolbarSwatchReady may apply them again
        // once a swatch colour is known.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two managed dialogs; their content is filled in later by onPrepareDialog.
        Dialog dialog;
        switch(id) {
            case TRACK_INFO_DIALOG: // show track info
                // The inflated view is kept in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setIcon(0)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Either way of closing the info dialog clears showingTrackInfo, so a
                            // later recreation does not reopen it.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case CONNECTING_DIALOG: // get track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog aborts a running lookup and removes the dialog,
                // so the next showDialog builds a fresh one. If no task is running, the cancel
                // changes nothing.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(CONNECTING_DIALOG);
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
     * Inflates the options menu, pins the share action or removes it, and keeps the refresh item
     * only when refreshNeeded is true. A progress request that arrived before the menu existed,
     * recorded in progressPending, is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            if (progressPending) {
                showRefreshMenu();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running metadata task and drops the service reference; unbinding is left to
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            // cancel the track info task
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so the check counts
     * as passed there.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        boolean permission;
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.M) {
            permission = Settings.System.canWrite(this);
        } else {
            permission = true;
        }
        return permission;
    }

    /**
     * The settings screen returns no useful result code, so the permission is checked again. If it
     * is now granted and a request is pending, the sound change goes on; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CONFIG_WRITE_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the options menu; items that leave handled false are passed on to the superclass as
     * well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistView returns to the same
                // row after the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends the URI of a remote current item; for example a
                // now-playing text N with remote URI U gives the listening_to text for N, a space,
                // then U. Without a track in the service, the label of the playlist's current item
                // is used, and the app name is the last fallback.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String npt = audioService.getNowPlayingText();
                    if (npt != null && npt.length() > 0 &&
                        ! npt.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, npt);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = buildTrackLabel(item2);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle choices leave handled false, so the superclass also receives these
            // items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat choices take effect and count as handled only when a playlist exists.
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
            default:
                break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and the playback state so refreshPlaylistView can restore them later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For the info dialog, each metadata section
     * (heading, line and text) is hidden when its value is null or empty. For the progress dialog,
     * the lookup task is started here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Update the title first of all
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // update the fields
                    View divider2 = trackInfoView.findViewById(R.id.artist_heading);
                    View divider3 = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (divider2 != null) {
                            divider2.setVisibility(View.VISIBLE);
                        }
                        if (divider3 != null) {
                            divider3.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoArtist);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider2 != null) {
                            divider2.setVisibility(View.GONE);
                        }
                        if (divider3 != null) {
                            divider3.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    View divider4 = trackInfoView.findViewById(R.id.album_heading);
                    View divider5 = trackInfoView.findViewById(R.id.album_line);
                    valueText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (divider4 != null) {
                            divider4.setVisibility(View.VISIBLE);
                        }
                        if (divider5 != null) {
                            divider5.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoAlbum);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider4 != null) {
                            divider4.setVisibility(View.GONE);
                        }
                        if (divider5 != null) {
                            divider5.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    View divider6 = trackInfoView.findViewById(R.id.year_heading);
                    View divider7 = trackInfoView.findViewById(R.id.year_line);
                    valueText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (divider6 != null) {
                            divider6.setVisibility(View.VISIBLE);
                        }
                        if (divider7 != null) {
                            divider7.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoYear);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider6 != null) {
                            divider6.setVisibility(View.GONE);
                        }
                        if (divider7 != null) {
                            divider7.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    View divider8 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View divider9 = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (divider8 != null) {
                            divider8.setVisibility(View.VISIBLE);
                        }
                        if (divider9 != null) {
                            divider9.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoShoutcast);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider8 != null) {
                            divider8.setVisibility(View.GONE);
                        }
                        if (divider9 != null) {
                            divider9.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    View divider10 = trackInfoView.findViewById(R.id.description_heading);
                    View divider11 = trackInfoView.findViewById(R.id.description_line);
                    valueText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (divider10 != null) {
                            divider10.setVisibility(View.VISIBLE);
                        }
                        if (divider11 != null) {
                            divider11.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoDescription);
                            valueText.setVisibility(View.VISIBLE);
                            // to restore scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has been laid
                                // out, when the scroll view can actually move to trackInfoScrollY.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (divider10 != null) {
                            divider10.setVisibility(View.GONE);
                        }
                        if (divider11 != null) {
                            divider11.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                }
            }

        } else if (id == CONNECTING_DIALOG) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch HTML from the stream URL, unless that URL is the one recorded
                // in lastBadHtml; in that case empty metadata is shown at once without a network
                // call.
                if (item.type.isLiveStream()) {
                    // live stream
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        HtmlFetchTask.LoadCallback listener = new Audio272115$16(this, item);
                        HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else { // not a live stream
                    // Files in the assets are read through an AssetFileDescriptor, with the path
                    // formed from the playlist folder and the URI (for example folder "music" and
                    // URI "a.mp3" give "music/a.mp3", and an empty or null folder leaves "a.mp3").
                    // All other items are read from their URI.
                    trackInfoItem = item;
                    TrackInfoCallback listener = new Audio272115$17(this, item);
                    if (item.isAsset()) {
                        // get track information from assets
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetFile = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String path = assetFolder != null && ! "".equals(assetFolder) ?
                                assetFolder + "/" + assetFile : assetFile;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // could not get track information
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio272115$18(this, item));
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // There is no item to look up, for example after the lookup was cancelled, so the
                // callback is posted to deal with the open dialog.
                if (handler != null) {
                    handler.post(new Audio272115$19(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; a repeat mode outside the three known ones checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // shuffle mode
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeOption = shuffleMode.getSubMenu();
            if (shuffleModeOption != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleModeOption.findItem(id);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        // repeat mode
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeOption = repeatMode.getSubMenu();
            if (repeatModeOption != null) {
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
                        break;
                }
                MenuItem repeatModeItem = repeatModeOption.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request started by setSoundWithPermission. An empty
     * grantResults array (a cancelled prompt) or a denial does nothing. The pending request is
     * cleared after every request code, including ones passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Only an expandable list is refreshed on return to the screen: an EXPANDED status re-expands
     * from resources, and SAVED reloads the saved file if it is at most 86400000 ms (24 × 60 × 60
     * × 1000, one day) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio272115_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Only marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is taken from the live
     * view only while the info dialog is showing; otherwise the last stored trackInfoScrollY is
     * not saved at all, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds the player, unless it is bound or a bind is already pending, and binds the cache
     * service. It then registers the three receivers if they are not registered yet. Everything
     * set up here is undone in onStop, so each start pairs with exactly one stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            // The bind intent carries the START action and player type 0, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
            filter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.sytabex.musikpopsunda.Audio272115.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272115.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272115.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls at once from whatever service reference is still held; the
        // connection callback refreshes them again once the binding completes.
        updateSeekBar();
    }

    /**
     * Undoes onStart in order: saves an expandable list unless the manager is already saving,
     * cancels the cache task, unbinds both services, and unregisters the receivers. It then
     * forgets the cached views, so they are looked up again later.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio272115_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // unregister our receivers
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so that the next updateSeekBar looks the title view up again and reloads the
        // now-playing text.
        trackTitleView = null;

        // nullify the seekbar so it can't be updated after unregistering the broadcast receiver
        seekBar = null;

        // Clearing the progress and the blinker here, and making the time view visible again,
        // leaves the screen in a steady state while it is hidden.
        hideRefreshMenu();
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, rejecting it when it is older
     * than the given age. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long cacheDurationMillisecs) {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272115.PlaylistManager.action.LOAD",
            null, this, Audio272115_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
            "Audio272115_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS",
            cacheDurationMillisecs);
        startService(intent);
    }

    /**
     * Removes both track info dialogs, so the one shown next is created afresh.
     */
    void dismissAllDialogs() {
        removeDialog(TRACK_INFO_DIALOG);
        removeDialog(CONNECTING_DIALOG);
    }

    /**
     * Forgets the finished lookup, so a cancel on the connecting dialog no longer acts on it.
     */
    void stopTrackInfoLookup() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Stores the metadata for the info dialog and opens it. The task fields are cleared first, so
     * cancelling the progress dialog no longer reaches a finished task. The dialog work is posted
     * to the handler, and it removes the progress dialog before showing the result.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(CONNECTING_DIALOG);
                    // With stream metadata, the title becomes the item title, two line separators,
                    // and the song title; for example "Radio" and "Song" give "Radio", a blank
                    // line, then "Song". The server block lists online or offline status,
                    // listeners, peak, maximum and bitrate, one per line.
                    if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep +
                                trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // shoutcast server details
                        String status = trackInfo.online != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status + lineSep +
                            getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those sections, and the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URL other than the one recorded in lastBadHtml, which is kept across
     * recreation through the saved state.
     */
    private boolean hasNewHtml(String url) {
        return url != null && ! url.equals(lastBadHtml);
    }

    /**
     * Stores the request and asks the user, through a confirmation dialog, to allow settings
     * changes. OK opens the system write-settings screen for this package with request code 50,
     * which onActivityResult handles. Cancel, the negative button or dismissing the dialog drops
     * the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                        startActivityForResult(writeSettingsIntent,
                            CONFIG_WRITE_PERMISSION_REQUEST);
                        break;
                    default:
                        // BUTTON_NEGATIVE, BUTTON_NEUTRAL, or the Dialog was cancelled
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Checks every precondition before handing the job to SetRingtoneService: mounted external
     * storage, a playlist, a valid row, an item that is not a live stream, and a phone radio when
     * the type is ringtone. Each failure ends in a toast, and the type label for it comes from
     * getRingtoneTypeName.
     */
    private void setRingtoneFromTrack(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder (so it can resolve
                        // asset paths) and the RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", type);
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
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Reacts to player broadcasts only while the service plays this screen's playlist, so events
     * about another list leave this screen's controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
                    // state changed
                    String stateName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                    intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title and resets the time to zero. Stopped
                        // clears the bar and blanks the title unless it already reads no_track.
                        // Playing restarts the progress loop through updateSeekBar. Paused
                        // switches to the play button and starts the flashing time. In every state
                        // the rows are redrawn afterwards.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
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
                        int seekPosition = intent.getIntExtra(
                            "com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                    }

                } else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the no_track string. While the player is
                    // stopped and the title shows something other than no_track, the title is
                    // blanked instead of showing the new text.
                    String trackName = intent.getStringExtra(
                        "com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                    if (trackName != null && trackName.length() != 0) {
                        if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && ! statusText.equals(getString(R.string.no_track))) {
                            trackName = "";
                        }
                    } else {
                        trackName = getString(R.string.no_track);
                    }
                    setTrackTitle(trackName);

                } else if (!"com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)
                    && "com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                        "com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {

                // ringtone set

            } else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    /**
     * Runs the sound change once WRITE_EXTERNAL_STORAGE is granted. If it is missing, a rationale
     * dialog may come first, and then the permission is requested with the type as the request
     * code, so onRequestPermissionsResult can tell which sound to set and take the row from
     * pendingIndex. If it is already granted, the change runs at once and the pending request is
     * cleared.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // permission not granted - explain and request it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain why app needs this permission
                String message = getString(
                    R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] list = new String[] {
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                ActivityCompat.requestPermissions(Audio272115.this,
                                    list, pendingType);
                                break;
                            default:
                                // BUTTON_NEGATIVE, BUTTON_NEUTRAL, or the Dialog was cancelled
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // permission is already granted
            switch (type) {
                case RINGTONE_PERMISSION_REQUEST:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * SEQUENTIAL and any unknown mode reset the icon and give it the inactive tint; SHUFFLE keeps
     * the current icon and gives it the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK uses the repeat-one icon
     * with the active tint. ALL_TRACKS uses the plain icon, and its second setColorFilter call
     * replaces the first, so the icon ends up in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies the mode to this screen's list and to the service's list. With shuffle, this
     * screen's list is always reshuffled, while the service's list is reshuffled only when its
     * order differs from this screen's list, so a shared instance is not shuffled twice. The mode
     * is stored under PLAYLIST_MODE, where getShuffleMode reads it. The statusText parameter here
     * is only the toast text and does not touch the field of the same name.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        AudioService service = audioService;
        Playlist listPlaylist = service != null ? service.getPlaylist() : null;
        if (listPlaylist != null) {
            listPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null && listPlaylist.hasSameOrder(playlist)) == false) {
                    listPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences(
            "com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Same pattern as setShuffleMode: the service, the local list and the indicator get the mode,
     * it is stored under REPEAT_MODE, and a non-empty text is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences(
            "com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * OK and Cancel share okListener, which tells them apart by the which argument. Back or a
     * touch outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * A true argument counts only when the service plays this screen's list; then the play button
     * is hidden and pause is shown, and in every other case the opposite. For example, a Playing
     * broadcast while the service holds another list still leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean show) {
        if (show) {
            show = isPlayingPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent is
     * sent, so the service finds it there when the intent arrives.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272115.PlaylistManager.action.SAVE",
            null, this, Audio272115_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
            "Audio272115_playlist.json");

        // pass the current playlist object to PlaylistManager
        Audio272115_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // display a toast quickly, using the previous toast object if it is present
    // so that toasts do not queue up
    private void showToast(String text) {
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
     * The view is looked up lazily and then kept; if it is absent from the layout, the call does
     * nothing.
     */
    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    // builds "title (album, artist, year)" followed by the item URI when it can be shared
    private String buildTrackLabel(AudioItem item) {
        String trackTitle;
        if (item != null) {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {

                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                String album = item.album;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                String year = item.year;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder nameBuilder = new StringBuilder();
                    nameBuilder.append(trackTitle);
                    nameBuilder.append(" (");
                    if (hasAlbum) {
                        nameBuilder.append(album);
                        if (hasArtist) {
                            nameBuilder.append(", ");
                            nameBuilder.append(artist);
                        }
                        if (hasYear) {
                            nameBuilder.append(", ");
                            nameBuilder.append(year);
                        }
                    } else if (hasArtist) {
                        nameBuilder.append(artist);
                        if (hasYear) {
                            nameBuilder.append(", ");
                            nameBuilder.append(year);
                        }
                    } else if (hasYear) {
                        nameBuilder.append(year);
                    }
                    nameBuilder.append(")");
                    trackTitle = nameBuilder.toString();
                }

                if (item.isRemote()) {
                    StringBuilder nameBuilder = new StringBuilder();
                    nameBuilder.append(trackTitle);
                    if (nameBuilder.length() > 0) {
                        nameBuilder.append(" ");
                    }
                    nameBuilder.append(item.uri);
                    trackTitle = nameBuilder.toString();
                }
            } else {
                // AudioItem with no title - use its URI
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = item.uri;
                } else {
                    trackTitle = "";
                }
            }
        } else {
            trackTitle = "";
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Reads the stored mode, SEQUENTIAL when none is stored. valueOf throws if the stored name is
     * not a ShuffleMode constant. The playlist, service and SEQUENTIAL fallbacks apply only when
     * the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(
            "com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String modeName = sharedPreferences.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode for REPEAT_MODE, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(
            "com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String modeName = sharedPreferences.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1). When a
     * playlist exists, its playback state name and current index are stored as well, in this
     * activity's own preferences, which refreshPlaylistView reads back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, position);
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
     * Expands the refresh action view as a progress indicator when the menu exists; otherwise the
     * request is parked in progressPending until onCreateOptionsMenu runs.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the progress view and drops any parked request, so a menu built later starts
     * without progress.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Both the blinker stop and the restored visibility need the time view. The view is forced
     * visible because the last tick may have left it invisible.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Looks the bar up again if onStop cleared it, then zeroes the bar and the time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    // whether the cache file of the given URI exists
    private boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 &&
            new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Re-finds the bar on each call, because onStop nulls it. The bar is enabled only when the
     * service plays this screen's list. Its maximum is the track duration, and the elapsed and
     * total times are set, with -1 shown as "0:00". If playback is running, the one-second
     * progress loop is scheduled. Finally the play/pause buttons are set from the service state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text is taken from the service only while the title view is
                    // still unknown, which is after onStop or playTrackAt cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // only seek on user changes, not when the position is set from code
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setTimeCurrent(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                    }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The single test used throughout for whether the service's current list is this screen's
     * list; it is false while either side is missing.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * statusText is updated even when the view cannot be found, so the title still survives a save
     * and restore.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays. A template
     * playlist with the key, source, modes and class name goes through the static slot, and the
     * resource ids and file name go as extras. The save-after-expanding flag is set and refresh
     * progress is shown. PlaylistManagerReceiver hides it on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272115.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio272115_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio272115/playlist_755302_544913_272115";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // pass the playlist to PlaylistManager
        Audio272115_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio272115_track_files);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio272115_track_titles);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio272115_track_descriptions);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio272115_track_types);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
            "Audio272115_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    // hands a newly loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different list that is not the same as the new one, nothing is
        // handed over. If it holds none, the new list is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when its item matches the item the
                    // service is playing. Otherwise the playing item is searched in the new list,
                    // first as an item and then by URI. For example, a track playing at row 4 that
                    // now sits at row 2 makes the new list's current index 2. An index of -1 or
                    // out of range leaves the new list's index unchanged.
                    int listIndex = servicePlaylist.getCurrentIndex();
                    if (listIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(listIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            listIndex = newPlaylist.indexOf(currentItem);
                            if (listIndex == -1) {
                                listIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            listIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(listIndex)) {
                        newPlaylist.setCurrentIndex(listIndex);
                    }
                }
                // The new list takes the service's playback state, so the rows show the right
                // state once the list is handed over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the playlist manager's results. updateService is decided against the old list,
     * before it is replaced: it is true only when the service is bound and holds no list or one
     * that is the same as the old list. A null service therefore never reaches the setPlaylist
     * calls below.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.sytabex.musikpopsunda.Audio272115.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A loaded list replaces this screen's list, takes the stored modes, is synced
                // with the service and shown, and is saved again. The controls are then refreshed,
                // and the time flashes if the service is paused on it.
                Playlist playlistManagerList = Audio272115_PlaylistManager.getCurrentPlaylist();
                if (playlistManagerList != null) {
                    playlist = playlistManagerList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.sytabex.musikpopsunda.Audio272115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // No saved list could be used, so the list is rebuilt from resources; that result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.sytabex.musikpopsunda.Audio272115.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same adoption as for a loaded list, except there is no savePlaylist call here,
                // because expandPlaylist already asked the manager to save after expanding. The
                // refresh progress is hidden once the expansion ends.
                Playlist playlistManagerList = Audio272115_PlaylistManager.getCurrentPlaylist();
                if (playlistManagerList != null) {
                    playlist = playlistManagerList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshMenu();

            } else if (!"com.sytabex.musikpopsunda.Audio272115.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                && "com.sytabex.musikpopsunda.Audio272115.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                    "com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise. Only an expansion error changes the screen, by hiding the
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // brings the cache state of the playlist items up to date in the background
    final class CacheStateTask
        extends AsyncTask<Object, Void, Object> {

        /**
         * Must be set before execute, because doInBackground and onPostExecute read every field
         * through it.
         */
        Audio272115 activity;

        /**
         * Walks the playlist on a background thread and updates the cache records; it returns true
         * when any record changed, so onPostExecute knows whether to redraw. With the player
         * bound, each known item is checked for a missing file, queued items start downloading,
         * and stale playing states become STOPPED. The current track is then marked STREAMING,
         * PLAYING or PAUSED. Without the player, only missing files are detected. The loops end
         * early once the task is cancelled.
         */
        @Override
        protected Object doInBackground(Object... params) {
            boolean result;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSameAs(
                        activity.audioService.getPlaylist());
                    AudioItem activePlaylistItem =
                        playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    result = false;
                    for (int index = 0; index < itemCount && ! isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean itemPlaying = item.matches(activePlaylistItem);
                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cachedItem = activity.cacheService.getItem(fromUri);
                                // The downloaded flag is cleared when caching is off or the file
                                // no longer exists; for example, with cacheEnabled false, !(false
                                // && ...) is true, so every downloaded record is reset.
                                if (cachedItem.downloaded && !(cacheEnabled && activity.isCached(fromUri))) {
                                    // the cache file is gone
                                    activity.cacheService.setDownloaded(fromUri, false);
                                    result = true;
                                }
                                CacheItem.CacheState state = cachedItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && ! item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri,
                                            false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (! playing || ! itemPlaying)) {
                                    activity.cacheService.setStatus(fromUri,
                                        CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            if (playing && itemPlaying) {
                                // the current track
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri,
                                            CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUri,
                                            CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri,
                                        CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    result = false;
                    for (int index = 0; index < itemCount && ! isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.contains(fromUri)
                                && activity.cacheService.getItem(fromUri).downloaded
                                && !(cacheEnabled && activity.isCached(fromUri))) {
                                // the cache file is gone
                                activity.cacheService.setDownloaded(fromUri, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                result = false;
            }
            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the rows only when the task was not cancelled and at least one record changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            // refresh UI because item state might have changed
            Boolean success = (Boolean)result;
            if (! isCancelled() && success && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Sets the playlist's current index first, so the service and the adapter see the chosen row.
     * It then takes the row's item from the adapter and asks the service to play that index.
     * Nothing is sent while the adapter has no item there or the service is not bound yet.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", position);
            startService(intent);

            // clear the stored track title
            trackTitleView = null;

            // If the player is not bound yet, the same play intent is used to bind it, and the
            // connection callback later refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter on the first call, with this activity as its three listeners, and only
     * swaps the list on later calls. It then scrolls back to the row stored by saveListPosition, 0
     * when none is stored.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio272115));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                int pos = sharedPreferences.getInt(PREFS_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }
            // A pending autoplay starts track 0 when the service is stopped, or when it is paused
            // on a different list; a pause on this same list is left alone. The flag is cleared
            // either way, so at most one autoplay happens per request.
            if (awaitingPlaylistSync && playlist != null && audioService != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    // play the first song
                    playTrackAt(0);
                }
                awaitingPlaylistSync = false;
            }
        }
    }

}
