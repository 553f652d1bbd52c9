/*
 * Runs a playlist screen that shows a list of tracks in a RecyclerView and drives two bound
 * services from the player controls, the options menu and each row's context menu: one for
 * playback and one for downloads. onStart binds both services and registers three broadcast
 * receivers. onStop saves an expandable list, cancels the cache refresh task, unbinds and
 * unregisters, so every path that uses a service must cope with it being null or unbound. A
 * playlist is either built at once from resource arrays or delivered by a playlist manager service
 * through broadcasts, and each new list is reconciled with the list the player holds before the
 * adapter is redrawn. Setting a device sound passes through write-settings access, then storage
 * permission, then a service request, with the pending row kept in two fields across dialogs and
 * callbacks. Track info uses two managed dialogs and a background fetch.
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
 * Playlist screen with player controls. It binds AudioService for playback and AudioCacheService
 * for downloads, and receives state from both through broadcasts.
 */
public class Audio272234 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
								PlaylistAdapter.ContextMenuListener {
	/**
	 * These double as permission request codes, so onRequestPermissionsResult can map results
	 * back. REQUEST_WRITE_SETTINGS is used only with startActivityForResult.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * onActivityResult acts only on this request code, and every activity result, whatever its
	 * code, is still passed on to super afterwards.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * PREFS_NAME holds the shuffle and repeat modes as enum names. The list position and current
	 * track go to getPreferences instead.
	 */
	private static final String PREFS_NAME = "com.sytabex.musikpopsunda.AudioActivity";
	/**
	 * Keys in the getPreferences file. savePosition writes LIST_INDEX as the first fully visible
	 * row and refreshList reads it back to scroll there. PLAYER_STATE and CURRENT_TRACK are
	 * written next to it only while a playlist exists.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String PLAYER_STATE = "playerState";
	/**
	 * Keys in the PREFS_NAME file. Their values are enum constant names that getRepeatMode and
	 * getShuffleMode turn back into modes with valueOf.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * One file name is passed with the LOAD, SAVE and EXPAND requests, so all three manager
	 * actions work on the same stored list.
	 */
	private static final String PLAYLIST_NAME = "Audio272234_playlist.json";

	/**
	 * Starts at -1, and onCreate replaces it once with AppUtils.getDefaultColor. The share paths
	 * then pass it to AppUtils.getAppName when they fall back to the app name.
	 */
	int defaultColor = -1;
	/**
	 * -1 in both fields means nothing is pending. permissionArg holds the playlist position of the
	 * pending request.
	 */
	private int permissionRequest = -1;
	private int permissionArg = -1;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created lazily by showToast on its first non-empty message and reused after that.
	 */
	private Toast toast = null;

	/**
	 * Starting tint for controls and indicators. applyThemeColor overwrites textColor when the
	 * toolbar theme resolves or a swatch color arrives, and it always copies textColor into
	 * iconColor before any theme adjustment.
	 */
	private int textColor = -536870913;
	private int iconColor = -536870913;
	private int toolbarColor;
	/**
	 * playerBound is true from onServiceConnected until onServiceDisconnected or the unbind in
	 * onStop. bindRequested covers the gap between bindService and the connection callback, so
	 * onStart and playTrack do not start a second bind.
	 */
	private boolean playerBound = false;
	private boolean bindRequested = false;

	/**
	 * Each flag gates both adding its context menu entry and acting on a selection of it, so
	 * clearing one removes the entry and ignores that choice.
	 */
	private boolean ringtoneMenuShown = true;
	private boolean notificationMenuShown = true;
	private boolean alarmMenuShown = true;
	private boolean shareMenuShown = true;
	/**
	 * true keeps share as an always-visible toolbar action with its own icon. false removes the
	 * share item from the options menu entirely.
	 */
	private boolean shareAsAction = true;
	private AudioService audioService;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Null until onCreate builds a fixed list or a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
	 * delivers one. After reconciliation it may be the very object the player service holds, so
	 * changes to its cursor or modes are seen by the service too.
	 */
	private Playlist playlist;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Checked in onServiceConnected and refreshList, which may then start track 0. It is cleared
	 * after each use, and onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * true when the track resources describe a list the manager has to expand. It decides whether
	 * onRestart reloads or re-expands and whether onStop saves, and it survives recreation through
	 * the saved state.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * A new task is created and started on every cache service connection, and onStop cancels it
	 * and drops the reference.
	 */
	private CacheRefreshTask cacheTask;
	/**
	 * Static, so every instance shares one helper.
	 */
	static private AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * unregisters it and sets the field back to null. That null check is what keeps a receiver
	 * from being registered twice.
	 */
	private AudioServiceReceiver playerReceiver;
	private static boolean firstRun = true;
	/**
	 * The visibility the blink runnable applies on its next tick.
	 */
	private boolean blinkVisible = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean cacheBound;
	private CacheSession cacheRequest;
	private AudioCacheService cacheService;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private String statusText;
	/**
	 * A Handler created with no arguments binds to the looper of the thread that constructs the
	 * activity, so runnables posted through it run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Stays -1 when no display is returned.
	 */
	private int rotation = -1;
	/**
	 * Set for expandable lists. onCreateOptionsMenu keeps the refresh item only while this is
	 * true, and it is saved and restored with the instance state.
	 */
	private boolean needRefresh;
	/**
	 * Remembers a spinner request made while refreshItem did not exist yet, so onCreateOptionsMenu
	 * can start the spinner later. It is also saved across recreation.
	 */
	private boolean refreshAnimating;
	private MenuItem refreshItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * true while the track info dialog is open. The OK button or a cancel clears it, and it is
	 * saved so onCreate can treat the info as pending after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Root view of the dialog 2 layout, inflated in onCreateDialog and searched by onPrepareDialog
	 * and onSaveInstanceState.
	 */
	View trackInfoView;
	/**
	 * Scroll offset of the description. It is read from the live dialog on save and reapplied
	 * through a post in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown by dialog 2. fillTrackInfo fills these fields and the instance state carries them
	 * across recreation. A null or empty value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. The context menu sets it, onPrepareDialog for dialog 3
	 * reads it, and it is cleared when the info is shown, the asset cannot be opened, the progress
	 * dialog is cancelled, or the activity is destroyed.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch, kept so a cancel of the progress dialog or onDestroy can stop it
	 * with cancel(true).
	 */
	TrackInfoTask currentTask;
	/**
	 * volatile, so a value written on any thread is seen by its readers here.
	 */
	volatile String lastBadHtml;

	/**
	 * Keys for the instance state Bundle, written by onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * On connect, the activity and the service settle on one list. A non-empty service list that
	 * is the same as ours replaces the activity's list and the adapter's, so both point at one
	 * object. A service with an empty list or none gets the activity's list. A different non-empty
	 * service list is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder wrapping an AudioService, and anything else fails
			// the cast.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			playerBound = true;
			// Refreshes the seek bar, times and buttons from the service as it is now. The list is
			// reconciled only after this, so isPlayingPlaylist here compares the lists as they
			// stood before the hand-over.
			updateSeekBar();

			// A service that is already paused on connect starts the time display blinking
			// straight away.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// audioService was just assigned, so only a missing activity playlist skips
			// reconciliation. The mode icons below are redrawn in every case.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();

				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						// Every hand-over in this class resets startIndex to 0 and turns autoplay
						// off. Playback is then requested through explicit service intents.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// After the activity's list was replaced by the service's object, the
						// adapter is pointed at that same object so the rows and the player share
						// one cursor.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A pending refresh starts track 0 once the service is available. The flag is
				// cleared so this happens once.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// The icons follow the modes stored in preferences, not the modes the service reports.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here, and audioService keeps its reference.
			playerBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Each bind points the cache service at this activity's own cache file.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.requestCacheFile("Audio272234_cache.dat");
			// Each connection runs a fresh CacheRefreshTask that lines up the cache entries with
			// the playlist and the player state. The task needs cacheService, which was set just
			// above.
			cacheTask = new CacheRefreshTask();
			cacheTask.activity = Audio272234.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheRequest is dropped together with the binding.
			cacheRequest = null;
		}
	};

	// Toggles the current time visibility while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// blinkVisible holds the visibility to apply on this tick, so successive ticks
				// alternate VISIBLE and INVISIBLE.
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
	 * Reposts itself every 1000 ms only while the service reports playing. After a pause or stop
	 * the loop ends, and updateSeekBar has to start it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// The loop ends at the next tick once the service or the seek bar reference is gone,
			// and onStop clears seekBar.
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();

					// -1 means the service has no position, and the time then reads 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static themeHelper with the "material" key.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio272234_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public final void onItemClick(int position) {
		// Positions below 0 are ignored. getEventName and the analytics title getter are called
		// after each play request.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Every entry's item id is the playlist position and its group id is the action, which
		// onContextItemSelected decodes. An invalid position or no playlist gives a menu with no
		// entries.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only for a row that has an item. Groups 1 to 4 are still
				// added when the item is null, under the generic title.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone type other than NONE. Tablets that report no
			// telephony never see it.
			if (ringtoneMenuShown && hasPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuShown) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuShown) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuShown) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private static String getEventName() {
		// Yields "audio_event": the lower-cased type name plus a suffix.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Moves the activity's cursor, then takes the item from the adapter rather than the playlist.
	 * recyclerView must already be set by onCreate. Nothing is sent while audioService is null.
	 */
	private void playTrack(int position) {
		// Without a playlist the cursor is not moved, but the adapter may still supply an item for
		// the position.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem playlistobject;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null) {
			playlistobject = (AudioItem) adapter.getItem(position);
		} else {
			playlistobject = null;
		}

		if (playlistobject != null) {
			if (audioService != null) {
				// The activity's whole list is handed over on every play request, even when the
				// service already holds the same object.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				// The intent names the service's own action and class, so startService reaches the
				// service this activity binds to.
				Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
				// TRACK_INDEX carries the adapter position, which is also the index passed to
				// moveTo above.
				playIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", position);
				startService(playIntent);
				// Dropping titleView makes updateSeekBar look the view up again and rewrite the
				// title from the service.
				titleView = null;
				if (!playerBound) {
					// The bind reuses the play intent, and bindRequested keeps onStart from
					// binding a second time meanwhile.
					bindRequested = true;
					bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				} else {
					// Already bound means the controls can be refreshed at once. Otherwise
					// onServiceConnected refreshes them after the bind completes.
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Before API 23 (M) this access is granted at install, so the method reports true.
	 */
	private boolean canWriteSettings() {
		boolean available;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			available = Settings.System.canWrite(this);
		} else {
			available = true;
		}

		return available;
	}

	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE hides the ringtone
		// entry and blocks setting a ringtone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Returns false for a null or empty URI and while the cache service is unbound. Otherwise it
	 * checks whether the cache service's local path for the URI exists.
	 */
	private boolean hasFile(String uri) {
		boolean exists;

		if ((cacheService != null) && (uri != null) && (uri.length() > 0)) {
			String filePath = cacheService.getFilePath(uri);
			File file = new File(filePath);
			exists = file.exists();
		} else {
			exists = false;
		}

		return exists;
	}

	/**
	 * maxAge goes to the manager in milliseconds, and callers pass 86400000 (24 h) or 0.
	 */
	private void loadPlaylist(long maxAge) {
		// PlaylistManagerReceiver listens for the answer. PLAYLIST_LOADED installs the list and
		// PLAYLIST_NOT_LOADED falls back to expandPlaylist. The filename extra ties the request to
		// this screen's stored list.
		Intent msgIntent = new Intent("com.sytabex.musikpopsunda.Audio272234.PlaylistManager.action.LOAD",
							null, this, Audio272234_PlaylistManager.class);
		msgIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
							PLAYLIST_NAME);
		msgIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS",
							maxAge);
		startService(msgIntent);
	}

	/**
	 * Fills the info dialog fields from the item and, when present, the stream metadata.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		// The sentinel is compared by reference, so only the instance returned by none() counts as
		// no metadata.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			// The line separator joins the two title parts and each line of the Shoutcast block.
			String EOL = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				// Title "Song" with stream title "Live" gives "Song", two line separators, then
				// "Live".
				trackInfoTitle = item.title + EOL + EOL + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// online is read as a flag: any non-zero value shows the online status.
			trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + EOL
				+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + EOL
				+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + EOL
				+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + EOL
				+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			// Without metadata the Shoutcast text is empty, so onPrepareDialog hides that section
			// and the title is just the item's title.
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always cleared, so those sections of the info dialog stay
		// hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The description comes from the item in both branches, so it shows for streams and files
		// alike.
		trackInfoDescription = item.description;
	}

	/**
	 * Steps the track-info helpers ($17, $18) take around filling the fields, as showTrackInfo
	 * does: the fetch is over, the dialog opens at the top, and no item is pending any more.
	 */
	void clearTrackInfoDialog() {
		currentTask = null;
	}

	void applyTrackInfoFields() {
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog() {
		pendingItem = null;
	}

	/**
	 * Clears the pending work at once, so a later state save does not record the item again. The
	 * dialog work goes through the handler, which belongs to the thread that created the activity.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		currentTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog is shown. Scrolling
					// restarts at the top for each track.
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		// Looked up on each call, so nothing happens if the layout has no shuffle indicator.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			// SHUFFLE keeps whatever drawable is set and changes only the tint to textColor. Every
			// other mode resets the drawable and tints with iconColor.
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Applies the mode to the activity's list, then to the service's list, then stores it. message
	 * is shown only when non-empty; menu choices pass null and stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The activity's list is reshuffled every time SHUFFLE is applied, even if it was already
		// in that mode.
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);

		if (serviceList != null) {
			serviceList.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when it does not match the activity's
				// list. With no activity list, it is always reshuffled.
				boolean load = (playlist != null ? !serviceList.hasSameOrder(playlist) : true);

				if (load) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);
		// Mode 0 is MODE_PRIVATE. commit writes synchronously, so the new mode is stored before
		// getShuffleMode reads it again, for example in onPrepareOptionsMenu.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				// The enum name is stored, so renaming a ShuffleMode constant makes getShuffleMode
				// throw on the old value.
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// OFF and unknown modes use iconColor, while ONE_TRACK and ALL_TRACKS end up tinted with
		// textColor. Nothing happens if the layout has no repeat indicator.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				// ONE_TRACK is the only mode with its own drawable. ALL_TRACKS differs from OFF
				// only by tint.
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Same order as shuffle: service, activity list, icon, then preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service receives the mode through its setter, while the activity list's field is
		// written directly. When both lists are the same object, it ends up holding the mode
		// either way.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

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
	 * The same listener is set for both buttons, so it must tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
									DialogInterface.OnCancelListener cancelListener) {
		// The dialog is built and shown at once, and no reference to it is kept, so nothing here
		// dismisses it later.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause is offered only while playing and while the service holds this activity's list.
	 * Exactly one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Example: playing true while the service holds another list gives showPause false, so the
		// play button is shown and the pause button is hidden.
		boolean showPause = (playing && isPlayingPlaylist());

		// Both button references are cached after the first lookup and reused on every later call.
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
	 * A null value never counts as new, and neither does a value equal to lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		// Example: with lastBadHtml "x", html "x" gives false and "y" gives true. While
		// lastBadHtml is null, every non-null value is new.
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * The pending request is stored so onActivityResult can resume it after the settings screen
	 * returns. Declining or cancelling forgets it.
	 */
	private void requestWriteSettings(int requestType, int soundType) {
		// Stored before the dialog so the positive path can resume after the settings screen and
		// the negative or cancel paths can reset the same fields.
		permissionRequest = requestType;
		permissionArg = soundType;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
						new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent;

						// Opens the system screen where the user grants this app permission to
						// modify system settings. Its return arrives in onActivityResult under
						// REQUEST_WRITE_SETTINGS.
						permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open on this application's
						// entry.
						Uri packageUri = Uri.parse("package:com.sytabex.musikpopsunda");
						permissionIntent.setData(packageUri);
						startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// The negative button and any other value forget the pending request, and
						// no settings screen is opened.
						permissionRequest = -1;
						permissionArg = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface cancelListener) {
				permissionRequest = -1;
				permissionArg = -1;
			}
		});
	}

	/**
	 * One Toast is reused, so quick successive messages replace each other instead of queueing.
	 */
	private void showToast(String message) {
		// A null or empty message shows nothing and does not create the Toast.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// Made with empty text and a short duration. setText below supplies each message.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means derive the text color from the toolbar theme. When that attribute resolves to 0,
	 * the previous textColor is kept. iconColor starts as textColor and is replaced by the theme's
	 * alternate color when the theme resolves.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			// Derive the text color from the toolbar theme
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			textColor = color;
		}

		// iconColor is reset to textColor on every call, so an earlier secondary color does not
		// linger when the theme attribute no longer resolves.
		iconColor = textColor;

		// The toolbar theme is resolved again here, so the icon color is derived even when an
		// explicit color was passed in.
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeId != 0) {
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), textColor);
		}

		// Controls and times are tinted with textColor, and the shuffle and repeat indicators with
		// iconColor. Each view missing from the layout is skipped.
		ImageView playView = (ImageView) findViewById(R.id.play);

		if (playView != null) {
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);

		if (pauseView != null) {
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null) {
			trackTitleView.setTextColor(textColor);
		}

		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);

		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(textColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);

		if (prevView != null) {
			prevView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);

		if (nextView != null) {
			nextView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleView != null) {
			shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatView != null) {
			repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalView = (TextView) findViewById(R.id.time_total);

		if (timeTotalView != null) {
			timeTotalView.setTextColor(textColor);
		}

	}

	/**
	 * position is a playlist index, and ringtoneType must be one of the three RingtoneManager
	 * types, since getSoundTypeName throws on anything else. Live streams, a ringtone on a device
	 * without telephony, and unmounted external storage are refused with a toast.
	 */
	private void setDeviceSound(int position, int ringtoneType) {
		// Storage is checked first, so an unmounted volume is reported even for live streams,
		// missing items or a missing playlist.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item;

			if (playlist != null) {
				// An out-of-range position becomes null, so the "could not get selected item"
				// toast below covers it.
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The service receives the item, the playlist's folder and the
						// RingtoneManager type. SetRingtoneReceiver is registered for its
						// RINGTONE_SET and ERROR broadcasts.
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
						setIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setIntent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// getSoundTypeName throws for a type outside the three constants, so this message also
			// needs a valid type.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {
		// The reference is cached after lookup. Unlike titleView and seekBar, onStop does not
		// clear it.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		// Same lazy lookup and caching as setCurrentTimeText.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found, so the saved state keeps the
		// latest title.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Leaves the time visible whatever phase the blink was in.
	 */
	private void stopBlinking() {
		// Both the timer and a cached time view must exist. If the view was never looked up, the
		// timer is not stopped here.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up lazily because onStop drops the reference.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	private void updateModeIcons() {
		// Both modes are read from preferences, and the two indicators are redrawn from them.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	// Hands the given playlist to the player, keeping the track that is currently playing selected
	private void updateServicePlaylist(Playlist newList) {
		// Both the service and newList must exist, otherwise the service keeps what it has.
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {
				Playlist.prepare();

				// When the service holds a list that is neither the activity's current list nor
				// the same as newList, the method returns and the service keeps its own list.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSameAs(newList)) {
						return;
					}

					// The service's cursor is trusted only if it points at the item actually
					// playing. Otherwise the playing item is looked up in newList with indexOf,
					// then by URL, and -1 leaves newList's cursor where it was.
					int index = serviceList.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();

						if (current != null) {
							index = newList.indexOf(current);

							if (index == -1) {
								index = newList.indexOf(current.uri);
							}
						} else {
							index = -1;
						}
					}

					// Example: index 3 on a five-item newList moves its cursor to 3. An index of
					// -1 or 7 leaves the cursor where it was.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}

				// newList takes the service's playback state whenever the service already had a
				// list.
				newList.playbackState = audioService.getPlaybackState();
			}

			// This is also reached when the service had no list, and then newList is installed
			// with startIndex reset to 0.
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings return is handled here.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				// resultCode is ignored, and access is checked again directly with
				// canWriteSettings.
				if (canWriteSettings()) {
					if (permissionRequest != -1 && permissionArg != -1) {
						// Both pending values must still be set. The request then moves on to the
						// storage permission step, which stores them again.
						saveSoundWithPermission(permissionRequest, permissionArg);
					}
				} else {
					permissionRequest = -1;
					permissionArg = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the share text. Title "Song", artist "A", album "B" gives "Song (A, B)", and an album
	 * alone gives "Song (B)". When the title is empty, the URL is used alone and artist, album and
	 * year are skipped. The result is always wrapped in the listening_to format.
	 */
	private String describeTrack(AudioItem item) {
		String format = (item != null ? item.title : "");
		String artist;
		String album;
		String year;
		boolean hasArtist;
		boolean hasAlbum;
		boolean hasYear;
		boolean parenOpen = false;

		// Example: a null title with uri "u" gives "u", and a null item gives an empty argument to
		// the listening_to format.
		if (format == null || format.length() == 0) {
			String url = (item != null ? item.uri : "");

			if (url != null && url.length() > 0) {
				// item is non-null here, since a non-empty url is only read from a non-null item.
				format = item.uri;
			} else {
				format = "";
			}
		} else {
			artist = (item.artist);
			hasArtist = (artist != null && artist.length() > 0);
			album = (item.album);
			hasAlbum = (album != null && album.length() > 0);
			year = (item.year);
			hasYear = (year != null && year.length() > 0);

			// The parenthesis opens only when at least one of artist, album and year is non-empty.
			if (hasArtist || hasAlbum || hasYear) {
				format += " (";
				parenOpen = true;
			}

			if (hasArtist) {
				format += artist;

				if (hasAlbum) {
					format += ", " + album;
				}

				if (hasYear) {
					format += ", " + year;
				}
			} else if (hasAlbum) {
				format += album;

				if (hasYear) {
					format += ", " + year;
				}
			} else if (hasYear) {
				format += year;
			}

			if (parenOpen) {
				format += ")";
			}

			// Only remote items add their URI, after a space, so a local item's path is never part
			// of the share text.
			if (item.isRemote()) {
				if (format.length() > 0) {
					format += " ";
				}

				format += item.uri;
			}
		}

		return getString(R.string.listening_to, format);
	}

	/**
	 * The fields are set first so the rationale dialog and onRequestPermissionsResult can find the
	 * request. The permission request code is requestType itself, which is how the result is
	 * routed back. When the permission is already held, the sound is set at once and the pending
	 * request is cleared.
	 */
	private void saveSoundWithPermission(int requestType, int soundType) {
		permissionRequest = requestType;
		permissionArg = soundType;

		// ContextCompat.checkSelfPermission also works below API 23, where it reports the
		// permissions granted at install.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking again
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio272234.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel
								permissionRequest = -1;
								permissionArg = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequest = -1;
						permissionArg = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			// Permission has already been granted
			switch (requestType) {
				// Request codes map to sound types: 1 is ringtone, 2 is notification and 3 is
				// alarm. Any other code sets nothing but still clears the pending fields.
				case REQUEST_RINGTONE:
					setDeviceSound(soundType, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_NOTIFICATION:
					setDeviceSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_ALARM:
					setDeviceSound(soundType, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Cleared here only on the immediate path. The dialog handlers and
			// onRequestPermissionsResult clear them on the other paths.
			permissionRequest = -1;
			permissionArg = -1;
		}
	}

	/**
	 * Uses the position kept in permissionArg, because the result carries only the request code.
	 * Both pending fields are cleared for every request code, including those passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestType, String permissions[], int[] grantResults) {
		switch (requestType) {
			case REQUEST_RINGTONE:
				// A denied or empty result sets nothing, and the pending fields are still cleared
				// below.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setDeviceSound(permissionArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setDeviceSound(permissionArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setDeviceSound(permissionArg, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestType, permissions, grantResults);
				break;
		}

		permissionRequest = -1;
		permissionArg = -1;
	}

	/**
	 * The group id picks the action, and the item id is the playlist position. An item id of -1
	 * and unknown groups go to super. Ringtone, notification and alarm first need write-settings
	 * access, then storage permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Starts true, so a handled group reports the selection as consumed even when a guard
		// inside it skipped the action.
		boolean returnValue = true;
		int itemId = item.getItemId();
		Intent intent;
		AudioItem playlistItem;

		if (itemId != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneMenuShown) {
						// Write-settings access is checked first. When it is missing,
						// requestWriteSettings stores the request and onActivityResult resumes it
						// once access is granted.
						if (canWriteSettings()) {
							saveSoundWithPermission(REQUEST_RINGTONE, itemId);
						} else {
							requestWriteSettings(REQUEST_RINGTONE, itemId);
						}
					}
					break;

				case 2:
					if (notificationMenuShown) {
						if (canWriteSettings()) {
							saveSoundWithPermission(REQUEST_NOTIFICATION, itemId);
						} else {
							requestWriteSettings(REQUEST_NOTIFICATION, itemId);
						}
					}
					break;

				case 3:
					if (alarmMenuShown) {
						if (canWriteSettings()) {
							saveSoundWithPermission(REQUEST_ALARM, itemId);
						} else {
							requestWriteSettings(REQUEST_ALARM, itemId);
						}
					}
					break;

				case 4:
					if (shareMenuShown) {
						// intent stays null on every error path, so nothing is started after an
						// error toast.
						intent = null;

						if (playlist != null) {
							// The share text is built from the row's item, not from what the
							// service is playing.
							playlistItem = playlist.getItem(itemId);

							if (playlistItem != null) {
								String text = describeTrack(playlistItem);

								// An empty description falls back to the app name, as in the
								// options-menu share.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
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
					break;

				case 6:
					if (playlist != null) {
						playlistItem = playlist.getItem(itemId);

						if (playlistItem != null) {
							playlistItem.type.isLiveStream();
							// The item is kept in pendingItem so onPrepareDialog for dialog 3
							// knows what to load. It is also written to the saved state.
							pendingItem = playlistItem;
							// showDialog(3) shows the progress dialog, and onPrepareDialog then
							// starts the fetch for pendingItem.
							showDialog(3);
						}
					}
					break;

				case 11:
					if (playlist != null) {
						playlistItem = playlist.getItem(itemId);

						// Only items that allow caching and are not streams are downloaded. The
						// third argument asks for playback when the download finishes. Without a
						// bound cache service, the same request goes out as a DOWNLOAD intent.
						if (playlistItem != null && playlistItem.isCacheable()) {
							if (!playlistItem.type.isLiveStream()) {
								// Cache the file and play when downloaded
								if (cacheService != null) {
									// The last argument asks for playback when the download
									// finishes, matching the AUTOPLAY extra of the intent
									// fallback.
									cacheService.download(playlistItem.uri, false, true);
								} else {
									Intent cacheIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", playlistItem.uri);
									cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);
									startService(cacheIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;

				case 12:
					if (playlist != null) {
						playlistItem = playlist.getItem(itemId);

						if (playlistItem != null && playlistItem.isCacheable()) {
							if (!playlistItem.type.isLiveStream()) {
								// Cache the file but don't play when downloaded
								if (cacheService != null) {
									cacheService.download(playlistItem.uri, false, false);
								} else {
									Intent cacheIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", playlistItem.uri);
									cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
					break;

				case 13:
					// Cancelling needs a bound cache service. Without one the selection is
					// ignored.
					if (playlist != null && cacheService != null) {
						playlistItem = playlist.getItem(itemId);

						if (playlistItem != null) {
							cacheService.cancelDownload(playlistItem.uri);
						}
					}
					break;

				// Groups 14 and 15 both start playback of the selected row through playTrack.
				case 14:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 15:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					// Groups 16, 17 and 18 pause, stop and reset. Each first resets startIndex and
					// autoplay on the service, as playTrack does, and then sends its intent.
					if (audioService != null) {
						boolean playAction = false;

						if (playlist != null) {
							boolean sameList = playlist.isSameAs(audioService.getPlaylist());

							if (sameList) {
								// Pause, stop and reset act only when the service plays this same
								// list and the row is playable.
								if (playlist.isValidIndex(itemId)) {
									playAction = true;
								}
							}

							if (playAction) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								intent = new Intent(audioService.getPauseAction(),
											null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;

				case 17:
					if (audioService != null) {
						boolean stopAction = false;

						if (playlist != null) {
							boolean sameList = playlist.isSameAs(audioService.getPlaylist());

							if (sameList) {
								if (playlist.isValidIndex(itemId)) {
									stopAction = true;
								}
							}

							if (stopAction) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								intent = new Intent(audioService.getStopAction(),
											null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;

				case 18:
					if (audioService != null) {
						boolean resetAction = false;

						if (playlist != null) {
							boolean sameList = playlist.isSameAs(audioService.getPlaylist());

							if (sameList) {
								if (playlist.isValidIndex(itemId)) {
									resetAction = true;
								}
							}

							if (resetAction) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								// Reset rewinds the player and the stored progress for this row.
								// When the service plays another list, only the stored progress is
								// cleared, and that still needs a bound cache service.
								audioService.seekTo(0);

								if (cacheService != null) {
									// The row's URL is the key the cache service uses for stored
									// progress.
									String url = playlist.getUri(itemId);
									cacheService.setProgress(url, 0);
								}
							} else {
								if (cacheService != null) {
									String url = playlist.getUri(itemId);
									cacheService.setProgress(url, 0);
									resetAction = true;
								}
							}

							// Rows are redrawn so the cleared progress is visible at once.
							if (resetAction) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();

								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;

				case 19:
					if (playlist != null) {
						playlistItem = playlist.getItem(itemId);

						if (playlistItem != null) {
							if (cacheService != null) {
								// A bound service deletes the file directly. Otherwise a DELETE
								// intent starts the service with the item's URL.
								cacheService.deleteCacheFile(playlistItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", playlistItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;

				default:
					// Unknown groups fall back to super.
					returnValue = super.onContextItemSelected(item);
					break;
			}
		} else {
			returnValue = super.onContextItemSelected(item);
		}

		return returnValue;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean trackInfoPending;

		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio272234_activity_title);

		// The player controls are inflated once from the ViewStub. If inflation yields no view,
		// the stub is hidden.
		ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);

		if (audioControls != null) {
			audioControls.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id given in its layout file.
			audioControls.setInflatedId(-1);
			View inflatedPlayer = audioControls.inflate();

			if (inflatedPlayer == null) {
				audioControls.setVisibility(View.GONE);
			}
		}

		// Every control uses this activity as its click listener, and onClick dispatches by view
		// id.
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

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);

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

		// There is no null check here. The layout must contain R.id.recycler, because later code
		// uses recyclerView without checking.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance, while it still holds its -1 starting value.
		if (defaultColor == -1) {
			defaultColor = AppUtils.getDefaultColor(this);
		}

		if (savedInstanceState != null) {
			boolean showing = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// Track info counts as pending when a fetch was running or the info dialog was open at
			// save time.
			trackInfoPending = (pendingItem != null ? true : showing);
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// The spinner request, the refresh flag and expandability are restored, so the options
			// menu is rebuilt in the same state after recreation.
			refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}

		pendingRefresh = false;

		// A running manager already owns the load, so only the flags are recomputed and the
		// spinner is shown while it expands. Otherwise an expandable list is loaded from file, and
		// a fixed list is built from resources right here.
		if (!Audio272234_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio272234_track_types,
					R.array.Audio272234_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// 86400000 ms is 24 h. With track info pending, the maximum age drops to 0.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio272234/playlist_755302_544913_272234";
				// A fixed list does not go through the manager, so it is built synchronously and
				// shown at once.
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio272234_track_files,
						R.array.Audio272234_track_titles,
						R.array.Audio272234_track_descriptions,
						R.array.Audio272234_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.className = getClass().getName();
				// build produces the Playlist, and refreshList attaches it to a new adapter and
				// scrolls to the saved row.
				playlist = loaded.build();
				refreshList();
			}
		} else {
			// After recreation the restored flags are kept. On a fresh start they are computed
			// again from the resources.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio272234_track_types,
						R.array.Audio272234_track_files);
			}

			// Only an expansion shows the spinner. A manager that is only loading does not.
			if (Audio272234_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// While this screen is showing, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// rotation keeps -1 when no display is returned.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColor derive its colors from the toolbar theme. onToolbarSwatchReady
		// applies them again when a swatch arrives.
		applyThemeColor(-1);
	}

	/**
	 * Dialog 2 is the track info, and dialog 3 is the progress shown while it loads. The inflated
	 * layout is kept in trackInfoView for onPrepareDialog, and closing or cancelling the info
	 * clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int which) {
		Dialog dialog;
		View layout;
		ProgressDialog progressDialog;

		dialog = null;

		switch (which) {
			case 2:
				final LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated without a parent, because the AlertDialog supplies its own container.
				layout = trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// setIcon(0) leaves the dialog without an icon. OK and cancel both end the showing
				// state.
				dialog = new AlertDialog.Builder(this).setIcon(0).setView(layout).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

			case 3:
				// An indeterminate spinner with a message. The listener below handles a cancel,
				// such as the back key.
				dialog = progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling acts only while a task runs. The dialog is removed so the
						// next showDialog(3) builds a fresh one.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(which);
				break;
		}

		return dialog;
	}

	/**
	 * Any running info fetch is cancelled and the pending item dropped.
	 */
	@Override
	protected void onDestroy() {
		// super runs first. A running fetch is then cancelled with interruption allowed.
		super.onDestroy();

		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingItem = null;
		// Later code that checks audioService for null skips the service from here on.
		audioService = null;
	}

	/**
	 * The refresh item exists only when needRefresh is set. A spinner requested before the menu
	 * existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		// Share and refresh are removed from the inflated menu according to the flags, rather than
		// added.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAsAction) {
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
			// refreshItem is kept so startRefreshing and stopRefreshing can expand and collapse
			// its action view.
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshAnimating) {
				startRefreshing();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Shuffle choices leave handled false, so super also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat choices are handled only with a playlist. Without one they go to super.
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

			// Stop is sent only while a service reference exists, but it counts as handled either
			// way.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.share:
				// Example: now-playing text "Song" on a remote item gives the listening_to text
				// for "Song", then a space and the item's URI.
				String text = "";
				Intent shareIntent;

				// Prefers the service's now-playing text, except the no-track placeholder, and
				// appends the URL when the item shows one. Without a track it describes the list's
				// current item, then falls back to a generic label.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (text.length() > 0) {
								text += " ";
							}

							text += currentItem.uri;
						}
					}
				} else {
					// A current index of -1 leaves the text empty, so the app-name fallback below
					// is used.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = describeTrack(playlist.getCurrentItem());
					}
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
				}

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.goto_current_track:
				// This choice only shows a toast and does not scroll the list.
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding so refreshList can restore it
				// afterwards.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is stored on every pause so refreshList can restore it.
		savePosition();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, each section is shown only for a non-empty value. The description scroll is
	 * restored through a post so it runs after the text is laid out.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View view;
		TextView textView;

		switch (id) {
			case 2:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						// The title section always shows, falling back to the no-title text.
						textView = (TextView) trackInfoView.findViewById(R.id.title_text);

						if (textView != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								textView.setText(trackInfoTitle);
							} else {
								textView.setText(getString(R.string.track_has_no_title));
							}
						}

						// Each section has a heading, a divider line and a text view, all shown or
						// hidden together by whether its field is non-empty.
						view = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (view != null) {
								view.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (view != null) {
								view.setVisibility(View.GONE);
							}

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						view = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);

						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (view != null) {
								view.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (view != null) {
								view.setVisibility(View.GONE);
							}

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						view = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);

						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (view != null) {
								view.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (view != null) {
								view.setVisibility(View.GONE);
							}

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						// The Shoutcast section holds the stream statistics that fillTrackInfo
						// builds.
						view = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (view != null) {
								view.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (view != null) {
								view.setVisibility(View.GONE);
							}

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

						view = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);

						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (view != null) {
								view.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

								if (scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (view != null) {
								view.setVisibility(View.GONE);
							}

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (textView != null) {
								textView.setVisibility(View.GONE);
							}
						}

					}
				}
				break;

			case 3:
				// The item is read from the field because showDialog carries only the dialog id.
				AudioItem item = pendingItem;

				if (item != null) {
					// Non-stream items load through an asset task or a stream task. Streams fetch
					// their page only when the URL differs from lastBadHtml; otherwise the info is
					// shown without metadata.
					if (!item.type.isLiveStream()) {
						pendingItem = item;
						TrackInfoCallback callback = new Audio272234$17(this, item);
						if (item.isAsset()) {
							AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
							// currentTask is set before execute so a cancel of the progress dialog
							// during the run can reach it.
							currentTask = task;
							try {
								String url = item.uri;
								// playlist may still be null here. A non-empty folder is prefixed:
								// folder "a" and url "b.mp3" give "a/b.mp3".
								String folder = playlist != null ? playlist.folder : null;

								if (folder != null && !"".equals(folder)) {
									url = folder + "/" + url;
								}

								// openFd needs an uncompressed asset. A missing or compressed
								// asset throws an IOException, which the catch below handles.
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
							} catch (IOException e) {
								// If the asset cannot be opened, the pending state is cleared and
								// the error is reported through the handler.
								e.printStackTrace();
								currentTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new Audio272234$18(this, item));
								}
							}
						} else {
							StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
							currentTask = task;
							// The stream task receives the item's URL as its only parameter.
							task.execute(new String[]{item.uri});
						}
					} else {
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							HtmlFetchTask.LoadCallback callback = new Audio272234$16(this, item);
							HtmlFetchTask task = new HtmlFetchTask(callback);
							currentTask = task;
							task.execute(new String[]{item.uri});
						} else {
							// TrackMetadata.empty() is the value that fillTrackInfo treats as no
							// metadata, so only the title and description are filled.
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Audio272234$19(this));
					}
				}
				break;
		}
	}

	/**
	 * The checked items follow the stored modes, so the menu matches preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		SubMenu subMenu;
		MenuItem item;
		Playlist.RepeatMode mode;

		menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
									? R.id.shuffle_mode_off
									: R.id.shuffle_mode_on));

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				mode = getRepeatMode();

				int id;
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					// Unknown modes check the off item.
					default:
						id = R.id.repeat_mode_off;
						break;
				}

				item = subMenu.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only expandable lists are reloaded: an expanded status re-runs expansion, and a saved one
	 * loads with the 24 h limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		PlaylistStatus status;

		if (playlistExpandable) {
			AdManager.refresh();
			// The manager's stored status decides the action. EXPANDED expands again from
			// resources, SAVED reloads from file, and any other status does nothing.
			status = Audio272234_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					// 24 × 60 × 60 × 1000 = 86400000 ms, the same limit onCreate uses.
					loadPlaylist(24L * 60L * 60L * 1000L); // 24 hours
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set during a configuration change and cleared by the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing. Otherwise it is not
	 * written at all.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		View trackInfo = null;

		// putParcelable means AudioItem is Parcelable. A saved item marks an unfinished fetch,
		// which onCreate treats as pending info.
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}

		// Written even when null. onCreate then reads null back.
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				trackInfo = trackInfoView.findViewById(R.id.scrollview);

				if (trackInfo != null) {
					trackInfoScrollY = trackInfo.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}

		// The text fields are saved even when no dialog is showing, so the last info survives
		// recreation.
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void setContentView() {
		// audio_main must contain the recycler, because onCreate uses it without a null check.
		setContentView(R.layout.audio_main);
	}

	/**
	 * bindRequested guards against a second bind while one is pending. Receivers are registered
	 * once here and removed in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter stateFilter;
		IntentFilter ringtoneFilter;
		IntentFilter playlistFilter;
		Intent startIntent;

		// Read on every start, while the START intent below always sends player type 0.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!playerBound && !bindRequested) {
			bindRequested = true;
			// The START intent is used only for binding here. BIND_AUTO_CREATE creates the service
			// if it is not running.
			startIntent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Only cacheBound is checked here, so a start that comes before the cache connection
		// completes binds again.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (playerReceiver == null) {
			stateFilter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playerReceiver = new AudioServiceReceiver();

			if (playerReceiver != null) {
				registerReceiver(playerReceiver, stateFilter);
			}
		}

		if (ringtoneReceiver == null) {
			ringtoneFilter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			playlistFilter = new IntentFilter("com.sytabex.musikpopsunda.Audio272234.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.sytabex.musikpopsunda.Audio272234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.sytabex.musikpopsunda.Audio272234.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.sytabex.musikpopsunda.Audio272234.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.sytabex.musikpopsunda.Audio272234.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Refreshes the controls at once. With no service yet, this only disables the seek bar.
		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is already saving. Unbinding resets
	 * bindRequested so the next onStart binds again. View references are dropped so they are
	 * looked up afresh.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved on stop, unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio272234_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelled before the services are unbound. The task's loops check isCancelled between
		// items.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (playerBound) {
			// unbindService does not call onServiceDisconnected, so the flags are reset here by
			// hand.
			unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (playerReceiver != null) {
			unregisterReceiver(playerReceiver);
			playerReceiver = null;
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
		// Collapses the spinner and clears refreshAnimating.
		stopRefreshing();
		// The blink stops and the time is made visible, even when playback is paused.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		// -1 means no swatch color. The text colors are applied either way.
		if (primaryColor != -1) {
			this.toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		// The textColor parameter shadows the field, and applyThemeColor stores it into the field.
		applyThemeColor(textColor);
	}

	/**
	 * Looks the seek bar up again on every call. It is enabled only when the service plays this
	 * list, and its max is the track duration; -1 values show 0:00. While playing it schedules
	 * progressRunnable. A fresh listener seeks only for changes made by the user.
	 */
	private void updateSeekBar() {
		View seekView = findViewById(R.id.seekbar);
		seekBar = (SeekBar) seekView;

		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					int pos;
					seekBar.setMax(audioService.getDuration());

					// The title is refreshed only when titleView was dropped, as playTrack and
					// onStop do.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Example: position -1 shows progress 0 and "0:00", and a position of 65000
					// shows the formatted time with the thumb at 65000.
					pos = audioService.getPosition();

					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					pos = audioService.getDuration();

					if (pos != -1) {
						setTotalTimeText(TimeFormatter.format(pos));
					} else {
						setTotalTimeText("0:00");
					}

					// Only a playing service starts the progress loop. Paused playback shows a
					// fixed position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener replaces the previous one on every call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// fromUser filters out the setProgress calls made by this class, so only a
						// drag by the user seeks the service.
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
				// The buttons change only in this branch, so while unbound or playing another list
				// they keep their previous state.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Disabled while unbound or while the service plays another list.
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands the activity's list to the service and starts from its current index, or
			// from 0 without a list.
			if (id == R.id.play) {
				// The starting index is the activity's cursor, so a cursor that prev or next moved
				// while another list played decides the first track.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					// Sends PLAYER_TYPE 0, as the bind in onStart does.
					playIntent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else {
				// Pause and stop go straight to the service without checking which list it plays.
				if (id == R.id.pause) {
					if (audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				} else {
					if (id == R.id.stop) {
						if (audioService != null) {
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					} else {
						if (id == R.id.prev) {
							// isPlayingPlaylist implies audioService is set. When the service
							// plays another list, previous and next only move the activity's
							// cursor and redraw the rows.
							if (isPlayingPlaylist()) {
								Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
								startService(previousIntent);
							} else {
								if (playlist != null) {
									playlist.previous();
									RecyclerView.Adapter adapter = recyclerView.getAdapter();

									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						} else {
							if (id == R.id.next) {
								if (isPlayingPlaylist()) {
									Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
									startService(nextIntent);
								} else {
									if (playlist != null) {
										playlist.advance(Playlist.AdvanceReason.MANUAL);
										RecyclerView.Adapter adapter = recyclerView.getAdapter();

										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									} else {
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
								}
							} else {
								if (id == R.id.indicator_shuffle) {
									// The current mode is read from preferences, and any mode
									// other than SEQUENTIAL turns shuffle off.
									Playlist.ShuffleMode mode = getShuffleMode();

									if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
										setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									} else {
										setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								} else {
									if (id == R.id.indicator_repeat) {
										Playlist.RepeatMode mode = getRepeatMode();

										// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
										// OFF.
										switch (mode) {
											case ALL_TRACKS:
												setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
												break;

											case OFF:
												setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
												break;

											case ONE_TRACK:
												setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
												break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The manager is given a list built from an expander without tracks loaded, before the EXPAND
	 * request. The resource arrays are passed as ids, and the manager is told to save after
	 * expanding. The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.sytabex.musikpopsunda.Audio272234.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio272234_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.key = "Audio272234/playlist_755302_544913_272234";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The empty list goes to the manager through a static setter, so it must be set before
		// startService.
		Audio272234_PlaylistManager.setPlaylist(expander.build());

		expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio272234_track_files);
		expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio272234_track_titles);
		expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio272234_track_descriptions);
		expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio272234_track_types);
		expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
				PLAYLIST_NAME);
		expandIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		// The spinner starts after the request is sent. Without a menu yet, refreshAnimating
		// defers it to onCreateOptionsMenu.
		startRefreshing();
	}

	private void savePlaylist() {
		Intent msgIntent = new Intent("com.sytabex.musikpopsunda.Audio272234.PlaylistManager.action.SAVE", null,
				this, Audio272234_PlaylistManager.class);

		msgIntent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME",
				PLAYLIST_NAME);
		// The manager receives the playlist through its static setter before the SAVE request is
		// started.
		Audio272234_PlaylistManager.setPlaylist(playlist);
		startService(msgIntent);
	}
	/**
	 * The stored name wins, and valueOf throws for a name that is not a constant. The fallbacks to
	 * the list, the service and SEQUENTIAL run only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

		if (settings != null) {
			String name = settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			// Example: stored "SHUFFLE" gives SHUFFLE, and a missing key gives SEQUENTIAL through
			// the default value.
			mode = Playlist.ShuffleMode.valueOf(name);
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
	 * Same rules as getShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

		if (settings != null) {
			String name = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			// Example: stored "ONE_TRACK" gives ONE_TRACK, and a missing key gives OFF.
			mode = Playlist.RepeatMode.valueOf(name);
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
	 * Stored in this activity's own preferences, separate from PREFS_NAME. -1 (no fully visible
	 * row) becomes 0.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			// Example: with rows 4 to 9 fully visible, 4 is saved.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == -1) {
				position = 0;
			}

			// Save the current list position
			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null) {
					editor.putInt(LIST_INDEX, position);

					if (playlist != null) {
						// The enum name is stored, so playbackState must not be null here.
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
		boolean playing;

		if (audioService != null) {
			if (playlist != null) {
				// Whether the service plays this list decides whether the controls and broadcasts
				// are treated as this list's.
				playing = playlist.isSameAs(audioService.getPlaylist());
			} else {
				playing = false;
			}
		} else {
			playing = false;
		}

		return playing;
	}

	private String getSoundTypeName(int soundType) {
		String name;

		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			default:
				// Only the three RingtoneManager types are accepted.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return name;
	}

	/**
	 * When the menu item does not exist yet, the request is remembered in refreshAnimating and
	 * onCreateOptionsMenu starts it.
	 */
	private void startRefreshing() {
		if (refreshItem != null) {
			// Expands the item's action view and clears the deferred request.
			MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshing() {
		// Collapses only when the item exists. The deferred flag is cleared either way.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshAnimating = false;
	}

	/**
	 * The first call creates the adapter, and later calls swap the playlist into it. The scroll
	 * position is restored from LIST_INDEX.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			// The adapter gets this activity as context, click listener and context menu listener,
			// plus this screen's row layout.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
								playlist, R.layout.audio_list_row_audio272234));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the list position
			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null) {
				// Example: a stored 12 scrolls so row 12 is visible, and a missing key scrolls to
				// row 0.
				int position = settings.getInt(LIST_INDEX, 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}

			// Check playback state
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				boolean doPlay;

				// A pending refresh plays track 0 when the service is stopped, or when it is
				// paused on another list. While it is playing, nothing changes.
				if (audioService.isStopped()) {
					doPlay = true;
				} else {
					if (audioService.isPaused()) {
						doPlay = !isSame;
					} else {
						doPlay = false;
					}
				}

				// Example: a service paused on this list gives doPlay false, and one paused on
				// another list gives true.
				if (doPlay) {
					playTrack(0);
				}

				pendingRefresh = false;
			}
		}
	}

	/**
	 * Both actions are accepted but trigger nothing.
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

	/**
	 * Receives the playlist manager's results and installs a loaded or expanded list in the
	 * activity, the adapter and, when it matched, the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The replace decision compares the service's list with the playlist held before this
			// broadcast, so it must be computed before playlist is reassigned below. A service
			// with no list is always replaced, and with no bound service nothing is replaced.
			if ("com.sytabex.musikpopsunda.Audio272234.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist is loaded and ready to use
				boolean replace = (audioService != null ?
					(audioService.getPlaylist() != null ? audioService.getPlaylist().isSameAs(playlist)
						: true) : false);

				// The modes come from preferences, so they override the modes stored with the
				// loaded list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio272234_PlaylistManager.getPlaylist();

				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// updateServicePlaylist runs before refreshList, so the new list's cursor can
					// follow the service's playing track before the rows are drawn.
					updateServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// The loaded list goes straight back out in a save request, carrying the modes
					// just applied from preferences.
					savePlaylist();

					// replace is true only when audioService was non-null, so the service can be
					// used directly here.
					if (replace) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// After the swap, the seek bar and the blink follow the service if it now
					// plays this list.
					updateSeekBar();

					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.sytabex.musikpopsunda.Audio272234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to building and expanding the list from resources.
				expandPlaylist();
			} else if ("com.sytabex.musikpopsunda.Audio272234.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Playlist is expanded and ready to use
				boolean replace = (audioService != null ?
					(audioService.getPlaylist() != null ? audioService.getPlaylist().isSameAs(playlist)
						: true) : false);

				// As in the loaded case, replace reflects the playlist held before this broadcast,
				// so keep its computation ahead of the reassignment below.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio272234_PlaylistManager.getPlaylist();

				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateModeIcons();

					if (replace) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The refresh spinner is stopped even when the manager returned no list.
				stopRefreshing();
			} else if ("com.sytabex.musikpopsunda.Audio272234.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.sytabex.musikpopsunda.Audio272234.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must hold a PlaylistStatus constant name.
				String statusText = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					// valueOf throws IllegalArgumentException for a name PlaylistStatus does not
					// define. Only ERROR_EXPANDING changes anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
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
	 * Updates the controls from player broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int value;
			String text;

			// Broadcasts are ignored while the service plays some other list, so the controls
			// reflect only this activity's playlist.
			if (isPlayingPlaylist()) {
				if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
					intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlaybackState constant name. valueOf throws on
					// anything else, including a missing extra.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					switch (state) {
						// Preparing shows the pause button, resets the progress to "0:00" and
						// takes the title from the service.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);
							stopBlinking();

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							break;

						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();

							// The title is cleared on stop unless it already shows the no-track
							// text, which is kept.
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						// Playing refreshes everything from the service, and that refresh also
						// restarts the progress loop.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						// Paused keeps the last position on screen and starts the blink.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;

					}

					// Rows are redrawn after every state change, whatever the state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing position extra reads as 0.
						value = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);

						seekBar.setProgress(value);
						setCurrentTimeText(TimeFormatter.format(value));
					}
				} else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					text = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");

					// An empty or missing text shows the no-track label. A real text that arrives
					// after playback has stopped is blanked, unless the title already reads
					// no-track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getPlaybackState()
									== AudioService.PlaybackState.Stopped) {
								if (statusText != null
										&& !statusText.equals(getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}

					setTrackTitle(text);
				} else if ("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(action)) {
					// An error message replaces the title and is kept in statusText like any other
					// title.
					text = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");

					if (text != null) {
						setTrackTitle(text);
					}
				}
			}
		}
	}

	/**
	 * activity must be set before execute. doInBackground reads the activity's fields off the main
	 * thread and returns whether any cache entry was changed.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Audio272234 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			boolean keepCache;
			boolean autoQueue;
			boolean samePlaylist;
			AudioItem currentItem;
			int max;
			AudioItem item;
			String url;
			boolean isCurrentItem;

			// Needs both a playlist and a bound cache service. Otherwise it reports no change.
			if (activity.playlist != null && activity.cacheService != null) {
				// The cache settings are read once per run, not once per item.
				keepCache = CacheSettings.isCacheEnabled();
				autoQueue = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					if (samePlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// isCurrentItem is computed against this placeholder, but it is only used
						// together with samePlaylist.
						currentItem = AudioItem.empty();
					}

					max = activity.playlist.size();
					changed = false;

					for (int i = 0; i < max; i++) {
						// Checked before each item, so a cancel from onStop ends the loop early.
						// The result then covers only the items reached.
						if (isCancelled()) {
							break;
						}

						item = activity.playlist.getItem(i);

						if (item != null) {
							url = item.uri;
							isCurrentItem = item.matches(currentItem);

							if (activity.cacheService.contains(url)) {
								// contains is checked first, so getItem is asked only about URLs
								// the cache service already knows.
								CacheItem cache = activity.cacheService.getItem(url);
								if (cache.downloaded) {
									// A downloaded flag is cleared unless keepCache is on and the
									// file is still on disk.
									if (!(keepCache && activity.hasFile(url))) {
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}

								CacheItem.CacheState state = cache.state;

								// When autoQueue is on, queued entries are downloaded without
								// autoplay. A PLAYING or STREAMING mark on anything but the
								// current item is reset to STOPPED.
								if (autoQueue && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false); // Don't autoplay
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!samePlaylist || !isCurrentItem) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}

							}

							// The current item is then marked STREAMING, PLAYING or PAUSED to
							// match the player. A stopped player leaves its mark alone.
							if (samePlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else {
									if (activity.audioService.isPaused()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a bound player, only the downloaded flags are checked.
					max = activity.playlist.size();
					changed = false;

					for (int i = 0; i < max; i++) {
						if (isCancelled()) {
							break;
						}

						item = activity.playlist.getItem(i);

						if (item != null) {
							url = item.uri;

							if (activity.cacheService.contains(url)) {
								CacheItem cache = activity.cacheService.getItem(url);
								if (cache.downloaded) {
									if (!(keepCache && activity.hasFile(url))) {
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				changed = false;
			}

			// The flag is boxed as the task result, and onPostExecute unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object param) {
			Boolean changed = (Boolean) param;

			// The adapter is redrawn only if something changed and the task was not cancelled.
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
