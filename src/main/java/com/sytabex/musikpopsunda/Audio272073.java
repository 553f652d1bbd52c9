/*
 * Presents a list of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and drives playback through a bound AudioService while a bound AudioCacheService tracks download
 * and cache state per track. The playlist is either built directly from resource arrays or loaded
 * and expanded by the playlist manager service, which reports back through broadcasts that replace
 * the activity's playlist and pass it on to the audio service. Receivers and both service bindings
 * are set up in onStart and torn down in onStop, so UI updates from the services arrive only while
 * the activity is started. Shuffle and repeat modes live in shared preferences and are reapplied
 * to every new playlist. The per-track context menu sets ringtone, notification or alarm sounds
 * after a write-settings and storage-permission flow, and it shows track details fetched by
 * background tasks into dialogs.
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
 * The activity acts as its own click listener for the transport buttons and as the adapter's
 * item-click and context-menu listener. Much of its state is mirrored in two places: the
 * activity's playlist and the audio service's playlist can be the same object or two separate
 * ones, and most methods first check which case holds through isSameAs before they send commands
 * to the service.
 */
public class Audio272073 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ActivityHelper reachabilityChecker = new AndromoActivity.ActivityHelper();
    private static boolean enabled = true;

    /**
     * -1 means no theme colour has been chosen yet; onCreate then fills it with the app default.
     * It is also passed when the app name is used as fallback share text.
     */
    int themeColor = -1;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state, and the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;

    // Options menu
    private MenuItem refreshItem;

    /**
     * True when the playlist can be expanded remotely; onCreateOptionsMenu keeps the refresh item
     * only in that case. It survives recreation through the saved state.
     */
    private boolean needRefresh;
    /**
     * Set when the refresh animation is requested before the options menu exists, so that
     * onCreateOptionsMenu can start it once refreshItem is available.
     */
    private boolean startProgressPending;
    private boolean playlistExpandable;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index kept across the
     * permission dialog and the system settings screen; -1 in either field means no request is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private Playlist playlist;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private int textColor = 0xdfffffff;
    private int iconColor = textColor;

    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives; together they stop onStart and playTrack from binding a second time while a bind is
     * still in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private View trackInfoView;

    /**
     * Set to true when the framework asks for a non-configuration instance, and set back to false
     * in every onPause.
     */
    private boolean retained;

    /**
     * Records the request, then asks for external storage write permission if it is missing,
     * showing a rationale dialog first when the platform says one is due. If permission is already
     * granted, the request code is turned into a ringtone type and applied at once. When
     * permission is requested, the result comes back in onRequestPermissionsResult, which reads
     * the pending fields set here.
     */
    private void requestSavePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio272073.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 match the context-menu group ids of the ringtone, notification and
            // alarm items; any other code does nothing here, but the pending fields are still
            // cleared below.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON. maxAgeMilliseconds is its
     * freshness limit: onCreate passes 0 when track info was showing or being fetched, and
     * otherwise passes 86400000, that is 24 hours. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272073.PlaylistManager.action.LOAD", null, this, Audio272073_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272073_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Builds the share sentence for an item. With a title, any non-empty artist, album and year
     * follow in parentheses, separated by commas; for example title "T", artist "A", no album,
     * year "Y" gives "T (A, Y)". A remote item then gets a space and its uri appended. Without a
     * title, only the uri is used, remote or not. A null item or an empty title and uri gives "",
     * which is still wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String message;
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String url = audioItem.uri;
                if (url == null || url.length() <= 0) {
                    message = "";
                } else {
                    message = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                message = title;
                // The nested branches make sure a comma never comes before the first field
                // present; album "B" alone gives "T (B)", not "T (, B)".
                if (hasArtist || hasAlbum || hasYear) {
                    message = title + " (";

                    if (hasArtist) {
                        message += artist;

                        if (hasAlbum) {
                            message += ", " + album;
                        }

                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message += album;

                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }

                    message += ")";
                }

                if (audioItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += audioItem.uri;
                }
            }
        } else {
            message = "";
        }
        return getString(R.string.listening_to, message);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272073_activity_title);
    }

    /**
     * Called by the base activity to install the audio_main layout that holds the recycler, the
     * ViewStub for the music controls and the ad container used in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Compared by hasNewHtml with a live stream's uri to decide whether its page must be fetched
     * again; it is kept across recreation under the "LastBad7Html" key. Declared volatile so that
     * a write from another thread is seen by the UI thread.
     */
    volatile String lastHtml;
    boolean showingTrackInfo;
    /**
     * Text shown in the track info dialog (id 2). These fields and scrollY are written by
     * showTrackInfo, saved in onSaveInstanceState and restored in onCreate, so the dialog can be
     * rebuilt after rotation.
     */
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    int scrollY;

    private CacheSession cacheLoader;

    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; onPrepareDialog
     * reads it to start the fetch, and it is saved as a Parcelable so a fetch interrupted by
     * recreation starts again.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * Returns "audio_event", the lower-cased activity type with a suffix.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Checks run in a fixed order and each failure shows its own toast: external storage must be
     * mounted, a playlist must exist, the index must be valid, the item must not be a live stream,
     * and a ringtone needs a device with phone service. Only when all pass is SetRingtoneService
     * started with the item, the playlist folder and the ringtone type; its outcome is broadcast
     * to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String label = getTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, label), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String label = getTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, label), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their label strings for toasts; any other value
     * throws IllegalArgumentException, so callers may pass only TYPE_RINGTONE, TYPE_NOTIFICATION
     * or TYPE_ALARM.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Feature switches read by onCreateOptionsMenu, onCreateContextMenu and onContextItemSelected;
     * blinkOn is the current phase of the paused-time blink.
     */
    private boolean showShareItem = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean blinkOn = false;

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved in the
     * instance state. The view is looked up lazily and cached; onStop and playTrack clear the
     * cache, and updateSeekBar treats a null titleView as a sign that the title must be refreshed
     * from the service.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, so refreshList can
     * scroll back to it. When a playlist exists, its playback state name and current index are
     * stored too. Nothing is written when the layout manager is missing. commit writes
     * synchronously, so the values are on disk before the activity goes on pausing.
     */
    private void savePosition() {
        int index = 0;

        if (layoutManager != null) {
            int completelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisibleIndex != RecyclerView.NO_POSITION) {
                index = completelyVisibleIndex;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    private int toolbarColor;

    /**
     * A background of -1 means the base activity found no toolbar colour, so the controls
     * background is left alone, but the text colour is still applied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int text) {
        if (bg != -1) {
            toolbarColor = bg;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(text);
    }

    /**
     * Shuffle on tints the button with the stronger text colour and keeps its current drawable;
     * sequential, or any other mode, resets the drawable and uses the dimmer icon colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist. The service copy
     * is shuffled only when its order differs from ours, so when both fields hold the same object,
     * or the orders already match, it is not shuffled a second time. The mode is then persisted
     * under PLAYLIST_MODE, which getShuffleMode reads back. A null or empty toastMessage gives no
     * toast, which is how menu selections stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences(AUDIO_SERVICE_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS use the text colour to show the mode is active, with distinct
     * drawables; OFF and any other mode use the icon colour. In ALL_TRACKS the second
     * setColorFilter call replaces the first.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through its own setter rather than through its
     * playlist. The mode is persisted under REPEAT_MODE so that getRepeatMode and new playlists
     * pick it up.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences(AUDIO_SERVICE_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both modes come from the getters, which read shared preferences first, so the icons follow
     * the stored settings rather than the current playlist's fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }

    /**
     * Expanding the refresh item's action view is what shows the progress. If the options menu has
     * not been created yet, the request is remembered in startProgressPending and carried out by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Sets the activity's current index, then, if the adapter has an item at that index and the
     * service is known, hands the playlist to the service and sends the play action with the track
     * index. startService comes before bindService so the service keeps running after unbinding.
     * If not yet bound, binding leads to onServiceConnected, which calls updateSeekBar; otherwise
     * updateSeekBar runs now. Clearing titleView makes updateSeekBar reload the now-playing title.
     * With no service, nothing is played.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", index);
                startService(playIntent);
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * playing counts only when the service holds this activity's playlist, so a different list
     * playing in the service still shows the play button. Exactly one of play and pause is visible
     * after each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean shouldPlay = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Preference file shared by the shuffle and repeat settings; the list position uses the
     * activity's own getPreferences file instead.
     */
    private static final String AUDIO_SERVICE_PREFERENCES = "com.sytabex.musikpopsunda.AudioActivity";

    /**
     * The adapter is created once and later only given the new playlist. After that the list
     * scrolls to the row saved by savePosition. If a refresh is pending and the service is
     * stopped, or is paused on a different playlist, playback starts from track 0; && binds
     * tighter than ||, so a service paused on this same playlist is left alone.
     */
    private void refreshList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(Audio272073.this, Audio272073.this, Audio272073.this, playlist, R.layout.audio_list_row_audio272073));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Used when the app cannot write system settings. OK opens the system screen for this package
     * and waits for REQUEST_SYSTEM_SETTINGS in onActivityResult, which continues with
     * requestSavePermission using the stored request. Cancel or dismissal clears the stored
     * request.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));

                                startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One click listener serves both buttons, so handlers switch on which: BUTTON_POSITIVE for OK
     * and BUTTON_NEGATIVE for Cancel. Back-press dismissal goes to cancelListener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Order matters: the controls stub must be inflated before the buttons can be found and wired,
     * and the recycler and layout manager must exist before any refreshList call. Saved state is
     * restored before deciding how to get the playlist, because the restored flags change the load
     * age and the refresh item.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setToolbarTitle(R.string.Audio272073_activity_title);

        // The music controls live in a ViewStub; setInflatedId(View.NO_ID) lets the inflated
        // layout keep the ids from its own file. If inflation returns null the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // There is no null check here, so the layout must contain R.id.recycler; later code such
        // as playTrack and the receivers uses recycler without checking.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getDefaultColor(this);
        }

        boolean hasInfoUrl = false;

        // Restores the dialog and refresh state written by onSaveInstanceState. hasInfoUrl records
        // that a track-info fetch was in progress; with it, a fresh playlist load is requested
        // below.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastHtml = icicle.getString("LastBad7Html");
            pendingInfoItem = icicle.getParcelable("GettingTrackInfo");
            hasInfoUrl = pendingInfoItem != null;
            infoTitle = icicle.getString("TrackInfoTitle");
            infoAlbum = icicle.getString("TrackInfoAlbum");
            infoArtist = icicle.getString("TrackInfoArtist");
            infoYear = icicle.getString("TrackInfoYear");
            infoShoutcast = icicle.getString("TrackInfoShoutcast");
            infoDescription = icicle.getString("TrackInfoDescription");
            scrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = icicle.getBoolean("StartProgressWhenActionReady");
            needRefresh = icicle.getBoolean("NeedRefreshAction");

            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        // pendingRefresh is the flag refreshList and onServiceConnected use to start track 0; it
        // starts each creation cleared.
        pendingRefresh = false;

        // When the playlist manager is idle: an expandable playlist is loaded from its saved file
        // (age 0 forces a reload when track info was involved, else the file may be up to a day
        // old), while a fixed playlist is built at once from the resource arrays with the stored
        // modes and shown. When the manager is busy, its broadcast will deliver the playlist
        // later.
        if (!Audio272073_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272073_track_types, R.array.Audio272073_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || hasInfoUrl ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio272073/playlist_755302_544913_272073";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio272073_track_files, R.array.Audio272073_track_titles, R.array.Audio272073_track_descriptions, R.array.Audio272073_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else { // playlist is loading or expanding
            // Expandability is recomputed only on a fresh start; after recreation the restored
            // value stands. The refresh animation is shown only while expanding, not while merely
            // loading.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272073_track_types, R.array.Audio272073_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio272073_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys control the music stream on this screen even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * A textColor of -1 means: take the primary colour of the toolbar theme, if one is set. Since
     * -1 is also opaque white as an ARGB int, a white toolbar text from onToolbarSwatchReady takes
     * this path too. iconColor defaults to the text colour and becomes the theme's secondary
     * colour when a toolbar theme exists; shuffle and repeat use iconColor, all other controls the
     * text colour.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            this.textColor = textColor;
        }

        iconColor = this.textColor;

        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.textColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.textColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.textColor);
        }
    }

    /**
     * The player type is re-read each start so that a preference change takes effect. Binding
     * happens only when neither bound nor binding, and each receiver is registered only when its
     * field is null; onStop unregisters and clears them, so each start/stop pair registers once.
     * Binding the cache service triggers CacheRefreshTask through cacheConnection.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver; it ignores them unless the
            // service holds this activity's playlist.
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
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Results of load, save and expand requests made through loadPlaylist, savePlaylist
            // and expandPlaylist.
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.Audio272073.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272073.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272073.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs only when returning from the stopped state. For an expandable playlist, a finished
     * expansion is repeated and a saved playlist is reloaded if no more than a day old, so changes
     * made by the manager while hidden are picked up. Other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio272073_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saving the list position here means refreshList can restore it after the activity is
     * recreated or resumed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the position of the list
        savePosition();

        retained = false;
    }

    /**
     * Saves the expandable playlist unless the manager is already saving or expanding, then
     * releases everything onStart acquired. The cached seek bar and title view are cleared, so a
     * pending seekUpdater run stops rescheduling. The blink is stopped and the time label made
     * visible, since the blink may have left it invisible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio272073_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels any running track-info task so its callback does not reach this activity, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Grant results for codes 1 to 3 apply the stored track with the matching ringtone type; a
     * denial shows nothing. The pending request is cleared whatever the outcome, including unknown
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code for the system write-settings screen, chosen apart from the permission codes 1
     * to 3.
     */
    private final int REQUEST_SYSTEM_SETTINGS = 50;

    /**
     * On return from the settings screen, the stored request goes on to the storage-permission
     * step only if the permission is now held and both stored values are set; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_SYSTEM_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSavePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Before API 23 (Marshmallow) the write-settings permission is granted at install, so it
     * counts as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }

    }

    private int displayRotation = -1;

    /**
     * The dialog scroll offset is read live from the view only while the info dialog is showing;
     * otherwise the last stored scrollY is saved. Keys here must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being carried over a configuration change; onPause clears
        // the mark again.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean pendingRefresh;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action and the item id encodes the track index;
     * onContextItemSelected decodes both. Group 6 (track info) is added only when the item exists,
     * while groups 1 to 4 depend on the feature flags, and the ringtone entry also needs phone
     * service.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasPhoneService()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The refresh item is kept only for expandable playlists; a refresh animation requested before
     * the menu existed is started here now that refreshItem is set. When refresh is removed,
     * refreshItem is nulled so that the animation helpers leave it alone.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry matching the stored mode each time the menu opens; any shuffle mode
     * other than SEQUENTIAL checks "on", and an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The stored REPEAT_MODE, default OFF, wins whenever the preference file is available; the
     * playlist and service fallbacks apply only if no preferences object is returned. The stored
     * string must be the exact name of a RepeatMode constant, because Enum.valueOf throws
     * IllegalArgumentException otherwise.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(AUDIO_SERVICE_PREFERENCES, MODE_PRIVATE);

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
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

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; the stored name
     * must match a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(AUDIO_SERVICE_PREFERENCES, MODE_PRIVATE);

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share text comes from the service's now-playing text when it has a track, with a
            // remote item's uri appended; for example now-playing "T" on a remote item gives
            // listening_to("T") + " " + uri. Without a service track, the playlist's current item
            // is described instead. If everything is empty, the app name is shared.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    shareText = describeTrack(item1);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // These two cases leave handled false, so after the mode change the selection also
            // reaches the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes from the menu need a playlist; without one nothing changes and the
            // superclass gets the selection.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // The position is saved first so that refreshList can scroll back once the expanded
            // playlist arrives.
            case R.id.refresh:
                // Expand the playlist (refresh) using the playlist manager service
                savePosition();

                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Dialog id 2 shows track details using a freshly inflated view kept in trackInfoView for
     * onPrepareDialog; closing it either way clears showingTrackInfo. Id 3 is an indeterminate
     * progress dialog; cancelling it cancels the info task and removes the dialog, so the next
     * showDialog(3) builds and prepares it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setIcon(0)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For id 2, each optional section (artist, album, year, statistics, description) is shown with
     * heading and rule only when its text is non-empty, and hidden otherwise. For id 3, preparing
     * the dialog is what starts the info fetch for pendingInfoItem, so showing the progress dialog
     * and starting the task always happen together.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (infoTitle != null && infoTitle.length() > 0) {
                            titleText.setText(infoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(infoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog's layout pass;
                            // scrolling earlier would have no content height to scroll within.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, scrollY);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch their page only when the uri differs from lastHtml, else the
            // dialog opens with empty metadata. Asset tracks get their file opened here, with the
            // playlist folder prefixed when set (folder "f", uri "a.mp3" opens "f/a.mp3"). Other
            // tracks are read from their uri. A failed asset open or a missing item reports
            // through posted runnables instead of a dialog.
            AudioItem infoItem = pendingInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    if (hasNewHtml(infoItem.uri)) {
                        pendingInfoItem = infoItem;
                        HtmlCallback callback = new HtmlCallback(this, infoItem);
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(infoItem.uri);
                    } else {
                        showTrackInfo(infoItem, TrackMetadata.empty());
                    }
                } else {
                    pendingInfoItem = infoItem;
                    TrackInfoCallback callback = new TrackTagsCallback(this, infoItem);
                    if (infoItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetPath = infoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new AssetErrorRunnable(this, infoItem));
                            }
                        }
                    } else {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(infoItem.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new NoTrackRunnable(this));
                }
            }
        }
    }

    /**
     * Returns false for a null url, and otherwise true when the url differs from lastHtml.
     */
    private boolean hasNewHtml(String url) {
        boolean changed = false;
        if (url != null) {
            changed = !url.equals(lastHtml);
        }
        return changed;
    }

    /**
     * May be called from a task callback, so all UI work is posted to the main-thread handler.
     * TrackMetadata.empty() is compared by identity: the empty marker or null keeps just the item
     * title, while real metadata appends the song title after a blank line (title "T", song "S"
     * gives "T", newline, newline, "S") and builds a five-line listener-statistics block. Artist,
     * album and year are cleared and scrollY reset before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem infoItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        infoTitle = infoItem.title;
                        infoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            infoTitle = infoItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            infoTitle = infoItem.title;
                        }

                        infoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = infoItem.description;
                    scrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(infoItem.uri);
                }
            });
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Item id -1 means no track index and goes to the superclass. Groups 1 to 3 first make sure
     * the app can write system settings, then go through the storage-permission flow before
     * setRingtone runs; each handled group returns true even when its feature flag or a null check
     * stopped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean handled = false;

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    handled = true;
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = describeTrack(audioItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                // Storing the item and showing dialog 3 is enough to start the fetch, because
                // onPrepareDialog reads pendingInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                // Groups 11 and 12 download a cacheable, non-live item, with autoplay true and
                // false respectively. They use the bound cache service directly when available and
                // otherwise start it with a DOWNLOAD intent carrying the uri and autoplay flag.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent playIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
                                playIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                                startService(playIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent playIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
                                playIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
                                startService(playIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;

                case 14:
                    playTrack(index);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 15:
                    playTrack(index);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Pause (16) and stop (17) act only when the service holds this playlist and the
                // chosen row is its current track, so commands for other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;

                // Resets a track's saved progress to 0. For the track now playing from this
                // playlist it also seeks the service to 0; for other tracks only the cache
                // progress is reset, and only if the cache service is bound. The list is redrawn
                // when anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Deletes the cached file for the item, through the bound service if available or
                // else by starting the cache service with a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCacheFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Polls the service position once a second and reposts itself only while the service reports
     * playing, so a pause ends the loop; playback restarting goes through updateSeekBar, which
     * posts it again. onStop nulls seekBar, which also stops the loop. A position of -1 is passed
     * straight to the bar and the time shows "0:00".
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True whenever the service holds a playlist that isSameAs this one, whether or not audio is
     * actually playing; most service commands in this class are guarded by it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Finds the seek bar again on each call, because onStop clears it. The bar is enabled only
     * when the service holds this playlist; then its range, position, times and title come from
     * the service, and the polling loop starts if audio is playing. User drags seek the service
     * only in that same state, and the time label follows the drag.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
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
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(pos);
                                }

                                setCurrentTime(TimeFormatter.format(pos));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent is
     * sent, so it must be set first for the service to find it; completion arrives as a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272073.PlaylistManager.action.SAVE", null, this, Audio272073_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272073_playlist.json");
        Audio272073_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist equals ours, the new playlist is handed over
                // directly. Otherwise it is handed over only if the service's playlist isSameAs
                // the new one, and then the service's current track is carried over: by the
                // service's own index if that index still points to the item now playing, or else
                // by looking the item up in the new list, first as an item and then by uri.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one past the end leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state so the new list shows the same playing or
                // paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when the cache service is bound, the url is non-empty and the file at the cache
     * path for that url exists on disk.
     */
    private boolean cacheFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * On connection, the service is taken from the binder's reference and the UI is synced: seek
     * bar, blinking time if paused, and mode icons. If the service already has a non-empty
     * playlist that isSameAs ours, the activity adopts the service's object so both share one
     * playlist; if it has none, ours is given to it. An empty or different service playlist is
     * otherwise left alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already has a playlist; adopt it if it matches ours.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until the next
            // connection or onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Once bound, the cache service is pointed at this screen's cache data file before
     * CacheRefreshTask reconciles the cache with the playlist, so the task reads the right cache
     * entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.requestCacheFile("Audio272073_cache.dat");

            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio272073.this;
            cacheRefreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }

    };

    private boolean cacheBound;

    /**
     * Builds an empty playlist carrying the key, source, stored modes and class name, hands it to
     * the manager through the static setter, and sends the resource array ids for files, titles,
     * descriptions and track types. The manager saves the result afterwards and broadcasts
     * PLAYLIST_EXPANDED, which stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272073.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272073_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio272073/playlist_755302_544913_272073";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio272073_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272073_track_files);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272073_track_titles);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272073_track_descriptions);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272073_track_types);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272073_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    private Toast toast = null;

    /**
     * Reuses a single Toast so repeated toggles replace the visible text instead of stacking
     * toasts; empty messages are skipped.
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
     * Play always hands the activity's playlist to the service and starts at its current index, or
     * 0 when there is none. Previous and next go to the service only while it holds this playlist;
     * otherwise they just move the activity's current index and redraw the list. Repeat cycles OFF
     * to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        playIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

                        startService(playIntent);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Each tick flips the time label between visible and invisible, producing the blinking time
     * shown while paused; startBlinking and stopBlinking start and end it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Ends the blink and forces the label visible so it is not left hidden in the off phase; it
     * does so only when the label has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service currently holds this activity's playlist, so
     * updates about another screen's playback never change this UI. The STATE extra must be the
     * exact name of a PlaybackState constant.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                    intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // After a stop, the title is blanked unless it already shows the no_track
                        // text, so that message stays visible.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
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

                    // Every state change redraws the list so that rows can show the new state of
                    // the current track.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");

                    // Empty now-playing text becomes the no_track message; non-empty text is
                    // blanked when the service is stopped and the title is not already no_track,
                    // matching the Stopped handling above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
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
            if (!"com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * For LOADED and EXPANDED, serviceMatches is computed before the playlist field is replaced,
     * so it compares against the old playlist; it is also true when the service has no playlist.
     * The stored modes are applied to the incoming playlist before it is synced to the service and
     * shown. Only LOADED saves the list again, and only EXPANDED stops the refresh animation;
     * PLAYLIST_NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sytabex.musikpopsunda.Audio272073.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceMatches = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceMatches = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio272073_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    savePlaylist();

                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.sytabex.musikpopsunda.Audio272073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.sytabex.musikpopsunda.Audio272073.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceMatches = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceMatches = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio272073_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    if (serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.sytabex.musikpopsunda.Audio272073.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the error statuses, only ERROR_EXPANDING stops the animation; the status
                // extra must name a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * Runs on a background thread and reads the activity's playlist and services directly through
     * the activity field. For each item it keeps the cache entries in line with what the player is
     * doing and returns whether anything changed; onPostExecute then redraws the list on the UI
     * thread. The loops check isCancelled each step, so onStop's cancel ends them early.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
        Audio272073 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dataSetChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoDeleteEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;

                            boolean isCurrentTrack = audioItem.matches(serviceItem);

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // The downloaded flag is kept only when caching is enabled and the
                                // cached file still exists; in any other case it is cleared, for
                                // example when the file was removed from disk.
                                if (cacheItem.downloaded && !(autoDeleteEnabled && activity.cacheFileExists(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    dataSetChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item is downloaded when automatic download is on.
                                // Otherwise an entry marked PLAYING or STREAMING is set back to
                                // STOPPED unless it is the current track of this playlist in the
                                // service.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsPlaying || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    dataSetChanged = true;
                                }
                            }

                            // The current track's entry is set from the live service state,
                            // STREAMING or PLAYING while playing and PAUSED while paused; a
                            // stopped service leaves it as it is.
                            if (playlistIsPlaying && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    dataSetChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the downloaded flags are checked, using
                    // the same rule as above.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded
                                    && !(autoDeleteEnabled && activity.cacheFileExists(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                dataSetChanged = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(dataSetChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only if the task was not cancelled, something changed and the
            // recycler still exists.
            boolean dataSetChanged = (Boolean) result;

            if (!isCancelled() && dataSetChanged && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
