/*
 * Runs an audio playlist screen. It lists the tracks, mirrors a bound playback service in the
 * controls and seek bar, and offers per-track actions such as setting a ringtone, sharing, caching
 * and showing track details. The playlist is either built straight from resource arrays in
 * onCreate or loaded and expanded by a background playlist manager service, whose broadcasts swap
 * the new playlist in and pass it to the playback service through syncServicePlaylist. onStart
 * binds the playback and cache services and registers three broadcast receivers, and onStop undoes
 * each step, so service callbacks reach the screen only between those two calls. Shuffle and
 * repeat choices live in shared preferences and are read again whenever a playlist is adopted.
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
import android.graphics.PorterDuff.Mode;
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

import com.sytabex.musikpopsunda.AudioService.PlaybackState;
import com.sytabex.musikpopsunda.CacheItem.CacheState;
import com.sytabex.musikpopsunda.Playlist.AdvanceReason;
import com.sytabex.musikpopsunda.Playlist.PlaylistSource;
import com.sytabex.musikpopsunda.Playlist.RepeatMode;
import com.sytabex.musikpopsunda.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the item-click and context-menu listener for the playlist rows and as the one click
 * listener for every player button. onClick tells the buttons apart by view id. Context actions
 * are decoded from the menu item's group id, which names the action, and its item id, which
 * carries the track index.
 */
public class Audio272118 extends AndromoActivity
	implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

	//--- PROPERTIES ------------------------------------------------------------------------------

	private static boolean firstRun = true;
	/**
	 * Static, so one helper is shared by every instance of this screen; only isParentReachable
	 * consults it.
	 */
	private static ActivityHelper themeHelper = new ActivityHelper();

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio272118_activity_title);
	}

	/**
	 * Set from the palette swatch when one is found and used as the background color of the
	 * inflated music controls.
	 */
	private int toolbarColor;
	/**
	 * -1 means not yet resolved; onCreate replaces it with the app default color, which the share
	 * fallback passes to AppUtils.getAppName.
	 */
	int accentColor = -1;

	/**
	 * -1 means no ringtone request is in flight; otherwise it holds 1, 2 or 3 for ringtone,
	 * notification or alarm, and it survives the rationale dialog and the system settings screen.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Holds the track index of the pending ringtone request rather than an Android request code;
	 * -1 means none, and 0 is a valid track.
	 */
	private int pendingRequestCode = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text written to the title view. It is kept even when the view is missing so
     * onSaveInstanceState can store it, and it is compared with the no_track string to decide when
     * a stopped title gets blanked.
     */
    private String statusText;
    /**
     * Created lazily and reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;

	/**
	 * Overwritten by applyToolbarColors, which onCreate calls; it tints the main controls and the
	 * active look of the shuffle and repeat indicators.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for the inactive shuffle and repeat indicators; it equals primaryColor when the toolbar
	 * theme attribute does not resolve.
	 */
	private int secondaryColor = -536870913;

	/**
	 * Taken from the binder on connection; it is cleared only in onDestroy, not when onStop
	 * unbinds.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean playerBound = false;
	private boolean cacheBound;
    /**
     * Set as soon as bindService is requested, so an onStart before the connection arrives does
     * not bind a second time; onStop clears it together with playerBound.
     */
    private boolean bindRequested = false;
	private CacheSession cacheClient;

	/**
	 * The playlist shown in the list. It is replaced by the service's own copy when both are the
	 * same playlist, and by the manager's result when a load or expansion finishes.
	 */
	private Playlist playlist;

	/**
	 * These flags decide which context menu entries appear and whether their actions run once
	 * chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true the share item is forced into the toolbar with its own icon; when false it is
	 * removed from the menu.
	 */
	private boolean shareInMenu = true;

	// receives playback messages from service
	private AudioServiceReceiver audioServiceReceiver;

	// receives playlist messages from background storage service
	private PlaylistManagerReceiver playlistManagerReceiver;

	// receives messages for ringtone operations
	private SetRingtoneReceiver setRingtoneReceiver;


	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;
    /**
     * Null whenever the refresh item is not in the menu, which is how showRefreshAction knows it
     * must defer the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * carried across re-creation.
     */
    private boolean needRefreshAction;
	/**
	 * Records that refresh progress was asked for before the menu item existed, so
	 * onCreateOptionsMenu can start it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True while the track info dialog should be visible; that dialog's OK and cancel handlers
	 * clear it.
	 */
	boolean showingTrackInfo;
    /**
     * Whether the playlist comes from the manager's expand path; it governs saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistIsExpandable;

    /**
     * When set, the first track is played once the service and the playlist are both ready;
     * onCreate resets it to false.
     */
    private boolean playOnConnect;

	/**
	 * Inflated by onCreateDialog for the info dialog and filled in by onPrepareDialog.
	 */
	View trackInfoView;
	/**
	 * Scroll offset of the info dialog's description, saved in onSaveInstanceState and re-applied
	 * after layout so rotation keeps the reading position.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info lookup runs; it is parcelled into the saved state so a
	 * re-created activity knows a lookup was in progress.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running lookup task, cancelled when its progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri compared by isNewBadHtml: a live stream whose uri equals it skips the HTML fetch and
	 * shows empty metadata. Being volatile, writes to it are visible across threads.
	 */
	volatile String lastBadHtml;

    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private AudioCacheSyncTask cacheSyncTask;

    // retain state across destroy/construct for configuration changes
    private boolean retainingInstance;

	/**
	 * Toggled on every blink tick; each tick shows the time view when this is true and hides it
	 * otherwise.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so posted runnables run on the thread that built it; track info
	 * results use it to reach the UI.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * Connection to the playback service; onStart binds it, and playTrackAt also binds it when it
	 * is not bound yet.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder whose reference yields the AudioService; any
			// other binder type fails the cast.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			playerBound = true;
			// The seek bar is refreshed as soon as the service is known, before the two playlists
			// are reconciled.
			updateSeekBar();
			// While the service is paused the blinking time display is halted.
			if (audioService.getPlaybackState() == PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.stop();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// When the service already holds this playlist, the activity takes the
					// service's object, so list highlighting and the service's track changes act
					// on one instance.
					if (playlist.isSameAs(servicePlaylist)) {
						// adopt the service's copy of this playlist
						playlist = servicePlaylist;
						// Reset so the service does not start from a stale index and does not
						// begin playing just because it was bound.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist or an empty one, so it gets the activity's
					// playlist without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Playback requested before the connection existed starts here with the first
				// track, then the flag is cleared so it runs only once.
				if (playOnConnect) {
					playTrackAt(0);
					playOnConnect = false;
				}
			}
			// Indicators are refreshed after the playlist is settled because the mode getters may
			// fall back to the playlist or the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			playerBound = false;
		}
	};

	/**
	 * Connection to the cache service; every connection loads this screen's cache data file and
	 * starts a fresh sync task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.requestCacheFile("Audio272118_cache.dat");
			// A new task on each connection; the task reaches the activity's fields through its
			// explicit activity reference.
			cacheSyncTask = new AudioCacheSyncTask();
			cacheSyncTask.activity = Audio272118.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheClient = null;
		}
	};

	/**
	 * Each tick flips the current time view between visible and invisible. Starting from
	 * blinkVisible false, the first tick hides the view and the second shows it again. The
	 * playback receiver starts and stops this timer by playback state.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	//--- METHODS ---------------------------------------------------------------------------------

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	public String[] getParentClassNamesArray() {
		// Parent screens for up navigation are listed in a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Works out the primary and secondary control colors and tints the player controls. A
	 * statusBarColor of -1 means no swatch was found, so the theme's primary color is used when
	 * the toolbar theme attribute resolves; when it does not, primaryColor keeps its previous
	 * value.
	 */
	private void applyToolbarColors(int statusBarColor) {
		if (statusBarColor == -1) {
			int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (id != 0) {
				// fall back to theme primary color
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
			}
		} else {
			primaryColor = statusBarColor;
		}
		// Secondary starts equal to primary and is replaced only when the toolbar theme resolves,
		// in which case it is derived from that theme and the chosen primary.
		secondaryColor = primaryColor;
		int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (id != 0) {
			// derive secondary color from theme
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), primaryColor);
		}
		// Play, pause, previous, next and the time and title texts take the primary tint; every
		// lookup is null-checked because the controls come from an inflated stub.
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(primaryColor, Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(primaryColor, Mode.SRC_IN);
		}
		TextView tView = (TextView) findViewById(R.id.track_title);
		if (tView != null) {
			tView.setTextColor(primaryColor);
		}
		tView = (TextView) findViewById(R.id.time_current);
		if (tView != null) {
			tView.setTextColor(primaryColor);
		}
		ImageView icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(primaryColor, Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(primaryColor, Mode.SRC_IN);
		}
		// Both indicators start in the secondary tint; updateShuffleIndicator and
		// updateRepeatIndicator later retint them by mode.
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(secondaryColor, Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(secondaryColor, Mode.SRC_IN);
		}
		tView = (TextView) findViewById(R.id.time_total);
		if (tView != null) {
			tView.setTextColor(primaryColor);
		}
	}

	/**
	 * Called once a palette swatch is known. A primary of -1 leaves the controls background as it
	 * is, and the status bar color is passed on, so -1 there triggers the theme fallback.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int statusBar) {
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(statusBar);
	}

	/**
	 * Null or empty messages are ignored; the single Toast is reused, so quick successive messages
	 * replace one another.
	 */
	private void showToast(String s) {
		if ((s != null) && (s.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(Audio272118.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	private static String getEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Stores the title in statusText before touching the view, so the text is saved even when the
	 * view cannot be found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Both time setters look their view up once and keep it; later calls reuse the cached view
	 * until onStop clears it.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Applies a repeat mode to the service, the local playlist and the indicator, then stores its
	 * name under REPEAT_MODE so getRepeatMode returns it from now on. commit writes synchronously
	 * before the optional toast appears.
	 */
	private void setRepeatMode(RepeatMode repeat, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIndicator(repeat);
		SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Sets the shuffle mode on the local playlist and reshuffles it when turning shuffle on;
	 * switching to SEQUENTIAL only changes the mode field here and does not reorder. The choice is
	 * then stored under PLAYLIST_MODE for getShuffleMode.
	 */
	private void setShuffleMode(ShuffleMode shuffle, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			if (shuffle == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's playlist takes the same mode; when shuffling, it is reshuffled only if
		// there is no local playlist or its order differs from the local one.
		Playlist alt = null;
		if (audioService != null) {
			alt = audioService.getPlaylist();
		}
		if (alt != null) {
			alt.shuffleMode = shuffle;
			if (shuffle == ShuffleMode.SHUFFLE) {
                // when shuffle mode changes, alternate playlist may not match primary
				if ((playlist == null) || !alt.hasSameOrder(playlist)) {
					alt.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffle);
		SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		// A playing service counts only when it plays this screen's playlist; otherwise the play
		// button stays visible so the user can start this list.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		// After this method exactly one of play and pause is visible: play when not playing, pause
		// when playing.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * OFF uses the plain repeat icon in the secondary tint, ALL_TRACKS the same icon in the
	 * primary tint, and ONE_TRACK the repeat-one icon in the primary tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SHUFFLE only retints the icon already shown with the primary color; SEQUENTIAL and any other
	 * value reset the shuffle icon and use the secondary color.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SHUFFLE:
                    // keep icon, change color to indicate whether shuffle is on
					indicator.setColorFilter(primaryColor, Mode.SRC_IN);
					break;
                case SEQUENTIAL:
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Wires the controls and list, restores saved UI state, then either builds the playlist at
	 * once, asks the playlist manager to load it, or waits for a manager job already running.
	 * Binding to the services is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio272118_activity_title);

		// The controls are inflated from a ViewStub; NO_ID keeps the id given in the
		// music_controls layout, and the stub is hidden if inflation yields nothing.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Every control routes to onClick, which tells them apart by view id.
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// A fixed size lets the RecyclerView skip a full relayout when only item contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showTrack = false;
		// -1 means not set yet, so the app default color is used.
		if (accentColor == -1) {
			accentColor = AppUtils.getDefaultColor(this);
		}

		// Keys read here must match those written in onSaveInstanceState, including the
		// LastBad7Html spelling. A non-null pending item means a lookup was interrupted by
		// re-creation, which affects the load age chosen below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				showTrack = true;
			}
			// need to retain this info for any configuration change
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Puts the last title back into the view so it is not blank until the next broadcast
			// arrives.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        playOnConnect = false;

        // When no manager job is loading or expanding, this activity starts the playlist itself.
        if (!Audio272118_PlaylistManager.isLoadingOrExpanding(this)) {

			// no background service managing playlist, create a new one
            // first check if we can expand without reading json file
	        playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio272118_track_types,
                    R.array.Audio272118_track_files);
            // Expandable playlists are read from the saved JSON by the manager, accepting a copy
            // up to one day old; when a track info dialog or lookup was active, a maximum age of 0
            // is sent instead.
            if (playlistIsExpandable) {
				needRefreshAction = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || showTrack) {
                    maxAge = 0;
                }
	            loadPlaylist(maxAge);
            } else {
                // Otherwise the playlist is built here from the track resource arrays and bound to
                // the list at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same key as in expandPlaylist, so both build paths give the playlist the same
                // identity.
                expander.key = "Audio272118/playlist_755302_544913_272118";
                expander = expander.fromResources(this,
                        R.array.Audio272118_track_files,
                        R.array.Audio272118_track_titles,
                        R.array.Audio272118_track_descriptions,
                        R.array.Audio272118_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                // Modes come from shared preferences so the new playlist follows the user's last
                // choice.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
                playlist = expander.build();
				setupAdapter();
            }

		} else {

			// A manager job is already running. On a fresh start the expandable flag is worked out
			// again, while a re-created activity keeps its restored values. The playlist stays
			// null until the manager broadcasts its result.
			if (savedInstanceState == null) {
	            playlistIsExpandable = Playlist.isExpandable(this,
	                    R.array.Audio272118_track_types,
	                    R.array.Audio272118_track_files);
				needRefreshAction = playlistIsExpandable;
            }

			// The spinner is shown now, or deferred until the menu exists, and is hidden by the
			// expanded or error broadcast.
			if (Audio272118_PlaylistManager.isExpanding(this)) {
				// show progress while expansion is still running
				showRefreshAction();
			}

		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// detect rotation change
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

        // apply theme colors to player controls
        applyToolbarColors(-1);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Binds both services and registers the receivers; onStop reverses each step, and each
     * receiver field is null-checked so it is registered once per start.
     */
    @Override
    protected void onStart() {

	    super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

	    // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
	    // service if it is not running.
	    if (!playerBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, Audio272118.this, AudioService.class);
			intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

		// Playback broadcasts cover state, now-playing text, position, track change and errors;
		// the receiver drops all of them unless the service is playing this playlist.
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
			IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		// Playlist manager results: loaded, not loaded, saved, expanded and error.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.Audio272118.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272118.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272118.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// If the service is not connected yet the seek bar is disabled here; onServiceConnected
		// calls this again once it is.
		updateSeekBar();
    }

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then tears
	 * down everything onStart set up.
	 */
	@Override
    protected void onStop() {

        super.onStop();

		if (playlistIsExpandable && !Audio272118_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
        
        // Cancelling makes the task skip its remaining items and its list refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (playerBound) {
	        unbindService(playerConnection);
            playerBound = false;
	        bindRequested = false;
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

		// Dropping the cached views makes the next updateSeekBar refetch them; with seekBar null,
		// seekUpdater stops rescheduling itself.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh spinner and clears any deferred request for it.
		hideRefreshAction();
    }

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// stop audio stream info task
		if (trackInfoTask != null) {
			// Cancels a running track info lookup so it does not report into a destroyed activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;
		if (progressBlinker != null) {
			progressBlinker.stop();
		}

	}

	/**
	 * Stores the list scroll position, playback state and current track in the activity's private
	 * preferences before the screen goes to the background.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	/**
	 * Coming back from stopped, a finished expansion is run again and a saved playlist is reloaded
	 * if it is at most a day old; any other manager status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        if (playlistIsExpandable) {
		    AdManager.refresh();
		    PlaylistStatus status = Audio272118_PlaylistManager.getStatus(this);
		    if (status == PlaylistStatus.EXPANDED) {
			    expandPlaylist();
		    } else if (status == PlaylistStatus.SAVED) {
			    loadPlaylist(DateUtils.DAY_IN_MILLIS);
		    }
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the track info and lookup state so onCreate can rebuild the dialogs after re-creation;
	 * the scroll offset is stored only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		if (gettingTrackInfoItem != null) {
			out.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		out.putString("LastBad7Html", lastBadHtml);
		out.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				out.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		out.putString("TrackInfoTitle", trackInfoTitle);
		out.putString("TrackInfoAlbum", trackInfoAlbum);
		out.putString("TrackInfoArtist", trackInfoArtist);
		out.putString("TrackInfoYear", trackInfoYear);
		out.putString("TrackInfoShoutcast", trackInfoShoutcast);
		out.putString("TrackInfoDescription", trackInfoDescription);

		out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		out.putBoolean("NeedRefreshAction", needRefreshAction);
		out.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		out.putString("StatusText", statusText);

	}
	@Override
	protected void onRestoreInstanceState(Bundle in) {
		super.onRestoreInstanceState(in);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Share is promoted to the toolbar with its own icon when shareInMenu is set and removed
	 * otherwise. The refresh item is kept only when needRefreshAction is true, and a spinner
	 * request made before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInMenu) {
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
        if (needRefreshAction) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
        } else {
			refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// A stored SEQUENTIAL checks shuffle_mode_off; SHUFFLE checks shuffle_mode_on.
				int menuId = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
    			MenuItem menuOption = submenu.findItem(menuId);
				if (menuOption != null) {
					menuOption.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if(item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
			    int menuId;
			    RepeatMode repeatMode = getRepeatMode();
			    switch (repeatMode) {
			        case ONE_TRACK:
			            menuId = R.id.repeat_mode_single;
			            break;
			        case ALL_TRACKS:
			            menuId = R.id.repeat_mode_all;
				        break;
			        default:
			        case OFF:
			            menuId = R.id.repeat_mode_off;
				        break;
			    }
    			MenuItem menuOption = submenu.findItem(menuId);
				if (menuOption != null) {
					menuOption.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Refresh, share and stop are consumed here. The shuffle entries leave handled false, so their
	 * return value comes from the superclass, and the repeat entries count as handled only when a
	 * playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {
			// Saves the scroll position before the list is replaced by the expanded playlist.
			case R.id.refresh:
				savePlaylistPosition();
                expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// Answers every time with the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Share text prefers the service's now-playing text, skipped when empty or equal to
			// no_track, followed by the uri of a remote current item. Failing that it uses the
			// local playlist's current item, and as a last resort the app name.
			case R.id.share:
			{
				Intent share = null;
				String text = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String status = audioService.getNowPlayingText();
					if ((status != null) && (status.length() > 0) && !status.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, status);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) &&
					    audioItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem audioItem = playlist.getCurrentItem();
					text = getListeningToText(audioItem);
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}
				share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, text);
				if (share != null) {
					startActivity(share);
				}
				return true;
			}

			case R.id.stop:
				if (audioService != null) {
					// The stop intent uses the service's own action string and class, so it
					// reaches the running playback service.
					Intent intent = new Intent(audioService.getStopAction(), null, Audio272118.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * The stored preference wins, and with nothing stored the default OFF is read. valueOf throws
	 * for a string that is not a constant name; setRepeatMode stores only name(), so values
	 * written there round-trip.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// use shared preference if set by user
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		// Reached only when the preferences object is null.
		if (repeatMode == null) {
			// otherwise use current playlist or default if none
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// use shared preference if set by user
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			// otherwise use current playlist or default if none
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Records the first fully visible row, using 0 when none is fully visible, plus the playlist's
	 * state and current index. setupAdapter scrolls back to listIndex. These values go to the
	 * activity's own preferences, not the shared AudioActivity file.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePos == RecyclerView.NO_POSITION) {
				firstVisiblePos = 0;
			}
			SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
			if (savedValues != null) {
				SharedPreferences.Editor editor = savedValues.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePos);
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
	 * True only when the service's playlist is the same playlist as this one, whether or not it is
	 * playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if ((audioService != null) && (playlist != null)) {
			if (playlist.isSameAs(audioService.getPlaylist())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The playlist object reaches the manager through a static setter because only the file name
	 * travels in the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272118.PlaylistManager.action.SAVE", null, this, Audio272118_PlaylistManager.class);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272118_playlist.json");
        Audio272118_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    /**
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272118.PlaylistManager.action.LOAD", null, this, Audio272118_PlaylistManager.class);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272118_playlist.json");
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
    }

	/**
	 * Publishes an expander-built playlist carrying the key, modes and class name, then asks the
	 * manager to fill it from the resource arrays and save it afterwards. PLAYLIST_EXPANDED
	 * reports completion, and the spinner shows meanwhile.
	 */
	private void expandPlaylist() {
		// The application context is used for the service intent.
		Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272118.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272118_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio272118/playlist_755302_544913_272118";

		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio272118_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272118_track_files);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272118_track_titles);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272118_track_descriptions);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272118_track_types);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272118_playlist.json");
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();

	}

	/**
	 * Also clears the deferred request, so a later menu creation does not start the spinner.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
    /**
     * Without a menu item yet, the request is remembered and replayed by onCreateOptionsMenu.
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
	 * True for a non-null uri different from lastBadHtml; a null uri gives false. With lastBadHtml
	 * holding u, uri u gives false and any other uri gives true. The field itself is not changed
	 * here.
	 */
	private boolean isNewBadHtml(String url) {
		if ((url != null) && !url.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * From API 23 writing system settings needs a user grant, checked with
	 * Settings.System.canWrite; earlier versions need no runtime grant.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

    /**
     * True when no TelephonyManager is returned or the phone type is anything but PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
	    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    if ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
		    return true;
	    }
		return false;
    }

	// true if the cached file for the given uri exists on disk
	private boolean cacheFileExists(String uri) {
		// The short-circuit keeps a null or empty uri and an unbound cache service away from
		// getFilePath.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	// hands the given playlist to the service, keeping the service's current track and state where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service or no new playlist nothing happens; when the service holds no playlist
		// the new one is simply handed over.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null) {
				Playlist.prepare();
				// The callers in this class pass the playlist field, so this compares the
				// service's playlist with the new one. If they differ and are not even the same
				// playlist, the service keeps its own and the method returns.
				if (!existingPlaylist.isEqualTo(playlist)) {
					if (!existingPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current index is kept when it still points at the service's
					// current item; otherwise that item is looked up in the new playlist, first as
					// an item, then by uri. With index -1 and the item found at position 5 of the
					// new list, index becomes 5.
					int index = existingPlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(existingPlaylist.getItem(index), audioService.getCurrentItem())) {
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
					// An index the new playlist rejects as invalid leaves its current index
					// untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state so it reflects what is
				// actually happening.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Enables and fills the seek bar only when the service plays this playlist; otherwise the bar
	 * is disabled.
	 */
	private void updateSeekBar() {

		// Looked up on every call because onStop drops the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when the cached title view was
					// dropped, as after onStop or playTrackAt.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position of -1 means unknown and shows as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the one-second polling loop in seekUpdater while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, so progress set from code does not feed
						// back into the service; the time text follows the drag even when another
						// playlist is playing.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Only ringtone, notification and alarm types are accepted; TYPE_ALL and any other value throw
	 * IllegalArgumentException.
	 */
	private String getDescriptionForRingtoneType(int ringtoneType) {
		String description;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				description = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				description = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				description = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_ALL:
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return description;
	}

	/**
	 * Requires mounted external storage, a playlist and a valid index. Live streams are refused,
	 * and ringtones are refused on a device without telephony. Accepted requests go to
	 * SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(Audio272118.this, getString(R.string.unable_to_set_live_stream, getDescriptionForRingtoneType(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(Audio272118.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", audioItem);
				        intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio272118.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio272118.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getDescriptionForRingtoneType(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One click listener serves both buttons and decides by the which argument; the cancel
	 * listener covers back presses and touches outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(Audio272118.this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveListener)
			.setNegativeButton(android.R.string.cancel, positiveListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	// request codes: 1 ringtone, 2 notification sound, 3 alarm sound
	private void requestRingtonePermission(int ringtoneType, int trackIndex) {

		// store current values for use when permission granted
		pendingRingtoneType = ringtoneType;
		// The track index waits here because only the ringtone type travels as the permission
		// request code.
		pendingRequestCode = trackIndex;

		// Without storage permission, a rationale dialog comes first when Android asks for one;
		// otherwise the system prompt appears directly. Either way the request code is the
		// ringtone type 1 to 3, which onRequestPermissionsResult switches on.
		if (ContextCompat.checkSelfPermission(Audio272118.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio272118.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// tell user why permissions are needed
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {

								case AlertDialog.BUTTON_POSITIVE:
									// attempt to get permissions
									ActivityCompat.requestPermissions(Audio272118.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
									break;
								case AlertDialog.BUTTON_NEGATIVE:
								default:
									// behave as if user clicked cancel
									pendingRingtoneType = -1;
									pendingRequestCode = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// user cancelled, cannot set ringtone
							pendingRingtoneType = -1;
							pendingRequestCode = -1;
						}
					});
				return;
			}
			// use built-in call to get user permission
			ActivityCompat.requestPermissions(Audio272118.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);

		} else {

			// permission already granted, run immediately
			switch (ringtoneType) {
				// Types 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm
				// types; any other value does nothing.
				case 1:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					// NOP
					break;
			}

			// Cleared after running, so a later permission result cannot repeat the request.
			pendingRingtoneType = -1;
			pendingRequestCode = -1;

		}
	}

	/**
	 * Stores the pending request and explains why settings access is needed; OK opens the system
	 * write-settings screen for this package.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {

		// store current values for use when permission granted
		pendingRingtoneType = ringtoneType;
		pendingRequestCode = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case AlertDialog.BUTTON_POSITIVE:
				            // attempt to get permissions in OS settings
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
							// Request code 50 is matched in onActivityResult.
							startActivityForResult(intent, 50);
						    break;
						case AlertDialog.BUTTON_NEGATIVE:
						default:
							// behave as if user clicked cancel
							pendingRingtoneType = -1;
							pendingRequestCode = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// user cancelled
					pendingRingtoneType = -1;
					pendingRequestCode = -1;
				}
			});
	}

	/**
	 * The settings screen returns no grant flag, so canWriteSettings is asked again. If access was
	 * granted and a request is pending, the flow moves on to the storage permission step with the
	 * stored type and track.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 50) {
		    if (canWriteSettings()) {
			    // settings permission was granted in OS settings
				if ((pendingRingtoneType != -1) && (pendingRequestCode != -1)) {
					// set ringtone now
					requestRingtonePermission(pendingRingtoneType, pendingRequestCode);
				}
			} else {
			    // cannot set ringtone
	            pendingRingtoneType = -1;
	            pendingRequestCode = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 are the ringtone types used as request codes; an empty result array means the
	 * prompt was cancelled. Pending values are cleared after any result, including codes passed to
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		// handle requests granted by android permission mechanism
		switch (requestCode) {

			case 1: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
				} else {
					// permission denied, nothing we can do
				}
				break;
			}

			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
				} else {
					// permission denied, nothing we can do
				}
				break;
			}

			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingRequestCode, RingtoneManager.TYPE_ALARM);
				} else {
					// permission denied, nothing we can do
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingRequestCode = -1;
	}

	/**
	 * The group id names the action and the item id carries the track index, which
	 * onContextItemSelected decodes. Track info needs a non-null item, the ringtone entry also
	 * needs telephony, and the others depend on their enable flags.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackIndex) {

		if (playlist != null) {

			if (playlist.isValidIndex(trackIndex)) {

				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}

	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, appends the uri for
	 * remote items, and wraps the result in the listening_to string. Title Song, artist A, album B
	 * and no year give "Song (A, B)". Without a title the uri is used, or an empty string when
	 * that is missing too.
	 */
	private String getListeningToText(AudioItem audioItem) {

		String status = "";

		if (audioItem != null) {
			status = audioItem.title;
			if ((status != null) && (status.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear) {
					status = status + " (";
					if (hasArtist) {
						status = status + artist;
						if (hasAlbum) {
							status = status + ", " + album;
						}
						if (hasYear) {
							status = status + ", " + year;
						}
					} else if (hasAlbum) {
						status = status + album;
						if (hasYear) {
							status = status + ", " + year;
						}
					} else if (hasYear) {
						status = status + year;
					}
					status = status + ")";
				}
				if (audioItem.isRemote()) {
					if (status.length() > 0) {
						status += " ";
					}
					status = status + audioItem.uri;
				}
			} else {
				status = audioItem.uri;
				if ((status == null) || (status.length() == 0)) {
					status = "";
				}
			}
		}

		return getString(R.string.listening_to, status);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		// track index stored in item ID
		int trackIndex = menuItem.getItemId();
		// An item id of -1 carries no track, so the item goes to the superclass.
		if (trackIndex == -1) {
			// not handled
			return super.onContextItemSelected(menuItem);
		}

		// action depends on the group of the clicked context menu item
		switch (menuItem.getGroupId()) {

			case 1:
				// set as ringtone
				if (ringtoneEnabled) {
                    // Write-settings access is checked first; only once it is granted does the
                    // storage permission step run.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
				    } else {
					    requestWriteSettingsPermission(1, trackIndex);
				    }
				}
				break;

			case 2:
				// set as notification sound
				if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
				    } else {
						requestWriteSettingsPermission(2, trackIndex);
				    }
				}
				break;

			case 3:
				// set as alarm sound
				if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
				    } else {
						requestWriteSettingsPermission(3, trackIndex);
				    }
				}
				break;

			case 4:
				// share track
				if (shareEnabled) {
					// A missing playlist or item shows an error toast and sends no share intent.
					Intent share = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String text = getListeningToText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(Audio272118.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio272118.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
				}
				break;

			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
				// play selected track
				playTrackAt(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// pause if playing
				if ((audioService != null) && (playlist != null)) {
					// Acts only when the chosen row is the current track of the playlist the
					// service is playing.
					boolean isCurrentlyCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (isCurrentlyCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio272118.this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				// stop if playing
				if ((audioService != null) && (playlist != null)) {
					boolean isCurrentlyCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (isCurrentlyCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Audio272118.this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 18:
				// set position to start
				if ((audioService != null) && (playlist != null)) {
					// The service seeks to the start only for the current track, but the cached
					// progress of the track's uri is reset whenever the cache service is bound;
					// either change redraws the list.
					boolean updateAdapter = false;
					boolean isCurrentlyCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (isCurrentlyCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						updateAdapter = true;
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						updateAdapter = true;
					}
					if (updateAdapter) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 6:
				// show track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Showing the progress dialog triggers onPrepareDialog, which starts the
						// lookup for this item.
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case 12:
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Only cacheable, non-live items are downloaded; without a bound cache
						// service the request goes out as an intent, which starts that service.
						if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								// normal download, but don't autoplay
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								// normal download, but don't autoplay
								intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			}

			case 11:
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Same as group 12 except that the download plays when done.
						if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								// normal download and autoplay
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								// normal download and autoplay
								intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			}

			case 13:
			{
				// cancel download
				if (playlist != null) {
					// Cancelling needs the bound cache service; there is no intent fallback here.
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			}

			case 19:
			{
				// delete cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Deletion uses the bound cache service when present and otherwise sends a
						// DELETE intent.
						if (audioCacheService != null) {
							audioCacheService.deleteCacheFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Polls the service once a second while it plays; the loop ends when playback stops, the
	 * service field is null, or onStop has cleared seekBar.
	 */
	private Runnable seekUpdater = new Runnable() {

		@Override
		public void run() {

			if (audioService != null) {
				// update progress seekbar and timer
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
	 * saved by savePlaylistPosition.
	 */
	private void setupAdapter() {

		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272118));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// restore saved list position
			SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
			if (savedValues != null) {
				int listIndex = savedValues.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending play request starts the first track when the service is stopped, or paused
			// on a different playlist, and is cleared either way.
			if (playOnConnect && (playlist != null) && (audioService != null)) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
				playOnConnect = false;
			}
		}

	}

	@Override
	public void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play gives the service this playlist and plays its current index, or index 0 when there
		// is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio272118.this, audioService.getClass());
				int trackToPlay = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackToPlay);
				intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, Audio272118.this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio272118.this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// While the service plays this playlist, previous and next go to the service;
			// otherwise only the local selection moves and the list is redrawn.
			if (isPlayingCurrentPlaylist()) {
				// send previous intent if playing
				Intent intent = new Intent(audioService.getPreviousAction(), null, Audio272118.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio272118.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				// send next intent if playing
				Intent intent = new Intent(audioService.getNextAction(), null, Audio272118.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio272118.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
			// state.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each
			// step.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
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

	/**
	 * Selects the track first so the list shows it, then gives up when the adapter has no item at
	 * that index. Otherwise the service receives this playlist and a play intent for the index.
	 */
	private void playTrackAt(int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (audioItem == null) {
			return;
		}

		if (audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Audio272118.this, audioService.getClass());
			intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Dropping the title view makes updateSeekBar take the title from the service.
			trackTitleView = null;

			// When not bound, the same play intent is used to bind, and onServiceConnected then
			// refreshes the seek bar.
			if (!playerBound) {
				// bind will reset state and invoke updateSeekBar()
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}

		}
	}

	/**
	 * Id 2 is the track info dialog and id 3 the progress dialog of a running lookup; other ids go
	 * to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this)
					.setIcon(0)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the flag keeps the dialog from being restored after
							// re-creation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the lookup and removes the dialog, so the next
						// showDialog(3) builds a fresh one and runs onPrepareDialog again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. For id 2 it fills the info view from the trackInfo fields; for id
	 * 3 it starts the lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title shows the track_has_no_title text.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View header = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each of the artist, album, year, stream status and description sections shows
				// its heading, divider and text only when its value is non-empty, and hides all
				// three otherwise.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Scrolling is posted because the view has no layout yet; it restores
						// trackInfoScrollY.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams fetch an HTML page unless their uri matches lastBadHtml, in which case
			// empty metadata is shown at once.
			final AudioItem audioItem = gettingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// stream track info, get html file with url of shoutcast xml stream
					if (isNewBadHtml(audioItem.uri)) {
						gettingTrackInfoItem = audioItem;
						HtmlFetchTask.LoadCallback callback = new TrackDownloadListener(this, audioItem);
						HtmlFetchTask task = new HtmlFetchTask(callback);
						trackInfoTask = task;
						task.execute(audioItem.uri);
					} else {
						// no stream info available for this item
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
				} else {
					// file track info, read metadata from the track itself
					gettingTrackInfoItem = audioItem;
					// File tracks read metadata from the file itself: assets through a file
					// descriptor, any other uri through a stream task.
					TrackInfoCallback callback = new TrackInfoDialogCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try {
							// Asset paths get the playlist folder as prefix when one is set;
							// folder music and uri a.mp3 give music/a.mp3.
							String uri = audioItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(afd);
						} catch (IOException e) {
							// When the asset cannot be opened, the lookup state is cleared and the
							// item is shown without metadata.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, audioItem));
							}
						}
					} else {
						StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
				}
			} else if (handler != null) {
				// With no item to look up, the progress dialog is removed and the failure is
				// reported.
				handler.post(new UnableToGetTrackInfoRunnable(this));
			}
		}
	}

	//--- TRACK INFO ------------------------------------------------------------------------------

	/**
	 * Shows the play or pause button to match the service.
	 */
	void updateMediaButtons() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Forgets the finished lookup, so a cancel on the progress dialog no longer acts on it.
	 */
	void stopTrackInfoLookup() {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	/**
	 * Clears the lookup state at once, then on the UI thread removes the progress dialog, fills
	 * the info fields and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(3);

					String newline = System.getProperty("line.separator");

					// Data is available, display some or all of it
					if ((metadata == null) || (metadata == TrackMetadata.empty())) {
						// Without metadata only the item title is shown and the stream status is
						// blank.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// A song title goes under the item title after a blank line: item Radio
						// and song X give Radio, an empty line, then X. The status block lists
						// online state, current and unique listeners, peak, maximum and bitrate.
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = (metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast += newline;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are emptied, so their sections stay hidden in the
					// dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new lookup shows its dialog scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	//--- CLASSES ---------------------------------------------------------------------------------

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is ignored unless the service plays this playlist. STATE_CHANGED updates
		 * title, buttons, time and blinker by state and then redraws the list; position, text and
		 * error broadcasts update their own views.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
				intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; valueOf throws otherwise.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((progressBlinker != null) && (currentTimeView != null)) {
							progressBlinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped resets the position display to 0:00 and blanks the title unless it
					// already shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((progressBlinker != null) && (currentTimeView != null)) {
							progressBlinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if ((statusText != null) && !statusText.equals(Audio272118.this.getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if ((progressBlinker != null) && (currentTimeView != null)) {
							progressBlinker.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Pause halts the blinker.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.stop();
						}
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
				String text = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
				if ((text != null) && (text.length() != 0)) {
					// An empty text becomes no_track; a non-empty one is blanked while the service
					// is stopped and the title does not already read no_track.
					if ((audioService != null) && (audioService.getPlaybackState() == PlaybackState.Stopped) && (statusText != null) && !statusText.equals(Audio272118.this.getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the SetRingtoneService result and error actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action)) {
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the playlist manager's results to the screen and to the playback service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.sytabex.musikpopsunda.Audio272118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Worked out before the playlist is replaced, so it tells whether the service had
				// no playlist or held the old one.
				boolean playlistIsCurrent = ((audioService != null) &&
				                             ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

				// Modes are read before the swap so the new playlist gets the user's stored
				// choices.
				RepeatMode pendingRepeatMode = getRepeatMode();
				ShuffleMode pendingShuffleMode = getShuffleMode();

				Playlist audioItems = Audio272118_PlaylistManager.getCurrentPlaylist();
				if (audioItems != null) {

					playlist = audioItems;
					playlist.repeatMode = pendingRepeatMode;
					playlist.shuffleMode = pendingShuffleMode;

					syncServicePlaylist(playlist);

					setupAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The adopted playlist is saved back through the manager.
					savePlaylist();

	                // A service that held the old playlist, or none, is moved onto the new object.
	                if (playlistIsCurrent) {
	                    audioService.setPlaylist(playlist);
	                    audioService.startIndex = 0;
	                }

					updateSeekBar();

                    // While the service is paused on this list, the blinker is halted.
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == PlaybackState.Paused)) {
                        if (progressBlinker != null) {
		                    progressBlinker.stop();
		                }
                    }

				}

			} else if ("com.sytabex.musikpopsunda.Audio272118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

		        // No usable saved playlist exists, so it is rebuilt by expansion.
		        expandPlaylist();

			} else if ("com.sytabex.musikpopsunda.Audio272118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean playlistIsCurrent = ((audioService != null) &&
				                             ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

				RepeatMode pendingRepeatMode = getRepeatMode();
				ShuffleMode pendingShuffleMode = getShuffleMode();

				Playlist audioItems = Audio272118_PlaylistManager.getCurrentPlaylist();
                if (audioItems != null) {

					playlist = audioItems;
					playlist.repeatMode = pendingRepeatMode;
					playlist.shuffleMode = pendingShuffleMode;

					syncServicePlaylist(playlist);

					setupAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The manager saves after expanding, so unlike the loaded case no save is
					// started here.
					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();

            } else if ("com.sytabex.musikpopsunda.Audio272118.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.sytabex.musikpopsunda.Audio272118.PlaylistManager.broadcast.ERROR".equals(action)) {

				// Only an expansion error ends the refresh spinner; other error statuses leave it
				// running.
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

	/**
	 * Reconciles cache records with files on disk and with what the service plays. Work runs off
	 * the UI thread, and onPostExecute redraws the list on the UI thread when any record changed,
	 * unless the task was cancelled.
	 */
	final class AudioCacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio272118 activity;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean changed = false;
			// Needs a playlist and a bound cache service; otherwise it reports no change.
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean keepDownloads = CacheSettings.isCacheEnabled();
				boolean preloadQueued = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is the item each
					// row is matched against.
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
		            // isCancelled is checked on every pass, so onStop ends the loop early.
		            for (int i = 0; (i < count) && !isCancelled(); i++) {
		            	AudioItem audioItem = activity.playlist.getItem(i);
		            	if (audioItem != null) {
		                    String uri = audioItem.uri;
			                boolean isSameCurrentItem = audioItem.matches(currentItem);
		                    if (activity.audioCacheService.contains(uri)) {
		                    	CacheItem cacheItem = activity.audioCacheService.getItem(uri);
		                        if (cacheItem.downloaded) {
		                            // With caching disabled every downloaded record of this
		                            // playlist is cleared; with it enabled, only those whose file
		                            // is gone.
		                            boolean isDownloaded = keepDownloads ? activity.cacheFileExists(uri) : false;
		                            if (!isDownloaded) {
		                                activity.audioCacheService.setDownloaded(uri, false);
						                changed = true;
									}
		                        }
		                        CacheState state = cacheItem.state;
		                        // Queued, cacheable non-live items are downloaded without autoplay
		                        // when auto-download is on.
		                        if (preloadQueued && (state == CacheState.QUEUED)) {
		                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
		                                activity.audioCacheService.download(audioItem.uri, false, false);
									}
		                        } else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
			                        // if stream is playing but no longer the active track in the service, then set its status to stopped
			                        if (!isSamePlaylist || !isSameCurrentItem) {
			                            // A record still marked playing or streaming that is no
			                            // longer the service's current track is marked stopped.
			                            activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
							            changed = true;
			                        }
		                        }
							}
			                // The service's current track is marked streaming, playing or paused
			                // to match the service.
			                if (isSamePlaylist && isSameCurrentItem) {
				                if (activity.audioService.isPlaying()) {
						            if (activity.audioService.isStreaming()) {
		                                activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
						                changed = true;
					                } else {
		                                activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
						                changed = true;
					                }
				                } else if (activity.audioService.isPaused()) {
		                            activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
						            changed = true;
					            }
			                }
		            	}
		            }
		        } else {
		        	// track downloads without affecting playback
					int count = activity.playlist.size();
		            // With no playback service, only the downloaded flags are checked.
		            for (int i = 0; (i < count) && !isCancelled(); i++) {
		            	AudioItem audioItem = activity.playlist.getItem(i);
		            	if (audioItem != null) {
		                    String uri = audioItem.uri;
		                    if (activity.audioCacheService.contains(uri)) {
		                    	CacheItem cacheItem = activity.audioCacheService.getItem(uri);
		                        if (cacheItem.downloaded) {
		                            boolean isDownloaded = keepDownloads ? activity.cacheFileExists(uri) : false;
		                            if (!isDownloaded) {
		                                activity.audioCacheService.setDownloaded(uri, false);
						                changed = true;
									}
		                        }
		                    }
		                }
		            }
		        }
		    } else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task leaves the list untouched.
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

	}
}
