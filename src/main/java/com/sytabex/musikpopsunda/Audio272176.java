/*
 * Runs an audio playlist screen. It builds or loads a playlist, lists it in a RecyclerView, and
 * controls playback through a bound AudioService, while a bound AudioCacheService keeps per-track
 * download records. onCreate either builds the playlist from resource arrays or asks the
 * Audio272176_PlaylistManager service to load or expand it; results return as broadcasts to
 * PlaylistManagerReceiver, which swaps in the new playlist, syncs it with the service and redraws
 * the list. Playback commands go to the service as startService intents, and its state comes back
 * through AudioServiceReceiver broadcasts that drive the seek bar, time labels, title and
 * play/pause buttons. onStart binds both services and registers three receivers, and onStop undoes
 * each of these steps, so the two methods must stay paired. Shuffle and repeat modes are persisted
 * in shared preferences and copied onto both the activity's playlist and the service's.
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

//////////////////////////////////////////////////////////////////////////////
//
// Audio Screen
//
//////////////////////////////////////////////////////////////////////////////
public class Audio272176 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean sDebugFlag = true;
	/**
	 * Consulted only by isParentReachable, which asks it whether the parent screen can be reached
	 * under the "material" theme name.
	 */
	private static ActivityHelper themeHelper = new ActivityHelper();

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending ringtone, notification or alarm request.
	 */
	private static final int RINGTONE_SETTINGS_REQUEST_CODE = 50;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns AudioService broadcasts into UI updates. It is registered in onStart and unregistered
	 * in onStop, so it only acts while the activity is started, and only when this screen's
	 * playlist is the one the service holds.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Ignore updates for other playlists.
			if (!isPlayingCurrent()) return;

			// The state extra must be present and must name an AudioService.PlaybackState
			// constant, because Enum.valueOf throws for a null or unknown name.
			if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
				intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing: the early return above guarantees isPlayingCurrent() is true
					// here, so updatePlayPauseButtons(true) shows pause and hides play, while the
					// seek bar and current-time label restart at zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startBlinker();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped: progress is reset and the play button is shown, because the
					// argument is false.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						startBlinker();
						// The title is blanked only when it is not already the "no track" text, so
						// that message stays on screen after a stop while any track name is
						// cleared.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing: updateSeekBar re-reads the duration and position from the service,
					// re-attaches the seek listener and posts progressUpdater for the one-second
					// refresh loop.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						startBlinker();
						break;
					// Paused: the play button returns, and the current-time label stops blinking
					// in whatever visibility the last tick left it.
					case Paused:
						updatePlayPauseButtons(false);
						stopBlinker();
						break;
					default:
						break;
				}

				// Tell the RecyclerView to update the row icons.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Row icons depend on the playback state, so the whole adapter is redrawn rather
				// than a single row.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra is in the same units as the seek bar's max, which
				// updateSeekBar sets from getDuration, so it can be written straight into the bar
				// and formatted for the label.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
				// Non-empty text is shown, except when the service is stopped and the title is not
				// the "no track" text, in which case it is blanked as in the Stopped case. For
				// example, if the service is stopped and the title reads a track name, a new text
				// of "Song B" still yields "". Missing or empty text becomes the "no track"
				// string.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
				// A service error message replaces the title; an intent without the extra leaves
				// the title unchanged.
				final String errorMessage = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * The binding to AudioService. On connect it records the service, refreshes the player
	 * controls and reconciles playlists. It is bound from onStart, or from playTrack when the
	 * activity is not yet bound, and unbound in onStop.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is expected to be a ServiceBinder whose serviceReference holds the
			// AudioService; any other binder makes this cast throw.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Grab and set UI values for the service that is playing.
			updateSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				stopBlinker();
			}

			// Hand our playlist to the service, or adopt the service's
			// version if it is the same list.
			if (playlist != null && audioService != null) {
				// There are three cases. If the service has no playlist or an empty one, it
				// receives ours with start index 0 and no autoplay. If it holds the same list, the
				// activity adopts the service's object so that current index and playback state
				// are shared. If it holds a different list, it is left alone, so
				// isPlayingCurrent() stays false and this screen disables seeking.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					// Adopt the service's version.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// The adapter must be pointed at the adopted object too, or its rows would
					// keep reading the discarded copy.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if (autoRefresh) {
					int startIndex = 0;
					playTrack(startIndex);
					autoRefresh = false;
				}
			}

			// The indicators are refreshed here because getShuffleMode and getRepeatMode can fall
			// back to the service's modes once it exists.
			applyPlaylistModes();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; onStop checks it to decide whether to unbind.
			serviceBound = false;
		}
	};

	/**
	 * The binding to AudioCacheService. Once connected it asks for this screen's cache file and
	 * starts a CacheSyncTask that reconciles cache records with the playlist; onStop cancels that
	 * task and unbinds.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.requestCacheFile("Audio272176_cache.dat");

			// The task reads the activity's playlist and both service references from a background
			// thread, so it is started only after audioCacheService is set.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio272176.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible; blinkVisible records
	 * which state the next tick applies, so consecutive ticks alternate.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !(blinkVisible);
			}
		}
	});

	/**
	 * A self-rescheduling UI refresh: it copies the service's position into the seek bar and time
	 * label, then posts itself again one second later while the service reports playing. When
	 * playback stops the chain ends, and updateSeekBar starts it again on the next Playing state.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			AudioService service = audioService;
			if (service == null) return;

			if (seekBar != null) {
				int position = service.getPosition();
				// A position of -1 means the service has none, so the label shows 0:00 instead of
				// a formatted time.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * -1 until onCreate stores AppUtils.getDefaultColor; later handed to AppUtils.getAppName when
	 * building share text.
	 */
	int defaultColor = -1;
	/**
	 * The last text given to setTrackTitle, kept even when the title view is missing, saved in
	 * instance state and compared with the "no track" string by the receiver.
	 */
	private String statusText;
	/**
	 * Request code 1, 2 or 3 (ringtone, notification, alarm) of a ringtone action awaiting a
	 * permission answer; -1 when nothing is pending. It must survive the settings-screen and
	 * permission-dialog round trips.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, this holds the playlist position of the track to use; -1 when nothing is
	 * pending.
	 */
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * accentColor colors the player controls and the active shuffle or repeat indicator; tintColor
	 * colors inactive indicators. Both start at the same fixed value and are replaced by
	 * applyColorTheme.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * Background color of the music-controls bar, set from the toolbar swatch when one is
	 * supplied.
	 */
	private int toolbarColor;

	// Audio Service
	private boolean serviceBound = false;
	/**
	 * Set when bindService has been called but the connection has not yet arrived, so onStart and
	 * playTrack do not bind a second time; cleared in onStop.
	 */
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	// Audio Cache Service
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	// Ringtone Service
	private boolean ringtoneEnabled = true;
	/**
	 * ringtoneEnabled, notificationSoundEnabled and alarmSoundEnabled gate both the context-menu
	 * entries and their handling in onContextItemSelected.
	 */
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private SetRingtoneReceiver setRingtoneReceiver;

	// PlaylistManager
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession cacheRequest;

	// Share
	private boolean shareEnabled = true;
	/**
	 * shareEnabled gates the per-track share entry; shareMenuEnabled keeps or removes the share
	 * action in the options menu.
	 */
	private boolean shareMenuEnabled = true;
	private CacheSyncTask cacheSyncTask;

	// Track Info
	private View trackInfoView;
	/**
	 * trackInfoScrollY and the trackInfo strings hold the text of the track-info dialog. They are
	 * filled by populateTrackInfo, read by onPrepareDialog, and saved and restored across
	 * recreation so an open dialog comes back intact.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched; non-null while the progress dialog (id 3) is shown,
	 * and saved so a recreated activity restarts the lookup.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The background lookup in flight; cancelling the progress dialog or destroying the activity
	 * cancels it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * URL of the live stream whose HTML lookup is recorded as bad; isNewHtml compares against it
	 * so that stream is not fetched again, and it survives recreation under the "LastBad7Html"
	 * key.
	 */
	volatile String lastBadHtml;

	// Playlist
	private boolean playlistExpandable;
	/**
	 * When playlistExpandable is true the playlist comes from the PlaylistManager service (load or
	 * expand) rather than straight from resources. This also decides whether the refresh action
	 * exists and whether onStop and onRestart talk to the manager.
	 */
	private boolean autoRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is created, and null again if the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that showRefreshItem ran before the menu existed, so onCreateOptionsMenu can start
	 * the progress view once the item is available.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog (id 2) is open; the OK button and cancel listener clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;

	// Audio Player View
	private SeekBar seekBar;
	/**
	 * seekBar, currentTimeView, totalTimeView and trackTitleView are looked up lazily and cached;
	 * onStop and playTrack clear some of them so they are found again.
	 */
	private TextView currentTimeView; // time_current
	private TextView totalTimeView;
	private TextView trackTitleView; // wired to Now Playing Text
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so posted runnables run on the main thread; background callbacks
	 * use it to touch dialogs.
	 */
	private final Handler handler = new Handler();

	// Device Rotation
	private int lastRotation = -1;

	//////////////////////////////////////////////////////////////////////////////
	//
	// Helpers
	//
	//////////////////////////////////////////////////////////////////////////////

	private String buildNowPlayingText(AudioItem trackItem) {
		// Builds the share or now-playing line, always wrapped in the listening_to format. For a
		// title "Song" with artist "A", no album and year "1999", the inner text is "Song (A,
		// 1999)"; for a remote item, " " plus its uri is appended. With no title the uri alone is
		// used, and with neither (or a null item) the inner text is "".
		AudioItem item = trackItem;
		String text = "";

		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Only the details present go inside the parentheses, separated by ", ", so a
				// track with only an album gives "Song (Album)".
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) text += ", " + album;
						if (hasYear) text += ", " + year;
					}
					else if (hasAlbum) {
						text += album;
						if (hasYear) text += ", " + year;
					}
					else {
						if (hasYear) text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) text += " ";
					text += item.uri;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
				else {
					text = "";
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * The last step before setting a ringtone: pending request code and position are stored first
	 * so that asynchronous answers (dialog buttons, onRequestPermissionsResult) can finish or
	 * clear the request. Request codes 1 to 3 double as permission request codes.
	 */
	private void ensureStoragePermissionAndSet(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The same listener serves both buttons. OK requests the permission with the
				// stored code; Cancel, or any other button, drops the pending request.
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio272176.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
			}
			else {
				// No explanation needed; request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// With storage access already granted, each request code maps to its RingtoneManager
			// type and the ringtone is set immediately.
			switch (requestCode) {
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Permission has been granted.
			pendingRequestCode = -1;
			// The pending pair is cleared once the action has run, so a later permission answer
			// cannot repeat it.
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the PlaylistManager to load this screen's saved playlist file, passing the maximum age
	 * it may have; the LOADED and NOT_LOADED broadcasts are handled by PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs) {
		final String action = "com.sytabex.musikpopsunda.Audio272176.PlaylistManager.action.LOAD";
		Intent intent = new Intent(action, null, this, Audio272176_PlaylistManager.class);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272176_playlist.json");
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Only the instance returned by TrackMetadata.empty() counts as no data, because the comparison
	 * is by reference. Artist, album and year are always blanked here, so their rows are hidden in
	 * the dialog.
	 */
	private void populateTrackInfo(AudioItem op, TrackMetadata result) {
		// Fills the dialog fields from the item and any fetched metadata.
		TrackMetadata r = result;

		if (r != null && r != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			// When the metadata carries a song title, the dialog title becomes the item title, a
			// blank line, then that song: for example "Radio One", a blank line, and "Some Song".
			if (r.getSongTitle().length() > 0) 
				trackInfoTitle = op.title + lineSeparator + lineSeparator + r.getSongTitle();
			else
				trackInfoTitle = op.title;

			// Any non-zero online value counts as online. The statistics block is five lines:
			// status, current and unique listeners, peak, maximum and bitrate.
			String status = (r.online != 0) ? getString(R.string.metadata_status_online)
									 : getString(R.string.metadata_status_offline);
			trackInfoShoutcast = status + lineSeparator
					+ getString(R.string.metadata_current_listeners, r.currentListeners, r.uniqueListeners) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, r.peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners, r.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, r.bitrate);
		}
		else {
			trackInfoTitle = op.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The description always comes from the playlist item, with or without metadata.
		trackInfoDescription = op.description;
	}

	// Shows the track info dialog on the UI thread.
	void showTrackInfo(final AudioItem op, final TrackMetadata result) {
		// Both are cleared before posting, so a cancel of the progress dialog arriving afterwards
		// finds no task and does nothing.
		metadataTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					final AudioItem item = op;
					// The order matters: the progress dialog is removed, the fields are filled,
					// and only then is dialog 2 shown, because onPrepareDialog copies the fields
					// into the views when the dialog is shown.
					removeDialog(3);
					populateTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A static entry that forwards to showTrackInfo; the work is posted through the handler, so it
	 * can be called from a thread other than the main one.
	 */
	static void showTrackInfoOf(Audio272176 activity, AudioItem op, TrackMetadata result) {
		activity.showTrackInfo(op, result);
	}

	// The steps TrackInfoReadyCallback takes around filling the fields: the lookup is over, the
	// dialog opens at the top, and no item is pending any more.
	static void resetTrackInfo(Audio272176 activity) {
		activity.metadataTask = null;
	}

	/**
	 * Resets the saved scroll offset so the track-info dialog opens at its top.
	 */
	static void applyTrackInfoFields(Audio272176 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Clears the item waiting for track info.
	 */
	static void refreshTrackInfoViews(Audio272176 activity) {
		activity.pendingTrackInfoItem = null;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL and
		// any other mode restore the shuffle icon in the tint color.
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The mode is set on the activity's playlist, which is reshuffled whenever SHUFFLE is
		// chosen, even if it was already shuffling.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service's copy also gets the mode, but it is shuffled only when there is no activity
		// playlist or hasSameOrder reports that the two orders differ.
		AudioService service = audioService;
		Playlist servicePlaylist = (service != null) ? service.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Persisted as the enum name under PLAYLIST_MODE in the shared "AudioActivity"
		// preferences; getShuffleMode parses it back with valueOf. commit writes synchronously.
		SharedPreferences settings = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE); 
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// OFF shows the repeat icon in the tint color; ONE_TRACK switches to the repeat-one icon;
		// ALL_TRACKS shows the repeat icon in the accent color.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int iconColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					imageView.setColorFilter(iconColor);
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The mode goes to the service and the activity's playlist, then to the indicator and the
		// REPEAT_MODE preference. A null or empty message, as the options menu passes, shows no
		// toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE); 
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the button value; the
		// cancel listener covers back presses and taps outside the dialog.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean shouldFindButtons) {
		// The argument means "playing". Pause is shown and play hidden only when it is true and
		// this screen's playlist is the service's; for example, while the service plays another
		// playlist, this screen keeps showing play.
		boolean forPlayingCurrent = shouldFindButtons && isPlayingCurrent();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (forPlayingCurrent) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (forPlayingCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isCachedFile(String url) {
		// Asks the cache service where the URL's file would be stored and checks that the file
		// exists there; false without a service or for a null or empty URL. CacheSyncTask calls it
		// from its background thread.
		boolean exists = false;
		AudioCacheService service = audioCacheService;
		if (service != null) {
			if (url != null && url.length() > 0) {
				File f = new File(service.getFilePath(url));
				exists = f.exists();
			}
		}
		return exists;
	}

	// Returns false if this is the same bad html file as last time; true otherwise.
	private boolean isNewHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	private void requestWriteSettings(int requestCode, int position) {
		// Stores the request, then explains why write-settings access is needed. OK opens the
		// system screen for this package; onActivityResult picks up the pending pair on return.
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
						startActivityForResult(intent, RINGTONE_SETTINGS_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		showConfirmDialog(message, dialogListener, cancelListener);
	}

	// Hands the new playlist to the service, keeping the current track
	// position when the service's playlist holds the same tracks.
	private void syncPlaylist(Playlist serverVersion) {
		// Does nothing without a service or a new version. The hand-over happens at the end, after
		// the current index and playback state have been copied over.
		AudioService audioService2 = audioService;
		if (audioService2 != null) {
			if (serverVersion != null) {
				Playlist servicePlaylist = audioService2.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.prepare();
					// The caller has already stored the new version in playlist, so this checks
					// whether the service's list already equals it; if so, the index matching is
					// skipped.
					if (!(servicePlaylist.isEqualTo(playlist))) {
						// If the service plays a different list altogether, it keeps that list and
						// the new version is not handed over.
						if (!servicePlaylist.isSameAs(serverVersion)) {
							return;
						}
						// The service's own current index is kept when it still points at the item
						// being played. Otherwise the current item is searched in the new version,
						// first as an item and then by uri; for example, a current item found at
						// position 5 gives index 5.
						int index = servicePlaylist.getCurrentIndex();
						if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService2.getCurrentItem())) {
							AudioItem currentItem = audioService2.getCurrentItem();
							if (currentItem != null) {
								index = serverVersion.indexOf(currentItem);
								if (index == -1) {
									index = serverVersion.indexOf(currentItem.uri);
								}
							}
							else {
								index = -1;
							}
						}
						// Only a valid index is applied; -1 leaves the new version's own current
						// index untouched.
						if (serverVersion.isValidIndex(index)) {
							serverVersion.setCurrentIndex(index);
						}
					}
					// Copies the live playback state so the new rows draw the right play or pause
					// icons.
					serverVersion.playbackState = audioService2.getPlaybackState();
				}
				audioService2.setPlaylist(serverVersion);
				audioService2.startIndex = 0;
			}
		}
	}

	private void showToast(String message) {
		// Null or empty messages are ignored.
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
	 * A color of -1 means the accent color is taken from the toolbar theme; if that theme cannot
	 * be resolved, accentColor keeps its previous value. tintColor is derived from the toolbar
	 * theme with the accent color passed in, and equals the accent color when no theme is found.
	 * Transport buttons, title and time labels get the accent color; the shuffle and repeat
	 * indicators start in the tint color until their update methods recolor active modes.
	 */
	private void applyColorTheme(int color) {
		// -1 takes the color from the toolbar theme.
		if (color == -1) {
			int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyle));
			}
		}
		else {
			accentColor = color;
		}
		tintColor = accentColor;
		int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyle != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyle), accentColor);
		}

		ImageView view;

		view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the position
	 * is valid, that the track is not a live stream, and that a phone ringtone is only set on
	 * telephony devices. Each failure ends in a toast. On success the item, its folder and the
	 * type go to SetRingtoneService.
	 */
	private void setRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							// Use the SetRingtoneService.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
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
			String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the total-time label once and reuses it.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the playlist's current index, then takes the item from the adapter, so the index must
	 * also be valid there. The service receives this playlist and a play intent carrying the
	 * index. Without a connected service nothing plays.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (trackItem != null) {
			AudioService audioService = Audio272176.this.audioService;
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, Audio272176.this, audioService.getClass());
				intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Clearing the cached title view makes the next updateSeekBar re-read the
				// service's now-playing text, because it only sets the title while this view is
				// null.
				trackTitleView = null;

				// When not bound yet, the same play intent is used to bind, and onServiceConnected
				// refreshes the controls; when bound, the seek bar is refreshed at once.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Looks up the current-time label once and reuses it.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		String name = "Audio".toLowerCase() + "_event";
		return name;
	}

	/**
	 * Maps the three RingtoneManager types to user-facing labels and throws
	 * IllegalArgumentException for any other value; setRingtone only passes those three.
	 */
	private String getTypeLabel(int ringtoneType) {
		String type = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				type = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				type = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				type = getString(R.string.alarm_sound);
				break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return type;
	}

	/**
	 * The text is stored even when the view cannot be found, so saved state and the receiver's
	 * comparisons still see it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Asks the PlaylistManager to rebuild the playlist from the resource arrays and save it to the
	 * JSON file. The PLAYLIST_EXPANDED or ERROR broadcast ends the refresh progress started at the
	 * end.
	 */
	private void expandPlaylist() {
		// The PlaylistManager service expands the playlist and broadcasts the result.
		final String action = "com.sytabex.musikpopsunda.Audio272176.PlaylistManager.action.EXPAND";
		Intent intent = new Intent(action, null, getApplicationContext(), Audio272176_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio272176/playlist_755302_544913_272176";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		// The Playlist Manager keeps a static reference.
		Audio272176_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272176_track_files);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272176_track_titles);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272176_track_descriptions);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272176_track_types);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272176_playlist.json");
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem(); // now busy
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the row saved by savePlaylistState. That row lives in the activity-private preferences,
	 * not the shared "AudioActivity" ones used for modes.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272176));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		final SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			// Scroll to where we were.
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// With autoRefresh set and both playlist and service present, play restarts from track 0
		// when the service is stopped, or paused on another playlist; the flag is then cleared so
		// this happens once.
		if (autoRefresh) {
			if (playlist != null && audioService != null) {
				AudioService audioService2 = Audio272176.this.audioService;
				boolean isSamePlaylist = playlist.isSameAs(audioService2.getPlaylist());
				boolean shouldBePlaying = audioService2.isStopped()
						|| (audioService2.isPaused() && !isSamePlaylist);
				if (shouldBePlaying) {
					// Start at the beginning.
					int startIndex = 0;
					playTrack(startIndex);
				}
				autoRefresh = false;
			}
		}
	}

	/**
	 * The saved preference wins, defaulting to OFF. valueOf throws if a stored name is not a
	 * RepeatMode. The playlist, service and OFF fallbacks apply only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE); 
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
		return repeatMode;
	}

	/**
	 * The saved preference wins, defaulting to SEQUENTIAL; an unknown stored name makes valueOf
	 * throw. The later fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences("com.sytabex.musikpopsunda.AudioActivity", MODE_PRIVATE); 
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
		return shuffleMode;
	}

	// This writes the scroller position and the player state.
	private void savePlaylistState() {
		// Nothing is saved before the layout manager exists. The first fully visible row is
		// stored, or 0 when none is fully visible, as with an empty list; player state and current
		// track are written only when a playlist exists.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * True only when a service reference exists, a playlist is loaded and the service's playlist
	 * is the same list by isSameAs; it gates seeking, the prev/next routing and all
	 * AudioServiceReceiver updates.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// provide compatibility with pre-Marshmallow devices.
	private boolean canWriteSettings() {
		// Below API 23 the right is assumed, so the write-settings screen is never requested
		// there.
		boolean hasRights = true;
		if (Build.VERSION.SDK_INT >= 23) {
			hasRights = Settings.System.canWrite(this);
		}
		return hasRights;
	}

	/**
	 * Does nothing until the current-time label has been looked up; on start the label is forced
	 * visible.
	 */
	private void startBlinker() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.start();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A device reporting PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, has no telephony; a missing
	 * TelephonyManager counts as having it.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view as a busy indicator; before the menu exists it sets
	 * startProgressWhenReady so onCreateOptionsMenu does it later.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the deferred-start flag, even when there is no menu item yet.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar if needed, then zeroes the bar and the time label.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateSeekBar() {
		// Looked up every time because onStop drops the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls come alive only for the playlist the service holds. The max is the track's
			// duration, and a -1 position or duration shows 0:00. progressUpdater is posted when
			// the service is playing.
			if (audioService != null && isPlayingCurrent()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Seek when the user moves the slider thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							AudioService service = audioService;
							if (service != null) {
								if (isPlayingCurrent()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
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

				// The service's playing flag drives the buttons, so a paused track shows the play
				// button.
				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
			else {
				// No seeking is allowed if it's not the playlist that's playing.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Hands the current playlist to the manager through its static field, then sends SAVE for this
	 * screen's JSON file.
	 */
	private void savePlaylist() {
		final String action = "com.sytabex.musikpopsunda.Audio272176.PlaylistManager.action.SAVE";
		Intent intent = new Intent(action, null, Audio272176.this, Audio272176_PlaylistManager.class);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272176_playlist.json");
		Audio272176_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void stopBlinker() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * Reads both modes through their getters, so preferences decide the indicators.
	 */
	private void applyPlaylistModes() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	//////////////////////////////////////////////////////////////////////////////
	//
	// Activity Override Methods
	//
	//////////////////////////////////////////////////////////////////////////////

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio272176_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		boolean reachable = themeHelper.isReachable(this, "material");
		return reachable;
	}

	/**
	 * A title-bar color of -1 leaves the controls background unchanged; the window color goes to
	 * applyColorTheme, where -1 means the accent comes from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleBarColor, int windowColor) {
		// For assigning the playlist bar color and icon tints.
		if (titleBarColor != -1) {
			toolbarColor = titleBarColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(windowColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * On return from the write-settings screen, a granted right moves a pending request on to the
	 * storage-permission step; a refusal drops it. Every request code is also passed to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RINGTONE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					ensureStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
				}
			}
			else {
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

	//////////////////////////////////////////////////////////////////////////////
	//
	// Interface Implementations
	//
	//////////////////////////////////////////////////////////////////////////////

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	//////////////////////////////////////////////////////////////////////////////
	// ItemClickListener interface method
	//////////////////////////////////////////////////////////////////////////////
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex >= 0) {
			playTrack(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Receives the PlaylistManager's load and expansion results.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * The LOADED and EXPANDED branches share a sequence: keep the user's modes, take the
		 * manager's playlist, sync it with the service, redraw and refresh indicators. LOADED also
		 * saves the playlist and refreshes the seek bar.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.sytabex.musikpopsunda.Audio272176.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. It is true when the service has no
				// playlist or still holds the old version, so the service then follows the new
				// one.
				boolean alreadyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Remember the modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Both modes are read before the swap, so the new version takes the user's saved
				// modes rather than those stored with it.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Grab the new version if there is one.
				Playlist serverVersion = Audio272176_PlaylistManager.getCurrentPlaylist();

				// The manager passes the result through its static field, not the intent; with
				// none there, the broadcast changes nothing.
				if (serverVersion != null) {
					playlist = serverVersion;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist runs before refreshList so the current index and playback state
					// are already on the new version when rows are bound.
					syncPlaylist(playlist);
					refreshList();

					applyPlaylistModes();

					// Only the LOADED branch saves here; expandPlaylist already asks the manager
					// to save after expanding.
					savePlaylist();

					if (alreadyPlaying) {
						AudioService audioService2 = Audio272176.this.audioService;
						audioService2.setPlaylist(playlist);
						audioService2.startIndex = 0;
					}

					// Refreshed so a screen that now owns playback gets its duration, position and
					// buttons; the blinker is stopped when that playback is paused.
					updateSeekBar();
					if (audioService != null && isPlayingCurrent()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							stopBlinker();
						}
					}
				}
			}
			else if ("com.sytabex.musikpopsunda.Audio272176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist needs expansion.
				expandPlaylist();
			}
			else if ("com.sytabex.musikpopsunda.Audio272176.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean alreadyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Remember the modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Grab the new version if there is one.
				Playlist serverVersion = Audio272176_PlaylistManager.getCurrentPlaylist();

				if (serverVersion != null) {
					playlist = serverVersion;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();

					applyPlaylistModes();

					if (alreadyPlaying) {
						AudioService audioService2 = Audio272176.this.audioService;
						audioService2.setPlaylist(playlist);
						audioService2.startIndex = 0;
					}
				}

				// The refresh progress ends whether or not a playlist came back.
				hideRefreshItem();
			}
			else if ("com.sytabex.musikpopsunda.Audio272176.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.sytabex.musikpopsunda.Audio272176.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus or valueOf throws; only
				// ERROR_EXPANDING stops the refresh progress.
				String statusName = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	// View.OnClickListener interface method
	//////////////////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View view) {
		// Routes the player buttons; every playback command goes to AudioService as a startService
		// intent.
		if (view == null) {
			return;
		}

		int id = view.getId();

		// Play hands over this playlist again and starts its current index, or 0 without a
		// playlist. Nothing happens until the service has connected.
		if (id == R.id.play) {
			AudioService service = audioService;
			if (service != null) {
				service.setPlaylist(playlist);
				service.startIndex = 0;
				Intent intent = new Intent(service.getPlayAction(), null, Audio272176.this, service.getClass());
				intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, Audio272176.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio272176.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// While the service plays this playlist it moves tracks itself. Otherwise only the
			// playlist's current index moves and rows redraw, without starting playback. The same
			// applies to Next.
			if (isPlayingCurrent()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, Audio272176.this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrent()) {
				Intent intent = new Intent(audioService.getNextAction(), null, Audio272176.this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// The button toggles between the two modes; anything but SEQUENTIAL counts as on.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// at each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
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

	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		// Each entry's group id names the action and its item id carries the track index, which
		// onContextItemSelected reads back. Groups are 1 ringtone, 2 notification sound, 3 alarm
		// sound, 4 share and 6 track info. The ringtone entry appears only on telephony devices.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem trackItem = playlist.getItem(trackIndex);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 carries no track, so it goes straight to super; unknown groups are
		// returned from super inside the switch.
		boolean menuItemHandled;
		int trackIndex = item.getItemId();

		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Each sound action first needs the write-settings right, then storage access;
					// ensureStoragePermissionAndSet or requestWriteSettings stores the pending
					// pair for the answers.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermissionAndSet(1, trackIndex);
						}
						else {
							requestWriteSettings(1, trackIndex);
						}
					}
					break;
				case 2:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermissionAndSet(2, trackIndex);
						}
						else {
							requestWriteSettings(2, trackIndex);
						}
					}
					break;
				case 3:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermissionAndSet(3, trackIndex);
						}
						else {
							requestWriteSettings(3, trackIndex);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						// When the built text is empty, the app name takes its place; with no item
						// or no playlist, a toast is shown and no share intent is sent.
						String text = "";
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(trackIndex);
							if (trackItem != null) {
								text = buildNowPlayingText(trackItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
					break;
				case 6:
					// Show the track info dialog.
					if (playlist != null) {
						// showDialog(3) opens the progress dialog, and its onPrepareDialog starts
						// the lookup for pendingTrackInfoItem.
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							trackItem.type.isLiveStream();
							pendingTrackInfoItem = trackItem;
							showDialog(3);
						}
					}
					break;
				// Groups 11 and 12 queue a cache download of a cacheable, non-live track, with and
				// without autoplay. They call the bound cache service directly, or send a DOWNLOAD
				// intent to AudioCacheService when it is not bound.
				case 11:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
							AudioCacheService service = audioCacheService;
							if (service != null) {
								service.download(trackItem.uri, false, true);
							}
							else {
								Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
							AudioCacheService service = audioCacheService;
							if (service != null) {
								service.download(trackItem.uri, false, false);
							}
							else {
								Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancels the track's download; only possible while the cache service is bound.
				case 13:
					if (playlist != null) {
						AudioCacheService service = audioCacheService;
						if (service != null) {
							AudioItem trackItem = playlist.getItem(trackIndex);
							if (trackItem != null) {
								service.cancelDownload(trackItem.uri);
							}
						}
					}
					break;
				// Groups 14 and 15 both play the chosen track.
				case 14:
					playTrack(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(trackIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Groups 16 and 17 pause or stop only if the chosen track is the current one in
				// the service's copy of this playlist; other tracks are ignored.
				case 16: {
					AudioService audioService2 = audioService;
					if (audioService2 != null && playlist != null) {
						boolean isCurrentlyPlaying = playlist.isSameAs(audioService2.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (isCurrentlyPlaying) {
							audioService2.startIndex = 0;
							audioService2.setAutoPlay(false);
							Intent intent = new Intent(audioService2.getPauseAction(), null, Audio272176.this, audioService2.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: {
					AudioService audioService2 = audioService;
					if (audioService2 != null && playlist != null) {
						boolean isCurrentlyPlaying = playlist.isSameAs(audioService2.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (isCurrentlyPlaying) {
							audioService2.startIndex = 0;
							audioService2.setAutoPlay(false);
							Intent intent = new Intent(audioService2.getStopAction(), null, Audio272176.this, audioService2.getClass());
							startService(intent);
						}
					}
					break;
				}
				// Rewinds the track's saved progress to 0 in the cache record, and seeks the
				// service to 0 as well when it is the track playing. Rows redraw only if something
				// was reset.
				case 18: {
					AudioService audioService2 = audioService;
					if (audioService2 != null && playlist != null) {
						boolean isCurrentlyPlaying = playlist.isSameAs(audioService2.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						boolean resetted = false;
						if (isCurrentlyPlaying) {
							audioService2.startIndex = 0;
							audioService2.setAutoPlay(false);
							audioService2.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							resetted = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							resetted = true;
						}
						if (resetted) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the track's cached file through the bound service, or with a DELETE
				// intent when the service is not bound.
				case 19:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							AudioCacheService service = audioCacheService;
							if (service != null) {
								service.deleteCacheFile(trackItem.uri);
							}
							else {
								Intent intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", trackItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			menuItemHandled = true;
		}
		else {
			menuItemHandled = super.onContextItemSelected(item);
		}

		return menuItemHandled;
	}

	/**
	 * Order matters: the controls are inflated before the buttons are wired, and the recycler is
	 * set up before refreshList can run. Saved state is restored before the playlist source is
	 * chosen, because the track-info flags affect the load's max age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the toolbar title.
		setToolbarTitle(R.string.Audio272176_activity_title);

		// Inflate the music controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The inflated view keeps the id from its own layout, because the inflated id is set to -1
		// (View.NO_ID).
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Wire the buttons.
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
		ImageButton buttonImage;
		buttonImage = (ImageButton) findViewById(R.id.prev);
		if (buttonImage != null) {
			buttonImage.setOnClickListener(this);
		}
		buttonImage = (ImageButton) findViewById(R.id.next);
		if (buttonImage != null) {
			buttonImage.setOnClickListener(this);
		}
		buttonImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (buttonImage != null) {
			buttonImage.setOnClickListener(this);
		}
		buttonImage = (ImageButton) findViewById(R.id.indicator_repeat);
		if (buttonImage != null) {
			buttonImage.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = AppUtils.getDefaultColor(this);
		}

		boolean needTrackInfo = false;

		// Restores the dialog fields and refresh flags; a pending item or an open dialog means
		// track info has to come back.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			needTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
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

		// A manager already loading or expanding, for example after a rotation, is not started
		// again; on a fresh start the expandable flag is computed, and a running expansion shows
		// progress.
		autoRefresh = false;

		if (Audio272176_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio272176_track_types, R.array.Audio272176_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio272176_PlaylistManager.isExpanding(this)) {
				showRefreshItem(); // now busy
			}
		}
		else {
			// When the manager is idle, an expandable playlist is loaded with a one-day max age,
			// or a max age of 0 while track info is showing or pending. Otherwise the playlist is
			// built at once from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio272176_track_types, R.array.Audio272176_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillisecs = 0;
				if (!showingTrackInfo && !needTrackInfo) {
					maxAgeMillisecs = 86400000L; // one day
				}
				startPlaylistLoad(maxAgeMillisecs);
			}
			else {
				// Build the playlist from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio272176/playlist_755302_544913_272176";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio272176_track_files, R.array.Audio272176_track_titles, R.array.Audio272176_track_descriptions, R.array.Audio272176_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();

				playlist = resourceExpander.build();
				refreshList();
			}
		}

		// Routes the volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add a banner ad to the bottom of the screen.
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The launch rotation is kept in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Remember the rotation of the device at launch.
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 takes the accent from the toolbar theme; onToolbarSwatchReady may apply another color
		// later.
		applyColorTheme(-1);
	}

	/**
	 * Managed dialogs: id 2 is the track-info dialog and id 3 the progress dialog. Each is built
	 * once per activity until removeDialog discards it, and onPrepareDialog fills it every time it
	 * is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setIcon(0)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling the progress dialog stops the lookup and clears the pending item,
					// so no result will open the info dialog later.
					@Override
					public void onCancel(DialogInterface unused) {
						// Cancel the task if we have one.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackInfoItem = null;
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced onto the action bar with its icon; otherwise it is removed.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists, and a progress view requested
		// earlier starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
		stopBlinker();
	}

	/**
	 * The refresh action saves the scroll position first, then re-expands the playlist. The
	 * shuffle items leave menuItemHandled false, so super also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean menuItemHandled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				menuItemHandled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					menuItemHandled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					menuItemHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					menuItemHandled = true;
				}
				break;
			// Share prefers the service's now-playing text unless it is the "no track" string,
			// appending a remote item's uri. Otherwise it uses the playlist's current item, and
			// falls back to the app name when nothing is found.
			case R.id.share:
				Intent shareIntent = null;
				String text = "";
				AudioService service = audioService;
				if (service != null && service.hasTrack()) {
					String text2 = service.getNowPlayingText();
					if (text2 != null && text2.length() > 0) {
						if (!text2.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, text2);
						}
					}
					AudioItem trackItem = service.getCurrentItem();
					if (trackItem != null && trackItem.isRemote()) {
						if (text.length() > 0) text += " ";
						text += trackItem.uri;
					}
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				menuItemHandled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// This action always reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				menuItemHandled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio272176.this, audioService.getClass());
					startService(intent);
				}
				menuItemHandled = true;
				break;
		}

		return menuItemHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll row, player state and current track each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is rebuilt from the fields on every show. Each of the artist, album, year,
		// stream-statistics and description sections has a heading, a divider and text, and all
		// three are hidden when the field is empty.
		if (id == 2) {
			// Populate the dialog with the collected text.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						}
						else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					// If we have no data for these fields, just hide their labels and views.
					View headingView;
					View lineView;
					TextView textView;

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied in a posted runnable, after the
							// text has been laid out; otherwise the scroll view would have no
							// content height to scroll to.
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
					}
					else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3) {
			// Dialog 3 starts the lookup for the pending item, or is removed at once when there is
			// none.
			final AudioItem trackItem = pendingTrackInfoItem;
			if (trackItem != null) {
				// For live streams, HTML is fetched unless this URL is the one recorded in
				// lastBadHtml; in that case the dialog opens with TrackMetadata.empty(), which
				// populateTrackInfo treats as no data.
				if (trackItem.type.isLiveStream()) {
					if (isNewHtml(trackItem.uri)) {
						pendingTrackInfoItem = trackItem;
						HtmlFetchTask.LoadCallback htmlListener = new HtmlLoadListener(this, trackItem);
						HtmlFetchTask task = new HtmlFetchTask(htmlListener);
						metadataTask = task;
						task.execute(new String[] { trackItem.uri });
					}
					else {
						showTrackInfo(trackItem, TrackMetadata.empty());
					}
				}
				else {
					// This is not a live stream.
					pendingTrackInfoItem = trackItem;
					TrackInfoCallback metadataListener = new TrackInfoReadyCallback(this, trackItem);

					// Assets are opened inside the playlist's folder when one is set: a folder
					// "audio" and uri "a.mp3" open "audio/a.mp3". Other tracks are read from their
					// uri by StreamTrackInfoTask.
					if (trackItem.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(metadataListener);
						metadataTask = task;
						try {
							String url = trackItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								url = folder + "/" + url;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
						}
						catch (IOException ioException) {
							// If the asset cannot be opened, the lookup is abandoned. The dialog
							// is removed in a posted runnable so the removal happens after this
							// prepare call has returned.
							ioException.printStackTrace();

							metadataTask = null;
							pendingTrackInfoItem = null;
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
					else {
						StreamTrackInfoTask task = new StreamTrackInfoTask(metadataListener);
						metadataTask = task;
						task.execute(new String[] { trackItem.uri });
					}
				}
			}
			else {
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
	 * Marks the saved shuffle and repeat modes as checked each time the menu is shown; an unknown
	 * repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem item2 = null;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					item2 = subMenu.findItem(R.id.shuffle_mode_off);
				}
				else {
					item2 = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (item2 != null) {
					item2.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem item2 = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						item2 = subMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						item2 = subMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						item2 = subMenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						item2 = subMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (item2 != null) {
					item2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are this screen's storage requests; on a grant the stored position is set as
	 * the matching sound type, and a denial does nothing. Any other code goes to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared on every answer, granted or not, so a stale request cannot run later.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Only expandable playlists are refreshed on return: an EXPANDED status expands again, and a
	 * SAVED status loads the file with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio272176_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else {
				if (status == PlaylistStatus.SAVED) {
					startPlaylistLoad(86400000L); // one day
				}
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
	 * Marks that a configuration change is retaining this instance; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here must match those read in onCreate, including "LastBad7Html". The
	 * scroll offset is re-read from the dialog only while it is open; otherwise the previous value
	 * is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			// Remember the scroller's position.
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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

	/**
	 * Binds AudioService with a START intent unless bound or already requested, binds the cache
	 * service, and registers the three receivers. Each receiver is guarded by null and nulled in
	 * onStop, so it is registered once per start.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is re-read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, Audio272176.this, AudioService.class);
			intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.Audio272176.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272176.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272176.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// If the service is running, update the UI.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding.
		if (playlistExpandable && !Audio272176_PlaylistManager.isSavingOrExpanding(this)) {
			// The playlist is saved only for expandable playlists, and only while the manager is
			// not already saving or expanding.
			savePlaylist();
		}

		// The sync task is cancelled before the cache service is unbound, since the task reads the
		// service reference.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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

		// Dropping the cached views makes the next updateSeekBar and setTrackTitle look them up
		// again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * Runs on a background thread and reconciles cache records with the playlist and the service's
	 * live state. It returns a Boolean telling onPostExecute whether rows need redrawing; the
	 * activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio272176 activity;

		@Override
		protected Object doInBackground(Object[] param) {
			boolean needRefresh = false;

			Playlist playlist = activity.playlist;
			AudioCacheService audioCacheService = activity.audioCacheService;

			if (playlist != null && audioCacheService != null) {
				// Cache-enabled and auto-download settings drive the reset and resume rules below.
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

				AudioService service = activity.audioService;
				if (service != null) {
					boolean samePlaylist = playlist.isSameAs(service.getPlaylist());
					// selectedItem is the service's current item when it plays this playlist;
					// otherwise it is AudioItem.empty(), the item each row is compared with.
					AudioItem selectedItem = samePlaylist ? service.getCurrentItem() : AudioItem.empty();

					// Get the state for each item.
					int size = playlist.size();
					// isCancelled is checked on each pass, so onStop's cancel stops the loop
					// between items.
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							String mediaUrl = trackItem.uri;
							boolean currentlySelected = trackItem.matches(selectedItem);

							if (audioCacheService.contains(mediaUrl)) {
								CacheItem item = audioCacheService.getItem(mediaUrl);
								// A record marked downloaded is reset when caching is off or its
								// file is missing from the cache folder.
								if (item.downloaded) {
									// Reset the record if the file isn't in the cache folder.
									boolean cached = keepCached && activity.isCachedFile(mediaUrl);
									if (!cached) {
										audioCacheService.setDownloaded(mediaUrl, false);
										needRefresh = true;
									}
								}
								CacheItem.CacheState status = item.state;
								// Queued downloads are resumed when auto-download is on, but only
								// for cacheable, non-live tracks.
								if (resumeQueued && status == CacheItem.CacheState.QUEUED) {
									if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
										audioCacheService.download(trackItem.uri, false, false);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING record is set to STOPPED when its
									// track is not the service's current one in this playlist.
									if (!samePlaylist || !currentlySelected) {
										audioCacheService.setStatus(mediaUrl, CacheItem.CacheState.STOPPED);
										needRefresh = true;
									}
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live service state; each of these writes requests a redraw.
							if (samePlaylist && currentlySelected) {
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										activity.audioCacheService.setStatus(mediaUrl, CacheItem.CacheState.STREAMING);
										needRefresh = true;
									}
									else {
										activity.audioCacheService.setStatus(mediaUrl, CacheItem.CacheState.PLAYING);
										needRefresh = true;
									}
								}
								else if (service.isPaused()) {
									activity.audioCacheService.setStatus(mediaUrl, CacheItem.CacheState.PAUSED);
									needRefresh = true;
								}
							}
						}
					}
				}
				else {
					// Get the state for each item.
					int size = playlist.size();
					// Without a service only the downloaded flags are checked, with the same
					// missing-file rule.
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							String mediaUrl = trackItem.uri;

							if (audioCacheService.contains(mediaUrl) && audioCacheService.getItem(mediaUrl).downloaded) {
								// Reset the record if the file isn't in the cache folder.
								boolean cached = keepCached && activity.isCachedFile(mediaUrl);
								if (!cached) {
									audioCacheService.setDownloaded(mediaUrl, false);
									needRefresh = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(needRefresh);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object returnValue) {
			Boolean needRefresh = (Boolean) returnValue;
			// Runs on the main thread; rows redraw only when the task was not cancelled, something
			// changed and the recycler still exists.
			if (!isCancelled() && needRefresh.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
