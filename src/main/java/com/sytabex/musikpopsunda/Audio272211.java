/*
 * Runs the music player screen for one built-in playlist. It lists the tracks in a RecyclerView,
 * drives a separately running AudioService through start intents and a bound reference, and keeps
 * the play/pause buttons, seek bar, title and shuffle/repeat indicators in step with that
 * service's broadcasts. The playlist is either built directly from resource arrays or, when it is
 * expandable, loaded, expanded and saved by Audio272211_PlaylistManager; those results arrive
 * through PlaylistManagerReceiver and are passed to the service by syncWithService. onStart binds
 * the player and cache services and registers three receivers, and onStop saves the playlist,
 * cancels the cache task, unbinds and unregisters. A per-row context menu offers track info
 * (fetched by a background task between a loading dialog and an info dialog), sharing, and setting
 * the track as a system sound through a chain of write-settings and storage permission checks.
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

import com.sytabex.musikpopsunda.AudioService.PlaybackState;
import com.sytabex.musikpopsunda.Playlist.AdvanceReason;
import com.sytabex.musikpopsunda.Playlist.PlaylistSource;
import com.sytabex.musikpopsunda.Playlist.RepeatMode;
import com.sytabex.musikpopsunda.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio272211 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Request codes for permission and settings requests
	private static final int SET_BLUETOOTH_RINGTONE = 1;
	/**
	 * The three sound codes serve as runtime-permission request codes and are kept in
	 * pendingRequestCode; checkStoragePermission and onRequestPermissionsResult each map a code
	 * back to the matching RingtoneManager type.
	 */
	private static final int SET_BLUETOOTH_NOTIFICATION = 2;
	private static final int SET_BLUETOOTH_ALARM = 3;
	/**
	 * startActivityForResult code for the system write-settings screen; onActivityResult reacts
	 * only to this code.
	 */
	private static final int CAN_WRITE_SETTINGS = 50;

	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed showDialog/removeDialog mechanism. Preparing the loading dialog starts
	 * the metadata fetch, and the info dialog opens once the fetch reports back through
	 * showTrackInfo.
	 */
	private static final int DIALOG_LOADING = 3;

	private static boolean firstRun = true;

	// Current playlist folder
	private static final String FOLDER_NAME = "Audio272211"; //$NON-NLS-1$

	// Stores the currently-playing playlist
	private static final String PLAYLIST_FILENAME = FOLDER_NAME + "_playlist.json"; //$NON-NLS-1$

	// Stores the cache info for playlist
	private static final String CACHE_FILENAME = FOLDER_NAME + "_cache.dat"; //$NON-NLS-1$

	// Application settings
	private static final String APP_PREFS = "com.sytabex.musikpopsunda.AudioActivity"; //$NON-NLS-1$
	/**
	 * Keys in the APP_PREFS file. Their values are enum constant names read back with valueOf, so
	 * renaming a ShuffleMode or RepeatMode constant makes an old stored value throw
	 * IllegalArgumentException in getShuffleMode or getRepeatMode.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE"; //$NON-NLS-1$
	private static final String REPEAT_MODE = "REPEAT_MODE"; //$NON-NLS-1$

	/**
	 * Static, so every instance of this activity shares it; isParentReachable is its only user
	 * here.
	 */
	private static final AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * unregisters it and sets the field back to null, so a null field means the receiver is not
	 * registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created each time the cache service connects; onStop cancels it and clears the field.
	 */
	private PlaylistCacheTask cacheTask;

	private int toolbarColor;

	/**
	 * The last text handed to setTitleText. It survives recreation through the saved state, and
	 * the Stopped handling compares it with the no_track string to decide whether to blank the
	 * title.
	 */
	private String statusText;

	// For showing track info dialog
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. showTrackInfo writes them, onPrepareDialog reads them,
	 * and onSaveInstanceState/onCreate carry them over a recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the description in the info dialog. It is captured only when the dialog
	 * is showing at save time and is applied through a posted scrollTo after the view is laid out.
	 */
	int infoScrollY;
	/**
	 * URI compared by isNewHtml. It is volatile so a write made off the UI thread is visible to
	 * the UI thread that reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * True from showTrackInfo until the info dialog's OK button or cancel sets it false;
	 * onPrepareDialog fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched. The info context action sets it, showTrackInfo and the
	 * cancel paths clear it, and it is saved as a Parcelable so onCreate can tell a fetch was
	 * under way.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Running fetch task, kept so the loading dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * True when the playlist goes through Audio272211_PlaylistManager (load, expand, save) rather
	 * than being built directly from the resource arrays in onCreate.
	 */
	private boolean playlistExpandable;
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * When true, the next service connection or refreshList starts track 0 and clears the flag;
	 * onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept; it is saved across
	 * recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a spinner request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can start the spinner once the item is found.
	 */
	private boolean spinnerActive;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	private CacheSession pendingLoader;

	/**
	 * Views looked up lazily on first use. onStop clears titleView and seekBar, and playTrack
	 * clears titleView, which makes the next updateSeekBar re-read the title from the service.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton pauseButton;
	private ImageButton playButton;

	/**
	 * -1 until onCreate resolves it through AppUtils.getDefaultColor.
	 */
	int fallbackColor = -1;

	// Pending permission request
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, carries a sound request across a permission dialog or the
	 * settings screen. -1 in both means nothing is pending, and each path that completes or drops
	 * the request resets both.
	 */
	private int pendingItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Tint for active controls; inactiveColor is for idle indicators. applyThemeColors overwrites
	 * both at the end of onCreate and again in onToolbarSwatchReady.
	 */
	private int primaryColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * bindRequested is set as soon as bindService is called, so onStart does not bind a second
	 * time before onServiceConnected arrives; onStop clears both flags when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * All are true here. They decide which context-menu entries appear and whether the matching
	 * handlers act.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Visibility the blink runnable applies on its next tick, flipped after each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so the runnables it posts run on the UI
	 * thread, where dialogs can be shown and removed.
	 */
	private final Handler handler = new Handler();

	// Display rotation at creation
	private int lastRotation = -1;

	/**
	 * Set when the player service connects and cleared in onDestroy. Nearly every method checks it
	 * for null because the service may not be bound yet.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;

	//@formatter:off
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		public final void onServiceConnected(final ComponentName className, IBinder binder) {
			// The binder is expected to be a ServiceBinder; the service instance comes from its
			// serviceReference.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Update UI from service
			updateSeekBar();

			// A paused service gets no blinking time display, so any timer started earlier is
			// stopped.
			if (audioService.getPlaybackState() == PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.stop();
				}
			}
			// Reconciles the activity's playlist with the service's. An empty service receives
			// ours, and an equivalent service list replaces ours so both sides work on the same
			// instance.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Hands over the activity's list with autoplay off, so connecting alone does not
				// start playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Adopting the service's instance means cursor and state changes the service
					// makes show up in the rows without any copying; the adapter is switched to
					// that same instance.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A pending refresh is carried out now that a service exists to play track 0.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Indicators are re-read from the stored preferences, which
			// getShuffleMode/getRepeatMode use first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Called when the connection with the service disconnects
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	//@formatter:on

	//@formatter:off
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		public final void onServiceConnected(final ComponentName className, IBinder binder) {
			// The cache service is taken from its binder the same way as the player service.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// The cache file is requested before the reconcile task starts, so the task checks
			// this playlist's cache records.
			cacheService.requestCacheFile(CACHE_FILENAME);
			cacheTask = new PlaylistCacheTask(Audio272211.this);
			cacheTask.execute();
		}

		// Called when the connection with the service disconnects
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Drops the loader reference together with the bound flag when the cache service goes
			// away.
			pendingLoader = null;
		}
	};
	//@formatter:on

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows or hides the current time according to blinkVisible and then flips
			// it, giving a blink at whatever rate BlinkTimer runs this runnable.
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

	/**
	 * Self-rescheduling tick that copies the service position into the seek bar and time text.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A -1 position from the service is shown as "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00"); //$NON-NLS-1$
					}
					// It re-posts itself after 1000 ms only while the service is playing, so it
					// stops on pause or stop and updateSeekBar must post it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for an item as "title (artist, album, year)", leaving out empty parts.
	 * For example, title "Song", artist "Ann", album "Blue", year "Y" gives "Song (Ann, Blue, Y)",
	 * and title "Song" with only album "Blue" gives "Song (Blue)".
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String nowPlaying = ""; //$NON-NLS-1$
		if (audioItem != null) {
			String text = audioItem.title;
			if (text != null && text.length() > 0) {
				boolean hasArtist, hasAlbum, hasYear;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				hasArtist = (artist != null && artist.length() > 0);
				hasAlbum = (album != null && album.length() > 0);
				hasYear = (year != null && year.length() > 0);
				// The parenthesised part is added only if at least one of artist, album or year is
				// non-empty, and commas appear only between present parts.
				if (hasArtist || hasAlbum || hasYear) {
					String extra = " ("; //$NON-NLS-1$
					if (hasArtist) {
						extra = extra + artist;
						if (hasAlbum) {
							extra = extra + ", " + album; //$NON-NLS-1$
						}
						if (hasYear) {
							extra = extra + ", " + year; //$NON-NLS-1$
						}
					} else if (hasAlbum) {
						extra = extra + album;
						if (hasYear) {
							extra = extra + ", " + year; //$NON-NLS-1$
						}
					} else if (hasYear) {
						extra = extra + year;
					}
					extra = extra + ")"; //$NON-NLS-1$
					text = text + extra;
				}
				// For remote items the URI follows after a space, as in "Song (Ann) " followed by
				// the URI.
				if (audioItem.isRemote()) {
					if (text.length() > 0) {
						text = text + " "; //$NON-NLS-1$
					}
					text = text + audioItem.uri;
				}
			} else {
				// With no title the URI alone is used, or an empty string when there is no URI
				// either.
				String location = audioItem.uri;
				if (location != null && location.length() > 0) {
					text = audioItem.uri;
				} else {
					text = ""; //$NON-NLS-1$
				}
			}
			nowPlaying = text;
		}
		// Even an empty result is wrapped in the listening_to resource string, so the returned
		// text always carries that string's fixed wording.
		return getString(R.string.listening_to, nowPlaying);
	}

	// Test for external storage writing permission for ringtone related actions
	private void checkStoragePermission(final int requestCode, final int index) {
		// The request is recorded before any dialog, because the permission result and the
		// rationale dialog's buttons read it from the fields rather than from the parameters.
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		// For external storage
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; after the user sees it,
				// the permission can be requested again.
				String message = getString(R.string.file_save_permission_request);
				// One listener serves both buttons of showConfirmDialog. OK issues the system
				// permission request using the stored code, and Cancel or any other button drops
				// the pending request.
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio272211.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				// Dismissing the rationale dialog drops the request the same way the Cancel button
				// does.
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(message, onClickListener, onCancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Set ringtone directly if permissions are already granted
			switch (requestCode) {
				// Permission is already granted, so the sound is set at once; unknown codes fall
				// through and do nothing.
				case SET_BLUETOOTH_RINGTONE:
					setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_BLUETOOTH_NOTIFICATION:
					setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_BLUETOOTH_ALARM:
					setSystemSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The request has completed, so the pending markers return to -1.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load PLAYLIST_FILENAME with the given age limit in
	 * milliseconds; the answer comes back as a PlaylistManagerReceiver broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272211.PlaylistManager.action.LOAD", null,
				this, Audio272211_PlaylistManager.class);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called when a fetch finishes, with null or TrackMetadata.empty() when no stream metadata is
	 * available. It clears the fetch state at once and posts the dialog work to the UI thread.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata result) {

		// Cleared before posting, so a save during the gap no longer records a fetch in progress.
		trackInfoTask = null;
		gettingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The loading dialog is removed rather than dismissed, so the next showDialog
					// of it creates a new one and runs onPrepareDialog on it.
					removeDialog(DIALOG_LOADING);
					// An identity check: only the shared empty instance or null counts as having
					// no metadata.
					if (result == null || result == TrackMetadata.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = ""; //$NON-NLS-1$
					} else {
						String NL = System.getProperty("line.separator"); //$NON-NLS-1$
						if (result.getSongTitle().length() > 0) {
							// With stream metadata the song title goes below the item title after
							// two line separators; for example "Radio" and "Tune" become "Radio",
							// a blank line, then "Tune".
							trackInfoTitle = audioItem.title + NL + NL + result.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						StringBuilder buf = new StringBuilder();
						// Stream details are one line each: status (online when online is
						// non-zero), current and unique listeners, peak, maximum, and bitrate.
						buf.append(result.online != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline));
						buf.append(NL);
						buf.append(getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners));
						buf.append(NL);
						buf.append(getString(R.string.metadata_peak_listeners,
								result.peakListeners));
						buf.append(NL);
						buf.append(getString(R.string.metadata_max_listeners,
								result.maxListeners));
						buf.append(NL);
						buf.append(getString(R.string.metadata_bitrate,
								result.bitrate));
						trackInfoShoutcast = buf.toString();
					}
					// Artist, album and year are set empty, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = ""; //$NON-NLS-1$
					trackInfoAlbum = ""; //$NON-NLS-1$
					trackInfoYear = ""; //$NON-NLS-1$
					trackInfoDescription = audioItem.description;
					// A new dialog starts scrolled to the top.
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Sets the shuffle mode on both the activity's playlist and the service's playlist, shuffling
	 * each when switching on, then updates the indicator, stores the mode and optionally shows a
	 * toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		Playlist current = null;

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// Also update the current playlist managed by the service, if there is
		// one
		if (audioService != null) {
			current = audioService.getPlaylist();
		}
		// When the service holds the same instance as ours, that instance was already shuffled
		// above and hasSameOrder prevents a second shuffle; a different service list is shuffled
		// on its own.
		if (current != null) {
			current.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!current.hasSameOrder(playlist)) {
						current.shuffle();
					}
				} else {
					current.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		// Remember the setting between sessions
		SharedPreferences settings = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
		// commit writes the preference synchronously, so getShuffleMode sees the new value
		// immediately afterward.
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		// Menu selections pass null, so they change the mode without a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it with the active color; SEQUENTIAL and any other
	 * mode reset the icon and use the inactive tint.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// No drawable is set here, so the shuffle icon from the previous state or the
				// layout stays in place.
				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF and unknown modes show the repeat icon in the inactive tint. ONE_TRACK switches to the
	 * repeat-one icon, and ALL_TRACKS shows the plain repeat icon; both use the active color.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The next call's SRC_IN filter replaces this one, so the final tint is
					// primaryColor.
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, redraws the indicator and stores the
	 * enum name under REPEAT_MODE; a toast appears only when a message is given.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		// Remember the setting between sessions
		SharedPreferences settings = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a back-press
	 * dismissal goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows the pause button only when play is true and the service plays this playlist, and
	 * otherwise the play button, so exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean play) {
		boolean showPause = play && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; the loading dialog fetches
	 * live-stream info only in that case.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Records the request, then asks whether to open the system write-settings screen.
	 * onActivityResult resumes the request with the stored values once the user returns.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the write-settings screen for this package; the result returns
						// under CAN_WRITE_SETTINGS.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.sytabex.musikpopsunda")); //$NON-NLS-1$
						startActivityForResult(intent, CAN_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(message, onClickListener, onCancelListener);
	}

	// Hands a newly loaded playlist to the service, keeping the service's
	// current track and playback state when it plays the same playlist
	private void syncWithService(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new list. When the service has no list, the
		// new one is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// If the service list equals the activity's previous list, the current index is
				// not remapped. Otherwise a service list unrelated to the new one is kept, and the
				// method returns without handing anything over.
				if (!current.isEqualTo(playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					// The service list's current index is trusted only if its item is the
					// service's current item. Otherwise the current item is searched for in the
					// new list, first as an item and then by URI, with -1 when it is missing.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
					// An index that is not valid for the new list, including -1, leaves the new
					// list's own cursor untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, so the rows show the right
				// playing or paused marker.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Every call that reaches this point resets the service's start index to 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * A single Toast is reused, so a new message replaces the text of one still on screen instead
	 * of queuing another toast.
	 */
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
	 * Lazily finds the total-time view; a missing view makes the call do nothing.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Passing -1 takes the primary color from the toolbar theme attribute when it resolves;
	 * otherwise the given color is used. The inactive color is then derived from that theme and
	 * the primary color, falling back to the primary color when there is no toolbar theme.
	 */
	private void applyThemeColors(int color) {

		if (color == -1) {
			int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbar_theme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbar_theme));
			}
		} else {
			primaryColor = color;
		}
		// inactiveColor keeps the primary color unless a toolbar theme exists to derive a
		// secondary color from.
		inactiveColor = primaryColor;
		int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbar_theme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbar_theme), primaryColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}
		TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(primaryColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// The shuffle and repeat indicators both receive the inactive tint here.
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(primaryColor);
		}
	}

	/**
	 * Sets the track at index as a system sound by starting SetRingtoneService. External storage
	 * must be mounted, a playlist must exist and the index must be valid; each failure shows its
	 * own toast instead.
	 */
	private void setSystemSound(int index, final int soundType) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					// Live streams cannot become system sounds, and the toast names the requested
					// sound type.
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (isTelephonyAbsent() || soundType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Lazily finds the current-time view; the same view is toggled by the blink runnable.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so saved state still reflects the
	 * latest title.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventAction();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Moves the playlist cursor, hands the list to the service with autoplay off and sends the
	 * play action with the track index. The item is taken from the adapter, and nothing is sent
	 * when the adapter has no item there or no service is bound.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {

			// Load the current playlist data
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Send a start command to the player service
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing titleView makes the next updateSeekBar re-read the now-playing text from
			// the service.
			titleView = null;
			// Binds again if the binding was lost, using the same play intent; otherwise the seek
			// bar is refreshed right away.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private static String getEventAction() {
		String actionPrefix = "Audio".toLowerCase(); //$NON-NLS-1$
		return actionPrefix + "_event"; //$NON-NLS-1$
	}

	//@formatter:off
	@Override
	public void onClick(View view) {
		// Handles the player controls by their view ids. Play, pause and stop act only when a
		// service is bound, while prev/next fall back to moving the local cursor.
		if (view != null) {
			int viewId = view.getId();
			// Play hands the current playlist to the service and starts its current track, or
			// track 0 when there is no playlist, with player type 0.
			if (viewId == R.id.play) {
				if (audioService != null) {

					// Load the current playlist data
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// Send a start command to the player service
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventAction();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// Prev and next go through the service when it plays this playlist. Otherwise only
				// the local cursor moves and the rows are redrawn to show the new current track.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
				// step.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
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
	}
	//@formatter:on

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Builds the row menu. The group id selects the action in onContextItemSelected, and the
		// item id carries the row position.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 is track info, shown only for a real item, with the item title as the
				// header.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Group 1 (ringtone) also needs isTelephonyAbsent to return true, matching the
			// ringtone branch of setSystemSound.
			if (ringtoneEnabled && isTelephonyAbsent()) {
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

	// @formatter:off
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Called from the audio list context menu
		boolean result = false;
		Intent intent;
		String text;
		// The item id is the row position set in onCreateContextMenu; -1 skips all handling.
		int index = menuItem.getItemId();
		if (index != -1) {
			switch (menuItem.getGroupId()) {
				// Groups 1 to 3 set a system sound. Without write-settings permission the user is
				// first sent to the settings screen; otherwise the storage permission check runs
				// next.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(SET_BLUETOOTH_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(SET_BLUETOOTH_RINGTONE, index);
						}
					}
					result = true;
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(SET_BLUETOOTH_NOTIFICATION, index);
						} else {
							requestWriteSettingsPermission(SET_BLUETOOTH_NOTIFICATION, index);
						}
					}
					result = true;
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(SET_BLUETOOTH_ALARM, index);
						} else {
							requestWriteSettingsPermission(SET_BLUETOOTH_ALARM, index);
						}
					}
					result = true;
					break;
				// Share sends a plain-text ACTION_SEND built from the item's now-playing text,
				// falling back to the app name when that text is empty.
				case 4:
					if (shareEnabled) {
						intent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(index);
							if (item != null) {
								text = getNowPlayingText(item);
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											AppUtils.getAppName(this, fallbackColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain"); //$NON-NLS-1$
								intent.putExtra(Intent.EXTRA_TEXT, text);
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
					result = true;
					break;
				// Track info marks the item as being fetched and shows the loading dialog, whose
				// onPrepareDialog starts the fetch.
				case 6: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							track.type.isLiveStream();
							gettingTrackItem = track;
							showDialog(DIALOG_LOADING);
						}
					}
					result = true;
					break;
				}
				// Group 11 downloads a cacheable, non-live track with autoplay: directly when the
				// cache service is bound, otherwise through a DOWNLOAD intent.
				case 11: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(track.uri, false, true);
							} else {
								intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", track.uri);
								intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventAction();
							getActivityTitleForAnalytics();
						}
					}
					result = true;
					break;
				}
				// Group 12 is the same download without autoplay.
				case 12: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, false);
							} else {
								intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item.uri);
								intent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					result = true;
					break;
				}
				// Group 13 cancels a download, and only while the cache service is bound.
				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					result = true;
					break;
				}
				// Groups 14 and 15 both play the selected row.
				case 14: {
					playTrack(index);
					getEventAction();
					getActivityTitleForAnalytics();
					result = true;
					break;
				}
				case 15: {
					playTrack(index);
					getEventAction();
					getActivityTitleForAnalytics();
					result = true;
					break;
				}
				// Groups 16 (pause) and 17 (stop) act only when the row is the current track of
				// the list the service is playing.
				case 16: {
					if (audioService != null && playlist != null) {
						boolean playing = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
						if (playing) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					result = true;
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						boolean playing = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
						if (playing) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(stopIntent);
						}
					}
					result = true;
					break;
				}
				// Group 18 restarts from zero. The playing row seeks to 0 and also resets its
				// cache progress; any other row only resets its cache progress, which requires the
				// cache service. The rows are redrawn when something changed.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean success = false;
						boolean playing = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
						if (playing) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							success = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							success = true;
						}
						if (success) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					result = true;
					break;
				}
				// Group 19 deletes the track's cache file, directly or through a DELETE intent to
				// the cache service.
				case 19: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							if (cacheService != null) {
								cacheService.deleteCacheFile(item.uri);
							} else {
								intent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					result = true;
					break;
				}
			}
		}
		// Unhandled groups go to the superclass.
		return result || super.onContextItemSelected(menuItem);
	}
	// @formatter:on

	@Override
	public void onCreate(Bundle state) {
		ViewStub controlsStub;

		// Order matters here: the controls stub is inflated before the buttons are looked up,
		// saved state is restored before the playlist load decides its age limit, and theme colors
		// are applied last, once all views exist.
		super.onCreate(state);

		//@formatter:off
		setToolbarTitle(R.string.Audio272211_activity_title);
		// Inflates the music controls layout into the stub. NO_ID leaves the inflated root with
		// the id from its own layout.
		controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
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

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton indicator_repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicator_repeat != null) {
			indicator_repeat.setOnClickListener(this);
		}

		// Define a new recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list must exist in the layout; recyclerView is used later without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackColor == -1) {
			fallbackColor = AppUtils.getDefaultColor(this);
		}

		boolean trackInfoPending;
		if (state != null) {
			showingTrackInfo = state.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$
			lastBadHtml = state.getString("LastBad7Html"); //$NON-NLS-1$
			gettingTrackItem = (AudioItem) state.getParcelable("GettingTrackInfo"); //$NON-NLS-1$
			// The info dialog is pending when a fetch was in progress or the info dialog was open
			// at save time.
			trackInfoPending = gettingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = state.getString("TrackInfoTitle"); //$NON-NLS-1$
			trackInfoAlbum = state.getString("TrackInfoAlbum"); //$NON-NLS-1$
			trackInfoArtist = state.getString("TrackInfoArtist"); //$NON-NLS-1$
			trackInfoYear = state.getString("TrackInfoYear"); //$NON-NLS-1$
			trackInfoShoutcast = state.getString("TrackInfoShoutcast"); //$NON-NLS-1$
			trackInfoDescription = state.getString("TrackInfoDescription"); //$NON-NLS-1$
			infoScrollY = state.getInt("TrackInfoScrollY", 0); //$NON-NLS-1$

			statusText = state.getString("StatusText"); //$NON-NLS-1$
			if (statusText != null) {
				setTitleText(statusText);
			}

			spinnerActive = state.getBoolean("StartProgressWhenActionReady"); //$NON-NLS-1$
			needRefreshAction = state.getBoolean("NeedRefreshAction"); //$NON-NLS-1$
			playlistExpandable = state.getBoolean("PlaylistIsExpandable"); //$NON-NLS-1$
		} else {
			trackInfoPending = false;
		}

		refreshPending = false;

		// Start loading the current playlist
		if (!Audio272211_PlaylistManager.isLoadingOrExpanding(this)) {
			// A fresh load is started only when the manager is neither loading nor expanding;
			// otherwise its pending broadcast delivers the result.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio272211_track_types,
					R.array.Audio272211_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age limit is 86400000 ms, that is 24 × 60 × 60 × 1000 or one day, and 0
				// while track info is pending.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// A playlist that is not expandable is built at once from the four resource arrays
				// and shown without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio272211/playlist_755302_544913_272211"; //$NON-NLS-1$
				expander = expander.fromResources(this, R.array.Audio272211_track_files,
						R.array.Audio272211_track_titles, R.array.Audio272211_track_descriptions,
						R.array.Audio272211_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// While the manager is busy, a fresh start recomputes the expandable flag, and a
			// running expansion shows the spinner.
			if (state == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio272211_track_types,
						R.array.Audio272211_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio272211_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume rocker applies to the audio stream used by music player
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the content ad layout
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save orientation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		// The rotation at creation is recorded in lastRotation.
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Set up color icons
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		// The share action is pinned to the toolbar with its icon when enabled and removed
		// otherwise.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			item = menu.findItem(R.id.share);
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
		// The refresh item exists only for expandable playlists; a spinner request that was
		// deferred earlier starts now that the item is known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (spinnerActive) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens; an unknown repeat mode checks "off".
		MenuItem item = null;
		SubMenu submenu = null;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				item = submenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				int id = -1;
				RepeatMode mode = getRepeatMode();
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
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Cancels any metadata fetch and drops references so later callbacks find nothing to act
		// on.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles toolbar and overflow actions. result stays false for unhandled ids, so those
		// reach the superclass.
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				// Refresh saves the scroll position first, then starts a new expansion.
				savePosition();
				expandPlaylist();

				getEventAction();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.share: {
				// Build the 'Listening to' text
				String text = ""; //$NON-NLS-1$
				// Share prefers the service's now-playing text unless it is the no_track text,
				// appending the URI of a remote current item. Otherwise it uses the local
				// playlist's current item, and finally the app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (text.length() > 0) {
							text = text + " "; //$NON-NLS-1$
						}
						text = text + item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							AppUtils.getAppName(this, fallbackColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain"); //$NON-NLS-1$
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				result = true;
				break;
			}
			// These two shuffle cases leave result false, so the item is also passed to the
			// superclass.
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			// Repeat menu entries act only when a playlist exists and are reported as handled only
			// then.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Called once per dialog id until removeDialog discards it; per-show content belongs in
		// onPrepareDialog.
		final Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				dialog =
						new AlertDialog.Builder(this)
								.setIcon(0)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialogInterface, int which) {
										// OK and cancel both end the showing state, so a later
										// save does not bring the dialog back.
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialogInterface) {
										showingTrackInfo = false;
									}
								})
								.create();
				break;
			case DIALOG_LOADING:
				// Indeterminate progress shown while metadata is fetched.
				final ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Canceling stops the fetch, clears its state and removes the dialog, so
						// the next request creates it anew. Nothing happens when no task is
						// running.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_LOADING);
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

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		// Runs before every showDialog. For the info dialog it fills and shows or hides each
		// section; for the loading dialog it starts the fetch.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// The content is written only while showingTrackInfo is true and the view was inflated
			// in onCreateDialog.
			if (showingTrackInfo && trackInfoView != null) {

				// Update title (optional)
				TextView titleView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Update artist (optional)
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				// Each optional section shows its heading, separator line and text only when its
				// value is non-empty, and hides all three otherwise; album, year, stream details
				// and description follow the same pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

				// Update album (optional)
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

				// Update year (optional)
				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

				// Update shoutcast display
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

				// Update description (optional)
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scroller = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scroller != null) {
							// Posted so the scroll applies after layout, when the description's
							// height is known.
							scroller.post(new Runnable() {
								@Override
								public final void run() {
									scroller.scrollTo(0, infoScrollY);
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
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_LOADING) {
			// Picks a fetch strategy from the item stored by the info action. With no item the
			// dialog is removed on the next loop pass.
			final AudioItem item = gettingTrackItem;
			if (item != null) {
				// A live stream is fetched over HTML only if its URI differs from lastBadHtml;
				// otherwise the dialog opens straight away with empty metadata.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						gettingTrackItem = item;
						TrackInfoDownloadListener listener = new TrackInfoDownloadListener(this, item);
						HtmlFetchTask remoteTask = new HtmlFetchTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					gettingTrackItem = item;
					// For files and assets the callback ignores the tag data and shows the item's
					// own title and description with empty metadata.
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(TrackInfo trackInfo) {
							// showTrackInfo shows the item's own title and description; the tags
							// are not shown.
							showTrackInfo(item, TrackMetadata.empty());
						}
					};
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String src = item.uri;
							// Asset paths are prefixed with the playlist folder when one is set;
							// for example folder "music" and URI "a.mp3" open "music/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) { //$NON-NLS-1$
								src = folder + "/" + src; //$NON-NLS-1$
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(src) });
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and the
							// loading dialog removed, with no info dialog.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_LOADING);
									}
								});
							}
						}
					} else {
						// Any other non-live item is read from its URI by StreamTrackInfoTask.
						StreamTrackInfoTask fileTask = new StreamTrackInfoTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				// Posted removal rather than a direct one, since this runs while the dialog is
				// being prepared.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_LOADING);
					}
				});
			}
		}
	}

	//@formatter:off
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		// An empty result array means the request was cancelled; the sound is set only when the
		// first result is granted, using the item index stored before the request.
		switch (requestCode) {
			case SET_BLUETOOTH_RINGTONE: {
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SET_BLUETOOTH_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_BLUETOOTH_ALARM: {
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request ends here whatever the outcome.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	//@formatter:on

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the write-settings screen, the request continues to the storage check if
		// permission is now held and a request is still pending; otherwise it is dropped.
		switch (requestCode) {
			case CAN_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						checkStoragePermission(pendingRequestCode, pendingItemIndex);
					}
				} else {
					// Permission not granted, so drop the pending request
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		// The scroll position and playback cursor are saved each time the activity leaves the
		// foreground.
		super.onPause();

		savePosition();

		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The flag is set during a configuration-change teardown and reset on the next onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable playlist, ads are refreshed and the manager's status decides
		// the next step: an expanded list is expanded again, and a saved one is reloaded with a
		// one-day age limit.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus type = Audio272211_PlaylistManager.getStatus(this);
			if (type == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (type == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		// Keys here must match the ones onCreate reads, including "LastBad7Html". gettingTrackItem
		// is stored only when non-null, so onCreate reads null otherwise.
		super.onSaveInstanceState(state);
		if (gettingTrackItem != null) {
			state.putParcelable("GettingTrackInfo", gettingTrackItem); //$NON-NLS-1$
		}
		state.putString("LastBad7Html", lastBadHtml); //$NON-NLS-1$
		state.putBoolean("ShowingTrackInfo", showingTrackInfo); //$NON-NLS-1$
		// The scroll offset is captured only while the info dialog is showing; otherwise the last
		// stored value in infoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", infoScrollY); //$NON-NLS-1$
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle); //$NON-NLS-1$
		state.putString("TrackInfoAlbum", trackInfoAlbum); //$NON-NLS-1$
		state.putString("TrackInfoArtist", trackInfoArtist); //$NON-NLS-1$
		state.putString("TrackInfoYear", trackInfoYear); //$NON-NLS-1$
		state.putString("TrackInfoShoutcast", trackInfoShoutcast); //$NON-NLS-1$
		state.putString("TrackInfoDescription", trackInfoDescription); //$NON-NLS-1$

		state.putBoolean("StartProgressWhenActionReady", spinnerActive); //$NON-NLS-1$
		state.putBoolean("NeedRefreshAction", needRefreshAction); //$NON-NLS-1$
		state.putBoolean("PlaylistIsExpandable", playlistExpandable); //$NON-NLS-1$
		state.putString("StatusText", statusText); //$NON-NLS-1$
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Binds the player service (player type 0) and the cache service, registers the three
		// receivers and refreshes the seek bar; onStop undoes each step.
		playerType = PodcastPreferences.getPlayerType(this);

		// Initial bindings for player service
		if (!serviceBound && !bindRequested) {
			// The START action intent is used only for binding here; playback starts later through
			// explicit play intents.
			bindRequested = true;
			Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start while not already bound; its connection
		// callback starts the cache reconcile task.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Initial registrations for broadcast receivers
		if (audioServiceReceiver == null) {
			//@formatter:off
			IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
			// The receiver listens for state, now-playing text, position, track change and error
			// broadcasts from the player service.
			filter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
			filter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
			filter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			//@formatter:on
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			//@formatter:off
			IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			//@formatter:on
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			//@formatter:off
			IntentFilter filter = new IntentFilter("com.sytabex.musikpopsunda.Audio272211.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272211.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sytabex.musikpopsunda.Audio272211.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			//@formatter:on
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Shows the current position at once if the service was already bound from an earlier
		// start.
		updateSeekBar();
	}

	@Override
	protected void onStop() {

		// Saves an expandable playlist unless the manager is already saving or expanding, then
		// releases everything onStart set up.
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Audio272211_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling stops the reconcile loop, which checks isCancelled between items.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Disconnect service bindings (but leave service, if running)
		if (serviceBound) {
			// Unbinding leaves a started service running; bindRequested is cleared so the next
			// onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Unregister receivers
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped, and the spinner request is cleared by stopRefreshSpinner.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int defaultColor, int primaryColor) {
		// -1 means no toolbar color is available, so the controls panel background stays
		// unchanged; the primary color is applied either way, with -1 meaning derive it from the
		// theme.
		if (defaultColor != -1) {
			toolbarColor = defaultColor;
			LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
			if (panel != null) {
				panel.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primaryColor);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio"; //$NON-NLS-1$
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio272211_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material"); //$NON-NLS-1$
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Asks the manager service to rebuild the playlist from the resource arrays and save it
	 * afterward. The result arrives as a PLAYLIST_EXPANDED broadcast, and the refresh spinner runs
	 * until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272211.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio272211_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio272211/playlist_755302_544913_272211"; //$NON-NLS-1$
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The manager receives a playlist built from an expander that holds only key, source,
		// modes and class name; the track data goes through the resource ids in the extras.
		Audio272211_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272211_track_files);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272211_track_titles);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272211_track_descriptions);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272211_track_types);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// With this flag set the manager saves after expanding, which is why the EXPANDED handler
		// does not call savePlaylist.
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Attaches an adapter on the first call and swaps the playlist on later ones, restores the
	 * saved scroll position and carries out a pending refresh.
	 */
	private void refreshList() {
		SharedPreferences prefs;
		int i;

		// Set up audio list adapter
		if (recyclerView != null) {

			// Attach a new audio list adapter
			if (recyclerView.getAdapter() == null) {
				// The activity serves as the adapter's click and context-menu listener.
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272211));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore scroll position
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Restores the first fully visible row stored by savePosition, 0 when nothing is
				// stored.
				i = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(i);
				}
			}

			// Start playback if a refresh is pending
			if (refreshPending && playlist != null && audioService != null) {
				// A pending refresh starts track 0 only when the service is stopped, or paused on
				// a different list; it is cleared either way.
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Reads the stored enum name from APP_PREFS, defaulting to OFF when none is stored; a stored
	 * name that matches no constant makes valueOf throw. The playlist/service fallback below is
	 * reached only if getSharedPreferences returns null.
	 */
	private RepeatMode getRepeatMode() {

		RepeatMode mode = null;

		// Try to read value from application settings
		SharedPreferences settings = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
		if (settings != null) {
			mode = RepeatMode.valueOf(
					settings.getString(REPEAT_MODE, RepeatMode.OFF.name()));
		}

		// Attempt to read value from managed playlist
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL when no name is
	 * stored.
	 */
	private ShuffleMode getShuffleMode() {

		ShuffleMode mode = null;

		// Try to read value from application settings
		SharedPreferences settings = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
		if (settings != null) {
			mode = ShuffleMode.valueOf(
					settings.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
		}

		// Attempt to read value from managed playlist
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the list position, and when a playlist exists its playback state name and current
	 * index, in the activity's own preferences; refreshList reads "listIndex" back.
	 */
	private void savePosition() {

		int listIndex = 0;
		SharedPreferences.Editor editor;

		// Save list position
		if (layoutManager != null) {
			// NO_POSITION, returned when no row is fully visible, is stored as 0.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when a service is bound and it holds a list isSameAs this activity's; many UI
	 * updates and broadcasts are gated on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 writing system settings needs no runtime approval, so the check passes.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, so callers pass just those.
	 */
	private String getSoundTypeName(final int soundType) {
		String soundName;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType); //$NON-NLS-1$
		}
		return soundName;
	}

	/**
	 * Returns true when there is no TelephonyManager or its phone type is anything other than
	 * PHONE_TYPE_NONE; the ringtone menu entry and ringtone branch depend on this result.
	 */
	private boolean isTelephonyAbsent() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the menu item available, the spinner starts now by expanding its action view; otherwise
	 * spinnerActive defers it until onCreateOptionsMenu finds the item.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			spinnerActive = false;
		} else {
			spinnerActive = true;
		}
	}

	/**
	 * Collapses the spinner if the item exists and always clears the deferred request.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		spinnerActive = false;
	}

	/**
	 * Re-finds the seek bar on every call. It is enabled only while the service plays this
	 * playlist; otherwise it stays disabled with its old values.
	 */
	private void updateSeekBar() {
		// Update position info and seek bar progress
		//@formatter:off
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is loaded from the service only when titleView is null, that is
					// after playTrack or onStop cleared it; later changes arrive by broadcast.
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}
					// A -1 position or duration is shown as "0:00".
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00"); //$NON-NLS-1$
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00"); //$NON-NLS-1$
					}
					// The progress ticker starts only while playing; it then keeps itself going at
					// 1000 ms intervals.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only drags by the user seek, and the service is moved only while it plays this
				// playlist; the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
		//@formatter:on
	}

	/**
	 * Hands the current playlist to the manager as its current list and asks it to write
	 * PLAYLIST_FILENAME.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272211.PlaylistManager.action.SAVE", null,
				this, Audio272211_PlaylistManager.class);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio272211_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns player service broadcasts into UI updates; every broadcast is ignored unless the
	 * service plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			int pos;
			String status;
			PlaybackState state;
			//@formatter:off
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
					status = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
					intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
					// The state extra is a PlaybackState name; valueOf throws for a name with no
					// matching constant.
					state = PlaybackState.valueOf(status);
					switch (state) {
						// Preparing shows the track title and pause button, starts blinking and
						// resets the time to 0:00.
						case Preparing:
							if (audioService != null) {
								setTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00"); //$NON-NLS-1$
							break;
						// Stopped resets the bar and time, shows the play button and starts
						// blinking. The title is cleared unless it already shows the no_track
						// text.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00"); //$NON-NLS-1$
							updatePlayPauseButtons(false);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTitleText(""); //$NON-NLS-1$
							}
							break;
						// Playing refreshes the whole seek bar, which also restarts the progress
						// ticker.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused shows the play button and stops blinking.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.stop();
							}
							break;
						default:
							break;
					}
					// Rows are redrawn after any state change so their playing markers match.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
					// Position update notification
					if (seekBar != null) {
						pos = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
				} else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Status message notification
					status = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
					// Empty now-playing text becomes the no_track string; while stopped, any other
					// text clears the title unless it already shows no_track.
					if (status == null || status.length() == 0) {
						status = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getPlaybackState() == PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						status = ""; //$NON-NLS-1$
					}
					setTitleText(status);
				} else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
					// Error message notification
					status = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
					if (status != null) {
						setTitleText(status);
					}
				}
			}
			//@formatter:on
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded list replaces the activity's
	 * list, an unloaded one triggers an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		// Receives updates for playlist events
		@Override
		public void onReceive(Context context, Intent intent) {
			//@formatter:off
			boolean sameList;
			String status;
			String action = intent.getAction();
			if ("com.sytabex.musikpopsunda.Audio272211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Propagate playlist changes to service, if any
				sameList = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				// Remember the playlist settings within this session
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// sameList was computed above against the list that is about to be replaced; it is
				// true when the service has no list or held that one. The loaded list then
				// receives the stored repeat and shuffle modes, since those preferences win over
				// its saved values.
				Playlist loadedPlaylist = Audio272211_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Restore settings before activating
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before the rows are rebuilt, so the adopted cursor and
					// state are shown.
					syncWithService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is saved back at once through the manager.
					savePlaylist();
					// If the service was on the old list, or had none, it is pointed at the new
					// one even when syncWithService kept its own.
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// A paused service on this list gets no blinking time display.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
					}
				}
			} else if ("com.sytabex.musikpopsunda.Audio272211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist could not be loaded, so expand it again
				expandPlaylist();
			} else if ("com.sytabex.musikpopsunda.Audio272211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Propagate playlist changes to service, if any
				sameList = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				// Remember the playlist settings within this session
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// An expanded list is adopted the same way as a loaded one but without saving,
				// since the expand request already asked the manager to save.
				Playlist expandedPlaylist = Audio272211_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					// Restore settings before activating
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Keep service in synch, if one is running
					syncWithService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops when the expansion ends, even if no list arrived.
				stopRefreshSpinner();
			} else if ("com.sytabex.musikpopsunda.Audio272211.PlaylistManager.broadcast.ERROR".equals(action)) {
				status = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra is a PlaylistStatus name; only ERROR_EXPANDING is acted on,
					// by stopping the spinner.
					PlaylistStatus type = PlaylistStatus.valueOf(status);
					switch (type) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
			//@formatter:on
		}
	}

	/**
	 * Reconciles the cache service's records for each playlist item off the UI thread and reports
	 * through its Boolean result whether any record changed, so onPostExecute can redraw the rows.
	 */
	final class PlaylistCacheTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] parameters) {

			boolean changed;

			// Nothing is checked without both a playlist and a bound cache service; the result is
			// then false.
			if (activity.playlist != null && activity.cacheService != null) {
				// autoDelete is taken from the caching-enabled setting and autoDownload from the
				// auto-download setting.
				final boolean autoDelete = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());
					// currentTrack is the service's current item only when the service plays this
					// playlist, and AudioItem.empty() otherwise.
					AudioItem currentTrack =
							(samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int length = activity.playlist.size();
					changed = false;
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < length && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String key = item.uri;
							boolean current = item.matches(currentTrack);
							if (activity.cacheService.contains(key)) {
								CacheItem cacheFile = activity.cacheService.getItem(key);
								// A record stays marked downloaded only if caching is enabled, the
								// key is non-empty and the file at getFilePath exists; any other
								// downloaded record is marked not downloaded.
								if (cacheFile.downloaded
										&& !(autoDelete
										&& activity.cacheService != null
										&& key != null
										&& key.length() > 0
										&& new File(activity.cacheService.getFilePath(key)).exists())) {
									// Cache file is missing, so update the cache database
									activity.cacheService.setDownloaded(key, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheFile.state;
								// With auto-download on, queued cacheable non-live items are
								// downloaded without autoplay.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !current)) {
									// A record still marked PLAYING or STREAMING that is not the
									// current track of the list the service plays is reset to
									// STOPPED.
									activity.cacheService.setStatus(key,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, depending on whether it streams, and PAUSED while
							// paused.
							if (samePlaylist && current) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(key,
												CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(key,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(key,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no player service there is no current track, so only the downloaded
					// flags are checked, using the same file-exists rule.
					int length = activity.playlist.size();
					changed = false;
					for (int i = 0; i < length && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String key = item.uri;
							if (activity.cacheService.contains(key)
									&& activity.cacheService.getItem(key).downloaded
									&& !(autoDelete
									&& activity.cacheService != null
									&& key != null
									&& key.length() > 0
									&& new File(activity.cacheService.getFilePath(key)).exists())) {
								// Cache file is missing, so update the cache database
								activity.cacheService.setDownloaded(key, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}

			// The result is boxed so onPostExecute can read it from the untyped AsyncTask.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The rows are redrawn only for a task that was not cancelled and made a change.
			if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Keeps the activity whose playlist, services and list view the task reads and updates.
		 */
		PlaylistCacheTask(Audio272211 activity) {
			this.activity = activity;
		}

		Audio272211 activity;
	}
}
