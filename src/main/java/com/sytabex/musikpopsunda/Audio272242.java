/*
 * Runs a single playlist screen: it shows a track list, drives playback through a bound
 * AudioService and keeps its list in step with a cache service and a playlist-manager service. On
 * creation it either asks the playlist manager to load a saved playlist or builds one straight
 * from resource arrays. The manager answers by broadcast, and the receiver then adopts that
 * playlist, syncs it into the player service and redraws the list. Buttons and list taps send
 * intents to the player, whose state, position and title broadcasts update the seek bar, buttons
 * and blinking time. Shuffle and repeat modes are stored in shared preferences. Bindings and
 * receivers are set up in onStart and released in onStop.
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
import android.graphics.Color;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * The activity passes itself as the click listener, the item click listener and the context-menu
 * listener: refreshPlaylistView hands `this` three times to PlaylistAdapter, so list taps reach
 * onItemClick and long presses reach onCreateContextMenu.
 */
public class Audio272242 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Saved state keys
	protected static final String LAST_BAD_HTML = "LastBad7Html";
	/**
	 * These keys are written in onSaveInstanceState and read back in onCreate. The title, album,
	 * artist, year, shoutcast and scroll values of the track-info dialog use literal key strings
	 * in both places instead, so a renamed literal must change in both methods.
	 */
	protected static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	protected static final String DESCRIPTION_TEXT = "TrackInfoDescription";
	protected static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	protected static final String START_PROGRESS_ONRESUME = "StartProgressWhenActionReady";
	protected static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

	/** Preferences file name */
	private static final String PREFERENCES_FILENAME = "com.sytabex.musikpopsunda.AudioActivity";

	/** Preferences key for shuffle/sequential mode */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	/** Preferences key for repeat mode */
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * These are Bundle keys for instance state. They are not keys in the PREFERENCES_FILENAME
	 * preferences file.
	 */
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/** Request codes used to request permissions */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	/**
	 * Each of these codes does three jobs: it is the context-menu group id added in
	 * onCreateContextMenu, the value kept in pendingRequestType, and the request code passed to
	 * requestPermissions. That is how onRequestPermissionsResult knows which sound type to set.
	 */
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume the
	 * pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Keys in the activity-private getPreferences file, kept apart from the shared
	 * PREFERENCES_FILENAME file. savePlaylistPosition writes them and refreshPlaylistView reads
	 * LISTINDEX to restore the scroll position.
	 */
	private static final String LISTINDEX = "listIndex";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String PLAYER_STATE = "playerState";

	// Custom dialog ids
	private static final int TRACK_INFO = 2;
	/**
	 * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog. They are a
	 * separate number space from the permission codes above, so TRACK_INFO sharing the value 2
	 * with PERMISSION_REQUEST_NOTIFICATION does no harm.
	 */
	private static final int TRACK_INFO_FETCHER = 3;

	private static boolean sFirstLaunch = true;
	/**
	 * The helper is static, so every instance of this activity shares it. isParentReachable calls
	 * it.
	 */
	private static ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Content of the track-info dialog. It is filled by showTrackInfo or by the asset-failure path
	 * in onPrepareDialog, read by onPrepareDialog, and saved in onSaveInstanceState so an open
	 * dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before showDialog(TRACK_INFO_FETCHER) and
	 * cleared when a result arrives or the fetch is cancelled. A non-null value in saved state
	 * makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * onError stores the fetch error message here for codes -3 and -1. isNewHtml treats a uri
	 * equal to this value as already failed, so onPrepareDialog shows empty metadata for it
	 * instead of fetching again.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	// Stream mode
	private PlayerType streamMode = PlayerType.STREAM;

	// Permission-related values
	private int pendingRequestType = -1;
	/**
	 * A value of -1 means no request is pending. Both values must outlive the asynchronous
	 * permission dialog and the system settings screen, and every exit path resets them to -1.
	 */
	private int pendingRequestTrack = -1;

	// Ringtone stuff
	private boolean ringtoneEnabled = true;
	/**
	 * These flags decide both which items onCreateContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;

	// Share stuff
	private boolean shareItemEnabled = true;

	// UI elements
	protected RecyclerView recyclerView;
	/**
	 * View references are looked up lazily and kept. onStop nulls trackTitleView and seekBar so
	 * they are found again after the activity comes back.
	 */
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton, pauseButton;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private SeekBar seekBar;
	private MenuItem refreshMenuItem;
	private View trackInfoView;

	// Misc
	private boolean startProgressWhenReady;
	/**
	 * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
	 * a refresh progress request made before that menu item existed.
	 */
	private boolean needRefreshAction;
	private boolean retainingInstance;
	private boolean shareMenuVisible = true;
	/**
	 * playlistExpandable marks a playlist that the manager service builds and saves.
	 * refreshPending, when set, starts track 0 once both the playlist and the service are ready.
	 */
	private boolean playlistExpandable;
	private boolean refreshPending;

	/**
	 * -1 marks the colour as not yet chosen; onCreate replaces it with the app default.
	 */
	int accentColor = -1;
	/**
	 * The primary and secondary colours start at a fixed value and are replaced by
	 * applyThemeColor, which runs at the end of onCreate and again when the toolbar swatch is
	 * ready.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * The last text given to setTrackTitle. It is saved in instance state so the title comes back
	 * after recreation, and compared with the no_track string when playback stops.
	 */
	private String statusText;
	private boolean blinkOn = false;
	/**
	 * A single Toast is reused, so a new message replaces the visible text instead of queuing
	 * another toast.
	 */
	private Toast toast = null;
	private int toolbarColor;

	// Display rotation at creation
	private int lastRotation = -1;

	// Service binding
	private boolean serviceBound = false;
	/**
	 * serviceStarting stops onStart from binding a second time while an earlier bind is still
	 * connecting. onStop clears it along with serviceBound.
	 */
	private boolean cacheServiceBound;
	private boolean serviceStarting = false;

	// Music service
	@Nullable
	private AudioService audioService;

	// Cache service
	@Nullable
	private AudioCacheService audioCacheService;

	// Audio player & playlist
	@Nullable
	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession cacheState;

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Blinks the current time while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time view between visible and invisible. Code that stops the
			// timer sets the view back to VISIBLE, because it may stop during an invisible phase.
			if(currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	// Various handlers
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * The Handler is bound to the thread that creates the activity, the main thread. Fetch
	 * callbacks post UI work through it so dialogs are shown on that thread.
	 */
	private final Handler handler = new Handler();

	// Callback for music service connection
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {

			// We've bound to AudioService, cast the IBinder and get the AudioService instance
			final ServiceBinder binder = (ServiceBinder) service;
			// The binder carries a reference to the running service; its get() gives the instance
			// that every later call uses.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// The service is now available, so the seek bar can be enabled, given its range and
			// begin its one-second refresh.
			updateSeekBar();

			// If the service was already paused when this activity bound, the time starts blinking
			// at once rather than waiting for a Paused broadcast.
			if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if(titleBlinker!= null) {
					titleBlinker.start();
				}
			}

			if(playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// The service has no tracks, so it takes this activity's playlist. startIndex 0
				// and autoplay false mean nothing starts playing yet.
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {

					// Service playlist matches activity playlist, so just make these the same,
					//  rather than having them duplicate each other
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A play request deferred until connection is carried out here, and the flag is
				// cleared so it runs only once.
				if(refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// The indicators are redrawn from the stored preferences now that the service is
			// known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared. The audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	// Callback for cache service connection
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {

			// We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
			final ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;

			// The cache service is told which cache file to use before the refresh task reads
			// cache entries.
			audioCacheService.requestCacheFile("Audio272242_cache.dat");

			// A new task is started on each connection. It checks the playlist against the cache
			// in the background and redraws the list if anything changed.
			cacheRefreshTask = new CacheRefreshTask();
			cacheRefreshTask.activity = Audio272242.this;
			cacheRefreshTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// The cached session state is dropped with the connection.
			cacheState = null;
		}
	};

	// Called when a track in the list is selected
	@Override
	public final void onItemClick(int track) {
		// A negative index, such as -1 for no row, is ignored.
		if(track >=0) {
			playTrackAt(track);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds share text from an item's metadata. Example: title "T", artist "A", no album, year
	 * "Y" gives "T (A, Y)"; with only album "B" it gives "T (B)". A remote item then has a space
	 * and its uri appended. An item with no title uses its uri alone. A null item leaves the text
	 * empty.
	 */
	private String buildListeningText(@Nullable AudioItem item) {
		String result = "";

		if(item!=null) {
			final String title = item.title;
			if(title!=null && title.length()>0) {
				result = title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				boolean hasArtist = (artist!=null && artist.length()>0);
				boolean hasAlbum = (album!=null && album.length()>0);
				boolean hasYear = (year!=null && year.length()>0);
				if(hasArtist || hasAlbum || hasYear) {
					result = title + " (";
					if(hasArtist) {
						result += artist;
						if(hasAlbum) {
							result += ", " + album;
						}
						if(hasYear) {
							result += ", " + year;
						}
					}
					else {
						if(hasAlbum) {
							result += album;
							if(hasYear) {
								result += ", " + year;
							}
						}
						else if(hasYear) {
							result += year;
						}
					}
					result += ")";
				}
				if (item.isRemote()) {
					if(result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			}
			else {
				final String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					result = item.uri;
				}
			}
		}
		// The result always goes through the listening_to format string, even when it is empty.
		result = getString(R.string.listening_to, result);
		return result;
	}

	// Context menu creation
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int track) {

		// Each item's group id encodes the action and its item id encodes the track index;
		// onContextItemSelected reads both back. Nothing is added when there is no playlist or the
		// index is out of range.
		if (playlist != null) {
			if (playlist.isValidIndex(track)) {
				final AudioItem item = playlist.getItem(track);
				if(item!=null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, track, Menu.NONE, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone item is offered only when hasTelephony reports a phone radio.
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(PERMISSION_REQUEST_RINGTONE, track, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (notificationSoundEnabled) {
					menu.add(PERMISSION_REQUEST_NOTIFICATION, track, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundEnabled) {
					menu.add(PERMISSION_REQUEST_ALARM, track, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if(shareItemEnabled) {
					menu.add(4, track, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	// Context menu handling
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		// The item id carries the track index. Items with id -1 are passed to the superclass.
		final int track = item.getItemId();
		if (track != -1) {
			// Group 4 shares, groups 1 to 3 set a sound type, group 6 shows track info, and groups
			// 11 to 19 control downloads, playback and cache progress for the chosen track.
			switch (item.getGroupId()) {
				case 4: {
					if(shareItemEnabled) {
						Intent sendIntent = null;
						// Get the item
						if (playlist != null) {
							final AudioItem selectedItem = playlist.getItem(track);
							if (selectedItem != null) {

								// When text cannot be built, the app name takes its place through
								// the same format string.
								String listeningText = buildListeningText(selectedItem);
								if(listeningText.length() == 0) {
									listeningText = getString(R.string.listening_to,
											AppUtils.getAppName(this, accentColor));
								}

								// Create share intent
								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
								sendIntent.setType("text/plain");
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				}
				// Setting a sound needs two grants in sequence: system write-settings first, via
				// the settings screen and onActivityResult, and then external storage, via
				// applySoundWithPermission.
				case PERMISSION_REQUEST_RINGTONE: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							applySoundWithPermission(PERMISSION_REQUEST_RINGTONE, track);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, track);
						}
					}
					break;
				}
				case PERMISSION_REQUEST_NOTIFICATION: {
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							applySoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, track);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, track);
						}
					}
					break;
				}
				case PERMISSION_REQUEST_ALARM: {
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							applySoundWithPermission(PERMISSION_REQUEST_ALARM, track);
						}
						else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, track);
						}
					}
					break;
				}
				// Live streams and other items go through the same fetcher dialog. onPrepareDialog
				// chooses the fetch method from the item type.
				case 6: {
					if(playlist!=null) {
						final AudioItem audioItem = playlist.getItem(track);
						if(audioItem!=null) {
							if(audioItem.type.isLiveStream()) {
								trackInfoItem = audioItem;
								showDialog(TRACK_INFO_FETCHER);
							}
							else {
								trackInfoItem = audioItem;
								showDialog(TRACK_INFO_FETCHER);
							}
						}
					}
					break;
				}
				// Cancels a running download of the chosen track, when the cache service is bound.
				case 13: {
					if(playlist!=null && audioCacheService!=null) {
						final AudioItem audioItem = playlist.getItem(track);
						if(audioItem!=null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				// Plays the chosen track, as a list tap does.
				case 15: {
					playTrackAt(track);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Stop is sent only when the service holds this playlist and the chosen track is
				// its current track. Otherwise it would stop another playlist's playback.
				case 17: {
					if(audioService!=null && playlist!=null) {
						final Playlist servicePlaylist = audioService.getPlaylist();
						boolean refreshPlayer = false;
						if(playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(track)) {
							refreshPlayer = true;
						}
						if(refreshPlayer) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 14: {
					playTrackAt(track);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Same guard as the stop action, but sends a pause command instead.
				case 16: {
					if(audioService!=null && playlist!=null) {
						final Playlist servicePlaylist = audioService.getPlaylist();
						boolean refreshPlayer = false;
						if(playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(track)) {
							refreshPlayer = true;
						}
						if(refreshPlayer) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				// Resets the stored playback progress of the chosen track to zero. If it is the
				// current track of this playlist in the service, the player also seeks to 0. The
				// list is redrawn only when something was reset.
				case 18: {
					if(audioService!=null && playlist!=null) {
						final Playlist servicePlaylist = audioService.getPlaylist();
						boolean refreshPlayer = false;
						boolean refreshUi = false;
						if(playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(track)) {
							refreshPlayer = true;
						}

						// Stop playback
						if (refreshPlayer) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if(audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(track), 0);
							}
							refreshUi = true;
						}
						else if(audioCacheService!=null) {
							audioCacheService.setProgress(playlist.getUri(track), 0);
							refreshUi = true;
						}

						// Refresh the list
						if(refreshUi) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached file through the bound service. When the service is not
				// bound, it starts the service with a DELETE command carrying the uri.
				case 19: {
					if(playlist!=null) {
						final AudioItem audioItem = playlist.getItem(track);
						if(audioItem != null) {
							if(audioCacheService!=null) {
								audioCacheService.deleteCacheFile(audioItem.uri);
							}
							else {
								final Intent deleteIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);

								// Start the service with the delete command
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				// Queues a download without autoplay. Live streams and items that cannot be cached
				// are skipped. The third download argument matches the AUTOPLAY extra used on the
				// intent path.
				case 12: {
					if(playlist!=null) {
						final AudioItem audioItem = playlist.getItem(track);
						if(audioItem != null && audioItem.isCacheable()) {
							if(!audioItem.type.isLiveStream()) {
								if(audioCacheService!=null) {
									audioCacheService.download(audioItem.uri, false, false);
								}
								else {
									final Intent downloadIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", false);

									// Start the service with the download command
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				}
				// Same as group 12, but with autoplay set, so the track plays once it is
				// downloaded.
				case 11: {
					if(playlist!=null) {
						final AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null && audioItem.isCacheable()) {
							if(!audioItem.type.isLiveStream()) {
								if(audioCacheService!=null) {
									audioCacheService.download(audioItem.uri, false, true);
								}
								else {
									final Intent downloadIntent = new Intent("com.sytabex.musikpopsunda.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.sytabex.musikpopsunda.extra.AUTOPLAY", true);

									// Start the service with the download command
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			// Every matched group counts as handled, even when its checks led to no action.
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Records the request, then checks the storage permission. If it is missing, either a
	 * rationale dialog is shown or permission is requested directly, using requestType as the
	 * request code so onRequestPermissionsResult can pick the sound type. If it is granted, the
	 * sound is set at once and the pending values are cleared.
	 */
	private void applySoundWithPermission(int requestType, int track) {
		pendingRequestType = requestType;
		pendingRequestTrack = track;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The field is read instead of the parameter because the click
								// arrives later, after this method has returned.
								ActivityCompat.requestPermissions(Audio272242.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
							}
							default: {
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		}
		else {
			switch (requestType) {
				case PERMISSION_REQUEST_RINGTONE: {
					setRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PERMISSION_REQUEST_NOTIFICATION: {
					setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PERMISSION_REQUEST_ALARM: {
					setRingtone(track, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}
	}

	// Loads the playlist from disk
	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager service to read the saved JSON playlist. The service answers
		// with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts to PlaylistManagerReceiver.
		// maxAge is given in milliseconds.
		final Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272242.PlaylistManager.action.LOAD", null, this, Audio272242_PlaylistManager.class);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272242_playlist.json");
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called from fetch callbacks. The task and item fields are cleared at once, and the dialog
	 * work is posted to the main-thread handler. Example: item title "R" and song title "S" give a
	 * title of R, a blank line, then S. The shoutcast text holds five lines: status,
	 * current/unique listeners, peak, max and bitrate.
	 */
	private void showTrackInfo(@NonNull final AudioItem item, @Nullable final TrackMetadata trackResult) {
		trackInfoTask = null;

		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(TRACK_INFO_FETCHER);
					// Only metadata other than the TrackMetadata.empty() instance adds the song
					// title and listener lines; otherwise just the item title is shown.
					if (trackResult != null && trackResult != TrackMetadata.empty()) {
						final String linesep = System.getProperty("line.separator");
						if (trackResult.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + linesep + linesep + trackResult.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String status;
						// A non-zero online value counts as online.
						if (trackResult.online != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}
						trackInfoShoutcast = status + linesep +
								getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + linesep +
								getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + linesep +
								getString(R.string.metadata_max_listeners, trackResult.maxListeners) + linesep +
								getString(R.string.metadata_bitrate, trackResult.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for fetched metadata.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The fields are filled before showDialog because onPrepareDialog reads them
					// while preparing the dialog.
					showDialog(TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the mode on the activity playlist and on the service playlist, shuffling each when
	 * needed. It then redraws the indicator, stores the mode name in preferences, and shows a
	 * toast when text is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, @Nullable String toastText) {

		// Update the playlist data
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		@Nullable Playlist servicePlaylist = null;

		// Also update the player's version of the playlist
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if(mode==Playlist.ShuffleMode.SHUFFLE) {

				// Only reshuffle the player's version if it's not the same list as the activity
				if(playlist==null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Save
		SharedPreferences settings = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if(settings!=null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor!=null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so the stored mode is on disk before the method
				// returns; getShuffleMode reads this value back.
				editor.commit();
			}
		}

		// Show toast
		if(toastText != null && toastText.length()>0) {
			showToast(toastText);
		}
	}

	/**
	 * Same flow as setShuffleMode: update the service and the playlist, redraw the indicator,
	 * store the mode name, and optionally show a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Save
		SharedPreferences settings = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if(settings!=null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor!=null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		// Show toast
		if(toastText != null && toastText.length()>0) {
			showToast(toastText);
		}
	}

	/**
	 * Active modes use the primary colour and inactive ones the secondary colour. SHUFFLE only
	 * recolours, so the current drawable is kept.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			switch(shuffleMode) {
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat icon, ONE_TRACK the repeat-one icon. Only OFF and
	 * unknown modes use the secondary colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatButton!=null) {
			switch(repeatMode) {
				case OFF: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * True for any non-null string that differs from lastBadHtml. Example: with lastBadHtml still
	 * null, every non-null uri counts as new.
	 */
	private boolean isNewHtml(@SuppressWarnings("SameParameterValue") String rawHtml) {
		return (rawHtml != null && !rawHtml.equals(lastBadHtml));
	}

	/**
	 * One listener handles both buttons and tells them apart by the `which` value. Dismissing with
	 * back goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Opens the system write-settings screen for this package. The answer comes back through
	 * onActivityResult with REQUEST_WRITE_SETTINGS. Declining or cancelling clears the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(int requestType, int track) {
		pendingRequestType = requestType;
		pendingRequestTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.sytabex.musikpopsunda"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					default: {
						pendingRequestType = -1;
						pendingRequestTrack = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		});
	}

	/**
	 * Pause shows only while the service is playing and holds this activity's playlist; otherwise
	 * play shows. Example: while another screen's playlist is playing, this screen shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingCurrentActivity = isPlaying && isPlayingCurrentPlaylist();
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(isPlayingCurrentActivity) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton==null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton!=null) {
			if(isPlayingCurrentActivity) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast!=null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Chooses the control colours. White means the toolbar theme's primary colour is used; any
	 * other colour becomes primary directly. The secondary colour is derived from the theme, or
	 * equals primary when there is no toolbar theme. It then tints the play, pause, prev, next,
	 * shuffle and repeat controls and colours the title and time texts.
	 */
	private void applyThemeColor(int backgroundColor) {

		// Theme color
		if(backgroundColor == Color.WHITE) {
			int themeResourceID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(themeResourceID!=0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResourceID));
			}
		}
		else {
			primaryColor = backgroundColor;
		}
		secondaryColor = primaryColor;
		int themeResourceID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(themeResourceID!=0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResourceID), primaryColor);
		}

		// Adjust colors
		final ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(primaryColor);
		}
		final TextView currentText = (TextView) findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(primaryColor);
		}

		final ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(primaryColor);
		}
	}

	// Returns a localized sound type name
	private String getSoundTypeName(int soundType) {
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		String soundTypeName = null;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				soundTypeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				soundTypeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				soundTypeName = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return soundTypeName;
	}

	// Sets the ringtone, notification, or alarm
	private void setRingtone(int track, int ringtoneKind) {
		// Needs mounted external storage, a valid index, an item that is not a live stream, and
		// telephony for the ringtone type. Each failed check shows a toast. Otherwise
		// SetRingtoneService is started with the item, the playlist folder and the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(track)) {
					item = playlist.getItem(track);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneKind)), Toast.LENGTH_LONG).show();
					} else {
						if(!hasTelephony() && ringtoneKind == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_TYPE", ringtoneKind);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneKind)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * A fresh playlist shell carrying the key, modes and class name goes to the manager, and the
	 * EXPAND intent then points the service at the four resource arrays. SAVE_AFTER_EXPANDING
	 * makes it write the result to the same JSON file that loadPlaylist reads. Completion arrives
	 * as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {

		// Start intent service
		final Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272242.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272242_PlaylistManager.class);

		// Create a new Playlist to be filled out by the service
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio272242/playlist_755302_544913_272242";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The shell is handed over before the service starts, so the EXPAND command works on this
		// playlist.
		Audio272242_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272242_track_files);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272242_track_titles);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272242_track_descriptions);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272242_track_types);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272242_playlist.json");
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Show the "refreshing" item
		showRefreshAction();
	}

	/**
	 * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
	 * stored first-visible row (0 when none is stored).
	 */
	private void refreshPlaylistView() {
		if(recyclerView!=null) {
			if(recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272242));
			}
			else {
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if(adapter!=null) {
					adapter.setPlaylist(playlist);
				}
			}
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if(settings!=null) {

				// Restore list position
				final int listIndex = settings.getInt(LISTINDEX, 0);
				if(layoutManager!=null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Maybe start playback after refreshing a cleared player
			if(refreshPending && playlist!= null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Deferred playback starts only when the service is stopped, or paused on a
				// different playlist. A paused session on this same playlist is left as it is.
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * The index is set on the playlist before the item is looked up, so the service receives a
	 * playlist whose current index is already i. The item comes from the adapter, so nothing plays
	 * before refreshPlaylistView has set one. The play intent carries TRACK_INDEX i.
	 */
	private void playTrackAt(int i) {

		// Select new track
		if(playlist!=null) {
			playlist.setCurrentIndex(i);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = (adapter!=null)? (AudioItem) adapter.getItem(i):null;
		if(audioItem != null) {
			if(audioService != null) {

				// Copy the current activity playlist into the service playlist
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				// Send the intent
				final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", i);
				startService(playIntent);
				// Dropping the title view makes updateSeekBar re-read the now-playing text for the
				// new track.
				trackTitleView = null;

				// Make sure we are running by binding to the service
				if(!serviceBound) {
					serviceStarting = true;
					// If not yet bound, the play intent doubles as the bind intent, and the
					// connection callback then refreshes the seek bar.
					bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * The bar is enabled only while the service holds this playlist. Its maximum is the service
	 * duration and its progress the service position. A position or duration of -1 is shown as
	 * 0:00. While playing, progressUpdater is queued to run after 1000 ms.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// Just in case
		if(seekBar == null) {
			return;
		}
		if(audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
		}
		else {

			// Show as disabled
			seekBar.setEnabled(false);
			return;
		}
		if(audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			// The title is re-read only when the cached view was dropped, as playTrackAt and
			// onStop do.
			if(trackTitleView==null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			if(position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int duration = audioService.getDuration();
			if(duration!=-1) {
				setTotalTimeText(TimeFormatter.format(duration));
			}
			else {
				setTotalTimeText("0:00");
			}

			// Update progress again after one second if still playing
			if(audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			seekBar.setProgress(0);
		}

		// Update the indicator and seekbar if seeking
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser separates drags from the setProgress calls made by the updaters. A drag
				// always updates the time text, but the player only seeks while it holds this
				// playlist.
				if(fromUser && audioService!=null) {
					if(isPlayingCurrentPlaylist()) {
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
		// The service is known to be non-null here, because the early return above covers the null
		// case.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * statusText is kept even when the view cannot be found, so it can still be saved and
	 * compared.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if(trackTitleView==null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView!=null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView!=null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView!=null) {
			totalTimeView.setText(timeText);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Receives player broadcasts. Every broadcast is ignored unless the service holds this
	 * activity's playlist, so playback started from another playlist leaves this screen alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/** {@inheritDoc} */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String intentAction = intent.getAction();
			boolean running = isPlayingCurrentPlaylist();
			if(!running) {
				return;
			}

			if ("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED".equals(intentAction)) {
				// The state name goes through enum valueOf, so a missing or unknown name throws.
				final String state = intent.getStringExtra("com.sytabex.musikpopsunda.extra.STATE");
				intent.getIntExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
				switch (playerState) {
					// Stopped resets the bar and time to zero, shows play, and stops blinking with
					// the time left visible. The title is cleared unless it already reads
					// no_track.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							if (currentTimeView != null) {
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// Preparing shows the now-playing text and the pause button before any audio
					// plays.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (titleBlinker != null) {
							if (currentTimeView != null) {
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					// Paused starts the blinker, which keeps toggling until a stop path halts it.
					case Paused: {
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					}
					// updateSeekBar restarts the one-second progress loop, which ends by itself
					// once playback stops.
					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (titleBlinker != null) {
							if (currentTimeView != null) {
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					}
					default:
						break;
				}

				// Refresh the list
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter!=null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED".equals(intentAction)) {
				// Positions are applied only when the bar has already been found.
				if(seekBar!=null) {
					final int position = intent.getIntExtra("com.sytabex.musikpopsunda.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String title = intent.getStringExtra("com.sytabex.musikpopsunda.extra.NOW_PLAYING_TEXT");
				// An empty title falls back to no_track. While stopped, a real title is blanked
				// unless the status already reads no_track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED".equals(intentAction)) {
			}
			else if ("com.sytabex.musikpopsunda.broadcast.ERROR".equals(intentAction)) {
				// Errors replace the title text; a null message changes nothing.
				final String error = intent.getStringExtra("com.sytabex.musikpopsunda.extra.ERROR_MESSAGE");
				if(error!=null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Handles manager results. LOADED and EXPANDED both adopt the manager's playlist, reapply the
	 * stored modes, sync it into the service and redraw. NOT_LOADED falls back to expanding from
	 * resources. ERROR hides the refresh progress only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/** {@inheritDoc} */
		@Override
		public void onReceive(Context context, Intent intent) {

			final String intentAction = intent.getAction();
			if ("com.sytabex.musikpopsunda.Audio272242.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {

				// Whether the service is using this activity's playlist
				boolean restartPlayback = false;
				// This is checked before `playlist` is replaced, because the comparison needs the
				// old playlist.
				if(audioService != null) {
					if(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
						restartPlayback = true;
					}
				}
				// Modes come from preferences, so the loaded file's stored modes are overridden by
				// the user's current choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the current playlist from the loader service
				final Playlist loaderPlaylist;
				// The manager keeps the result in a static slot; a null value leaves the current
				// playlist unchanged.
				loaderPlaylist = Audio272242_PlaylistManager.getCurrentPlaylist();

				// Update the current playlist if it's not null
				if(loaderPlaylist != null) {

					// Update activity
					playlist = loaderPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update player service
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The adopted playlist, with its reapplied modes, is written back to disk.
					savePlaylist();

					// Update playlist in music service, if bound
					if(restartPlayback) {
						// restartPlayback is true only when audioService was non-null above.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if(audioService !=null && isPlayingCurrentPlaylist()) {
						if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if(titleBlinker!= null) {
								titleBlinker.start();
							}
						}
					}
				}
			}
			else if("com.sytabex.musikpopsunda.Audio272242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// No saved playlist could be loaded, so it is built from the resource arrays, and
				// that result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if("com.sytabex.musikpopsunda.Audio272242.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {

				// Whether the service is using this activity's playlist
				boolean restartPlayback = false;
				if(audioService != null) {
					if(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
						restartPlayback = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the results from the playlist manager
				final Playlist loaderPlaylist;
				loaderPlaylist = Audio272242_PlaylistManager.getCurrentPlaylist();
				if(loaderPlaylist !=null) {

					// Update activity
					playlist = loaderPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update player service
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Update playlist in music service, if bound
					if(restartPlayback) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh progress is hidden even when no playlist came back.
				hideRefreshAction();
			}
			else if("com.sytabex.musikpopsunda.Audio272242.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			}
			else if("com.sytabex.musikpopsunda.Audio272242.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				// The status is an enum name parsed with valueOf; with no status extra there is no
				// action.
				String status = intent.getStringExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.STATUS");
				PlaylistStatus playlistStatus = null;
				if(status!=null) {
					playlistStatus = PlaylistStatus.valueOf(status);
				}
				if(playlistStatus!=null) {
					switch(playlistStatus) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		/** {@inheritDoc} */
		@Override
		public void onReceive(Context context, Intent intent) {

			final String intentAction = intent.getAction();
			if (!"com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				"com.sytabex.musikpopsunda.SetRingtoneService.ERROR".equals(intentAction);
			}
		}
	}

	/**
	 * Runs on a background thread and reads the activity's playlist and services directly. For
	 * each track it resets downloaded flags whose file check fails, resumes queued downloads, and
	 * sets playing, streaming, paused or stopped states. It returns whether any entry changed.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Boolean> {
		Audio272242 activity;

		@Override
		protected final Boolean doInBackground(Object[] voids) {
			boolean changed = false;
			if(activity.playlist!=null && activity.audioCacheService!=null) {
				int index;
				String trackUrl;
				boolean isCurrentPlaylist;
				AudioItem track, audioItem;
				// These are the cache settings read once per run: one gates the file-presence
				// check, the other resuming queued downloads.
				final boolean autoDeleteWiFi = CacheSettings.isCacheEnabled();
				final boolean autoDownloadWiFi = CacheSettings.isAutoDownloadEnabled();
				CacheItem cacheItem;
				CacheItem.CacheState cacheStatus;
				// With a bound player the task also syncs play states; without one it only checks
				// downloaded files.
				if(activity.audioService!=null) {
					isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					boolean isCurrentLoaderTrack;
					if(isCurrentPlaylist) {
						audioItem = activity.audioService.getCurrentItem();
					}
					else {
						audioItem = AudioItem.empty();
					}
					final int trackCount = activity.playlist.size();
					for (index = 0; index < trackCount; ++index) {
						// onStop cancels the task, and the loop checks for that on each track.
						if(isCancelled()) {
							break;
						}
						track = activity.playlist.getItem(index);
						if(track==null) {
							continue;
						}
						trackUrl = track.uri;
						isCurrentLoaderTrack = track.matches(audioItem);
						if(activity.audioCacheService.contains(trackUrl)) {
							cacheItem = activity.audioCacheService.getItem(trackUrl);
							// Entries marked downloaded are kept only when the file check runs and
							// finds the file. When the first setting is off, fileExists stays
							// false, so every downloaded entry is reset.
							if (cacheItem.downloaded) {
								boolean fileExists = false;
								if (autoDeleteWiFi && activity.audioCacheService !=null) {

									// Check for file presence
									fileExists = (trackUrl != null && trackUrl.length() > 0 && new File(activity.audioCacheService.getFilePath(trackUrl)).exists());
								}
								if (!fileExists) {

									// Reset it
									activity.audioCacheService.setDownloaded(trackUrl, false);
									changed = true;
								}
							}
							cacheStatus = cacheItem.state;
							// A queued entry resumes downloading without autoplay, except for live
							// streams and items that cannot be cached.
							if(autoDownloadWiFi && cacheStatus == CacheItem.CacheState.QUEUED) {

								// Resume a queued download
								if (track.isCacheable() && !track.type.isLiveStream()) {
									activity.audioCacheService.download(track.uri, false, false);
								}
							}
							else if((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentLoaderTrack)) {

								// No longer the track being played
								activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
								// An entry still marked playing or streaming that is no longer the
								// player's current track is set to stopped.
								changed = true;
							}
						}

						// Is this the track currently in the player?
						if(isCurrentPlaylist && isCurrentLoaderTrack) {
							if(activity.audioService.isPlaying()) {
								if(activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
									changed = true;
								}
								else {
									activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							}
							else if(activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Same downloaded-file check as above, without any play-state handling.
					final int trackCount = activity.playlist.size();
					for (index = 0; index < trackCount; ++index) {
						if(isCancelled()) {
							break;
						}
						track = activity.playlist.getItem(index);
						if(track!=null) {
							trackUrl = track.uri;
							if(activity.audioCacheService.contains(trackUrl)) {
								cacheItem = activity.audioCacheService.getItem(trackUrl);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (autoDeleteWiFi && activity.audioCacheService !=null) {

										// Check for file presence
										fileExists = (trackUrl != null && trackUrl.length() > 0 && new File(activity.audioCacheService.getFilePath(trackUrl)).exists());
									}
									if (!fileExists) {

										// Reset it
										activity.audioCacheService.setDownloaded(trackUrl, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else {
				if(activity.playlist==null) {
				}
				else if(activity.audioCacheService==null) {
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// This runs on the main thread. A cancelled run, or one with no changes, does not
			// redraw.
			if(!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		//noinspection UnnecessaryLocalVariable
		final String activityTitle = getString(R.string.Audio272242_activity_title);
		return activityTitle;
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
	public String[] getParentClassNamesArray() {
		//noinspection UnnecessaryLocalVariable
		final String[] result = getResources().getStringArray(R.array.activity_000_classes);
		return result;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper with the "material" argument.
		boolean result = activityHelper.isReachable(this, "material");
		return result;
	}

	@SuppressWarnings("UnnecessaryLocalVariable")
	@Override
	protected boolean isToolbarEnabled() {
		final boolean result = true;
		return result;
	}

	/** Called when the activity is first created */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass runs first; the lookups below assume the layout is already in place.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio272242_activity_title);

		// Set up music controls
		final ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
			// taking one from the stub.
			musicControls.setInflatedId(-1);
			View musicControlsView = musicControls.inflate();
			if(musicControlsView==null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Set up UI for clicks
		if(playButton ==null)
			playButton =(ImageButton) findViewById(R.id.play);
		if(playButton !=null)
			playButton.setOnClickListener(this);
		if(pauseButton==null)
			pauseButton =(ImageButton)findViewById(R.id.pause);
		if(pauseButton!=null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton =(ImageButton) findViewById(R.id.prev);
		if(prevButton !=null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton =(ImageButton) findViewById(R.id.next);
		if(nextButton !=null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton =(ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton !=null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton =(ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatButton !=null) {
			repeatButton.setOnClickListener(this);
		}

		// The list must exist in the layout; later code calls recyclerView without a null check.
		// Fixed size lets RecyclerView skip re-measuring when adapter contents change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// accent color
		if(accentColor==-1) {
			accentColor = AppUtils.getDefaultColor(this);
		}

		// Check for saved state
		boolean hasTrackInfo = false;
		// Restores dialog and refresh state. A saved in-progress fetch item sets hasTrackInfo.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if(trackInfoItem != null) {
				hasTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(DESCRIPTION_TEXT);
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_ONRESUME);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText!= null) {
				setTrackTitle(statusText);
			}
		}
		refreshPending = false;
		// When the manager is still loading from a previous instance, no new request is made; its
		// answer reaches the receiver registered in onStart. Only a fresh start recomputes whether
		// the playlist can be expanded.
		boolean playlistLoading = Audio272242_PlaylistManager.isLoading(this);
		if(!playlistLoading) {
			boolean canBeExpanded = Playlist.isExpandable(this, R.array.Audio272242_track_types, R.array.Audio272242_track_files);
			playlistExpandable = canBeExpanded;
			if(canBeExpanded) {

				// Just read from the disk
				needRefreshAction = true;
				// Passes a max age of 0 when track info is open or pending, and otherwise 86400000
				// ms, which is 24 hours.
				loadPlaylist(showingTrackInfo || hasTrackInfo? 0:86400000);
			}
			else {

				// Create it from app resources
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio272242/playlist_755302_544913_272242";
				final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio272242_track_files, R.array.Audio272242_track_titles, R.array.Audio272242_track_descriptions, R.array.Audio272242_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			if(savedInstanceState == null) {
				boolean canBeExpanded = Playlist.isExpandable(this, R.array.Audio272242_track_types, R.array.Audio272242_track_files);
				needRefreshAction = playlistExpandable = canBeExpanded;
			}
			// The refresh progress is shown again while an earlier expansion is still running.
			if(Audio272242_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Update UI state
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		/*
		 *  Create and start loading ad
		 */
		final LinearLayout llContentLoading = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.attach(this, llContentLoading);

		// Get current orientation
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if(display!=null) {
			lastRotation = display.getRotation();
		}

		// White selects the toolbar theme's colours until onToolbarSwatchReady supplies others.
		applyThemeColor(Color.WHITE);
	}//onCreate

	/**
	 * The track-info view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll. OK or cancel clears showingTrackInfo, which stops
	 * it from being reopened on recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setIcon(0).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
			case TRACK_INFO_FETCHER: {
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next showDialog builds a fresh one.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(TRACK_INFO_FETCHER);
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
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The view is filled only while showingTrackInfo is set. Each section (artist, album,
		// year, shoutcast, description) shows its heading, rule line and text together when its
		// text is non-empty, and hides all three otherwise.
		if (id == TRACK_INFO) {
			if(showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading!= null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine!= null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText!= null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(shoutcastHeading!= null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine!= null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText!= null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeading!= null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine!= null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText!= null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the text height is
						// known; trackInfoScrollY comes from saved state or is 0.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView!=null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if(descriptionHeading!= null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine!= null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText!= null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == TRACK_INFO_FETCHER) {
			// Preparing the progress dialog starts the fetch. Live streams use HtmlFetchTask
			// unless isNewHtml rejects the uri, assets use AssetTrackInfoTask on an opened file
			// descriptor, and other items use StreamTrackInfoTask. Each task is stored in
			// trackInfoTask so it can be cancelled.
			final AudioItem item = trackInfoItem;
			if(item != null) {
				if(item.type.isLiveStream()) {
					if(isNewHtml(item.uri)) {
						trackInfoItem = item;
						HtmlFetchTask.LoadCallback onRemoteTrackInfo = new HtmlFetchTask.LoadCallback() {
							@Override
							public final void onLoaded(TrackMetadata result) {
								showTrackInfo(item, result);
							}

							@Override
							public final void onError(String message, int code) {
								// Only codes -3 and -1 keep the message in lastBadHtml.
								switch (code) {
								case -3:
								case -1:
									lastBadHtml = message;
									break;
								default:
									break;
								}
							}
						};
						HtmlFetchTask task = new HtmlFetchTask(onRemoteTrackInfo);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						// A uri already recorded as failed skips the network and shows the item's
						// own title and description.
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					trackInfoItem = item;
					TrackInfoListenerImpl onTrackInfoTask = new TrackInfoListenerImpl(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(onTrackInfoTask);
						trackInfoTask = task;
						try {
							String trackUrl = item.uri;
							// Builds the asset path. Example: folder "music" and uri "a.mp3" give
							// "music/a.mp3"; a null or empty folder leaves the uri as it is.
							String playlistFolder = playlist != null ? playlist.folder : null;
							String assetFilename = trackUrl;
							if(playlistFolder != null && !"".equals(playlistFolder)) {
								assetFilename = playlistFolder + "/" + trackUrl;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
						} catch (IOException e) {
							// When the asset cannot be opened, the fields are cleared and the
							// fallback dialog is posted to the handler, leaving the progress
							// dialog to be removed there.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										// Only the item's own title and description are shown.
										removeDialog(TRACK_INFO_FETCHER);
										trackInfoTask = null;
										trackInfoItem = null;
										trackInfoTitle = item.title;
										trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO);
									}
								});
							}
						}
					} else {
						StreamTrackInfoTask task = new StreamTrackInfoTask(onTrackInfoTask);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// With no item to fetch, the progress dialog is removed and a toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(TRACK_INFO_FETCHER);
							Toast.makeText(Audio272242.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/** Options menu creation (from xml) */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu XML resource
		final MenuInflater inflater = getMenuInflater();
		// The share item is forced into the toolbar or removed. The refresh item is kept only for
		// expandable playlists, and a refresh requested before the menu existed starts its
		// progress now.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Manage visibility of share menu item
		if(shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem !=null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Manage the presence of Refresh action
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass overload takes the inflater and a false flag after this menu has been
		// built.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fetch still running is cancelled so its callback does not arrive after the activity is
		// gone.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	// Options menu selection handler
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle cases leave handled false, so those selections are also passed to the
		// superclass.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {

				// There is no current track
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved first, so refreshPlaylistView can restore it after
				// the expanded playlist arrives.
				savePlaylistPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if(playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if(playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if(playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.share: {

				// Get the current item
				String listeningText = "";
				// Prefers the player's now-playing text (skipped when it equals no_track), with a
				// remote item's uri appended. Without a player track it builds text from the
				// playlist's current item, and with no text at all it uses the app name.
				if(audioService !=null && audioService.hasTrack()) {

					// Get the current track title, as in a shoutcast stream
					String trackTitle = audioService.getNowPlayingText();
					if(trackTitle != null && trackTitle.length() > 0) {
						if (!trackTitle.equals(getString(R.string.no_track))) {
							listeningText = getString(R.string.listening_to, trackTitle);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					String uri;
					if(currentItem != null) {
						if(currentItem.isRemote()) {
							uri = currentItem.uri;
							if(listeningText.length() > 0) {
								listeningText += " ";
							}
							listeningText += uri;
						}
					}
				}
				else {
					if(playlist != null) {
						if(playlist.getCurrentIndex() != -1) {
							listeningText = buildListeningText(playlist.getCurrentItem());
						}
					}
				}
				if(listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to,
							AppUtils.getAppName(this, accentColor));
				}

				// Create share intent
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if(audioService!=null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Shuffle mode
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if(menuItem!=null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if(subMenu!=null) {
				int selectedId;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					selectedId = R.id.shuffle_mode_off;
				}
				else {
					selectedId = R.id.shuffle_mode_on;
				}
				MenuItem modeMenuItem = subMenu.findItem(selectedId);
				if(modeMenuItem!=null) {
					modeMenuItem.setChecked(true);
				}
			}
		}

		// Repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if(menuItem!=null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if(subMenu!=null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selectedId;
				switch(repeatMode) {
					case OFF:
						selectedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						selectedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedId = R.id.repeat_mode_all;
						break;
					default:
						selectedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeMenuItem = subMenu.findItem(selectedId);
				if(modeMenuItem!=null) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position, playback state and current index are saved on every pause.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist the manager's last status decides the reload: EXPANDED builds
		// from resources again, SAVED loads from disk with a max age of 86400000 ms.
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio272242_PlaylistManager.readStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Get the preferred stream mode
		streamMode = PodcastPreferences.getPlayerType(this);

		// Bind to the music service
		if(!serviceBound && !serviceStarting) {
			serviceStarting = true;
			final Intent intent = new Intent("com.sytabex.musikpopsunda.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if(!cacheServiceBound) {
			// Each bind leads to a connection callback, which starts a new CacheRefreshTask.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Set up listener for music service
		if(audioServiceReceiver==null) {
			// Each receiver is created and registered once per start and unregistered in onStop,
			// so a null field means not registered.
			final IntentFilter intentFilter = new IntentFilter("com.sytabex.musikpopsunda.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.sytabex.musikpopsunda.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Set up listener for SetRingtoneService
		if(setRingtoneReceiver==null) {
			final IntentFilter intentFilter = new IntentFilter("com.sytabex.musikpopsunda.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.sytabex.musikpopsunda.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Set up listener for Audio272242_PlaylistManager
		if(playlistManagerReceiver==null) {
			final IntentFilter intentFilter = new IntentFilter("com.sytabex.musikpopsunda.Audio272242.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.sytabex.musikpopsunda.Audio272242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.sytabex.musikpopsunda.Audio272242.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.sytabex.musikpopsunda.Audio272242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.sytabex.musikpopsunda.Audio272242.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Runs before the service connects; with audioService still null this just disables the
		// bar until onServiceConnected calls it again.
		updateSeekBar();
	}//onStart

	@Override
	protected void onStop() {
		super.onStop();

		// Maybe save the playlist
		if(playlistExpandable) {
			// A save is skipped while the manager is already saving, so two writes to the same
			// file do not overlap.
			if(!Audio272242_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// Clean up
		if(cacheRefreshTask!=null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Disconnect the Android music service
		if(serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if(cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Clean up
		if(audioServiceReceiver!=null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Clean up
		if(setRingtoneReceiver!=null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Clean up
		if(playlistManagerReceiver!=null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clean up
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
		if(titleBlinker != null) {
			titleBlinker.stop();
		}
		if(currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}//onStop


	/**
	 * The playlist goes to the manager's static slot before the SAVE command starts; the file name
	 * matches the one loadPlaylist reads.
	 */
	private void savePlaylist() {

		// Start intent service
		final Intent intent = new Intent("com.sytabex.musikpopsunda.Audio272242.PlaylistManager.action.SAVE", null, this, Audio272242_PlaylistManager.class);
		intent.putExtra("com.sytabex.musikpopsunda.PlaylistManager.extra.FILENAME", "Audio272242_playlist.json");
		Audio272242_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, and, when a
	 * playlist exists, its playback state name and current index.
	 */
	private void savePlaylistPosition() {
		if(layoutManager!=null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if(settings!=null) {
				final SharedPreferences.Editor editor = settings.edit();
				if(editor!=null) {
					editor.putInt(LISTINDEX, firstVisibleItem);
					if(playlist!=null) {
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A pending fetch item is saved so onCreate knows a fetch was under way.
		if(trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The live scroll offset is captured only while the dialog view exists; otherwise the
		// previous trackInfoScrollY is left in place.
		if(showingTrackInfo && trackInfoView!=null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView!=null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString(DESCRIPTION_TEXT, this.trackInfoDescription);
		outState.putBoolean(START_PROGRESS_ONRESUME, this.startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, this.statusText);
	}

	// Whether this app may modify system settings
	private boolean canWriteSettings() {
		// Before API 23 (M) there is no runtime write-settings grant, so this returns true.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	// True unless the device reports that it has no phone radio
	private boolean hasTelephony() {
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
		// false.
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		} else {
			return false;
		}
	}

	// Handles the results of a permission request from requestPermissions()
	@SuppressWarnings("ConstantConditions")
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the sound type chosen in applySoundWithPermission, and the track
		// comes from pendingRequestTrack. A denial does nothing. Pending values are cleared on
		// every path, including codes passed to the superclass.
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			case PERMISSION_REQUEST_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Settings may be unchanged when the user returns, so the grant is checked again. If
		// granted, the stored request goes on to the storage-permission step; if not, it is
		// dropped.
		if(requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if(pendingRequestType != -1 && pendingRequestTrack != -1) {
					applySoundWithPermission(pendingRequestType, pendingRequestTrack);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if(view != null) {
			switch(view.getId()) {
				case R.id.play: {
					if(audioService!=null) {

						// Copy the current activity playlist into the service playlist
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						// Send the intent
						final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

						int trackIndex = 0;
						if(playlist != null) {
							trackIndex = playlist.getCurrentIndex();
						}
						intent.putExtra("com.sytabex.musikpopsunda.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.sytabex.musikpopsunda.extra.PLAYER_TYPE", 0);
						startService(intent);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause: {
					if(audioService!=null) {
						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop: {
					if(audioService!=null) {
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.prev: {
					// When the service holds this playlist the player moves; otherwise only the
					// local selection moves and the list is redrawn.
					if(isPlayingCurrentPlaylist()) {
						final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if(playlist!=null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter!=null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next: {
					if(isPlayingCurrentPlaylist()) {
						final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if(playlist!=null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter!=null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				// Toggles between sequential and shuffle, with a toast naming the new state.
				case R.id.indicator_shuffle: {
					if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
					// each step.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch(repeatMode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}
					break;
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is bound and its playlist counts as the same as this
		// activity's.
		return audioService!=null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Reads the stored mode name, defaulting to OFF. The playlist, the service and OFF are used as
	 * fallbacks only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if(settings!=null) {
			mode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if(mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if(audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		final SharedPreferences settings = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if(settings!=null) {
			mode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if(audioService !=null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	// Aligns a freshly loaded playlist with the service's playlist, then hands it to the service
	private void syncServicePlaylist(Playlist loaderPlaylist) {
		if(audioService != null && loaderPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();

				// If the service playlist is not the activity's playlist, try and sync them
				if (!servicePlaylist.isEqualTo(playlist)) {
					if(!servicePlaylist.isSameAs(loaderPlaylist)) {
						// A service list for a different playlist is left alone: the method
						// returns without replacing it.
						return;
					}

					// Check for current-track changes
					int servicePlaylistTrackIndex = servicePlaylist.getCurrentIndex();
					// The service index is trusted only when it exists and still points at the
					// item the player reports as current.
					if(servicePlaylistTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistTrackIndex), audioService.getCurrentItem())) {

						// Make the loader playlist's current track match the service's current track
						AudioItem audioItem = audioService.getCurrentItem();
						if(audioItem!=null) {
							int trackIndex = loaderPlaylist.indexOf(audioItem);
							if (trackIndex == -1) {
								trackIndex = loaderPlaylist.indexOf(audioItem.uri);
							}
							servicePlaylistTrackIndex = trackIndex;
						}
						else {
							servicePlaylistTrackIndex = -1;
						}
					}
					if(loaderPlaylist.isValidIndex(servicePlaylistTrackIndex)) {
						loaderPlaylist.setCurrentIndex(servicePlaylistTrackIndex);
					}
				}
				loaderPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loaderPlaylist);
			audioService.startIndex = 0;
		}
	}

	// Update progress bar and duration indicator
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService !=null) {
				if(seekBar!=null) {
					final int position = audioService.getPosition();
					if(position!=-1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Returns "audio_event", the lower-cased type name with a suffix.
	 */
	private static String getAnalyticsEventName() {
		String eventName = "Audio".toLowerCase();
		eventName += "_event";
		return eventName;
	}

	@Override
	protected void onUserLeaveHint() {

	}

	// Shows the refresh progress, or defers it until the refresh item exists
	private void showRefreshAction() {
		// Before the options menu exists, the request is only recorded; onCreateOptionsMenu then
		// calls this again once refreshMenuItem is set.
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		// The pending flag is cleared even without a menu item, so a later menu creation does not
		// start the progress.
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override protected void onToolbarSwatchReady(int vibrantColor, int statusBarColor) {
		// A non-white vibrant colour becomes the controls' background. The status bar colour then
		// drives applyThemeColor, where white falls back to the theme colours.
		if(vibrantColor!=Color.WHITE) {
			toolbarColor = vibrantColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls!=null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(statusBarColor);
	}

	@Override
	protected void setContentView() {
		// Supplies the activity's layout resource, the one holding the recycler, the controls stub
		// and the ad area.
		setContentView(R.layout.audio_main);
	}
}
