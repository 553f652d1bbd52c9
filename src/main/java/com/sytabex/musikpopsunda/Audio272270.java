/*
 * Shows a playlist of audio tracks in a RecyclerView above a player bar with play, pause,
 * previous, next, seek bar, shuffle and repeat controls, and drives playback through a bound
 * AudioService. The playlist is either built at once from resource arrays or, when expandable,
 * loaded or expanded by the Audio272270_PlaylistManager service. Those results come back as
 * broadcasts to PlaylistManagerReceiver, which swaps in the new playlist and hands it to the audio
 * service. Playback changes flow back through AudioServiceReceiver, which updates the seek bar,
 * time, title and buttons, while CacheCheckTask reconciles AudioCacheService records in the
 * background. Shuffle and repeat modes persist in shared preferences. onStart binds the services
 * and registers receivers, and onStop undoes both and saves the playlist.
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
 * The activity is its own click, row-click and row-context-menu listener, so the playlist adapter
 * calls straight back into onItemClick and onCreateContextMenu.
 */
public class Audio272270 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Last text given to setTrackTitle. It is kept even when the title view is missing, saved
	 * under "StatusText", and compared with the no_track string when playback stops.
	 */
	private String statusText;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is read from the dialog's scroll view in
	 * onSaveInstanceState and reapplied in onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * True from showTrackInfo until the info dialog is dismissed or cancelled. onCreate uses it to
	 * ask for a fresh playlist load (max age 0) instead of a cached one.
	 */
	boolean showingTrackInfo;
	/**
	 * Texts shown by the track info dialog (id 2). showTrackInfo resets artist, album and year to
	 * empty, so onPrepareDialog hides those sections unless saved state filled them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Context-menu group 6 sets it before showDialog(3), and it
	 * is saved as the "GettingTrackInfo" parcelable so a recreated activity can resume the fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch. It is cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI that hasNewHtml treats as not worth fetching again. It is declared volatile, so a write
	 * from any thread is visible to the UI thread that reads it. It is saved and restored under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the track list must be expanded by the playlist manager. It decides between loading
	 * and building directly in onCreate, and whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or the service connection starts track 0 and then clears the flag.
	 */
	private boolean refreshPending;
	/**
	 * Set true while the base class retains a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item. It is null before the menu is built or when the refresh action is
	 * removed, so showRefreshIcon has to defer through progressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress that arrived before the options menu existed.
	 * onCreateOptionsMenu replays it, and the flag is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. It is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private AudioService audioService;
	private CacheCheckTask cacheCheckTask;
	private CacheSession cacheListener;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One reused Toast, so quick successive messages replace each other instead of queueing.
	 */
	private Toast toast = null;
	private static AndromoActivity.ActivityHelper appHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Starting colours for the controls. applyThemeColors replaces both once the theme or the
	 * toolbar swatch is known.
	 */
	private int defaultColor = -536870913;
	private int accentColor = -536870913;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	/**
	 * serviceBound turns true only in onServiceConnected. serviceBindRequested is set as soon as
	 * bindService is called, so onStart does not bind twice while the connection is pending.
	 * onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioServiceReceiver audioStateReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Gates for the context menu entries and for the share toolbar action. They are checked both
	 * when the menu is built and when an entry is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Blink phase flipped by blinkTimer on each tick to alternate the visibility of the elapsed
	 * time.
	 */
	private boolean trackingEnabled = false;
	/**
	 * Created with no Looper argument, so it posts to the thread that builds the activity, the UI
	 * thread. Background info callbacks use it to reach the UI.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Display rotation recorded at creation.
	 */
	private int lastRotation = -1;
	private static boolean ready = true;

	/**
	 * Before API 23 there is no runtime grant for system settings, so the answer is true. From API
	 * 23 on, the user must have allowed this app to modify system settings.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Only a reported PHONE_TYPE_NONE counts as no telephony, so a device without a
	 * TelephonyManager is treated as a phone. This hides the ringtone entry and blocks setting a
	 * ringtone on phoneless devices.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * -1 until onCreate asks AppUtils for a default. It is passed to getAppName when building
	 * share text.
	 */
	private int accentTheme = -1;
	/**
	 * pendingRequestCode holds the action (1 ringtone, 2 notification, 3 alarm, per the switch
	 * below). pendingRequestType holds the playlist position of the chosen track. Both return to
	 * -1 after every outcome so a stale request cannot run later.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	/**
	 * Second step of the set-sound chain, after write-settings access. If storage permission is
	 * held, the action runs at once. Otherwise the system asks, either directly or after a
	 * rationale dialog, and onRequestPermissionsResult finishes the job with the pending values.
	 */
	private void requestStoragePermission(final int request, int type) {
		pendingRequestCode = request;
		pendingRequestType = type;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// The system reports the user has declined before, so an explanation dialog comes
			// first. The permission is requested only if the user presses OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The pending action code doubles as the permission request code,
								// so onRequestPermissionsResult can map 1, 2 or 3 back to a
								// ringtone type.
								ActivityCompat.requestPermissions(Audio272270.this,
										new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						request);
			}
		}
		else
		{
			// Here "type" is the track position and the request code picks the sound type. For
			// example, request 2 with position 5 sets track 5 as the notification sound.
			switch (request) {
				case 1 :
					setAsSound(type, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2 :
					setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3 :
					setAsSound(type, RingtoneManager.TYPE_ALARM);
					break;
				default :
					break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Moves the seek bar and elapsed time once a second. It reschedules itself only while the
	 * service is playing, so pausing or stopping ends the loop until updateSeekBar posts it again.
	 * When the service reports -1 for the position, the time shows 0:00.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					}
					else {
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist. A file older than maxAge
	 * milliseconds is not accepted, and 0 demands a fresh result. The outcome comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		String currentName = "Audio272270_playlist.json";
		Intent serviceIntent = new Intent(
				"com.sytabex.musikpopsunda.Audio272270.PlaylistManager.action.LOAD", null,
				Audio272270.this, Audio272270_PlaylistManager.class);
		serviceIntent.putExtra(
				"com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", currentName);
		serviceIntent.putExtra(
				"com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	/**
	 * Replaced in onStart with the player type stored in PodcastPreferences.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;

	/**
	 * Shows pause only when the service is playing and its playlist is this activity's. If another
	 * screen's playlist is playing, this screen still shows play. Buttons are looked up lazily
	 * because onStop does not clear these references and the controls come from a ViewStub.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isCurrentTrackPlaying;
		if (isPlaying) {
			isCurrentTrackPlaying = isPlayingPlaylist();
		} else {
			isCurrentTrackPlaying = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentTrackPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentTrackPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * textColor -1 means no swatch colour, so the default comes from the toolbar theme's primary
	 * colour. The accent is the theme's secondary colour, falling back to the default. Transport
	 * buttons and texts get the default. The shuffle and repeat indicators get the accent here,
	 * but their update methods recolour them later by mode.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(
						this, toolbarTheme));
			}
		} else {
			defaultColor = textColor;
		}
		accentColor = defaultColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(
				this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(
					this, toolbarTheme), defaultColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(defaultColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(defaultColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(defaultColor);
		}
	}

	@Override
	protected boolean isParentReachable() {
		return appHelper.isReachable(this, "material");
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Negative positions, such as a row with no adapter position, are ignored.
	 */
	@Override public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			
			String actionName = getAnalyticsEventName();
			String startLabel = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Handles the player bar buttons. Play, pause and stop are sent as intents to the service
	 * through startService, so the service keeps running independently of the binding.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					// Before playing, the service gets this playlist with start index 0. The track
					// index sent is the playlist's current index, or 0 when no playlist exists
					// yet.
					audioService.startIndex = 0;
					Intent serviceIntent = new Intent(
							audioService.getPlayAction(), null, Audio272270.this,
							audioService.getClass());
					int currentTrackIndex = (playlist != null) ?
							playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX",
							currentTrackIndex);
					serviceIntent.putExtra(
							"com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					String actionName = getAnalyticsEventName();
					String startLabel = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getPauseAction(), null, Audio272270.this,
							audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getStopAction(), null, Audio272270.this,
							audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, the step goes through the service.
				// Otherwise only the local selection moves and the list is redrawn, and nothing
				// starts playing.
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(
							audioService.getPreviousAction(), null, Audio272270.this,
							audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio272270.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(
							audioService.getNextAction(), null, Audio272270.this,
							audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio272270.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
				// playlist field.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting
				// the new state each time.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK :
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
						break;
					case OFF :
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS :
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
	 * False for null or for the URI recorded in lastBadHtml. Since that starts as null, any
	 * non-null URI counts as new until one is recorded.
	 */
	private boolean hasNewHtml(String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}

	private void setTotalTime(String duration) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(duration);
		}
	}

	/**
	 * Null or empty messages are dropped, and the shared toast is created on first use.
	 */
	private void showToast(String message) {
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(Audio272270.this, "",
							Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Applies the repeat mode to the service, the local playlist and the indicator, then persists
	 * it under REPEAT_MODE in the activity's shared preferences. commit writes synchronously, so
	 * getRepeatMode sees the value straight away. A null or empty message (the options menu path)
	 * shows no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences(
				"com.sytabex.musikpopsunda.AudioActivity",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * Looks up the seek bar again on each call because onStop drops the reference. It is enabled
	 * only while the service plays this playlist, and then its max is the track duration. The
	 * title is refreshed only when titleView was cleared, as playTrackAt does. The listener seeks
	 * only for user drags, and the elapsed time follows the thumb even when this playlist is not
	 * the one playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) { }

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
				});
				// Reached only when audioService is non-null, as checked above.
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Each tick flips the elapsed time between visible and invisible, so it blinks while paused.
	 * Every stop path sets the view back to VISIBLE so it is not left hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (trackingEnabled) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				trackingEnabled = !trackingEnabled;
			}
		}
	});

	/**
	 * Shuffles the local playlist and sets the mode on the service's playlist. The service's copy
	 * is shuffled separately only when it does not already report the same order as the local one,
	 * which keeps the two in step. The mode is persisted under PLAYLIST_MODE.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode,
			String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = (audioService != null) ?
				audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean wasPlaying = (playlist != null) ?
						currentPlaylist.hasSameOrder(playlist) : false;
				if (!wasPlaying) {
					currentPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getSharedPreferences(
				"com.sytabex.musikpopsunda.AudioActivity",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * True only when this activity's playlist is the one loaded in the service. Many UI paths use
	 * it to ignore another screen's playback.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon. Active modes use the default colour and OFF uses the
	 * accent, matching how the shuffle indicator shows on and off.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(defaultColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case OFF :
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(defaultColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Stored preferences come first, with OFF as the default. The playlist or service is consulted
	 * only when no preferences object is returned. valueOf throws IllegalArgumentException if the
	 * stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences(
				"com.sytabex.musikpopsunda.AudioActivity",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString(
							"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			mode = (playlist != null) ?
					playlist.repeatMode : (audioService != null) ?
					audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, under PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences(
				"com.sytabex.musikpopsunda.AudioActivity",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			mode = (playlist != null) ?
					playlist.shuffleMode : (audioService != null) ?
					audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * position is a playlist index and type is a RingtoneManager constant. The checks run in
	 * order: external storage mounted, playlist present, index valid, item not a live stream, and
	 * for ringtones a telephony-capable device. Then SetRingtoneService receives the item, the
	 * playlist folder and the type. Each failed check shows its own toast.
	 */
	private void setAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(position) ?
						playlist.getItem(position) : null;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(Audio272270.this,
								getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony()
								|| (type != RingtoneManager.TYPE_RINGTONE)) {
							Intent setIntent = new Intent(
									Audio272270.this, SetRingtoneService.class);
							setIntent.putExtra(
									"com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM",
									selectedItem);
							setIntent.putExtra(
									"com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							setIntent.putExtra(
									"com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setIntent);
						}
						else
						{
							Toast.makeText(Audio272270.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(Audio272270.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio272270.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio272270.this,
					getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the ringtone, notification and alarm types. Any other value throws
	 * IllegalArgumentException, so callers must pass one of those three constants.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE : {
				typeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION : {
				typeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM : {
				typeName = getString(R.string.alarm_sound);
				break;
			}
			default : {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return typeName;
	}

	/**
	 * The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the track index. onContextItemSelected decodes both. Invalid indexes
	 * produce no menu entries, and the info entry appears only when the item exists.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled && hasTelephony()) {
					menu.add(1,
							index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(2,
							index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3,
							index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4,
							index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Receives the service's playback broadcasts. Every action is ignored unless the service is
	 * playing this activity's playlist, so another screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrentTrackPlaying = isPlayingPlaylist();
			if (isCurrentTrackPlaying) {
				if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra(
							"com.sytabex.musikpopsunda.extra.STATE");
					intent.getIntExtra(
							"com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is missing or is not a PlaybackState
					// constant.
					AudioService.PlaybackState state =
							AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
						// On stop, the seek bar and time reset and the blink ends with the time
						// visible. Any title other than the no_track text is cleared.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if(statusText != null) {
								String noTrack = getString(R.string.no_track);
								if (!statusText.equals(noTrack)) {
									setTrackTitle("");
								}
							}
							break;
						// Preparing already shows pause and the now-playing text, with the time
						// reset to 0:00 until playback starts.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null) {
								if (currentTimeView != null) {
									blinkTimer.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						// Pausing starts the blink. Playing, preparing and stopping stop it.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						default:
							break;
					}
					// Redraws the rows so each row can reflect the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(
						action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra(
								"com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
						action)) {
					// An empty text becomes no_track. When the service is stopped and the current
					// title is not no_track, the new text is replaced by an empty title instead.
					String status = intent.getStringExtra(
									"com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
					if ((status == null) || status.length() == 0) {
						status = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							AudioService.PlaybackState playbackState =
									audioService.getPlaybackState();
							if (playbackState == AudioService.PlaybackState.Stopped) {
								String noTrack = getString(R.string.no_track);
								if(statusText != null) {
									if (!statusText.equals(noTrack)) {
										status = "";
									}
								}
							}
						}
					}
					setTrackTitle(status);
				} else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(
						action)) {
				} else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra(
									"com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Records the text before touching the view, so the value is saved and restored even if the
	 * view does not exist yet.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String position) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(position);
		}
	}

	/**
	 * Builds a playlist skeleton (key, automatic source, stored modes, owning class) and publishes
	 * it as the manager's current playlist. Then it passes the ids of the file, title, description
	 * and type arrays so the manager can expand them and save the result as JSON. Refresh progress
	 * shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent(
				"com.sytabex.musikpopsunda.Audio272270.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio272270_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.key = "Audio272270/playlist_755302_544913_272270";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio272270_PlaylistManager.setCurrentPlaylist(
				expander.build());
		serviceIntent.putExtra(
				"com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio272270_track_files);
		serviceIntent.putExtra(
				"com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio272270_track_titles);
		serviceIntent.putExtra(
				"com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio272270_track_descriptions);
		serviceIntent.putExtra(
				"com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio272270_track_types);
		serviceIntent.putExtra(
				"com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
				"Audio272270_playlist.json");
		serviceIntent.putExtra(
				"com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		showRefreshIcon();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If access
	 * was granted, the chain continues to the storage step with the remembered action and
	 * position. Otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) &&
						(pendingRequestType != -1)) {
					requestStoragePermission(pendingRequestCode,
							pendingRequestType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void attachPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// When the service holds a different playlist object, the new one is adopted only
				// if it is the same list (isSameAs). The service's current item is then located in
				// it, by item and then by URI. For example, if the service is on an item that sits
				// at index 7 in the reloaded list, the new current index becomes 7.
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
							audioService.getCurrentItem())) {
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
				// Carries the service's playback state onto the new list, so rows draw the right
				// state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Receives the playlist manager's results and installs the playlist that the manager
	 * publishes.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.sytabex.musikpopsunda.Audio272270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before playlist is replaced. It is true when the service has no
				// playlist or its playlist matches the old local one, and false when there is no
				// service.
				boolean wasPlaying = (audioService != null) ?
						(audioService.getPlaylist() != null) ?
						audioService.getPlaylist().isSameAs(playlist) : true : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist =
						Audio272270_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the loaded path saves again here. Expansion was already requested with
					// SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (wasPlaying) {
						// wasPlaying is false whenever audioService was null, so the service is
						// present here. It is handed the new object so it keeps playing from the
						// refreshed list.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// Restarts the blink when this playlist's playback is paused, because no state
					// broadcast will arrive to start it.
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							AudioService.PlaybackState playbackState =
									audioService.getPlaybackState();
							if (playbackState == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			}
			else if ("com.sytabex.musikpopsunda.Audio272270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
					action)) {
				// No usable saved file, so the track list is expanded from resources instead.
				expandPlaylist();
			}
			else if ("com.sytabex.musikpopsunda.Audio272270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
					action)) {
				boolean wasPlaying = (audioService != null) ?
						(audioService.getPlaylist() != null) ?
						audioService.getPlaylist().isSameAs(playlist) : true : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist =
						Audio272270_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshIcon();
			}
			else if ("com.sytabex.musikpopsunda.Audio272270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
					action)) {
			}
			else if ("com.sytabex.musikpopsunda.Audio272270.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra(
						"com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if STATUS is not a PlaylistStatus constant. Only
					// ERROR_EXPANDING needs handling, to end the refresh progress.
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshIcon();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background check that reconciles AudioCacheService records with the playlist. It clears the
	 * downloaded flag when caching is off or the file is gone, queues downloads when auto-download
	 * is on, resets stale PLAYING or STREAMING marks and tags the current track. It returns true
	 * when any record changed. owner must be set before execute.
	 */
	final class CacheCheckTask extends AsyncTask {
		Audio272270 owner;

		@Override
		protected final Object doInBackground(Object[] parameters) {
			boolean downloadCache;
			if ((owner.playlist != null) && (owner.cacheService != null)) {
				boolean cacheAvailable = CacheSettings.isCacheEnabled();
				boolean cacheDownloads = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					boolean isPlaylistLoaded =
							owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When another playlist is playing, items are matched against
					// AudioItem.empty() rather than the service's current item.
					AudioItem currentItem = isPlaylistLoaded ?
							owner.audioService.getCurrentItem() : AudioItem.empty();
					int langCount = owner.playlist.size();
					downloadCache = false;
					// The loop checks isCancelled on each pass, so cancelling the task in onStop
					// ends it early.
					for (int i = 0; (i < langCount) && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							boolean isCurrentTrack =
									item.matches(currentItem);
							if (owner.cacheService.contains(fileName)) {
								CacheItem cacheItem =
										owner.cacheService.getItem(fileName);
								// A record marked downloaded is corrected when caching is
								// disabled, the name is empty, or the file is missing. For
								// example, with caching on and the cached file deleted, exists()
								// is false and the record is reset to not downloaded.
								if (cacheItem.downloaded && !(cacheAvailable &&
										(owner.cacheService != null) &&
										(fileName != null) &&
										(fileName.length() > 0) &&
										new File(owner.cacheService.getFilePath(fileName)).exists())) {
									owner.cacheService.setDownloaded(
											fileName, false);
									downloadCache = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued cacheable items start downloading,
								// except live streams, which are never cached.
								if (cacheDownloads &&
										(cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable()) {
										if (!item.type.isLiveStream()) {
											owner.cacheService.download(
													item.uri, false, false);
										}
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING)) {
									// A PLAYING or STREAMING mark on anything but the service's
									// current track of this playlist is stale and becomes STOPPED.
									if (!isPlaylistLoaded ||
											!isCurrentTrack) {
										owner.cacheService.setStatus(
												fileName, CacheItem.CacheState.STOPPED);
										downloadCache = true;
									}
								}
							}
							// The current track's mark follows the service: STREAMING or PLAYING
							// while playing, and PAUSED while paused.
							if (isPlaylistLoaded && isCurrentTrack) {
								boolean isPlaying = owner.audioService.isPlaying();
								if (isPlaying) {
									boolean isStreaming =
											owner.audioService.isStreaming();
									if (isStreaming) {
										owner.cacheService.setStatus(
											fileName, CacheItem.CacheState.STREAMING);
										downloadCache = true;
									} else {
										owner.cacheService.setStatus(
											fileName, CacheItem.CacheState.PLAYING);
										downloadCache = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(
											fileName, CacheItem.CacheState.PAUSED);
									downloadCache = true;
								}
							}
						}
					}
				} else {
					// Without an audio service, only the downloaded flags are reconciled, because
					// play states cannot be known.
					int langCount = owner.playlist.size();
					downloadCache = false;
					for (int i = 0; (i < langCount) && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String fileName = item.uri;
							if (owner.cacheService.contains(fileName)) {
								CacheItem cacheItem =
										owner.cacheService.getItem(fileName);
								if (cacheItem.downloaded && !(cacheAvailable &&
										(owner.cacheService != null) &&
										(fileName != null) &&
										(fileName.length() > 0) &&
										new File(owner.cacheService.getFilePath(fileName)).exists())) {
									owner.cacheService.setDownloaded(
											fileName, false);
									downloadCache = true;
								}
							}
						}
					}
				}
			} else if ((owner.playlist != null) || (owner.cacheService != null)) {
				downloadCache = false;
			} else {
				downloadCache = false;
			}
			return new Boolean(downloadCache);
		}

		@Override
		protected final void onCancelled() { }

		/**
		 * Runs on the UI thread. The list redraws only when a record changed and the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean downloadCache = (Boolean) result;
			if (!isCancelled()) {
				if (downloadCache) {
					if (owner.recyclerView != null) {
						RecyclerView.Adapter adapter =
								owner.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * The share item is pinned to the toolbar when enabled. The refresh item is kept only when
	 * needRefreshAction, and a progress request that arrived early is replayed once the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshIcon();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Refresh saves the scroll position before re-expanding, so refreshList can scroll back. The
	 * shuffle items leave result false, so the base class also sees them. Repeat items take effect
	 * only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				savePosition();
				expandPlaylist();
				String actionName = getAnalyticsEventName();
				String startLabel = getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent serviceIntent = new Intent(
							audioService.getStopAction(), null, Audio272270.this,
							audioService.getClass());
					startService(serviceIntent);
				}
				result = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(Audio272270.this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			// With a track in the service, the text is "listening to" plus the now-playing text,
			// with the URI appended for remote items. Otherwise it describes the playlist's
			// current item. An empty body falls back to the app name.
			case R.id.share: {
				String body = "";
				AudioItem sharedItem = null;
				if ((audioService != null) && audioService.hasTrack()) {
					String currentTrack = audioService.getNowPlayingText();
					if ((currentTrack != null) && (currentTrack.length() > 0) &&
							!currentTrack.equals(getString(R.string.no_track))) {
						body = getString(R.string.listening_to,
								currentTrack);
					}
					sharedItem = audioService.getCurrentItem();
					if ((sharedItem != null) && sharedItem.isRemote()) {
						if (body.length() > 0) {
							body += " ";
						}
						body += sharedItem.uri;
					}
				} else {
					if (playlist != null) {
						int trackIndex = playlist.getCurrentIndex();
						if (trackIndex != -1) {
							sharedItem = playlist.getCurrentItem();
							body = describeTrack(sharedItem);
						}
					}
				}
				if (body.length() == 0) {
					body = getString(R.string.listening_to,
							AppUtils.getAppName(Audio272270.this, accentTheme));
				}
				Intent shareIntent = new Intent(
						Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, body);
				startActivity(shareIntent);
				result = true;
				break;
			}
		}
		if (result) {
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * OK and Cancel share one click listener, told apart by "which". Back or an outside touch
	 * reaches the cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(Audio272270.this)
				.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * First step of the set-sound chain on devices needing write-settings access. It remembers the
	 * action and position, and OK opens this package's system settings page with request code 50,
	 * which onActivityResult handles.
	 */
	private void requestWriteSettingsPermission(final int request, int type) {
		pendingRequestCode = request;
		pendingRequestType = type;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog,
					int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent writeSettingsIntent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse(
								"package:com.sytabex.musikpopsunda"));
						startActivityForResult(writeSettingsIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	/**
	 * Item id is the track index and group id is the action. Groups 1 to 3 run the permission
	 * chain (write settings, storage, then setAsSound). 4 shares, 6 opens track info, 11 and 12
	 * download with or without autoplay, 13 cancels a download, 19 deletes the cached file, 14 and
	 * 15 play, and 16 to 18 pause, stop or rewind. An id of -1 or an unknown group goes to the
	 * base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem selectedItem;
		Intent shareIntent;
		boolean processed;
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4:
					if (shareMenuEnabled) {
						shareIntent = null;
						if (playlist != null) {
							selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								String message = describeTrack(selectedItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to,
											AppUtils.getAppName(Audio272270.this, accentTheme));
								}

								shareIntent = new Intent(
										Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(Audio272270.this,
										R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio272270.this,
									R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Showing dialog 3 shows the progress dialog, and its onPrepareDialog starts the
				// actual fetch for pendingTrackItem.
				case 6:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							item1.type.isLiveStream();
							pendingTrackItem = item1;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if ((item1 != null) && item1.isCacheable()) {
							if (!item1.type.isLiveStream()) {
								// The bound cache service is called directly when available.
								// Otherwise the same request is sent as a DOWNLOAD intent, which
								// also starts that service.
								if (cacheService != null) {
									cacheService.download(item1.uri,
											false, true);
								} else {
									Intent downloadIntent = new Intent(
											"com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra(
											"com.sytabex.musikpopsunda.extra.FROM_URI",
											item1.uri);
									downloadIntent.putExtra(
											"com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}
								String actionName = getAnalyticsEventName();
								String startLabel =
										getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if ((item1 != null) && item1.isCacheable()) {
							if (!item1.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(item1.uri,
											false, false);
								} else {
									Intent downloadIntent = new Intent(
											"com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra(
											"com.sytabex.musikpopsunda.extra.FROM_URI",
											item1.uri);
									downloadIntent.putExtra(
											"com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				case 13:
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem item1 = playlist.getItem(index);
							if (item1 != null) {
								cacheService.cancelDownload(item1.uri);
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							if (cacheService != null) {
								cacheService.deleteCacheFile(item1.uri);
							} else {
								Intent deleteIntent = new Intent(
										"com.sytabex.musikpopsunda.AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra(
										"com.sytabex.musikpopsunda.extra.FROM_URI",
										item1.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				case 14:
					playTrackAt(index);
					String actionName1 = getAnalyticsEventName();
					String startLabel1 = getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(index);
					String actionName2 = getAnalyticsEventName();
					String startLabel2 = getActivityTitleForAnalytics();
					break;
				// Pause, stop and rewind act only when the chosen row is the current track of the
				// playlist the service is playing.
				case 16:
					if ((audioService != null) && (playlist != null)) {
						boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
						boolean isSamePng = isPlaying &&
								playlist.isCurrentIndex(index);
						if (isSamePng) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(
									audioService.getPauseAction(), null, Audio272270.this,
									audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				case 17:
					if ((audioService != null) && (playlist != null)) {
						boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
						boolean isSamePng = isPlaying &&
								playlist.isCurrentIndex(index);
						if (isSamePng) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent serviceIntent = new Intent(
									audioService.getStopAction(), null, Audio272270.this,
									audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				case 18:
					if ((audioService != null) && (playlist != null)) {
						boolean listChanged = false;
						boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
						boolean isSamePng = isPlaying &&
								playlist.isCurrentIndex(index);
						// Rewinding the current track seeks to 0 and resets its stored progress.
						// For any other row, only the stored progress is reset.
						if (isSamePng) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(
										playlist.getUri(index), 0);
							}
							listChanged = true;
						} else if (cacheService != null) {
							cacheService.setProgress(
									playlist.getUri(index), 0);
							listChanged = true;
						}
						if (listChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}

						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			processed = true;
		} else {
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}

	/**
	 * Selects the index, then plays it only if the adapter returns an item and the service exists.
	 * titleView is cleared so the next updateSeekBar rewrites the title. If the binding was
	 * dropped, it rebinds, and onServiceConnected refreshes the seek bar.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ?
				(AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(
						audioService.getPlayAction(), null, Audio272270.this,
						audioService.getClass());
				serviceIntent.putExtra(
						"com.sytabex.musikpopsunda.extra.TRACK_INDEX",
						trackIndex);
				startService(serviceIntent);
				titleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(serviceIntent, this.playServiceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			} 
		} 
	}

	/**
	 * Builds "title (artist, album, year)" from whichever of the three parts exist, then appends
	 * the URI for remote items. For example, title "Song" with artist "Ann" and album "Hits" gives
	 * "Song (Ann, Hits)". With no title it uses the URI, or an empty string. The result is always
	 * wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String audioText;
		if (item != null) {
			audioText = item.title;
			if ((audioText != null) && (audioText.length() > 0)) {
				boolean hasAudioArtist = false;
				boolean hasAudioAlbum = false;
				boolean hasAudioYear = false;
				boolean needToAppend = false;
				String audioArtist = item.artist;
				String audioAlbum = item.album;
				String audioYear = item.year;
				hasAudioArtist = (audioArtist != null) && (audioArtist.length() > 0);
				hasAudioAlbum = (audioAlbum != null) && (audioAlbum.length() > 0);
				hasAudioYear = (audioYear != null) && (audioYear.length() > 0);
				needToAppend = hasAudioArtist || hasAudioAlbum || hasAudioYear;
				if (needToAppend) {
					audioText += " (";
					if (hasAudioArtist) {
						audioText += audioArtist;
						if (hasAudioAlbum) {
							audioText += ", " + audioAlbum;
						}
						if (hasAudioYear) {
							audioText += ", " + audioYear;
						}
					} else if (hasAudioAlbum) {
						audioText += audioAlbum;
						if (hasAudioYear) {
							audioText += ", " + audioYear;
						}
					} else if (hasAudioYear) {
						audioText += audioYear;
					}
					audioText += ")";
				}
				if (item.isRemote()) {
					if (audioText.length() > 0) {
						audioText += " ";
					}
					audioText += item.uri;
				}
			} else {
				String fileName = item.uri;
				if ((fileName != null) && (fileName.length() > 0)) {
					audioText = item.uri;
				} else {
					audioText = "";
				}
			}
		} else {
			audioText = "";
		}
		return getString(R.string.listening_to, audioText);
	}

	/**
	 * May be called off the UI thread by fetch callbacks, so only the task fields are cleared here
	 * and the dialog work is posted to mainHandler. The posted work removes progress dialog 3 and
	 * opens info dialog 2.
	 */
	void showTrackInfo(final AudioItem item,
			final TrackMetadata metadata) {

		trackInfoTask = null;
		pendingTrackItem = null;
		
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						// The identity check treats the shared empty metadata object as no
						// metadata. Stream statistics are added only for real results, and the
						// song title goes below the item title after a blank line.
						if ((metadata != null) &&
								(metadata != TrackMetadata.empty())) {
							String newline = System.getProperty("line.separator");
							if (metadata.getSongTitle().length() > 0) {
								trackInfoTitle = item.title +
										newline + newline +
										metadata.getSongTitle();
							} else {
								trackInfoTitle = item.title;
							}
							// Any non-zero online value counts as online.
							String onlineText = (metadata.online != 0) ?
										getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline);
							String listenerCountText = getString(
										R.string.metadata_current_listeners,
										Integer.valueOf(metadata.currentListeners),
										Integer.valueOf(metadata.uniqueListeners));
							String maxText = getString(
										R.string.metadata_peak_listeners,
										Integer.valueOf(metadata.peakListeners));
							String dataMaxText = getString(
										R.string.metadata_max_listeners,
										Integer.valueOf(metadata.maxListeners));
							String bitrateText = getString(
										R.string.metadata_bitrate,
										Integer.valueOf(metadata.bitrate));
							trackInfoShoutcast = onlineText + newline +
									listenerCountText +
									newline +
									maxText +
									newline +
									dataMaxText +
									newline +
									bitrateText;
						} else {
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						hasNewHtml(item.uri);
					}
				});
			}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.ShuffleMode shuffleMode;
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				shuffleMode = getShuffleMode();
				int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeItem = shuffleSubMenu.findItem(id);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case OFF : {
						id = R.id.repeat_mode_off;
						break;
					}
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatModeItem = repeatSubMenu.findItem(id);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Dialog 2 is the track info view, and both OK and cancel clear showingTrackInfo. Dialog 3 is
	 * the indeterminate progress shown during a fetch. Cancelling it cancels the task and removes
	 * the dialog, so the next showDialog(3) creates a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2 : {
				LayoutInflater inflater = LayoutInflater.from(Audio272270.this);
				trackInfoView = inflater.inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(Audio272270.this).setIcon(0).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case 3 : {
				ProgressDialog progressDialog = new ProgressDialog(Audio272270.this);
				dialog = progressDialog;
				progressDialog.setMessage(
						getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackItem = null;
									removeDialog(3);
								}
							}
						});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For dialog 2, each section (artist, album, year, stream statistics, description) shows its
	 * heading, line and text only when the value is non-empty. For dialog 3, the info fetch for
	 * pendingTrackItem starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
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
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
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
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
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
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the dialog lays out, when the
							// restored offset can apply.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
		} else if (id == 3) {
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				// Live streams are fetched as HTML from their URI, unless that URI is the one
				// stored in lastBadHtml. In that case only the title is shown, with no stream
				// statistics.
				if (trackItem.type.isLiveStream()) {
					if (hasNewHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						Audio272270$16 callback = new Audio272270$16(this, trackItem);
						HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{trackItem.uri});
					} else {
						showTrackInfo(trackItem, TrackMetadata.empty());
					}
				} else {
					pendingTrackItem = trackItem;
					Audio272270$17 listener = new Audio272270$17(this, trackItem);
					// Bundled assets are opened through the playlist folder. For example, folder
					// "audio" and file "a.mp3" give "audio/a.mp3", and an empty folder gives
					// "a.mp3". Other items are read from their URI.
					if (trackItem.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String fileName = trackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = (folder != null) && !"".equals(folder) ?
									folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException exception) {
							exception.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Audio272270$18(this, trackItem));
							}
						}
					} else {
						StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{trackItem.uri});
					}
				}
			} else if (mainHandler != null) {
				mainHandler.post(new Audio272270$19(this));
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(
					action)) {
			}
			else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(
					action)) {
			}
		}
	}

	/**
	 * Once bound, the seek bar updates and the blink starts if paused. If the service already
	 * holds this same list, the activity adopts the service's object so both share one playlist.
	 * If the service's list is empty or missing, the local playlist is handed over. Indicators are
	 * refreshed from the stored modes.
	 */
	private ServiceConnection playServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			// The binder must be a ServiceBinder whose reference still holds the service.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null) {
					if (currentPlaylist.size() != 0) {
						boolean restart = playlist.isSameAs(currentPlaylist);
						if (restart) {
							playlist = currentPlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter)
									recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(currentPlaylist);
							}
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIndicator(shuffleMode);
			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag changes, so audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Each connection points the cache service at this screen's cache file and starts a new
	 * CacheCheckTask on this activity.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			cacheService.requestCacheFile("Audio272270_cache.dat");

			cacheCheckTask = new CacheCheckTask();
			cacheCheckTask.owner = Audio272270.this;
			cacheCheckTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	/**
	 * SHUFFLE keeps the current icon and switches to the default colour. Other modes set the
	 * shuffle icon in the accent colour.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(defaultColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when none), the playback state and the current index
	 * in this activity's private preferences. refreshList reads listIndex back to restore
	 * scrolling.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int firstVisiblePosition =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex",
							firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Publishes the playlist as the manager's current one and asks the manager to write it to the
	 * JSON file.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent(
				"com.sytabex.musikpopsunda.Audio272270.PlaylistManager.action.SAVE", null,
				Audio272270.this, Audio272270_PlaylistManager.class);
		serviceIntent.putExtra(
				"com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
				"Audio272270_playlist.json");
		Audio272270_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * saved row.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio272270));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int savedIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(savedIndex);
				}
			}
			if (refreshPending) {
				if ((playlist != null) && (audioService != null)) {
					Playlist currentPlaylist = audioService.getPlaylist();
					boolean isFirstSource =
							playlist.isSameAs(currentPlaylist);
					boolean isStopped = audioService.isStopped();
					// && binds tighter than ||, so track 0 plays when the service is stopped, or
					// when it is paused on a different playlist.
					if (isStopped ||
							audioService.isPaused() && !isFirstSource) {
						playTrackAt(0);
					}
					refreshPending = false;
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio272270_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
		
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Inflates the player bar, wires its buttons, sets up the list, restores saved state and picks
	 * how the playlist is obtained. If the manager is already loading, no second load starts and
	 * progress is shown if it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio272270_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout with its own id rather than replacing it.
			controlsStub.setInflatedId(-1);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentTheme == -1) {
			accentTheme = AppUtils.getDefaultColor(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			boolean wasShowingTrackInfo = showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Info is being restored when a fetch was pending or the info dialog was open.
			restoringTrackInfo = (pendingTrackItem != null) ? true : wasShowingTrackInfo;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		refreshPending = false;
		if (!Audio272270_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio272270_track_types,
					R.array.Audio272270_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist may be up to one day old unless track info is being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays and
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio272270/playlist_755302_544913_272270";
				Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
						R.array.Audio272270_track_files,
						R.array.Audio272270_track_titles,
						R.array.Audio272270_track_descriptions,
						R.array.Audio272270_track_types);
				loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = getRepeatMode();
				loadedExpander.className = getClass().getName();
				playlist = loadedExpander.build();
				refreshList();
			}
		} else {
			// On recreation the restored flags are kept, and only a fresh start computes them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio272270_track_types, R.array.Audio272270_track_files);
			}
			if (Audio272270_PlaylistManager.isExpanding(this)) {
				showRefreshIcon();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * Codes 1 to 3 map to ringtone, notification and alarm, with pendingRequestType holding the
	 * track position. A denial does nothing. The pending values are cleared for every code,
	 * including ones passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] arrayOfInt) {
		switch (requestCode) {
			case 1: {
				if ((arrayOfInt.length > 0) && (arrayOfInt[0] ==
						PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingRequestType,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((arrayOfInt.length > 0) && (arrayOfInt[0] ==
						PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingRequestType,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((arrayOfInt.length > 0) && (arrayOfInt[0] ==
						PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingRequestType,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(
						requestCode, permissions, arrayOfInt);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * A strip colour of -1 leaves the player bar background unchanged. The text colour still goes
	 * to applyThemeColors, where -1 means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int stripColor,
			final int textColor) {
		if (stripColor != -1) {
			toolbarColor = stripColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	private int toolbarColor;

	/**
	 * Binds the audio service once (guarded until connected or until onStop resets the flag) and
	 * the cache service. It registers the three receivers only when null, so a second onStart
	 * without onStop cannot register twice. The final updateSeekBar leaves the bar disabled until
	 * the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playbackSource = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				Intent serviceIntent = new Intent(
						"com.sytabex.musikpopsunda.audio.action.START", null,
						Audio272270.this, AudioService.class);
				serviceIntent.putExtra(
						"com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
				bindService(serviceIntent, playServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (audioStateReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
			intentFilter.addAction(
					"com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
					"com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
			intentFilter.addAction(
					"com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
			intentFilter.addAction(
					"com.sytabex.musikpopsunda.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioStateReceiver = new AudioServiceReceiver();
			if (audioStateReceiver != null) {
				registerReceiver(audioStateReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
					"com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.sytabex.musikpopsunda.Audio272270.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.sytabex.musikpopsunda.Audio272270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.sytabex.musikpopsunda.Audio272270.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.sytabex.musikpopsunda.Audio272270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.sytabex.musikpopsunda.Audio272270.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Mirrors onStart. It saves an expandable playlist unless a save is running, cancels the cache
	 * check, unbinds both services and unregisters the receivers. It drops cached views so they
	 * are looked up again, and ends the blink with the time left visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio272270_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}
		if (serviceBound) {
			unbindService(playServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioStateReceiver != null) {
			unregisterReceiver(audioStateReceiver);
			audioStateReceiver = null;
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
		hideRefreshIcon();
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Collapses the refresh progress view and drops any deferred request to show it.
	 */
	private void hideRefreshIcon() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Without the menu item the request is deferred until onCreateOptionsMenu runs.
	 */
	private void showRefreshIcon() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * On return to an expandable playlist, the manager's status decides the action: EXPANDED
	 * expands again, and SAVED reloads a saved file no older than one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status =
					Audio272270_PlaylistManager.getStatus(this);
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

	/**
	 * The scroll offset is read live only while the info dialog shows. Otherwise the key is left
	 * out and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable(
					"GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY",
							trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				progressWhenReady);
		outState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * A fetch still running is cancelled, so its callback finds no pending item.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}
}
