/*
 * Shows a playlist of audio tracks with transport controls, a seek bar and a track-info dialog,
 * and drives playback through a bound AudioService and download state through a bound
 * AudioCacheService. onStart binds both services and registers three broadcast receivers; onStop
 * unbinds whichever services are bound and unregisters the receivers, so service calls and
 * broadcasts take effect only between the two. The list comes straight from resource arrays, or,
 * when those arrays are expandable, the Audio272146_PlaylistManager service loads, expands and
 * saves it. That service's broadcasts replace the playlist field and resync it with the player.
 * Shuffle and repeat modes are kept in shared preferences and override any mode that a loaded
 * playlist carries.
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
 * Acts as the click listener for the control buttons and the shuffle and repeat indicators. It
 * also implements both PlaylistAdapter listener interfaces, so onItemClick and
 * onCreateContextMenu(ContextMenu, int) receive a row position. refreshList passes this activity
 * to the adapter three times, once for each of those roles.
 */
public class Audio272146
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this activity shares one helper; only isParentReachable uses
     * it.
     */
    private static ActivityHelper themeHelper = new ActivityHelper();

    /**
     * Set from the toolbar swatch only when onToolbarSwatchReady gets a real colour (not -1), and
     * painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It survives recreation through the "StatusText" key.
     * The receivers compare it with the no_track string to decide whether a title still needs
     * clearing.
     */
    private String statusText;
    /**
     * Assigned when playerConnection connects and set to null only in onDestroy;
     * onServiceDisconnected leaves it set, so serviceBound is the flag that tracks the binding
     * itself.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cacheConnection's connect until onStop unbinds or the service disconnects; onStart
     * uses it to avoid binding the cache service twice.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started each time the cache service connects and cancelled in onStop before the cache
     * service is unbound, so its background loop stops reading activity.cacheService.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track-info dialog (id 2). It is inflated again each time that dialog is
     * created, and onPrepareDialog and onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it, onCreate
     * restores it, and onPrepareDialog reapplies it; showTrackInfo resets it to 0 for a newly
     * fetched track.
     */
    int trackInfoScrollY;
    /**
     * These six strings are filled by setTrackInfo and shown by onPrepareDialog. Each section of
     * the dialog is hidden when its string is null or empty, and all six survive recreation
     * through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
     * Parcelable, so a recreated activity knows a fetch was in flight and onCreate treats track
     * info as being restored.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch for track info. It is cancelled in onDestroy and when the user cancels the
     * progress dialog, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so that a write made on another thread is seen by the UI thread. When an item's uri
     * equals this value, isNotLastBadUrl returns false and onPrepareDialog shows empty metadata
     * instead of fetching the page.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track lists need expanding through the playlist manager. It decides
     * whether onStop saves the playlist, whether onRestart reloads it, and it is kept across
     * recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever of onServiceConnected and refreshList sees it first starts track 0 and
     * clears it. refreshList also checks the service's state before starting.
     */
    private boolean pendingAutoPlay;
    private boolean configurationChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu, or null when the menu is not built yet or refresh
     * is not needed; showRefreshSpinner and hideRefreshSpinner act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was requested while refreshMenuItem was still null, so
     * onCreateOptionsMenu can start it once the item exists; it is also saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; it is set only for expandable playlists,
     * which are the only ones that can be expanded again.
     */
    private boolean refreshNeeded;
    /**
     * True while track-info dialog 2 should be up. Both dialog buttons clear it, and onCreate uses
     * it to pass a maximum age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getDefaultColor, and the share
     * paths pass it to AppUtils.getAppName.
     */
    int fallbackColor = -1;

    /**
     * The list the screen shows. Loaded or expanded lists replace it, and onServiceConnected may
     * swap in the service's own instance, so the activity and the player then share one object.
     */
    private Playlist playlist;
    private CacheSession cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Together with pendingTrackIndex, holds a ringtone request across the permission dialogs and
     * the write-settings screen; -1 means none is pending. The type is 1 (ringtone), 2
     * (notification) or 3 (alarm) and is reused as the permission request code.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is created lazily and reused, so a new message replaces the text of the one
     * already on screen.
     */
    private Toast toast = null;

    /**
     * Tint colours for the controls until applyThemeColors replaces them from the theme or the
     * toolbar swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * serviceBindRequested stops onStart from calling bindService again while a bind is still
     * pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Gate the context-menu groups for ringtone, notification, alarm and share, and the share item
     * in the options menu; onContextItemSelected checks the same flags again.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Flipped on every blink tick so currentTimeView alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; showTrackInfo and the fetch callbacks post
     * through it so dialog work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Receives the AudioService binding. On connect it decides which side's playlist wins and
     * refreshes the seek bar and indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is a ServiceBinder whose serviceReference yields the running AudioService
            // instance.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            serviceBound = true;

            // Before this point isPlayingThisPlaylist was false, so the seek bar was disabled; now
            // it can show the service's track, position and duration.
            updateSeekBar();
            // A connection made while playback is paused starts the blinking time display,
            // matching what the Paused broadcast does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // Only reached once a local playlist exists. A non-empty service list that matches
            // ours is adopted so both sides share one object. An empty or missing service list is
            // replaced by ours. A service holding some other playlist is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0)
                {
                    if (playlist.isSameAs(serviceList))
                    {
                        // From here on the activity and the service mutate the same Playlist
                        // instance, so index changes on either side are seen by both.
                        playlist = serviceList;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Rebinds the adapter to the adopted instance so the rows reflect the
                        // service's current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Deferred auto-play: refreshList could not start track 0 without a service, so it
                // happens as soon as the connection exists.
                if (pendingAutoPlay)
                {
                    playTrackAt(0);

                    pendingAutoPlay = false;
                }
            }

            // The indicators are repainted from the stored preferences, because the service's
            // modes may differ from what the screen drew before connecting.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding, points it at this screen's cache file, then starts a
     * background pass that reconciles cache records with the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            // The cache file must be selected before CacheSyncTask queries contains and getItem
            // for this list's uris.
            cacheService.requestCacheFile("Audio272146_cache.dat");

            // The task reads the playlist and both services through this activity reference and
            // ignores its execute arguments.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio272146.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag and cacheHelper are reset; cacheService stays assigned, so cache calls
            // elsewhere are guarded by their own null checks.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each tick toggles the current-time label. Starting from blinkVisible false, the first tick
     * hides the label and sets the flag to true, and the next tick shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. The loop stops rescheduling once playback
     * stops, or once seekBar is null, which onStop arranges.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none yet. The text shows 0:00, and
                    // the negative progress is clamped by the SeekBar to its minimum.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Schedule again to update progress.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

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

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio272146_activity_title);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the "material" key to decide whether the parent
        // activity can be navigated to.
        return (Audio272146.themeHelper.isReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent candidates come from the activity_000_classes string array resource.
        return
            (getResources().getStringArray(R.array.activity_000_classes));
    }

    /**
     * Reads the repeat mode from the shared "AudioActivity" preferences and defaults to OFF.
     * valueOf throws if the stored text is not a RepeatMode name, and the playlist and service
     * fallbacks are reached only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                                               Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getRepeatMode();
                }
                else
                {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return (mode);
    }

    /**
     * Applies a repeat mode everywhere it is held: on the service, on the local playlist and on
     * the indicator. It then commits it synchronously to preferences, so the getters see it at
     * once, and toasts the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat icon and differ only in tint (accent versus
     * primary), while ONE_TRACK switches to the repeat-one icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                default:
                case OFF:
                {
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reads the shuffle mode under the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL; the fallback
     * branches behave as in getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getShuffleMode();
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return (mode);
    }

    /**
     * Switching to SHUFFLE reorders the local list and then the service's list. Switching to
     * SEQUENTIAL only records the mode and reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When both lists are one shared instance, the local shuffle above has already
                // reordered it and hasSameOrder prevents a second shuffle. With no local playlist,
                // the service list is always shuffled.
                boolean doShuffle = true;
                if (playlist != null)
                {
                    doShuffle = !serviceList.hasSameOrder(playlist);
                }
                if (doShuffle)
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon with the accent tint; SHUFFLE only changes the tint to
     * primary and keeps whatever drawable is set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (mode)
            {
                default:
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Null or empty text is ignored. The toast is created once with empty text and then updated
     * with setText, so repeated calls reuse it.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int textColor)
    {
        // -1 means no swatch colour; the bar keeps its colour, but the text colour is still
        // forwarded to applyThemeColors, where -1 selects the toolbar theme colour.
        if (rgb != -1)
        {
            toolbarColor = rgb;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout for the base class, which is expected to call this during its own
        // onCreate before the lookups below.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The view lookups that follow need the layout to exist already, which super.onCreate
        // provides through setContentView().
        setToolbarTitle(R.string.Audio272146_activity_title);

        // The music controls are in a view stub; inflate them now.
        ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is found only on first creation; if inflate gives nothing, the stub is hidden
        // so it takes no space.
        if (musicControlStub != null)
        {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the stub does not overwrite the inflated root's id, so the root keeps
            // whatever id the music_controls layout gives it.
            musicControlStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlStub.inflate();
            if (musicControls == null)
            {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // The field is looked up only if still null, and updatePlayPauseButtons uses the same lazy
        // lookup.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Get notified of button presses
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // Not null-checked: the audio_main layout must contain the recycler, or the next call
        // throws.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance, because the field starts at the -1 sentinel.
        if (fallbackColor == -1)
        {
            fallbackColor = AppUtils.getDefaultColor(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-flight fetch counts as restoring track info even if the dialog flag was
            // false, so loadPlaylist below is given a maximum age of 0.
            restoringTrackInfo = (gettingTrackInfoItem != null ? true : showingTrackInfo);

            // Note that these are NOT preferences. We are saving state here. We are using
            // the Bundle savedInstanceState similar to a preference file.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            // Restoring these lets onPrepareDialog rebuild the track-info dialog after rotation
            // without fetching again.
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The title view is filled straight away from the saved text, before any service
                // broadcast arrives.
                setTrackTitle(statusText);
            }

            // The spinner cannot be started yet because the options menu does not exist;
            // onCreateOptionsMenu reads this flag.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        pendingAutoPlay = false;
        // Only when the manager service is idle does this screen start its own load or build;
        // otherwise a result from an earlier start is already on its way.
        if (!Audio272146_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Checks whether the track type and file arrays need expanding; the list is then
            // loaded asynchronously and arrives through PlaylistManagerReceiver.
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Audio272146_track_types, R.array.Audio272146_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // A saved playlist up to one day old is accepted unless track info is being shown
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable lists are built synchronously from the four resource arrays under
                // a fixed key, with the modes from preferences, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio272146/playlist_755302_544913_272146";
                Playlist.PlaylistExpander resourceExpander =
                    expander.fromResources(this,
                        R.array.Audio272146_track_files,
                        R.array.Audio272146_track_titles,
                        R.array.Audio272146_track_descriptions,
                        R.array.Audio272146_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // With no saved state, the expandable flag is recomputed; after recreation the
            // restored value is kept.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio272146_track_types,
                        R.array.Audio272146_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Restarts the spinner for an expansion that is still running; PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status hides it.
            if (Audio272146_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);

        // Remembers the display rotation at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Colours come from the toolbar theme until onToolbarSwatchReady supplies a swatch text
        // colour.
        applyThemeColors(-1);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Writes scroll position and current track to this activity's private preferences on every
        // pause, so refreshList can scroll back.
        savePlaylistState();

        configurationChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the pause in progress belongs to a configuration change; onPause resets it to
        // false.
        configurationChanging = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Stores the first fully visible row; -1 (no row fully visible, as with one very tall row)
     * becomes 0. These go to getPreferences, a file separate from the shared mode preferences.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1)
            {
                scrollIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", scrollIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStop()
    {
        // Order matters: the playlist is saved first, and the sync task is cancelled before the
        // cache service it reads is unbound.
        super.onStop();

        // Skips the save while the manager is already saving or expanding, so two writes to the
        // same JSON file do not overlap.
        if (playlistExpandable &&
            !Audio272146_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a completed binding is unbound. Clearing serviceBindRequested lets the next onStart
        // bind again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing seekBar ends the progressUpdater loop. Clearing titleView makes the next
        // updateSeekBar refill the title from the service.
        titleView = null;
        seekBar = null;

        // Stops the blinking and leaves the current-time label visible, so a restart does not
        // begin with it hidden.
        hideRefreshSpinner();
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on every start, so a change made on a preferences screen takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is asynchronous. The request flag covers the gap until playerConnection reports
        // the connection.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null,
                this, AudioService.class);
            // The same PLAYER_TYPE value 0 is passed by the play button.
            intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // One receiver covers all five player broadcasts; AudioServiceReceiver ignores them unless
        // the service is playing this screen's playlist.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for the manager's load, save, expand and error results for this screen's
        // playlist.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.Audio272146.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272146.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272146.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sytabex.musikpopsunda.Audio272146.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connects, so the seek bar is usually disabled here until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is running; onCreate reads the key to know a fetch was
        // interrupted.
        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is captured only while the dialog is up; otherwise no offset is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save here as state instead of separate preference
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        // Keeps the refresh menu visibility and the expandable flag with the rest of the
        // restorable state.
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancels any fetch so its callback does not show a dialog for a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Builds the row menu. Each item's id is the row position and its group id selects the action,
     * so onContextItemSelected recovers both from the MenuItem.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int pos)
    {
        // Returns with an empty menu for an invalid position or when there is no playlist.
        if (playlist == null || !playlist.isValidIndex(pos))
        {
            return;
        }

        // Group ids: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
        AudioItem item = playlist.getItem(pos);
        // The track-info entry is offered only when the row has an item; otherwise a generic title
        // is shown.
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with telephony; setAsRingtoneOrSound checks
        // this again.
        if (ringtoneMenuEnabled && hasTelephony())
        {
            menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
            menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
            menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
        {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only device, counts as no telephony.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int type = telephonyManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasTelephony = false;
            }
        }
        return (hasTelephony);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Hands the current list to the service and starts the play action at the list's
            // current index, or 0 without a list. Nothing happens until the service is connected.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this list, the service moves to the previous track.
                // Otherwise only the local selection moves back and the rows are redrawn.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Mirrors the prev button: the service advances when it owns this list; otherwise
                // the local list advances with a MANUAL reason.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two shuffle modes based on the stored preference, not on the
                // playlist field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new state.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Dispatches row actions by group id, with the row position carried in the item id. An id of
     * -1 means no row, and that item goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled = true;
        int pos = menuItem.getItemId();

        if (pos != -1)
        {
            switch (menuItem.getGroupId())
            {
                // Ringtone, notification and alarm (groups 1 to 3) take two permission steps. For
                // example, group 2 on API 23 or later without write-settings access opens the
                // settings screen; on return, onActivityResult continues with the storage check,
                // and granting storage leads to setAsRingtoneOrSound(pos, TYPE_NOTIFICATION).
                case 1:
                {
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            startSaveWithStoragePermission(1, pos);
                        }
                        else
                        {
                            startSaveWithSettingsPermission(1, pos);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            startSaveWithStoragePermission(2, pos);
                        }
                        else
                        {
                            startSaveWithSettingsPermission(2, pos);
                        }
                    }
                    break;
                }
                case 3:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            startSaveWithStoragePermission(3, pos);
                        }
                        else
                        {
                            startSaveWithSettingsPermission(3, pos);
                        }
                    }
                    break;
                }
                case 4:
                {
                    if (shareMenuEnabled)
                    {
                        // The share text comes from buildNowPlayingText for the chosen row; a
                        // missing item or playlist shows an error toast and sends nothing.
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null)
                            {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, fallbackColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null)
                        {
                            item.type.isLiveStream();
                            // Storing the item before showDialog(3) matters, because
                            // onPrepareDialog for id 3 reads this field to start the fetch.
                            gettingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(pos);
                        // Only cacheable, non-live items download. The bound service is called
                        // directly; otherwise a DOWNLOAD intent carries the uri, with AUTOPLAY
                        // true in this group.
                        if (item != null && item.isCacheable() && !item.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item.uri);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12:
                {
                    // Same as the group above, but the download does not auto-play.
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item.uri);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling needs the bound cache service; without it the selection does
                    // nothing.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null)
                        {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                {
                    // Groups 14 and 15 both start playback at the chosen row.
                    playTrackAt(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                {
                    // Pause and stop (groups 16 and 17) act only when the chosen row is the
                    // current track of the list the service is playing.
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                }
                case 17:
                {
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                }
                case 18:
                {
                    // Restart: for the service's current track it seeks to 0 and clears the saved
                    // cache progress; for any other row it only clears that row's progress, which
                    // needs the cache service.
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Restart track by seeking to start
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(pos), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }

                        // Rows are redrawn only when a position was actually reset.
                        if (changed)
                        {
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                {
                    // Deletes the cached file for the row, directly or through a DELETE intent
                    // when the cache service is not bound.
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCacheFile(item.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    // Unknown groups return the base class result at once.
                    return super.onContextItemSelected(menuItem);
                }
            }
        }
        else
        {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    public final void onItemClick(int pos)
    {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (pos >= 0)
        {
            playTrackAt(pos);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Derives primaryColor from a swatch text colour, or from the toolbar theme when given -1, and
     * derives accentColor from the theme's secondary colour. It then tints the controls. The
     * indicator tints set here are replaced by mode whenever the indicators update.
     */
    private void applyThemeColors(int textColor)
    {
        // -1 means the color comes from the toolbar theme
        if (textColor == -1)
        {
            // With -1 and no toolbar theme attribute, primaryColor keeps its previous value.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            primaryColor = textColor;
        }

        // The accent equals the primary colour unless a toolbar theme supplies a secondary colour.
        accentColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // Apply corresponding colors
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent)
    {
        // 50 is the request code of the write settings screen
        if (requestCode == 50)
        {
            // Continues to the storage step only if write-settings access was granted and a
            // request is still pending; otherwise the pending request is dropped.
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                {
                    startSaveWithStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class still sees every result, including request code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Before API 23 write-settings access is granted at install time, so this is true there; from
     * API 23 the system setting decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return (canWriteSettings);
    }

    /**
     * Records the request, then performs it when storage write permission is held. Otherwise it
     * asks for permission, with the request type as the request code so onRequestPermissionsResult
     * can map it back.
     */
    private void startSaveWithStoragePermission(int requestType, int pos)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = pos;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // After an earlier refusal, an explanation dialog comes first; only OK actually
                // requests the permission, and cancel or back drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Audio272146.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;
                                }
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else
        {
            // Permission is already held, so the action runs at once and the pending state is
            // cleared.
            switch (requestType)
            {
                case 1:
                {
                    setAsRingtoneOrSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setAsRingtoneOrSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAsRingtoneOrSound(pos, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends the user to the system write-settings screen for this package. Request code 50 links
     * the return to onActivityResult, and declining clears the pending request.
     */
    private void startSaveWithSettingsPermission(final int requestType, final int pos)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = pos;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing by back or touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(msg).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).
                create().
                show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Uses the index recorded before the permission dialog, since the callback
                    // itself carries only the request code.
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared after every result, whatever the request code or outcome.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds "title (artist, album, year)" with missing parts left out, adds the uri for remote
     * items, and wraps the result in the listening_to string. For example, title "Song", artist
     * "A" and year "1999" with no album give "Song (A, 1999)". With no title, only the uri is
     * used.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = (item.album);
                String year = (item.year);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    text = title + " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                else
                {
                    text = title;
                }

                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
                else
                {
                    text = "";
                }
            }
        }
        // Every path, including a null item, passes through listening_to, so the result is not
        // empty unless that string resource is.
        text = getString(R.string.listening_to, text);
        return (text);
    }

    /**
     * Fills the dialog fields from an item and optional stream metadata. Artist, album and year
     * are cleared, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata info)
    {
        // The metadata is compared by reference with TrackMetadata.empty(); that object, like
        // null, gives only the item's title and no stream section.
        if (info != null && info != TrackMetadata.empty())
        {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
                // The stream's current song is put below the item title after a blank line.
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline, current and unique listeners, peak listeners, maximum
            // listeners, and bitrate.
            trackInfoShoutcast = new StringBuilder().
                append(info.online != 0 ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)).append(newline).
                append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline).
                append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(newline).
                append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(newline).
                append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a fetch callback off the UI thread. The task fields are cleared at once,
     * and the dialog swap is posted through the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog discards the progress dialog so the next showDialog(3) builds a
                    // new one and prepares it again.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    private boolean isNotLastBadUrl(String url)
    {
        // A null url gives false, the same as a url equal to the last bad one.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Checks, in order, external storage, the playlist, the item, live streams and (for ringtones)
     * telephony, showing a toast at the first failure. Otherwise it sends the item, the playlist
     * folder and the ringtone type to SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String name = null;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw (new IllegalArgumentException("Invalid type: " + type));
            }
        }
        return (name);
    }

    /**
     * Two managed dialogs: id 2 shows track info and id 3 shows fetch progress. Other ids go to
     * the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // Track info
            case 2:
            {
                // A new content view is inflated each time the dialog is created, and later
                // lookups go through this field.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setIcon(0).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which)
                        {
                            // Clearing the flag on OK or cancel keeps a recreated activity from
                            // treating the dialog as still open.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                break;
            }
            // Getting track info
            case 3:
            {
                // Indeterminate because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // creates and prepares a new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return (dialog);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Refills the dialog each time it is shown. Each section's heading, divider and text are
        // shown or hidden together according to whether that text is empty.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title falls back to the track_has_no_title string rather than a
                    // blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when there is a description;
                        // otherwise the dialog opens at the top.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the saved scroll position once laid out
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
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Starts the fetch for the item chosen in the context menu; which task runs depends on
            // the item's type.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null)
            {
                // For live streams, a page fetch runs on the uri unless that uri is the last bad
                // one, in which case empty metadata is shown directly.
                if (item.type.isLiveStream())
                {
                    if (isNotLastBadUrl(item.uri))
                    {
                        gettingTrackInfoItem = item;
                        HtmlFetchTask.LoadCallback listener = new Audio272146$16(this, item);
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    gettingTrackInfoItem = item;
                    TrackInfoCallback listener = new Audio272146$17(this, item);
                    // Asset items are read from an AssetFileDescriptor; other items are read by
                    // uri in StreamTrackInfoTask.
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty folder is joined in front of the uri; for example,
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String path = (folder != null && !"".equals(folder) ? folder + "/" + url : url);
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // runnable built from this activity and the item is posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio272146$18(this, item));
                            }
                        }
                    }
                    else
                    {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // With no item to fetch, a runnable built from this activity is posted through the
                // handler.
                handler.post(new Audio272146$19(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is forced into the toolbar with its own icon;
        // otherwise it is removed.
        if (shareOptionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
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

        // The refresh item is kept only for lists that can be expanded, and a spinner requested
        // before the menu existed starts now.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(menuInflater, menu, false));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This item only ever shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // Refresh saves the scroll position and current track, then asks the manager to
                // expand the list again, which shows the spinner.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                // Repeat items need a playlist; without one they fall through to the base class as
                // unhandled.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share:
            {
                String text = "";
                // Whenever the service has a track, its now-playing text is used, unless it equals
                // the no_track placeholder, and the uri is appended for remote items. Otherwise
                // the local current item is used.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text falls back to listening_to with the app name.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to,
                        AppUtils.getAppName(this, fallbackColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // These return false after applying the mode, so the base class also gets the item.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu items that match the current stored modes, so the menu agrees with
        // the indicators.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode)
                {
                    case OFF:
                    {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed on restart: an EXPANDED status expands again, and a
        // SAVED one reloads if under a day old (86400000 ms).
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio272146_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Seeds the manager's current playlist with key, modes and class name, built without
     * fromResources. The resource array ids travel in the intent instead. The manager expands,
     * saves to the JSON file and broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent
            ("com.sytabex.musikpopsunda.Audio272146.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio272146_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio272146/playlist_755302_544913_272146";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio272146_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio272146_track_files);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio272146_track_titles);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio272146_track_descriptions);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio272146_track_types);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272146_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Asks the manager to read the saved JSON list, accepting it only if no older than the given
     * age; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent
            ("com.sytabex.musikpopsunda.Audio272146.PlaylistManager.action.LOAD",
                null, this, Audio272146_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272146_playlist.json");
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The first call creates the adapter; later calls only swap in the current playlist. Either
     * way the list scrolls back to the position saved by savePlaylistState.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(
                    new PlaylistAdapter(this, this,
                    this, playlist,
                        R.layout.audio_list_row_audio272146));
            }
            else
            {
                PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingAutoPlay && playlist != null && audioService != null)
            {
                boolean samePlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts track 0 only if the service is stopped, or paused on another
                // list; a paused track of this same list is left paused.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    private void setCurrentTime(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState still keeps the
     * latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Shows pause only when the caller reports playing and the service holds this list. For
     * example, when the service plays another list, play stays visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean correctPlaylist = (playing && isPlayingThisPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (correctPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (correctPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a list the same as ours, whatever its playback state.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Moves the local selection, then starts the service on that row. The item is taken from the
     * adapter, so nothing plays without an adapter or a connected service.
     */
    private void playTrackAt(int pos)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(pos);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(pos);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", pos);
                startService(intent);

                // Clearing titleView makes updateSeekBar refill the title from the service's
                // now-playing text.
                titleView = null;
                // If the binding is gone, the play intent itself is used to bind again and the
                // connection callback refreshes the seek bar; otherwise the refresh happens now.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Gives the service a newly loaded list while keeping its current track selected. In the shown
     * callers the argument is the playlist field itself. If the service's list is neither equal to
     * the loaded one nor the same list, the method returns and the service keeps what it has.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist))
                {
                    if (!serviceList.isSameAs(loadedPlaylist))
                    {
                        return;
                    }
                    // Keep the track the service is on selected in the loaded playlist
                    int index = serviceList.getCurrentIndex();
                    // The service list's index is trusted only if its item still matches the
                    // service's current item. Otherwise the loaded list is searched by item, then
                    // by uri; a valid result, say 5, becomes the loaded list's current index.
                    if (index == -1 ||
                        !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            index = loadedPlaylist.indexOf(serviceItem);
                            if (index == -1)
                            {
                                index = loadedPlaylist.indexOf(serviceItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index))
                    {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // The loaded list takes the service's playback state so rows render as playing or
                // paused.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateSeekBar()
    {
        // Re-found on each call because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is enabled only while the service holds this list; otherwise it is disabled
            // and the play/pause buttons are not touched.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the view is not cached, after
                    // a stop or a new track.
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second polling only during playback; the Playing broadcast
                    // calls this method again when playback resumes.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek, and only within this list; the time label
                        // follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Builds "audio_event" by lowercasing "Audio" and appending the suffix.
     */
    private static String getEventName()
    {
        String s = "Audio";
        s = s.toLowerCase();
        s += "_event";

        return (s);
    }

    /**
     * The manager reads the list from its static current-playlist slot, so that is set before the
     * SAVE intent starts; the filename matches the one loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent
                ("com.sytabex.musikpopsunda.Audio272146.PlaylistManager.action.SAVE",
                    null, this, Audio272146_PlaylistManager.class);
        intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272146_playlist.json");

        Audio272146_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Reconciles this list's cache records on a background thread. Each loop checks isCancelled,
     * so onStop's cancel stops it between items.
     */
    final class CacheSyncTask
            extends AsyncTask<String, Void, Boolean>
    {
        Audio272146 activity;

        @Override
        protected final Boolean
            doInBackground(String... urls)
        {
            boolean changed = false;
            String path;

            if (activity.playlist != null && activity.cacheService != null)
            {
                AudioItem audioItem;
                boolean doKeepCached = CacheSettings.isCacheEnabled();
                boolean doAutoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the player connected, the pass also fixes playback statuses; without it,
                // only the downloaded flags are checked.
                if (activity.audioService != null)
                {
                    boolean usingThisPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used as the current item when the service holds another
                    // list; sameTrack is acted on only together with usingThisPlaylist below.
                    AudioItem currentItem = (usingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());

                    int size = activity.playlist.size();
                    for (int pos = 0; pos < size && !isCancelled(); pos++)
                    {
                        audioItem = activity.playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            path = audioItem.uri;
                            boolean sameTrack = audioItem.matches(currentItem);

                            if (activity.cacheService.contains(path))
                            {
                                CacheItem item = activity.cacheService.getItem(path);

                                if (item.downloaded)
                                {
                                    // If the file doesn't exist, remove flag
                                    boolean fileExists = (doKeepCached &&
                                        activity.cacheService != null &&
                                        path != null && path.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(path))).exists());
                                    // fileExists is also false when caching is disabled, so
                                    // turning caching off clears the downloaded flag on every
                                    // record this pass sees.
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState curState = item.state;
                                // Queued items start downloading (without auto-play) when
                                // auto-download is on and the item is cacheable and not live.
                                if (doAutoDownload && curState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if (curState == CacheItem.CacheState.PLAYING || curState == CacheItem.CacheState.STREAMING)
                                {
                                    // A record left as playing or streaming for a track the
                                    // service is not on is reset to STOPPED.
                                    if (!usingThisPlaylist || !sameTrack)
                                    {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the player's state; a stopped player changes nothing.
                            if (usingThisPlaylist && sameTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int size = activity.playlist.size();
                    for (int pos = 0; pos < size && !isCancelled(); pos++)
                    {
                        audioItem = activity.playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            path = audioItem.uri;

                            if (activity.cacheService.contains(path))
                            {
                                CacheItem item = activity.cacheService.getItem(path);
                                if (item.downloaded)
                                {
                                    // If the file doesn't exist, remove flag
                                    boolean fileExists = (doKeepCached &&
                                        activity.cacheService != null &&
                                        path != null && path.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(path))).exists());
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // True when any record changed, so onPostExecute knows to redraw the rows.
            return (new Boolean(changed));
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            if (!isCancelled())
            {
                // Runs on the UI thread and redraws every row only when something changed.
                if (changed && activity.recyclerView != null)
                {
                    RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service holds this screen's list; with no service
            // connected, that check is false.
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (!playingThisPlaylist)
            {
                return;
            }

            if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
                intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws otherwise.
                AudioService.PlaybackState playbackState =
                    AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing counts as playing for the buttons, and the time display
                        // restarts from 0:00.
                        updatePlayPauseButtons(true);

                        // Just started, reset these
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // The bar is looked up again because a broadcast can arrive while the
                        // field is null.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // If we quit the current track, remove the title
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            // A title other than the no_track placeholder is cleared when playback
                            // stops.
                            setTrackTitle("");
                        }

                        break;
                    }
                    case Playing:
                    {
                        // Resyncs duration, position and title, and restarts the once-a-second
                        // polling.
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    case Paused:
                    {
                        // Paused shows play and starts the blinking time display.
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // Rows are redrawn after every state change so their indicators follow the player.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is missing.
                    int currentPosition = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no_track string; a non-empty one is blanked
                // if the service is already stopped and a real title is showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track)))
                {
                    // Once stopped, the now-playing text is cleared
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action) &&
                     "com.sytabex.musikpopsunda.broadcast.ERROR".equals(action))
            {
                // Only ERROR reaches this branch, and its message replaces the title;
                // TRACK_CHANGED gets no handling.
                String msg = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    setTrackTitle(msg);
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
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.sytabex.musikpopsunda.Audio272146.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old list before the assignment below, and also true when
                // the service holds no list yet.
                boolean playingThisPlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist)));

                // Stored modes override whatever modes the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio272146_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing comes before refreshList, so the adapter shows the index chosen to
                    // match the service's track.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved back through the manager after its modes are
                    // reapplied.
                    savePlaylist();

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshes the seek bar for the new list and resumes blinking if this list is
                    // paused.
                    updateSeekBar();

                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.sytabex.musikpopsunda.Audio272146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved list can be used, the list is expanded from resources instead.
                expandPlaylist();
            }
            else if ("com.sytabex.musikpopsunda.Audio272146.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, except there is no save (expandPlaylist asked the
                // manager to save after expanding), the seek bar is not refreshed, and the spinner
                // is hidden even if no list arrived.
                boolean playingThisPlaylist = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio272146_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshSpinner();
            }
            else if (!"com.sytabex.musikpopsunda.Audio272146.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                     "com.sytabex.musikpopsunda.Audio272146.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR reaches this branch; its STATUS extra must name a PlaylistStatus, and
                // ERROR_EXPANDING hides the spinner.
                String statusString = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshSpinner();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists and clears the pending flag;
     * otherwise it records the request.
     */
    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
        {
            // For the next time the action is available
            refreshAnimating = true;
        }
    }

    /**
     * Clears the pending flag in every case, so a later onCreateOptionsMenu does not restart a
     * spinner for finished work.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }
}
