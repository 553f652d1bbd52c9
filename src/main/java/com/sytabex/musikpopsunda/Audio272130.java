/*
 * Runs an audio playlist screen: the playlist is built from resources or loaded and expanded by
 * the Audio272130_PlaylistManager service, shown in a RecyclerView, and played by sending intents
 * to a bound AudioService, while AudioCacheService tracks downloads. onStart binds both services
 * and registers the receivers, and onStop undoes this, so service calls and broadcasts fit between
 * those two. Playlist broadcasts swap in a new playlist, sync it with the service and rebuild the
 * adapter; service broadcasts drive the seek bar, buttons and title. Shuffle and repeat persist in
 * shared preferences, and setting a track as a sound passes write-settings and storage permission
 * steps.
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
import android.graphics.drawable.Drawable;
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
 * The activity is its own click, item-click and context-menu listener, so the control buttons and
 * the PlaylistAdapter rows call straight back into onClick, onItemClick and onCreateContextMenu in
 * this class, and those handlers share the playlist, audioService and cacheService fields set by
 * the connections and receivers below.
 */
public class Audio272130 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 until onCreate substitutes the default color.
     */
    int defaultColor = -1;

    /**
     * Remembers which sound entry started a permission flow (1 ringtone, 2 notification, 3 alarm,
     * matching the context-menu groups) so the asynchronous dialog, settings-screen and permission
     * callbacks can finish it; -1 means nothing is pending, and the refusal and cancel paths put
     * it back to -1.
     */
    private int pendingRequestCode = -1;

    /**
     * Holds the playlist position of the chosen row (the context-menu item id), which
     * setItemAsSound later receives as its index argument; -1 when no flow is pending.
     */
    private int pendingRingtoneType = -1;
    private PlayerType audioGroup = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, with only its text replaced, for each later
     * message.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyToolbarColors, which onCreate calls; primaryColor tints
     * the main controls and an active shuffle or repeat icon, secondaryColor the inactive ones.
     */
    private int primaryColor = (int)0xDFFFFFFF;
    private int secondaryColor = (int)0xDFFFFFFF;
    /**
     * serviceBinding marks a bind request in flight so onStart does not issue a second bindService
     * before onServiceConnected sets serviceBound; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which context-menu entries are added and whether their selection acts; the
     * ringtone entry additionally needs hasPhoneRadio, and shareActionEnabled decides whether the
     * options-menu share item is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped by the blinker on every tick; the view takes the state the flag had before the flip,
     * so successive ticks alternate between visible and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so it is tied to the main looper and runnables posted from fetch callbacks run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    private static boolean sEnabled = true;

    /**
     * Shared by all instances of this screen; isParentReachable delegates to it with this activity
     * and the key "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Produces "audio_event" by lower-casing "Audio" and appending the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272130_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Last text given to setTrackTitle; it is saved under "StatusText", restored in onCreate, and
     * compared with R.string.no_track to decide whether a stop should blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Used after onCreate without null checks by playTrackAtIndex, onClick, setupAdapter's callers
     * and the receivers, so onCreate must have found R.id.recycler before any of them run.
     */
    protected RecyclerView recycler;

    protected LinearLayoutManager layoutManager;
    /**
     * Last swatch color from onToolbarSwatchReady, painted onto the music_controls bar; it stays 0
     * until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when Playlist.isExpandable says the track resources need expansion; such a playlist is
     * loaded from and saved to Audio272130_playlist.json by the manager service, while a
     * non-expandable one is built directly from the resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both the playlist and the service exist; onServiceConnected
     * and setupAdapter consume it and reset it to false, and onCreate clears it on every creation.
     */
    private boolean needsRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Null until onCreateOptionsMenu finds the refresh entry, and null again when that entry is
     * removed; showRefreshAction parks its request in startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the menu existed; onCreateOptionsMenu
     * replays it, and it survives recreation under "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set only for expandable
     * playlists and saved under "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    private SetRingtoneReceiver ringtoneReceiver;

    private Playlist playlist;
    private CacheSession audioCache;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * The reconciliation task started on each cache-service connection; onStop cancels it and
     * drops the reference.
     */
    private CacheRefreshTask cacheTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Inflated by onCreateDialog for dialog 2 and refilled by onPrepareDialog on each showing;
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * The track-info dialog contents live in plain fields and in the saved state, so after
     * recreation onPrepareDialog can refill dialog 2 with the same text and description scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched behind progress dialog 3; if it is still set at
     * save time, onCreate treats the start as interrupted and loads the playlist with a maximum
     * age of 0.
     */
    AudioItem gettingTrackItem;
    /**
     * The fetch currently running, whatever its concrete task class; the progress dialog's cancel
     * listener and onDestroy cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from showTrackInfo until dialog 2's OK button or cancel; onPrepareDialog fills the info
     * views only while it is set, and it is saved under "ShowingTrackInfo".
     */
    boolean showingTrackInfo;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder is the in-process ServiceBinder, so the service object is taken from its
            // reference and its methods, fields such as startIndex included, are then called
            // directly on the UI thread.
            ServiceBinder audioServiceBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioServiceBinder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused when the activity attaches gets the blinking time
            // display at once, as the Paused broadcast would give it.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced by this screen's playlist from
                // index 0 with auto-play off, so the service is loaded but stays silent.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When isSameAs reports a match, the local playlist is replaced by the
                    // service's own instance and the adapter is pointed at it, so list and player
                    // then read one current index and playback state.
                    boolean playlistChanged = playlist.isSameAs(servicePlaylist);
                    if (playlistChanged) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending refresh starts the first track now that both the playlist and the
                // service are available.
                if (needsRefresh) {
                    int idx = 0;
                    playTrackAtIndex(idx);
                    needsRefresh = false;
                }
            }
            // The icons are refreshed from the stored preferences rather than from the service's
            // playlist.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder audioCacheServiceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) audioCacheServiceBinder.serviceReference.get();
            cacheBound = true;
            // Each connection points the cache service at this screen's own cache file, then
            // starts a fresh CacheRefreshTask, which needs its activity field set before execute()
            // because doInBackground reads the activity's fields through it.
            String fileName = "Audio272130_cache.dat";
            cacheService.requestCacheFile(fileName);
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio272130.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cached session is dropped together with the bound flag.
            audioCache = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // On each tick the view takes the state stored in blinkVisible and the flag is
                // then inverted, giving visible, hidden, visible and so on; the blinker is started
                // on pauses and stopped, with the view forced visible, elsewhere.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reschedules itself after 1000 ms while the service reports
     * playing, so the chain ends by itself on the first tick after a pause or stop; updateSeekBar
     * and this runnable are the two places that post it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service knows none; the bar still receives -1,
                    // which SeekBar clamps to its minimum, and the time text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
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
     * Formats "title (artist, album, year)" with only the non-empty parts and comma separators,
     * appends the URI after a space for remote items, and uses the bare URI when there is no
     * title; the result is wrapped by R.string.listening_to. Example: title "Song", artist empty,
     * album "Best", year empty gives "Song (Best)"; with artist "Ann" as well it gives "Song (Ann,
     * Best)". A null item still yields the listening_to wrapper around an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // The parentheses are added only when at least one of the three details is
                // non-empty, so a bare title gets no empty "()".
                if (((artist != null) && (artist.length() > 0)) ||
                        ((album != null) && (album.length() > 0)) ||
                        ((year != null) && (year.length() > 0))) {
                    boolean hasArtist = (artist != null) && (artist.length() > 0);
                    boolean hasAlbum = (album != null) && (album.length() > 0);
                    boolean hasYear = (year != null) && (year.length() > 0);
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text = text + album;
                            if (hasYear) {
                                text = text + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text = text + year;
                            }
                        }
                    }
                    text = text + ")";
                }
                // Remote items get their URI after the details as well, separated by one space.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // An untitled item shows only its URI; if the URI is empty too, the wrapper
                // receives an empty argument.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second stage of the set-as-sound flow, after write-settings access: with
     * WRITE_EXTERNAL_STORAGE already granted it applies the sound immediately; otherwise it
     * requests the permission, first through a rationale dialog when the system asks for one, and
     * onRequestPermissionsResult finishes the job from the pending fields. requestCode picks the
     * sound type (1 ringtone, 2 notification, 3 alarm) and ringtoneType carries the playlist
     * position through to setItemAsSound.
     */
    private void ensureStoragePermission(int requestCode, int ringtoneType) {
        // Stored before any dialog so every asynchronous callback below can finish or cancel the
        // same request.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK issues the system request with the stored code; its Cancel
            // button or a dismissal clears the pending state so a later result is ignored.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonCallback = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int button) {
                        boolean handled = false;
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio272130.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                handled = true;
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                handled = true;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                handled = true;
                                break;
                        }
                        if (!handled) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(message, buttonCallback, cancelCallback);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already held, the pending state is consumed here, so no later
            // callback acts on it.
            switch (requestCode) {
                case 1:
                    setItemAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, forwarding maxAge in
     * milliseconds as the MAX_AGE_MILLISECS extra. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver answers the latter by expanding
     * the playlist from resources.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272130.PlaylistManager.action.LOAD", null, this,
                Audio272130_PlaylistManager.class);
        String fileName = "Audio272130_playlist.json";
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // The steps Audio272130$17 and $18 take around filling the fields: the task is done, the
    // dialog opens at the top, and no item is pending any more.
    void clearTrackInfoState() {
        trackInfoTask = null;
    }

    /**
     * Only the scroll offset is reset; onPrepareDialog scrolls the description view to
     * trackInfoScrollY, so 0 shows it from its first line.
     */
    void populateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    void updateTrackInfoViews() {
        gettingTrackItem = null;
    }

    /**
     * Posts its work to the main-thread handler, so fetch callbacks on any thread can call it. The
     * runnable removes progress dialog 3, fills the info fields from the item and metadata, sets
     * showingTrackInfo and opens dialog 2, whose onPrepareDialog copies those fields into the
     * views.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // Without metadata (null or identical to TrackMetadata.empty()) the item title
                    // alone is shown and the trackInfoShoutcast text is blanked, which hides that
                    // section in onPrepareDialog.
                    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (metadata.getSongTitle().length() > 0) {
                            // A non-empty song title from the metadata is placed under the item
                            // title after one empty line, using the platform line separator.
                            trackInfoTitle = item.title + newline + newline +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String status;
                        if (metadata.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        // Builds a multi-line block: online or offline status, then current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, one per
                        // line through the formatted string resources.
                        trackInfoShoutcast = status + newline +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    // Artist, album and year are cleared here, so dialog 2 hides those three rows
                    // for every result passed through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // views only while it is true.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only switches the tint to primaryColor and keeps the drawable already set;
     * SEQUENTIAL and any other mode reload the shuffle drawable and use secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable theDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(theDrawable);
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, stores it under
     * PLAYLIST_MODE and shows the message. When switching to SHUFFLE the local list is shuffled
     * first, and the service list is shuffled only if there is no local list or hasSameOrder
     * reports a different order, so a list already in the local order is not reshuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || ! servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // commit() writes synchronously, so getPlaylistMode and onPrepareOptionsMenu read the new
        // value right away.
        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat drawable
     * and are told apart only by tint, secondary for OFF and primary for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    button.setImageDrawable(drawable);
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    Drawable drawable1 = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    button.setImageDrawable(drawable1);
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    Drawable drawable2 = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    button.setImageDrawable(drawable2);
                    // This theme-color filter is replaced by the next call, so primaryColor is the
                    // tint that shows.
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable drawable3 = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    button.setImageDrawable(drawable3);
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat goes to the service through its setRepeatMode method and to the local playlist's
     * field, then is stored under REPEAT_MODE with a synchronous commit so getRepeatMode sees it
     * at once.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel report to the same listener, which tells them apart by the button constant;
     * dismissing the dialog without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when force is true and isPlayingCurrentPlaylist holds; otherwise
     * the play button shows. Callers pass the service's playing state or a fixed value chosen by
     * the broadcast state, and both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean force) {
        boolean playing = (force && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Read by isNewHtml and saved and restored under "LastBad7Html"; volatile so a value written
     * on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True for a non-null URI different from lastBadHtml; onPrepareDialog uses it to choose
     * between fetching a live stream's page and showing the item without metadata.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && ! uri.equals(lastBadHtml);
    }

    /**
     * First stage of the set-as-sound flow when the app may not write system settings: OK opens
     * the system write-settings screen for this package with request code 50, and onActivityResult
     * continues into ensureStoragePermission if access was granted meanwhile. The pending fields
     * are stored first because the result comes back in a separate callback.
     */
    private void requestWriteSettingsPermission(int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonCallback = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int button) {
                boolean handled = false;
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                        startActivityForResult(intent, 50);
                        handled = true;
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        handled = true;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        handled = true;
                        break;
                }
                if (!handled) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface di) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(message, buttonCallback, cancelCallback);
    }

    /**
     * Before API 23 (M) there is no runtime check for this, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Null or empty messages are ignored, which lets the options menu change modes silently by
     * passing null.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * A color of -1 means derive primaryColor from the theme's toolbar_theme attribute; if that
     * attribute resolves to 0, primaryColor keeps its previous value. secondaryColor starts equal
     * to the primary color and is then derived from the same theme. Play, pause, prev, next, the
     * title and both time texts get the primary color; shuffle and repeat get the secondary one
     * until updateShuffleIcon and updateRepeatIcon apply their own tints.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for ringtones that the device has a phone radio; each failure
     * shows a long toast, some naming the sound type. On success SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type, and its result comes back as a
     * broadcast to SetRingtoneReceiver.
     */
    private void setItemAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String streamCannotSet = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, streamCannotSet, Toast.LENGTH_LONG).show();
                    } else if ((! hasPhoneRadio()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
            String externalStorageCannotSet = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, externalStorageCannotSet, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and cached; onStop drops seekBar and trackTitleView but
     * not this one, and the blinker toggles the same view.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Marks index as current, hands the whole playlist to the service from index 0 without
     * auto-play, then sends the play action with TRACK_INDEX. The adapter lookup only confirms
     * that the index has an item. trackTitleView is cleared so updateSeekBar fetches the new title
     * from the service; if the binding was lost, the same play intent is used to bind again.
     * Nothing happens while audioService is null.
     */
    private void playTrackAtIndex(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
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
    }

    /**
     * Throws IllegalArgumentException for anything but the three RingtoneManager types;
     * setItemAsSound's callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int ringtoneType) {
        String typeDescription;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeDescription = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeDescription = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeDescription = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeDescription;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int action) {
        // A swatch of -1 leaves the controls bar background as it is; the second argument is then
        // passed to applyToolbarColors as its color, where -1 again means theme-derived colors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(action);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the saved state keeps the latest
        // title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Has the playlist manager rebuild the playlist from the four track resource arrays and save
     * the result to the JSON file. A playlist built from key, source, stored modes and class name
     * alone is placed in the manager first; the manager replies with PLAYLIST_EXPANDED or an ERROR
     * broadcast, and the refresh progress shown here stays up until one of them is handled.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272130.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio272130_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same key as the resource-built playlist in onCreate, so both paths produce playlists
        // under one key.
        expander.key = "Audio272130/playlist_755302_544913_272130";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist p = expander.build();
        Audio272130_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272130_track_files);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272130_track_titles);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272130_track_descriptions);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272130_track_types);
        String playlistFileName = "Audio272130_playlist.json";
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the PlaylistAdapter on first use, with this activity as context and both listeners,
     * or points the existing one at the current playlist, then scrolls to the "listIndex" row
     * saved by savePlaybackPosition (0 by default). A pending needsRefresh starts track 0 only if
     * the service is stopped, or paused while isSameAs reports no match, and is cleared whenever
     * that check runs.
     */
    private void setupAdapter() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio272130);
                recycler.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences stateStore = getPreferences(MODE_PRIVATE);
            if (stateStore != null) {
                int firstItem = stateStore.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstItem);
                }
            }
            if (needsRefresh && (playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistChanged = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged)) {
                    int idx = 0;
                    playTrackAtIndex(idx);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * The stored preference wins: getString defaults to "OFF", so the fallbacks to the playlist,
     * the service and OFF apply only if getSharedPreferences returned null. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String setting = preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(setting);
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
     * Same lookup as getRepeatMode under PLAYLIST_MODE, defaulting to "SEQUENTIAL"; a stored name
     * that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String setting = preferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(setting);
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
     * Stores the first fully visible row, or 0 when none is fully visible such as in an empty
     * list, plus, with a playlist, its playbackState name and current index. setupAdapter reads
     * "listIndex" back to restore the scroll. Nothing is saved while layoutManager is null.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        String playbackState = playlist.playbackState.name();
                        editor.putString("playerState", playbackState);
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tests playlist identity, not playback: it is true whenever the service exists and its
     * playlist isSameAs this screen's, and most reactions to service broadcasts and seek-bar drags
     * depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrent = (
                (audioService != null) &&
                        (playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist()))
        );
        return isCurrent;
    }

    /**
     * A missing TelephonyManager counts as having a radio; PHONE_TYPE_NONE is the one case that
     * reports false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasPhoneRadio = ((telephonyManager == null) || (telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE));
        return hasPhoneRadio;
    }

    /**
     * Expands the refresh item's action view; if the menu has not been built yet, the request is
     * parked in startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The parked request is cleared too, so a menu created later does not show progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up on every call because onStop drops it. While isPlayingCurrentPlaylist
     * holds the bar is enabled; with a track its maximum is the duration, progress and both time
     * texts come from the service (-1 shown as 0:00), the title is fetched if its view was
     * dropped, and progressUpdater starts when playing. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int maxTime = audioService.getDuration();
                    if (maxTime != -1) {
                        setTotalTimeText(TimeFormatter.format(maxTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls from progressUpdater and the
                        // broadcasts, which would otherwise seek the player to the position it
                        // just reported.
                        if (fromUser && (audioService != null)) {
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

    /**
     * Hands the playlist to the manager through its static current-playlist slot before starting
     * the save, since the intent carries only the file name; the manager answers with
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272130.PlaylistManager.action.SAVE", null, this,
                Audio272130_PlaylistManager.class);
        String fileName = "Audio272130_playlist.json";
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", fileName);
        Audio272130_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Brings the service's current track over to a newly loaded playlist before handing it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service holds a playlist equal to the current local one, no index is
                // copied; if it holds one that isSameAs does not match with newPlaylist, the
                // method returns without giving newPlaylist to the service.
                if (! servicePlaylist.isEqualTo(playlist)) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if its item matches the service's current
                    // item; otherwise the current item is searched in newPlaylist, first as an
                    // item and then by URI, giving -1 when absent. Example: service index 4 but
                    // the current item now sits at 2 in newPlaylist, so index 2 becomes current.
                    int serviceIdx = servicePlaylist.getCurrentIndex();
                    if ((serviceIdx == -1) ||
                            ! AudioItem.areSame(servicePlaylist.getItem(serviceIdx),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIdx = newPlaylist.indexOf(currentItem);
                            if (serviceIdx == -1) {
                                serviceIdx = newPlaylist.indexOf(
                                        currentItem.uri);
                            }
                        } else {
                            serviceIdx = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIdx)) {
                        newPlaylist.setCurrentIndex(serviceIdx);
                    }
                }
                // The service's playback state is copied whenever the service has a playlist,
                // including the equal-playlist case.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist yet, so a first load hands the new
            // playlist to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAtIndex(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every entry uses its group id as the action code that onContextItemSelected switches on (6
     * track info, 1 ringtone, 2 notification, 3 alarm, 4 share) and its item id as the playlist
     * position, so the handler needs no other state to know which row was chosen. Nothing is added
     * for a missing playlist or an invalid position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (item != null) {
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                }
                if (ringtoneMenuEnabled && hasPhoneRadio()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen; access is checked again with
        // canWriteSettings instead of reading resultCode, and a grant continues the stored request
        // into the storage-permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    ensureStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and sends the current index (0 without a playlist)
     * with PLAYER_TYPE 0. Pause and stop forward the service's actions. Prev and next go through
     * the service only while isPlayingCurrentPlaylist holds; otherwise they move the local current
     * index and redraw the list without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    int idx = 0;
                    if (playlist != null) {
                        idx = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", idx);
                    intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
                // for the new state.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // announced by a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
     * The item id holds the playlist position and the group id the action. An id of -1 and unknown
     * groups go to the superclass; every known group reports the event handled, even when its
     * enable flag or a null check made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int idx = item.getItemId();
        if (idx != -1) {
            int itemId = item.getGroupId();
            switch (itemId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is checked first and storage permission second;
                        // both stages carry the sound code and position, so either can resume the
                        // flow after its own callback.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, idx);
                        } else {
                            requestWriteSettingsPermission(1, idx);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, idx);
                        } else {
                            requestWriteSettingsPermission(2, idx);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, idx);
                        } else {
                            requestWriteSettingsPermission(3, idx);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(idx);
                            if (track != null) {
                                String text = buildNowPlayingText(track);
                                // An empty share text falls back to the app name in the same
                                // listening_to wrapper.
                                if (text.length() == 0) {
                                    String activityTitle = AppUtils.getAppName(this, defaultColor);
                                    text = getString(R.string.listening_to, activityTitle);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(idx);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // Opening progress dialog 3 is what starts the fetch, because
                            // onPrepareDialog reads gettingTrackItem and launches the matching
                            // task.
                            gettingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        // Downloads are offered for cacheable, non-live items; with the cache
                        // service bound it is called directly, otherwise an intent starts it. The
                        // last download argument and the AUTOPLAY extra are true for
                        // download-and-play here and false for the offline download below.
                        if ((audioItem != null) && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    // Download for offline use
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if ((audioItem != null) && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    // Cancel download
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    // Groups 14 and 15 both play the chosen row.
                    playTrackAtIndex(idx);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15:
                    playTrackAtIndex(idx);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 16:
                    // Pause the current track
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSameAs(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(idx))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                case 17:
                    // Stop the current track
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSameAs(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(idx))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                case 18:
                    // Reset the playback position
                    if ((audioService != null) && (playlist != null)) {
                        boolean refresh;
                        // For the current track the player also seeks to 0; for any row the
                        // cache's stored progress is zeroed when the cache service is bound, and
                        // the list redraws to show the reset.
                        if ((playlist.isSameAs(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(idx))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(idx), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(idx), 0);
                            refresh = true;
                        } else {
                            refresh = false;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    // Delete the downloaded file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            // Deletion uses the bound cache service when present, otherwise an
                            // intent with the item URI.
                            if (cacheService != null) {
                                cacheService.deleteCacheFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.sytabex.musikpopsunda.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls into the music_controls stub, wires the buttons to onClick and
        // sets up the list, then restores dialog and title state before choosing how to obtain the
        // playlist.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio272130_activity_title);
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            // With -1 (View.NO_ID) the inflated root keeps whatever id the music_controls layout
            // itself gives it.
            playerStub.setInflatedId(-1);
            View playerView = playerStub.inflate();
            if (playerView == null) {
                playerStub.setVisibility(View.GONE);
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
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // The fixed-size hint is applied before the layout manager and adapter are set.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppUtils.getDefaultColor(this);
        }
        // Set when a fetch was in progress at save time; it forces a playlist load with maximum
        // age 0.
        boolean newActivity = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                newActivity = true;
            }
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsRefresh = false;
        // If the manager is idle, an expandable playlist is loaded from its JSON file and a
        // non-expandable one is built from the resource arrays and shown at once. If the manager
        // is busy, the result arrives by broadcast once onStart registers the receiver.
        if (! Audio272130_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio272130_track_types, R.array.Audio272130_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age 0 when a track-info dialog was showing or a fetch was pending,
                // otherwise 1000 * 60 * 60 * 24 = 86,400,000 ms, which is 24 hours.
                long maxAge = showingTrackInfo || newActivity ? 0 : (1000 * 60 * 60 * 24);
                loadPlaylistWithMaxAge(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio272130/playlist_755302_544913_272130";
                expander = expander.fromResources(this,
                        R.array.Audio272130_track_files,
                        R.array.Audio272130_track_titles,
                        R.array.Audio272130_track_descriptions,
                        R.array.Audio272130_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // On a fresh start with the manager busy the expandability flags are computed here;
            // after recreation they keep the values restored from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio272130_track_types, R.array.Audio272130_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Audio272130_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme-derived colors are applied first because no toolbar swatch has arrived yet.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track-info box around trackInfoView, and its OK and cancel both clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress box whose cancel stops a running
     * fetch, forgets the pending item and removes the dialog, so the next showDialog(3) builds a
     * fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setIcon(0).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface di) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon when enabled, and removed
        // otherwise.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only when needRefreshAction is set, and a progress request
        // parked earlier is replayed now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the superclass overload that also takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running fetch and drops the service reference; unbinding has already been
        // done by onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    /**
     * Repeat entries require a playlist; shuffle entries apply even without one but leave handled
     * false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch(id) {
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so setupAdapter can restore it
                // when PLAYLIST_EXPANDED arrives.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share prefers the service's now-playing text unless it equals no_track, adding
                // the URI for remote items; then the local current item through
                // buildNowPlayingText; and finally the app name, each wrapped in listening_to.
                String nowPlaying = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            ! title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(playlistItem);
                }
                if (nowPlaying.length() == 0) {
                    String activityTitle = AppUtils.getAppName(this, defaultColor);
                    nowPlaying = getString(R.string.listening_to, activityTitle);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so a later setupAdapter restores it.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing of a managed dialog. For dialog 2 each section (title, artist,
        // album, year, stream status, description) is filled from its field, and an empty section
        // hides its heading, divider and text. For dialog 3 the fetch matching gettingTrackItem is
        // started.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        // A missing or empty title shows the track_has_no_title text instead of
                        // hiding the row.
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text is laid out;
                            // ScrollView clamps scrollTo to the current content height, so
                            // scrolling earlier could stop short.
                            scrollView.post(
                                    new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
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
            final AudioItem trackItem = gettingTrackItem;
            if (trackItem != null) {
                // Live streams fetch the stream URI's HTML page unless that URI equals
                // lastBadHtml, in which case the item is shown at once with empty metadata.
                boolean streaming = trackItem.type.isLiveStream();
                if (streaming) {
                    if (isNewHtml(trackItem.uri)) {
                        gettingTrackItem = trackItem;
                        HtmlFetchTask.LoadCallback listener = new Audio272130$16(this, trackItem);
                        HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
                        trackInfoTask = fetchTask;
                        String url = trackItem.uri;
                        fetchTask.execute(new String[]{url});
                    } else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    gettingTrackItem = trackItem;
                    TrackInfoCallback listener = new Audio272130$17(this, trackItem);
                    // Asset tracks are opened by path inside the playlist folder and read from an
                    // AssetFileDescriptor; if opening throws IOException, the fetch state is
                    // cleared and a runnable built from this item is posted to the handler.
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = trackItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder uses the uri as it is.
                            if ((folder != null) && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor assetFile = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{assetFile});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio272130$18(this, trackItem));
                            }
                        }
                    } else {
                        // Other non-live items are read through StreamTrackInfoTask with the item
                        // URI.
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                        trackInfoTask = streamTask;
                        String url = trackItem.uri;
                        streamTask.execute(new String[]{url});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio272130$19(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored modes each time the menu is prepared; a
        // repeat mode outside the three known ones checks OFF.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int shuffleID;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleID = R.id.shuffle_mode_off;
                } else {
                    shuffleID = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleMenu.findItem(shuffleID);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatID;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatID = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatID);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // A grant for codes 1 to 3 applies the sound to the stored position; a denial or an empty
        // result array, as when the request is interrupted, does nothing. The pending state is
        // cleared for every code, including ones passed to the superclass.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingRingtoneType,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingRingtoneType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingRingtoneType,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable playlist reloads it: if the manager last expanded it, it is
        // expanded again; if it was saved, the file is loaded with a maximum age of 24 * 60 * 60 *
        // 1000 = 86,400,000 ms. Other statuses leave the playlist untouched.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio272130_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylistWithMaxAge(maxAge);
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
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when set, so onCreate reads null for it otherwise.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the info dialog is showing; otherwise the last
        // stored trackInfoScrollY is saved. All keys must match the ones onCreate reads, including
        // "LastBad7Html".
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Refreshes the player type, binds AudioService with its START action and player type 0
        // unless already bound or binding, binds the cache service, and registers the audio,
        // ringtone and playlist receivers once each; onStop undoes these steps. updateSeekBar then
        // works with whatever service reference is already held.
        super.onStart();
        audioGroup = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // The audio receiver hears state, now-playing text, position, track and error
            // broadcasts, all in the default category.
            IntentFilter audioIntentFilter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioIntentFilter);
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
            IntentFilter playlistIntentFilter = new IntentFilter("com.sytabex.musikpopsunda.Audio272130.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.sytabex.musikpopsunda.Audio272130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.sytabex.musikpopsunda.Audio272130.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.sytabex.musikpopsunda.Audio272130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.sytabex.musikpopsunda.Audio272130.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding it,
        // cancels the cache task, unbinds both services and unregisters the three receivers,
        // resetting each field so onStart can set it up again.
        super.onStop();
        if (playlistExpandable) {
            if (! Audio272130_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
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
        // Cached views are dropped so the next start looks them up again, the refresh progress is
        // hidden, and blinking stops with the time left visible.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ignores every broadcast while isPlayingCurrentPlaylist is false, so another screen's
     * playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                    intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    // Preparing and Stopped reset progress and time to 0:00, Paused starts
                    // blinking, and Preparing, Playing and Stopped stop it with the time visible;
                    // the list redraws after any state. valueOf throws on a missing or unknown
                    // STATE extra.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // After a stop the title is blanked unless it already shows no_track.
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                String title = "";
                                setTrackTitle(title);
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String titleText = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while the service is stopped, non-empty text is
                    // blanked unless the title currently shows no_track.
                    if ((titleText == null) || (titleText.length() == 0)) {
                        titleText = getString(R.string.no_track);
                    }  else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                titleText = "";
                            }
                        }
                    }
                    setTrackTitle(titleText);
                } else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(intentAction)) {
                } else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(intentAction)) {
                    String errorText = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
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
     * LOADED and EXPANDED adopt the manager's playlist, reapply the stored modes, sync it with the
     * service and rebuild the adapter and icons. playlistChanged is computed before the swap,
     * against the previous playlist: when the service had none or isSameAs matched the old one,
     * the new playlist is pushed to the service. LOADED also saves the playlist and refreshes seek
     * bar and blinking; EXPANDED ends the refresh progress. NOT_LOADED falls back to expanding
     * from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.sytabex.musikpopsunda.Audio272130.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                boolean playlistChanged = (
                        (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         (audioService.getPlaylist().isSameAs(playlist)))
                );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Audio272130_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) &&
                        isPlayingCurrentPlaylist() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.sytabex.musikpopsunda.Audio272130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
            } else if ("com.sytabex.musikpopsunda.Audio272130.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean playlistChanged = (
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        (audioService.getPlaylist().isSameAs(playlist)))
                );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Audio272130_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.sytabex.musikpopsunda.Audio272130.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.sytabex.musikpopsunda.Audio272130.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // Only ERROR_EXPANDING ends the refresh progress; valueOf throws on a status name
                // that is not a PlaylistStatus constant.
                String status = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist on a background thread, reading the activity's
     * fields directly. Downloaded entries whose file is missing are marked not downloaded, queued
     * items are downloaded when auto-download is on, PLAYING or STREAMING marks on rows other than
     * the service's current item become STOPPED, and the current item gets PLAYING, STREAMING or
     * PAUSED from the service. Loops stop early on cancellation.
     */
    final class CacheRefreshTask extends AsyncTask<Object,Object,Boolean> {
        /**
         * Assigned by cacheConnection before execute(); doInBackground dereferences it without a
         * check.
         */
        Audio272130 activity;
        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean deleteWhenPlayed = CacheSettings.isCacheEnabled();
                boolean downloadWhenQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // True when isSameAs matches the service's playlist; only then is the
                    // service's current item used for matching, otherwise each row is matched
                    // against AudioItem.empty().
                    boolean playlistChanged = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistChanged) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsPlaying = item.matches(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // downloadExists is also false when
                                    // CacheSettings.isCacheEnabled() returns false, so in that
                                    // case every downloaded entry is marked not downloaded.
                                    boolean downloadExists = (
                                            deleteWhenPlayed &&
                                                    (activity.cacheService != null) &&
                                                    (uri != null) &&
                                                    (uri.length() > 0) &&
                                                    (new File(activity.cacheService.getFilePath(uri))).exists()
                                    );
                                    if (!downloadExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadWhenQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && ! item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (! playlistChanged || ! itemIsPlaying) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's state decides the current row's mark: playing while
                            // streaming gives STREAMING, playing from a file gives PLAYING, paused
                            // gives PAUSED, and a stopped service leaves the mark as it is.
                            if (playlistChanged && itemIsPlaying) {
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
                    // Without a service only the downloaded flags are checked; play-state marks
                    // are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean downloadExists = (
                                            deleteWhenPlayed &&
                                                    (activity.cacheService != null) &&
                                                    (uri != null) &&
                                                    (uri.length() > 0) &&
                                                    (new File(activity.cacheService.getFilePath(uri))).exists()
                                    );
                                    if (!downloadExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return new Boolean(changed);
        }
        @Override
        protected void onCancelled() {
        }
        @Override
        protected void onPostExecute(Boolean changed) {
            // The list redraws only if an entry changed, the task was not cancelled and the
            // recycler still exists.
            if (!isCancelled() && changed && (activity.recycler != null)) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

}
