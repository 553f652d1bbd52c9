package com.sytabex.musikpopsunda;

import android.annotation.SuppressLint;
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
import android.content.res.AssetManager;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio272230 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Lower-cases the literal before appending the suffix, so the result is always "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	private static boolean enabledFlag = true;
	/**
	 * Static, so every instance of this activity shares it; isParentReachable asks it whether the
	 * parent screen can be reached under the "material" key.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio272230_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Set only when a real swatch arrives (not -1); it then becomes the background of the music
	 * control bar.
	 */
	private int toolbarSwatchColor;
	/**
	 * -1 means not resolved yet; onCreate fills it from AppUtils once, and the share paths pass it
	 * to AppUtils.getAppName for the fallback text.
	 */
	int defaultColor = -1;

	/**
	 * -1 is the "no swatch" value: the control bar then keeps its layout background, but the icons
	 * and texts are still recoloured through applyToolbarColors, where a themeColor of -1 means
	 * "derive from the toolbar theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(themeColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Last text written to the track title; it is kept even when the view is missing so it
	 * survives recreation through the "StatusText" key and can be compared with the no_track
	 * string.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * True when the track resource arrays have to be expanded by the playlist manager; it then
	 * governs loading in onCreate, re-expanding in onRestart, saving in onStop and whether the
	 * refresh menu item exists.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshAdapter or player connection starts track 0 and clears the flag
	 * again; onCreate resets it to false.
	 */
	private boolean reloadOnResume;
	/**
	 * Set when the framework asks for a retained non-configuration instance and reset in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null whenever the menu is not built yet or the playlist is not expandable; showRefreshAction
	 * and hideRefreshAction act on it only when present.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
	 * it later; it is also saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshSpinning;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Track-info dialog state; all of these are written in onSaveInstanceState and read back in
	 * onCreate so an open dialog is rebuilt with the same text and scroll offset.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView; // Used as dialog custom view
	/**
	 * Background task fetching info for pendingInfoItem; cancelled when the progress dialog is
	 * cancelled and in onDestroy, and cleared by showTrackInfo.
	 */
	TrackInfoTask infoTask;
	/**
	 * Track whose info is being fetched; non-null means the progress dialog (id 3) should run a
	 * fetch, and it is saved under "GettingTrackInfo".
	 */
	AudioItem pendingInfoItem;
	/**
	 * Compared against a track uri by isNewStatusHtml; volatile so a write on one thread is seen
	 * by reads on another.
	 */
	volatile String lastBadHtml;
	private Playlist playlist;
	private CacheSession playlistDialog;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SetRingtoneReceiver setRingtoneReceiver;
	private CacheStatusTask cacheStatusTask;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Which sound type is being set while permissions are asked: 1 ringtone, 2 notification, 3
	 * alarm, -1 none; pendingPermissionAction holds the playlist row index for the same request.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionAction = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast so each message replaces the text of the last one.
	 */
	private Toast toast;
	/**
	 * ARGB white with alpha 0xDF (223 of 255); used until applyToolbarColors picks a theme or
	 * swatch colour.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * -1 asks for the primary colour of the toolbar theme; if that theme attribute resolves to 0,
	 * primaryColor keeps its previous value. Play, pause, previous, next and both time texts use
	 * the primary colour, while the shuffle and repeat indicators use the secondary one until
	 * their update methods recolour an active mode.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryColor = color;
		}
		// The secondary colour starts equal to the primary one and is only refined when a toolbar
		// theme exists.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		// Every lookup is null-checked because the control bar comes from a ViewStub and may not
		// have been inflated.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(primaryColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(primaryColor);
		}
	}

	/**
	 * True only when the player is bound, this screen has a playlist and the service is playing
	 * that same playlist; receivers, the seek bar and the prev/next buttons use it to ignore
	 * playback of other playlists.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Null is never new; any other uri counts as new unless it equals lastBadHtml, so while
	 * lastBadHtml is null every non-null uri is new.
	 */
	private boolean isNewStatusHtml(String statusHtml) {
		return ((statusHtml != null) && !statusHtml.equals(lastBadHtml));
	}

	/**
	 * False when the cache service is not bound or the url is null or empty; otherwise it checks
	 * on disk for the path the cache service reports, which CacheStatusTask does on its background
	 * thread.
	 */
	private boolean isCacheFilePresent(String url) {
		return (audioCacheService != null) && (url != null) && (url.length() > 0) && new File(audioCacheService.getFilePath(url)).exists();
	}
	
	/**
	 * From API 23 the write-settings permission is granted per app by the user; older releases
	 * have no such runtime check, so this returns true there.
	 */
	@SuppressLint("NewApi")
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Stores both codes before asking so onActivityResult (request 50) can resume the ringtone
	 * flow after the user returns from the system settings screen; declining or cancelling clears
	 * them.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int actionCode) {
		pendingPermissionRequest = requestCode;
		pendingPermissionAction = actionCode;
		String request = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// showConfirmDialog wires this listener to both buttons, so the default branch is
				// the negative button.
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package part must be this app's own package so the system screen toggles
					// permission for this app.
					intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
					// 50 is the request code onActivityResult looks for to resume the pending
					// ringtone request.
					startActivityForResult(intent, 50);
					break;
				default:
					pendingPermissionRequest = -1;
					pendingPermissionAction = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				pendingPermissionRequest = -1;
				pendingPermissionAction = -1;
			}
		};
		showConfirmDialog(request, listener, cancelListener);
	}

	/**
	 * Starts from true, so a missing TelephonyManager still counts as a phone; only
	 * PHONE_TYPE_NONE turns it off, which hides the ringtone menu item and blocks setting a
	 * ringtone.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}

		return hasTelephony;
	}

	/**
	 * Second gate after write settings: external storage write permission. Denied with rationale
	 * shows a dialog first, denied without rationale requests directly, and granted acts at once
	 * and clears the pending codes. The request code doubles as the permission request code, so
	 * onRequestPermissionsResult cases 1 to 3 map back to the sound type; for example, alarm on
	 * row 4 stores 3 and 4 and ends in setRingtoneFromItem(4, TYPE_ALARM).
	 */
	private void prepareRingtoneSet(final int requestCode, final int actionCode) {
		pendingPermissionRequest = requestCode;
		pendingPermissionAction = actionCode;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio272230.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
							break;
						default:
							pendingPermissionRequest = -1;
							pendingPermissionAction = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						pendingPermissionRequest = -1;
						pendingPermissionAction = -1;
					}
				};
				String request = getString(R.string.file_save_permission_request);
				showConfirmDialog(request, listener, cancelListener);
			} else {
				// The result arrives in onRequestPermissionsResult under the same request code.
				ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Permission already held, so the stored request code picks the sound type right away.
			switch (pendingPermissionRequest) {
			case 1:
				setRingtoneFromItem(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionAction = -1;
		}
	}

	/**
	 * An empty grant array means the request was interrupted, so nothing is set; a denial also
	 * sets nothing. The pending codes are cleared after every result, including codes passed on to
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionAction = -1;
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the button constant;
	 * pressing back or touching outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder = dialogBuilder.setMessage(message);
		dialogBuilder = dialogBuilder.setPositiveButton(android.R.string.ok, clickListener);
		dialogBuilder = dialogBuilder.setNegativeButton(android.R.string.cancel, clickListener);
		dialogBuilder = dialogBuilder.setOnCancelListener(cancelListener);
		Dialog confirmDialog = dialogBuilder.create();
		confirmDialog.show();
	}

	/**
	 * The control-bar stub is inflated before the buttons are looked up, because those buttons
	 * live inside the inflated layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio272230_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root's id as declared in the layout instead of replacing
			// it with an id set on the stub.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflatedStub = stub.inflate();
			// Hides the stub when inflation produced no view; a null stub means it is already
			// inflated or absent, and that step is skipped.
			if (inflatedStub == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Used without a null check, so the content layout must contain R.id.recycler; playTrackAt
		// and the receivers depend on it too.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = AppUtils.getDefaultColor(this);
		}
		
		// restoringTrackInfo is true when a fetch was in progress (pendingInfoItem restored) or
		// the dialog was open; the keys here must match those written in onSaveInstanceState.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = (pendingInfoItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Re-applies the last title text after recreation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		reloadOnResume = false;
		// Only starts playlist work when the manager is idle; otherwise the job already running
		// (for example across a rotation) reports through PlaylistManagerReceiver once onStart
		// registers it.
		if (!Audio272230_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio272230_track_types, R.array.Audio272230_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 = 24 × 60 × 60 × 1000 milliseconds.
				long maxAgeMillis = 86400000; // 24h in milliseconds
				// When track info is shown or being restored the age limit passed on becomes 0
				// instead of 24h.
				if (showingTrackInfo || restoringTrackInfo) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// keyed like the expanded one and carrying the stored shuffle and repeat modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio272230/playlist_755302_544913_272230";
				expander = expander.fromResources(this, R.array.Audio272230_track_files, R.array.Audio272230_track_titles, R.array.Audio272230_track_descriptions, R.array.Audio272230_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// On recreation playlistExpandable and needRefreshAction came from the bundle; only a
			// fresh start recomputes them here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio272230_track_types, R.array.Audio272230_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Restarts the spinner so the refresh item shows progress for the running expansion.
			if (Audio272230_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adViewContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attach(this, adViewContainer);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// Remembered in lastRotation; -1 stays when no display is returned.
			lastRotation = display.getRotation();
		}

		// Theme colours apply at once; onToolbarSwatchReady may recolour later.
		applyToolbarColors(-1);
	}

	/**
	 * Reads the mode name from the preferences file it shares with loadRepeatMode and
	 * setShuffleMode, defaulting to SEQUENTIAL when the key is missing; valueOf throws
	 * IllegalArgumentException on an unknown stored name. The playlist, service and SEQUENTIAL
	 * fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode storedShuffleMode = null;
		SharedPreferences prefs = null;
		prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			storedShuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		if (storedShuffleMode == null) {
			if (playlist != null) {
				storedShuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				storedShuffleMode = audioService.getShuffleMode();
			} else {
				storedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return storedShuffleMode;
	}

	/**
	 * Same scheme as loadShuffleMode for the "REPEAT_MODE" key with OFF as default; setRepeatMode
	 * writes this key.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode storedRepeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			storedRepeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		if (storedRepeatMode == null) {
			if (playlist != null) {
				storedRepeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				storedRepeatMode = audioService.getRepeatMode();
			} else {
				storedRepeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return storedRepeatMode;
	}

	/**
	 * Asks the manager service to read the JSON file no older than maxAge; the answer comes back
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.sytabex.musikpopsunda.Audio272230.PlaylistManager.action.LOAD", null, this, Audio272230_PlaylistManager.class);
		loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272230_playlist.json");
		loadIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * The playlist is handed over through the manager's static setCurrentPlaylist before the
	 * service starts, because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.sytabex.musikpopsunda.Audio272230.PlaylistManager.action.SAVE", null, this, Audio272230_PlaylistManager.class);
		saveIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272230_playlist.json");
		Audio272230_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Seeds the manager with an empty playlist carrying this screen's key and stored modes, then
	 * passes the four resource ids to expand. SAVE_AFTER_EXPANDING makes the manager write the
	 * file itself, so the PLAYLIST_EXPANDED branch does not save again; the application context
	 * keeps the intent independent of this activity instance.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.sytabex.musikpopsunda.Audio272230.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272230_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio272230/playlist_755302_544913_272230";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Audio272230_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272230_track_files);
		expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272230_track_titles);
		expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272230_track_descriptions);
		expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272230_track_types);
		expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272230_playlist.json");
		expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Before the menu exists it only sets refreshSpinning, which onCreateOptionsMenu later checks
	 * to start the spinner.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}
	
	/**
	 * refreshSpinning is cleared even without a menu item so a pending spinner request is dropped.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}
	
	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * back to the row index savePlaybackPosition stored. With reloadOnResume set, it starts track
	 * 0 when the service is stopped, or paused on a different playlist, and then clears the flag.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272230);
				recyclerView.setAdapter(adapter);
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int topItemIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(topItemIndex);
				}
			}
			if ((reloadOnResume) && (playlist != null) && (audioService != null)) {
				boolean match = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && !match)) {
					playTrackAt(0);
				}
				reloadOnResume = false;
			}
		}
	}
	
	/**
	 * Only expandable playlists are refreshed: a stored EXPANDED status re-runs expansion, SAVED
	 * reloads with the 24h limit, and any other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio272230_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000); // 24h in milliseconds
			}
		}
	}

	/**
	 * Stores the first fully visible row (-1 when none is fully visible, saved as 0) and, with a
	 * playlist, its playback state name and current index; commit writes synchronously. Runs from
	 * onPause and before a manual refresh.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int topItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topItemIndex == -1) {
				topItemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topItemIndex);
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
	 * statusText is updated even when the view cannot be found, so the text still survives
	 * recreation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		// The view is looked up lazily and cached; onStop and playTrackAt clear the cache so the
		// next call finds the current view.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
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
	 * Each tick toggles the current-time text to flag a paused track: blinkVisible starts false,
	 * so tick 1 hides it, tick 2 shows it, and so on. The callers that stop it also set the view
	 * visible again.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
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
	
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity; track-info callbacks post dialog work
	 * through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Re-posts itself every 1000 ms while the service reports playing and stops as soon as it does
	 * not. onStop nulls seekBar, so the next tick fails the null check and the loop ends.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// -1 is treated as "no position" and shown as 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						String positionText = TimeFormatter.format(currentPosition);
						setCurrentTime(positionText);
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Looks the seek bar up again on each call and enables it only while the service plays this
	 * playlist. The maximum comes from the service's duration, and position and duration are
	 * formatted the same way, with -1 shown as 0:00. The title is filled from the service only
	 * while trackTitleView is null, that is after onStop or playTrackAt cleared it.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
			if ((audioService != null) && isPlayingCurrentPlaylist) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						String positionText = TimeFormatter.format(currentPosition);
						setCurrentTime(positionText);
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
					// Starts the periodic updater only for a playing track; a paused track keeps a
					// static position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only user drags seek, and the playlist check is repeated at drag time
						// because playback may have switched to another playlist since the
						// listener was set.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								String positionText = TimeFormatter.format(progress);
								setCurrentTime(positionText);
							}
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
	 * Exactly one of play and pause is visible: pause only when playing and the service's playlist
	 * is this one, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean canPlay = (isPlaying && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (canPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (canPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The binder carries a reference to the service itself. On connect: refresh the seek bar,
	 * blink if paused, then sync playlists. An empty service gets our playlist without autoplay; a
	 * service already holding the same playlist gives us its instance so index and state are
	 * shared, and the adapter is repointed; a service with a different playlist is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkRunner != null) {
					blinkRunner.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if ((playlist.isSameAs(servicePlaylist))) {
						// From here on this screen and the service share the same Playlist object,
						// which setShuffleMode relies on to avoid shuffling twice.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				if (reloadOnResume) {
					playTrackAt(0);
					reloadOnResume = false;
				}
			}
			// The indicators come from the stored preferences, not the service's modes.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}
		
		// Only the flag is cleared; audioService keeps its last reference.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, names this screen's cache file and starts one CacheStatusTask; onStop cancels
	 * it, and the next bind starts a new one.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.requestCacheFile("Audio272230_cache.dat");
			cacheStatusTask = new CacheStatusTask();
			cacheStatusTask.activity = Audio272230.this;
			cacheStatusTask.execute();
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			playlistDialog = null;
		}
	};
	
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	
	/**
	 * Reconciles cache-service entries with the files on disk and the player's state off the UI
	 * thread; the activity field must be set before execute.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio272230 activity;	
		
		@Override
		protected final Object doInBackground(Object[] inputData) {
			// For each track the cache knows, with the player bound: clear downloaded when caching
			// is off or the file is gone; start a queued download if auto-download is on and the
			// track is cacheable and not live; mark PLAYING or STREAMING entries STOPPED unless
			// they are the current track. The current track then gets STREAMING, PLAYING or
			// PAUSED, and the Boolean result says whether anything changed.
			boolean dataChanged = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = (isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
					final int limit = activity.playlist.size();
					// isCancelled is checked each iteration, so cancel(true) from onStop ends the
					// scan early.
					for (int i = 0; (i < limit) && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String url = track.uri;
							boolean isCurrentTrack = track.matches(currentTrack);
							if (activity.audioCacheService.contains(url)) {
								CacheItem item = activity.audioCacheService.getItem(url);
								// With caching disabled, every entry still marked downloaded is
								// cleared even when its file exists, because cacheEnabled is
								// false.
								if (item.downloaded && !(cacheEnabled && activity.isCacheFilePresent(url))) {
									activity.audioCacheService.setDownloaded(url, false);
									dataChanged = true;
								}
								CacheItem.CacheState dlStatus = item.state;
								if (autoDownload && (dlStatus == CacheItem.CacheState.QUEUED)) {
									if (track.isCacheable() && !track.type.isLiveStream()) {
										activity.audioCacheService.download(track.uri, false, false);
									}
								} else if ((dlStatus == CacheItem.CacheState.PLAYING) || (dlStatus == CacheItem.CacheState.STREAMING)) {
									if (!isPlaying || !isCurrentTrack) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										dataChanged = true;
									}
								}
							}
							if (isPlaying && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										dataChanged = true;
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										dataChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the downloaded flags are reconciled.
					final int limit = activity.playlist.size();
					for (int i = 0; (i < limit) && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String url = track.uri;
							if (activity.audioCacheService.contains(url) && activity.audioCacheService.getItem(url).downloaded
									&& !(cacheEnabled && activity.isCacheFilePresent(url))) {
								activity.audioCacheService.setDownloaded(url, false);
								dataChanged = true;
							}
						}
					}
				}
			}
			return new Boolean(dataChanged);
		}

		/**
		 * Runs on the UI thread and repaints the rows only when something changed and the task was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean reallyChanged = ((Boolean)result).booleanValue();
			if (!isCancelled() && reallyChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
	
	/**
	 * serviceBindRequested blocks a second bind while the first connection is still pending;
	 * onStop resets it after unbinding. Each receiver is registered only when its field is null,
	 * and onStop nulls them, so exactly one registration exists per start.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
				// Player type 0 is sent here and in the play button path.
				intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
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
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.Audio272230.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272230.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272230.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Uses whatever audioService reference is held at this point; the connection callback
		// refreshes again once binding completes.
		refreshSeekBar();
	}

	/**
	 * Undoes onStart in reverse: saves an expandable playlist unless the manager is already saving
	 * or expanding, cancels the cache task, unbinds both services and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio272230_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			// Reset so the next onStart binds again.
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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
		// Cleared views are looked up afresh next time, and refreshSeekBar may then set the title
		// again from the service.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
		if (blinkRunner != null) {
			blinkRunner.stop();
		}
		// Leaves the time text visible in case blinking stopped on a hidden frame.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position whenever the screen leaves the foreground, ahead of onStop.
		savePlaybackPosition();
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return(super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneFileType) {
		String ringtoneTypeName;
		switch (ringtoneFileType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw(new IllegalArgumentException("Invalid type: " + ringtoneFileType));
		}
		return ringtoneTypeName;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
	 * live stream, and telephony for ringtones only (notification and alarm sounds work without
	 * it). Passing all checks hands the item, the playlist folder and the type to
	 * SetRingtoneService, which reports through SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int index, int ringtoneFileType) {
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (mounted) {
			AudioItem selected = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					selected = playlist.getItem(index);
				}
				if (selected != null) {
					if (selected.type.isLiveStream()) {
						String ringtoneTypeName = getRingtoneTypeName(ringtoneFileType);
						String liveText = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
						Toast toast = Toast.makeText(Audio272230.this, liveText, Toast.LENGTH_LONG);
						toast.show();
					} else if (!hasTelephony() && (ringtoneFileType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(Audio272230.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", selected);
						intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", ringtoneFileType);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio272230.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio272230.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneTypeName = getRingtoneTypeName(ringtoneFileType);
			String noStorageText = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			Toast toast = Toast.makeText(Audio272230.this, noStorageText, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Checks the radio item that matches the stored modes every time the menu opens; any shuffle
	 * mode other than SEQUENTIAL marks "on", and any unknown repeat mode falls back to "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int checkId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeItem = submenu.findItem(checkId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int checkId = R.id.repeat_mode_off;
				switch(repeatMode) {
				case OFF:
					checkId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkId = R.id.repeat_mode_all;
					break;
				default:
					checkId = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatModeItem = submenu.findItem(checkId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return(super.onPrepareOptionsMenu(menu));
	}
	
	/**
	 * Keys mirror those read in onCreate. The scroll offset is captured only while the dialog is
	 * open and its view exists; pendingInfoItem is written only when set, so a missing key
	 * restores as null.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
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
	 * -1 until onCreate reads the display rotation.
	 */
	private int lastRotation = -1;

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Managed dialogs: 2 shows track info, 3 is the progress dialog shown while info is fetched.
	 * Both are filled in onPrepareDialog, which runs on every showDialog call.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2: {
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
			// views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setIcon(0).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag stops the dialog from being reopened after the next
						// recreation.
						showingTrackInfo = false;
					}
				
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				
				}).create();
			break;
		}
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling aborts the fetch and removes the dialog, so the next
					// showDialog(3) builds a fresh one and onPrepareDialog starts a new fetch.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(3);
					}
				}
				
			});
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return(dialog);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fields are filled only while showingTrackInfo is set, which showTrackInfo sets before
		// calling showDialog(2). Each of artist, album, year, trackInfoShoutcast and description
		// hides its heading, divider line and text when empty, and an empty title shows the
		// track_has_no_title string.
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, once the description has a
						// height; it is only restored when a description is shown.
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
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewStatusHtml(item.uri)) {
						pendingInfoItem = item;
						HtmlFetchTask.LoadCallback controller = new HtmlFetchTask.LoadCallback() {
							public void onLoaded(TrackMetadata trackResult) {
								String statusHtml = item.uri;
								// Re-checked on arrival because lastBadHtml may have changed while
								// the fetch ran.
								if (isNewStatusHtml(statusHtml)) {
									showTrackInfo(item, trackResult);
								}
							}

							public void onError(String html, int code) {
							}
						}; 
						HtmlFetchTask remoteTrackInfoTask = new HtmlFetchTask(controller);
						infoTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingInfoItem = item;
					// The callback ignores its TrackInfo and opens the dialog with
					// TrackMetadata.empty(), so only the item's own title and description appear.
					TrackInfoCallback controller = new TrackInfoCallback() {
						public void onTrackInfo(TrackInfo trackInfo) {
							showTrackInfo(item, TrackMetadata.empty());
						}
					}; 
					if (item.isAsset()) {
						AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(controller);
						infoTask = assetTrackInfoTask;
						try {
							String assetId = item.uri;
							String assetFile = assetId;
							// Assets sit under the playlist folder when one is set: folder "music"
							// and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens the
							// uri as is.
							String assetFolder = playlist != null ? playlist.folder : null;
							if ((assetFolder != null) && !("".equals(assetFolder))) {
								assetFile = assetFolder + "/" + assetId;
							}
							AssetManager assets = getAssets();
							AssetFileDescriptor assetFd = assets.openFd(assetFile);
							assetTrackInfoTask.execute(new AssetFileDescriptor[] { assetFd });
						} catch(IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						StreamTrackInfoTask fileTrackInfoTask = new StreamTrackInfoTask(controller);
						infoTask = fileTrackInfoTask;
						fileTrackInfoTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item, for example after a restore, the progress dialog is
				// removed on a later pass rather than while it is being prepared.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Without metadata the title is the item's and trackInfoShoutcast is empty, which hides that
	 * row. With metadata a non-empty song name is appended after two line separators, so "Radio"
	 * and "Song" become "Radio\n\nSong" where the separator is "\n"; the status text joins online
	 * state, current/unique, peak and max listeners and bitrate. Artist, album and year are always
	 * emptied, so those rows stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata trackResult) {
		String separator = System.getProperty("line.separator");
		StringBuilder builder = new StringBuilder();
		if ((trackResult == null) || (trackResult == TrackMetadata.empty())) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String trackName = trackResult.getSongTitle();
			if (trackName.length() > 0) {
				trackInfoTitle = item.title + separator + separator + trackName;
			} else {
				trackInfoTitle = item.title;
			}
			String onlineText = getString(R.string.metadata_status_offline);
			if (trackResult.online != 0) {
				onlineText = getString(R.string.metadata_status_online);
			}
			builder.append(onlineText).append(separator);
			String listenerText = getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners);
			builder.append(listenerText).append(separator);
			String peakText = getString(R.string.metadata_peak_listeners, trackResult.peakListeners);
			builder.append(peakText).append(separator);
			String maxText = getString(R.string.metadata_max_listeners, trackResult.maxListeners);
			builder.append(maxText).append(separator);
			String bitrateText = getString(R.string.metadata_bitrate, trackResult.bitrate);
			builder.append(bitrateText);
			trackInfoShoutcast = builder.toString();
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * May be called from task callbacks, so only the task fields are cleared directly and the
	 * dialog work is posted. The posted step removes the progress dialog, fills the fields, resets
	 * the scroll to the top, and sets showingTrackInfo before showDialog(2) because
	 * onPrepareDialog fills only when that flag is set.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata trackResult) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, trackResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewStatusHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * With a title, album, artist and year join in parentheses: "Song", album "A", artist "B", no
	 * year gives "Song (A, B)", and a remote item appends " " plus its uri. Without a title the
	 * uri alone is used, and a null item gives an empty label. The result is wrapped in the
	 * listening_to format.
	 */
	private String getTrackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			label = item.title;
			if ((label != null) && (label.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					label += " (";
					if (hasAlbum) {
						label += album;
						if (hasArtist) {
							label += ", " + artist;
						}
						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasArtist) {
						label += artist;
						if (hasYear) {
							label += ", " + year;
						}
					} else {
						if (hasYear) {
							label += year;
						}
					}
					label += ")";
				}
				if (item.isRemote()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += item.uri;
				}
			} else {
				String path = item.uri;
				if ((path != null) && (path.length() > 0)) {
					label = item.uri;
				} else {
					label = "";
				}
			}
		}
		label = getString(R.string.listening_to, label);
		return label;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is forced into the toolbar when enabled and removed otherwise.
		if (shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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
		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu was built starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Group id selects the action and item id carries the row position, as onCreateContextMenu
	 * adds them (groups 1, 2, 3, 4 and 6 there). A handled group returns true, an unknown group
	 * returns the superclass result, and INVALID_POSITION also goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean dispatchToSuper = true;

		final int position = item.getItemId();
		final int category = item.getGroupId();
		if (position != ListView.INVALID_POSITION) {
			switch(category) {
			case 17:
			    // Stop and pause (16) act only when the row is the service's current track of this
			    // same playlist.
			    if ((audioService != null) && (playlist != null)
			    		&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
			    	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			    }
			    break;
			case 16:
			    if ((audioService != null) && (playlist != null)
			    		&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
			    	startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			    }
			    break;
			case 15:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 14:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Cancels the row's download through the bound cache service and does nothing when it
			// is not bound.
			case 13:
				if (playlist != null) {
					if (audioCacheService != null) {
						final AudioItem selected = playlist.getItem(position);
						if (selected != null) {
							audioCacheService.cancelDownload(selected.uri);
						}
					}
				}
				break;
			// Downloads only cacheable, non-live tracks; without a bound cache service the same
			// request goes through a DOWNLOAD intent to AudioCacheService.
			case 12:
				if (playlist != null) {
					final AudioItem selected = playlist.getItem(position);
					if (selected != null) {
			    		if (selected.isCacheable() && !selected.type.isLiveStream()) {
			    			if (audioCacheService != null) {
				    			audioCacheService.download(selected.uri, false, false);
			    			} else {
			        			Intent downloadIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    	            downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", selected.uri);
			    	            downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
			    	    		startService(downloadIntent);
			    			}
			    		}
					}
				}
				break;
			// Same as group 12 except for true as the last download argument and AUTOPLAY true in
			// the fallback intent.
			case 11:
				if (playlist != null) {
					final AudioItem selected = playlist.getItem(position);
					if (selected != null) {
			    		if (selected.isCacheable() && !selected.type.isLiveStream()) {
			    			if (audioCacheService != null) {
				    			audioCacheService.download(selected.uri, false, true);
			    			} else {
			        			Intent downloadIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    	            downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", selected.uri);
			    	            downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
			    	    		startService(downloadIntent);
			    			}
			    			getEventName();
			    			getActivityTitleForAnalytics();
			    		}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					final AudioItem selected = playlist.getItem(position);
					if (selected != null) {
			    		if (audioCacheService != null) {
			    			audioCacheService.deleteCacheFile(selected.uri);
			    		} else {
			        		Intent deleteIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			    			deleteIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", selected.uri);
			    			startService(deleteIntent);
			    		}
					}
				}
				break;
			// Resets the row to the start: the current track also seeks to 0, and the cache
			// progress drops to 0 whenever the cache service is bound; the rows repaint only when
			// something was reset.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean refreshView = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						refreshView = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						refreshView = true;
					}
					if (refreshView) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(position);
					if (selected != null) {
						selected.type.isLiveStream();
						// The progress dialog's onPrepareDialog picks this item up and starts the
						// fetch.
						pendingInfoItem = selected;
						showDialog(3);
					}
				}
				break;
			// Setting a sound first needs write-settings access, which may detour through the
			// system settings screen, then the storage permission inside prepareRingtoneSet.
			case 3:
				if (!alarmSoundEnabled) {
					break;
				}
				boolean alarmFileWriteable = canWriteSettings();
				if (!alarmFileWriteable) {
					requestWriteSettingsPermission(3, position);
				} else {
					prepareRingtoneSet(3, position);
				}
				break;
			case 2:
				if (!notificationSoundEnabled) {
					break;
				}
				boolean notificationFileWriteable = canWriteSettings();
				if (!notificationFileWriteable) {
					requestWriteSettingsPermission(2, position);
				} else {
					prepareRingtoneSet(2, position);
				}
				break;
			case 1:
				if (!ringtoneEnabled) {
					break;
				}
				boolean ringtoneFileWriteable = canWriteSettings();
				if (!ringtoneFileWriteable) {
					requestWriteSettingsPermission(1, position);
				} else {
					prepareRingtoneSet(1, position);
				}
				break;
			// Shares the row's label, or the app name when the label is empty; a missing item or
			// playlist shows an error toast and shares nothing.
			case 4:
				if (!shareEnabled) {
					break;
				}
				String shareText = null;
				if (playlist != null) {
					AudioItem selected = playlist.getItem(position);
					if (selected != null) {
						shareText = getTrackLabel(selected);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));					
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
				if (shareText != null) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(shareIntent);
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			dispatchToSuper = false;
		}
		if (dispatchToSuper) {
			dispatchToSuper = !super.onContextItemSelected(item);
		}
		return !dispatchToSuper;
	}

	/**
	 * OFF draws the plain icon in the secondary colour; ONE_TRACK switches to the repeat-one icon
	 * and ALL_TRACKS to the plain icon, both in the primary colour, so an active mode stands out.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode playlistMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch(playlistMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service, this playlist and the indicator, then persists it under
	 * "REPEAT_MODE" for loadRepeatMode; a null or empty toast string stays silent, as the menu
	 * path passes null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = null;
		prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String modeName = mode.name();
				editor.putString("REPEAT_MODE", modeName);
				editor.commit();
			}
		}
		if ((toastString != null) && (toastString.length() > 0)) {
			showToast(toastString);
		}
	}
	
	/**
	 * SHUFFLE only recolours and keeps whatever drawable is set; the other modes reset the icon
	 * and use the secondary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
		ImageButton shufleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shufleIndicator != null) {
			switch(playlistMode) {
			case SEQUENTIAL:
				shufleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shufleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shufleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shufleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shufleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Shuffles this playlist, then the service's copy only when its order does not already match
	 * ours. When both are the same object, shared since onServiceConnected, shuffling ours already
	 * reordered it, so hasSameOrder holds and no second shuffle happens. The mode is stored under
	 * "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean playlistsMatch = false;
				if (playlist != null) {
					playlistsMatch = servicePlaylist.hasSameOrder(playlist);
				}
				if (!playlistsMatch) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = null;
		prefs = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String modeName = mode.name();
				editor.putString("PLAYLIST_MODE", modeName);
				editor.commit();
			}
		}
		if ((toastString != null) && (toastString.length() > 0)) {
			showToast(toastString);
		}
	}

	/**
	 * The Toast is created once and reused, so a newer message replaces the text of the current
	 * one.
	 */
	private void showToast(String toastString) {
		if ((toastString != null) && (toastString.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastString);
				toast.show();
			}
		}
	}
	
	/**
	 * Marks the index current, reads the item through the adapter (recyclerView must exist), then
	 * hands this playlist to the service and sends the play action with TRACK_INDEX. An unbound
	 * player is bound with the same intent, and the connection callback refreshes the seek bar; a
	 * bound one refreshes at once.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem selected = null;
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			selected = (AudioItem) adapter.getItem(index);
		}
		if (selected != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
		        final Intent streamIntent = new Intent(audioService.getPlayAction(), null, Audio272230.this, audioService.getClass());
		        streamIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", index);
		        startService(streamIntent);
		        // Cleared so refreshSeekBar refills the title from the service's now-playing text.
		        trackTitleView = null;
				if (serviceBound == false) {
					serviceBindRequested = true;
					bindService(streamIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshSeekBar();
				}
			}
		}
	}

	/**
	 * Each item uses the action as group id and the row index as item id, which
	 * onContextItemSelected decodes; an invalid index leaves the menu empty. Info needs a real
	 * item, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int listViewPosition) {
		if (playlist != null) {
			if (playlist.isValidIndex(listViewPosition)) {
				AudioItem selected = playlist.getItem(listViewPosition);
				if (selected != null) {
					menu.setHeaderTitle(selected.title);
					menu.add(6, listViewPosition, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, listViewPosition, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationSoundEnabled) {
					menu.add(2, listViewPosition, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundEnabled) {
					menu.add(3, listViewPosition, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, listViewPosition, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's replies: loaded or expanded playlists replace this one,
	 * NOT_LOADED falls back to expanding, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.sytabex.musikpopsunda.Audio272230.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: true when the service has no playlist or
				// holds the old version of this one.
				boolean restartStream = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
				final Playlist.RepeatMode playlistMode = loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio272230_PlaylistManager.getCurrentPlaylist();
			    if (newPlaylist != null) {
				    playlist = newPlaylist;
					playlist.repeatMode = playlistMode;
					playlist.shuffleMode = shuffleMode;
				    // playlist already points to newPlaylist here, so mergePlaylist receives the
				    // same object it compares against.
				    mergePlaylist(playlist);
				    refreshAdapter();
				    updateShuffleIndicator(loadShuffleMode());
				    updateRepeatIndicator(loadRepeatMode());
				    // Writes the loaded copy back through the manager; the expanded branch skips
				    // this because its intent already asked the manager to save.
				    savePlaylist();
					if (restartStream) {
						audioService.setPlaylist(playlist);
					    audioService.startIndex = 0;
				    }
				    refreshSeekBar();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkRunner != null) {
									blinkRunner.start();
								}
							}
						}
					}
			    }
			} else if ("com.sytabex.musikpopsunda.Audio272230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			    expandPlaylist();
			} else if ("com.sytabex.musikpopsunda.Audio272230.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean restartStream = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
				final Playlist.RepeatMode playlistMode = loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio272230_PlaylistManager.getCurrentPlaylist();
			    if (newPlaylist != null) {
				    playlist = newPlaylist;
					playlist.repeatMode = playlistMode;
					playlist.shuffleMode = shuffleMode;
				    mergePlaylist(playlist);
				    refreshAdapter();
				    updateShuffleIndicator(loadShuffleMode());
				    updateRepeatIndicator(loadRepeatMode());
					if (restartStream) {
						audioService.setPlaylist(playlist);
					    audioService.startIndex = 0;
				    }
			    }
				hideRefreshAction();
			} else if ("com.sytabex.musikpopsunda.Audio272230.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.sytabex.musikpopsunda.Audio272230.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException on an unknown status name; only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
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
	 * Ignores every broadcast while the service plays another playlist, so playback started
	 * elsewhere never touches this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
				intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				// Playing refreshes the seek bar, which restarts the updater, and stops blinking;
				// Preparing shows the new title with the pause button and resets the position;
				// Stopped resets and clears the title unless it reads no_track; Paused starts
				// blinking. The rows are repainted afterwards in every case.
				switch(state) {
				case Playing:
					refreshSeekBar();
					updatePlayPauseButtons(true);
					if (blinkRunner != null) {
						if (currentTimeView != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkRunner != null) {
						if (currentTimeView != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if (blinkRunner != null) {
						if (currentTimeView != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkRunner != null) {
						blinkRunner.start();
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
				// Position updates are dropped while no seek bar is cached, for example after
				// onStop.
				if (seekBar != null) {
					final int newPosition = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					String newPositionString = TimeFormatter.format(newPosition);
					setCurrentTime(newPositionString);
				}
			} else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				final String nowPlayingText = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
				String newStreamWhat;
				// Empty text shows the no_track string; with the player stopped, any title other
				// than no_track is blanked instead of replaced.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					newStreamWhat = nowPlayingText;
					if (audioService != null) {
						AudioService.PlaybackState playerState = audioService.getPlaybackState();
						if (playerState == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									newStreamWhat = "";
								}
							}
						}
					}
				} else {
					newStreamWhat = getString(R.string.no_track);
				}
				setTrackTitle(newStreamWhat);
			} else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
				// Errors replace the title text and are kept in statusText like any other title.
				final String errorMessage = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return(false);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return(getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isParentReachable() {
		return(activityHelper.isReachable(this, "material"));
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return(true);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Carries the player's position into a freshly loaded playlist, then makes it the service's
	 * playlist. If the service's list differs from ours and is not the same playlist either, it
	 * returns and leaves the service alone. The current index is kept while it still points at the
	 * service's current item; otherwise that item is searched by value, then by uri, and a valid
	 * result becomes current. For example, index -1 with the item found at 5 gives 5.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so rows draw the service's actual state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Request 50 comes from the system write-settings screen; its result code is ignored and the
	 * permission checked again. When granted, the stored codes continue into the storage
	 * permission step; otherwise they are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				// Check if the user has given permission to write settings
				boolean fileSaveWriteable = canWriteSettings();
				if (fileSaveWriteable) {
					if ((pendingPermissionRequest != -1) && (pendingPermissionAction != -1)) {
						prepareRingtoneSet(pendingPermissionRequest, pendingPermissionAction);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionAction = -1;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Shuffle items leave dispatchToSuper true, so the superclass also sees them; repeat items
	 * count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean dispatchToSuper = true;
        
        switch (item.getItemId()) {
            case R.id.goto_current_track:
    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	dispatchToSuper = false;
                break;
            case R.id.refresh:
            	savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            	dispatchToSuper = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
			    	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			    	dispatchToSuper = false;
    			}
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.OFF, null);
                	dispatchToSuper = false;
    			}
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                	dispatchToSuper = false;
    			}
                break;
        	case R.id.share:
    			// Prefers the service's now-playing text, skipping no_track, plus the uri of a
    			// remote current item; without a track, the label of this playlist's current item;
    			// if still empty, the app name.
    			String shareText = "";
    			if ((audioService != null) && audioService.hasTrack()) {
    				String stateText = audioService.getNowPlayingText();
    				if ((stateText != null) && (stateText.length() > 0) && !stateText.equals(getString(R.string.no_track))) {
    					shareText = getString(R.string.listening_to, stateText);					
    				}
    				AudioItem selected = audioService.getCurrentItem();
    				if ((selected != null) && selected.isRemote()) {
    					if (shareText.length() > 0) {
    						shareText += " ";
    					}
    					shareText += selected.uri;
    				}
        		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			    	shareText = getTrackLabel(playlist.getCurrentItem());
    			}
    			if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));					
    			}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
            	dispatchToSuper = false;
            	break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    			break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    			break;
        	case R.id.stop:
			    if (audioService != null) {
			    	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			    }
            	dispatchToSuper = false;
        		break;
            default:
                break;
        }
        
        // True when handled here, otherwise the superclass's answer.
        return !dispatchToSuper || super.onOptionsItemSelected(item);
    }

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK to ALL_TRACKS
	 * and back to OFF, with a toast each time.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode playlistMode = loadRepeatMode();
				switch(playlistMode) {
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
			} else if (id == R.id.prev) {
			    // While the service plays this playlist the command goes to the service; otherwise
			    // only the local selection moves and the rows repaint, with no playback started.
			    if (isPlayingCurrentPlaylist()) {
			    	startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			    } else {
			        if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio272230.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
			    }
			} else if (id == R.id.next) {
			    if (isPlayingCurrentPlaylist()) {
			    	startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			    } else {
			        if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio272230.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
			    }
			} else if (id == R.id.play) {
				// Hands this playlist to the service and plays its current index, or 0 when there
				// is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					final Intent streamIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentTrack = 0;
					if (playlist != null) {
						currentTrack = playlist.getCurrentIndex();
					}
					streamIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", currentTrack);
					streamIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
					startService(streamIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
			    if (audioService != null) {
			    	startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			    }
			} else if (id == R.id.stop) {
			    if (audioService != null) {
			    	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			    }
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The services were already unbound in onStop; this drops the info task and the remaining
	 * references.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
	}
}
